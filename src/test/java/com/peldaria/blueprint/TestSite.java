package com.peldaria.blueprint;

import com.peldaria.aitestgen.BaseBlueprint;
import com.peldaria.aitestgen.BlueprintProperties;
import com.peldaria.aitestgen.CustomActionOrder;
import com.peldaria.aitestgen.WebBlueprint;
import com.peldaria.aitestgen.execution.WebExecution;
import com.peldaria.ds.client.net.NetworkLibrary;
import com.peldaria.ds.client.smarttags.SmartTagsLibrary;
import com.peldaria.ds.client.validations.ValidationsWorkbench;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** A small shop served on 127.0.0.1, and blueprints of it as the program writes them. */
public class TestSite implements AutoCloseable {
	/**
	 * The index page links to gone.html, which is not among these pages, and holds the button.buy
	 * element; no page contains a.cart.
	 */
	static final Map<String, String> PAGES = Map.of(
			"/index.html", page("Shop", "<ul><li><a href='about.html'>About</a></li><li><a href='search.html'>Search</a></li>"
					+ "<li><a href='gone.html'>Old offers</a></li></ul><button class='buy'>Buy</button>"),
			"/about.html", page("About", "<p>About us</p><a href='index.html'>Home</a>"),
			"/search.html", page("Search", "<form action='results.html' method='get'><input type='text' name='q'>"
					+ "<select name='category'><option value='all'>All</option><option value='books'>Books</option></select>"
					+ "<button type='submit'>Search</button></form><a href='index.html'>Home</a>"),
			"/results.html", page("Results", "<p class='result'>Example book</p><a href='search.html'>New search</a>"));

	/**
	 * Types book, picks books and clicks the submit button, which leads to
	 * results.html?q=book&category=books.
	 */
	public static final String FORM_ORDER = "[{'name':'elem(\"html > body > form > input\")','type':'Text','elementType':'web',"
			+ "'oncePerApp':false,'action':'setValue','value':'\"book\"'},"
			+ "{'name':'elem(\"html > body > form > select\")','type':'Select','elementType':'web','oncePerApp':false,"
			+ "'action':'setSelected','value':'\"books\"'},"
			+ "{'name':'elem(\"html > body > form > button\")','type':'Action','elementType':'web','oncePerApp':false,'action':'click'}]";

	private final HttpServer server;
	public final String baseURL;

	private static String page(String title, String body) {
		return "<html><head><title>" + title + "</title></head><body>" + body + "</body></html>";
	}

	public TestSite() throws Exception {
		// Port 0 lets the system pick a free port, and backlog 0 keeps the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String html = PAGES.get(exchange.getRequestURI().getPath());
			byte[] body = (html == null ? "<html><body>Not found</body></html>" : html).getBytes(StandardCharsets.UTF_8);
			// The status and the content length are set before the body is written, as
			// HttpExchange requires.
			exchange.sendResponseHeaders(html == null ? 404 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Built from the port actually bound, so every URL in the blueprint and the assertions
		// uses it.
		baseURL = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/**
	 * Writes a new blueprint of the site to file, with the search form as a global template; with
	 * smartTags it also carries a self-healing smart-tag library, a validations workbench and a
	 * network library.
	 */
	private void writeBlueprint(String file, boolean smartTags) throws Exception {
		BlueprintProperties bp = new BlueprintProperties();
		// The smart-tag variant adds the Smarttags type to the plain Tags crawl.
		bp.type = new HashSet<>(smartTags ? List.of("Tags", "Smarttags") : List.of("Tags"));
		bp.selfHealing = smartTags;
		// One thread and no delay keep the crawl sequential and quick.
		bp.threads = 1;
		bp.delaySeconds = 0;
		bp.rootURL = baseURL + "/index.html";
		bp.browser = "chrome";
		bp.validBaseURLs = new ArrayList<>(List.of(baseURL));
		bp.ignoreURLs = new ArrayList<>();
		WebBlueprint wb = new WebBlueprint(bp);
		SmartTagsLibrary library = null;
		NetworkLibrary network = null;
		ValidationsWorkbench workbench = null;
		if (smartTags) {
			// Of Buy's two rules only button.buy matches a page, Result matches on the results
			// page, and Cart matches nothing.
			library = SmartTagsLibrary.fromJSON(new JSONObject("{'name':'shop','smartTags':["
					+ "{'name':'Buy','type':'Action','rules':[{'type':'css','value':'button.buy','weight':1},{'type':'css','value':'#buy','weight':1}]},"
					+ "{'name':'Result','type':'Extractor','rules':[{'type':'css','value':'p.result','weight':1}]},"
					+ "{'name':'Cart','type':'Navigation','rules':[{'type':'css','value':'a.cart','weight':1}]}]}"));
			// Buy shown and Cart shown both run on the index page, and Cart text is an extractor
			// bound to the tag that is never found.
			workbench = new ValidationsWorkbench(new JSONObject("{'name':'checks','validations':["
					+ "{'name':'Buy shown','smartTagName':'Buy','type':'Validator','page':'index'},"
					+ "{'name':'Cart shown','smartTagName':'Cart','type':'Validator','page':'index'},"
					+ "{'name':'Result shown','smartTagName':'Result','type':'Validator','page':'results'},"
					+ "{'name':'Result text','smartTagName':'Result','type':'Extractor','page':'results'},"
					+ "{'name':'Cart text','smartTagName':'Cart','type':'Extractor','page':'index'}]}"));
			// After Java and JSON unescaping, the url pattern is the regex \.html, and every HTML
			// page is expected to answer 200.
			network = new NetworkLibrary(new JSONObject("{'name':'net','checks':[{'name':'Pages answer','url':'\\\\.html','status':200}]}"));
		}
		WebExecution ex = wb.addExecution("Crawl", false, 0, new ArrayList<>(List.of("Default")), false, library, network, workbench);
		if (smartTags) {
			// This becomes the script variable $tags with the value "a,b".
			wb.getDataSet("Default").put("tags", "a,b");
		}
		JSONArray order = new JSONArray(FORM_ORDER);
		// Adds the search form as a template under id -1, with an order id generated from the
		// order itself.
		ex.addTemplate(-1, new CustomActionOrder(CustomActionOrder.generateId(order, false), order, false));
		wb.createBlueprintFile(file);
	}

	/**
	 * Runs ProcessWebBlueprint on a new blueprint of the site, with dir/work as its work folder, and
	 * loads the crawled blueprint it leaves there.
	 */
	public BaseBlueprint crawl(Path dir, boolean smartTags) throws Exception {
		String file = dir.resolve("site.json").toString();
		writeBlueprint(file, smartTags);
		// The crawl uses dir/work as its work folder and leaves site.mbp and the reports there.
		ProcessWebBlueprint.main(new String[] {file, dir.resolve("work").toString()});
		return BaseBlueprint.loadBlueprintFile(dir.resolve("work/site.mbp").toString());
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
