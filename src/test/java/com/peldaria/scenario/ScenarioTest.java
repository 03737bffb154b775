/*
 * Checks the path from server logs to generated scripts: one test runs ProcessScenario.main on
 * written logs and settings and compares the produced files, and the others drive single stages
 * directly, from log format detection and parsing through HAR request merging, scenario type
 * parsing, session splitting and ordering, to API script generation and the Utils helpers.
 * File-based tests write only under the per-test temporary directory, and every test that swaps
 * System.out or the default Locale restores it in a finally block.
 */
package com.peldaria.scenario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldaria.ds.client.DS3Request;
import com.peldaria.log.parser.GeneratorScriptCommon;
import com.peldaria.log.parser.ParserLogFile;
import com.peldaria.log.parser.TemplateFromHAR;
import com.peldaria.scenario.configuration.GlobalSettings;
import com.peldaria.scenario.configuration.ScenarioSettings;
import com.peldaria.scenario.creator.ActionScript;
import com.peldaria.scenario.creator.BlueprintReader;
import com.peldaria.scenario.creator.LogEntry;
import com.peldaria.scenario.creator.LogSession;
import com.peldaria.scenario.creator.LogsProcessor;
import com.peldaria.scenario.creator.RequestManager;
import com.peldaria.scenario.creator.SessionComparer;
import com.peldaria.scenario.scripts.APIScriptGenerator;
import com.peldaria.scenario.scripts.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mozilla.javascript.Context;

class ScenarioTest {
	@TempDir
	Path dir;

	/** Settings as ProcessScenario reads them, with the logs in dir/logs and the output in dir/out. */
	private JSONObject settings(String blueprint, String executionType, String scenarioType) {
		// executionType becomes MasterKey.ds3ExecutionType and scenarioType Output.scenario.type;
		// the scenario is always named "shop", which the end-to-end test relies on when it reads
		// shop.scenario.
		return new JSONObject()
				.put("MasterKey", new JSONObject().put("Path", new File(blueprint).getAbsolutePath())
						.put("dsOutputType", "js").put("ds3ExecutionType", executionType))
				.put("ServerLogs", new JSONObject().put("Path", dir.resolve("logs").toString()).put("MaxLogs", 10))
				.put("Settings", new JSONObject().put("browser", "chrome"))
				.put("Output", new JSONObject().put("outputDir", dir.resolve("out").toString() + "/")
						.put("scenario", new JSONObject().put("name", "shop").put("type", scenarioType))
						.put("location", new JSONObject().put("testnode", new ArrayList<>()).put("cloud", new ArrayList<>())));
	}

	@Test
	void logsOfThreeUsersBecomeTheirScriptsAndAScenario() throws Exception {
		Path logs = Files.createDirectories(dir.resolve("logs"));
		// Thirteen lines from four clients: one client has a single request a minute before the
		// rest, and the other three each start at index.html and make three to five requests;
		// three sessions are expected.
		Files.writeString(logs.resolve("access.log"), String.join("\n",
				"10.0.0.9 - - [17/Dec/2026:09:59:00 +0000] \"GET /index.html HTTP/1.1\" 200 321",
				"10.0.0.1 - - [17/Dec/2026:10:00:01 +0000] \"GET /index.html HTTP/1.1\" 200 321",
				"10.0.0.1 - - [17/Dec/2026:10:00:04 +0000] \"GET /about.html HTTP/1.1\" 200 210",
				"10.0.0.1 - - [17/Dec/2026:10:00:09 +0000] \"GET /index.html HTTP/1.1\" 200 321",
				"10.0.0.2 - - [17/Dec/2026:10:01:00 +0000] \"GET /index.html HTTP/1.1\" 200 321",
				"10.0.0.2 - - [17/Dec/2026:10:01:03 +0000] \"GET /search.html HTTP/1.1\" 200 480",
				"10.0.0.2 - - [17/Dec/2026:10:01:10 +0000] \"GET /results.html?q=book&category=books HTTP/1.1\" 200 250",
				"10.0.0.2 - - [17/Dec/2026:10:01:13 +0000] \"GET /search.html HTTP/1.1\" 200 480",
				"10.0.0.2 - - [17/Dec/2026:10:01:15 +0000] \"GET /index.html HTTP/1.1\" 200 321",
				"10.0.0.3 - - [17/Dec/2026:10:02:00 +0000] \"GET /index.html HTTP/1.1\" 200 321",
				"10.0.0.3 - - [17/Dec/2026:10:02:02 +0000] \"GET /search.html HTTP/1.1\" 200 480",
				"10.0.0.3 - - [17/Dec/2026:10:02:05 +0000] \"GET /index.html HTTP/1.1\" 200 321",
				"10.0.0.3 - - [17/Dec/2026:10:02:07 +0000] \"GET /about.html HTTP/1.1\" 200 210"));
		String out = dir.resolve("out").toString() + "/";
		Path file = dir.resolve("settings.json");
		Files.writeString(file, settings("src/test/resources/blueprint.json", "ux", "functional").toString());

		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(printed));
		try {
			ProcessScenario.main(new String[] {file.toString()});
		} finally {
			System.setOut(stdout);
		}
		String text = printed.toString();
		// The status JSON is parsed from the first "{" of the captured output; any text printed
		// before it is skipped.
		JSONObject status = new JSONObject(text.substring(text.indexOf("{")));
		assertEquals(3, status.getInt("sessionLogsCount"));
		assertTrue(status.getBoolean("scenarioExists"));

		// Each expected script is the opening navigateTo plus one step per later log line of a
		// client: index, about, index; index, search, the form sent with q=book and
		// category=books, then two clicks on the body link; index, search, index, about.
		String open = "navigateTo($baseURL + \"/index.html\");\n", home = "click(elem(\"html > body > a\"));\n";
		String about = "click(elem(\"html > body > ul > li:nth-child(1) > a\"));\n", search = "click(elem(\"html > body > ul > li:nth-child(2) > a\"));\n";
		String form = "setValue(elem(\"html > body > form > input\"), \"book\");\nsetSelected(elem(\"html > body > form > select\"), \"books\");\n"
				+ "click(elem(\"html > body > form > button\"));\n";
		// A mutable copy, so each generated script removes the path it matches, and a duplicate or
		// unexpected script fails the remove.
		Set<String> paths = new HashSet<>(Set.of(open + about + home, open + search + form + home + home, open + search + home + about));
		String scenario = Files.readString(Path.of(out, "shop.scenario"));
		int flows = status.getInt("generatedScriptsCount");
		assertEquals(3, flows);
		for (int i = 1; i <= flows; i++) {
			String script = Files.readString(Path.of(out, "scripts", "Script - " + i + ".js"));
			// Only the text from the first "navigateTo(" on is compared, so anything the script
			// holds before it is not checked.
			assertTrue(paths.remove(script.substring(script.indexOf("navigateTo("))), script);
			assertTrue(scenario.contains("name=\"Script - " + i + ".js\""), scenario);
		}
		assertTrue(Files.exists(Path.of(out, "scripts", "dpl.csv")));
	}

	@Test
	void eachLogFormatIsDetectedAndParsed() {
		// first line, detected type, data line, method, url, session key, failure
		String[][] cases = {
			{"h - - [17/Dec/2026:10:00:01 +0000] \"GET / HTTP/1.1\" 200 1", "clf",
				"10.0.0.1 - - [17/Dec/2026:10:00:01 +0000] \"POST /login?next=/home HTTP/1.1\" 500 12", "POST", "/login?next=/home", "10.0.0.1", "true"},
			{"method,uri,status,time,userSession", "csv", "GET,/a/b?x=1,404,2016-04-08 11:10:24 +0000,42", "GET", "/a/b?x=1", null, "true"},
			{"method,request,response_code,time,userSession", "copart",
				"GET,\"https://shop.test/cart\",200,2016-04-08,u7", "GET", "/cart", "u7", "false"},
			{"time:1\tlocalIP:1\tglobalIP:1\tsize:1\texec:1", "ltsv",
				"time:2016-04-08\tlocalIP:10.0.0.5\tglobalIP:8.8.4.4\tmethod:GET\turi:/ltsv?a=1\tstatus:503\tsize:10\texec:0.1", "GET", "/ltsv?a=1", "8.8.4.4", "true"},
			{"GET /a 200 512 - 12 ms", "raftr", "POST /raftr 201 10 - 3 ms", "POST", "/raftr", null, "false"},
			{"2019-01-01 10:00:00|a|b|c|\"GET /x\"", "pipeline", "2019-01-01 10:00:00|a|b|c|\"GET /pipe: webApi started\"", "GET", "/pipe", "2019-01-01 10:00:00", "false"},
			{"#Software: Microsoft Internet Information Services", "iis",
				"2019-01-01 10:00:00 10.0.0.1 GET /iis - 80 - 192.168.0.9 Mozilla - 200 0 0 15", "GET", "/iis", "10.0.0.1", "false"},
			{"a b c d e f g h i j k \"TLS:-\"", "nginx",
				"client9 - - [17/Dec/2026:10:00:01 +0000] x \"GET /ngx HTTP/1.1\" 404 1 \"TLS:-\"", "GET", "/ngx", "client9", "true"},
			{"2019-07-17 22:35:22.190 +0000 [WARN|64ff6|http] :: Request complete: 500 /api", "ruby",
				"2019-07-17 22:35:22.356 +0000 [INFO|64ffb|http] :: Request from 127.0.0.1  PUT /api/models, {}", "PUT", "/api/models", null, "false"},
			{"timestamp,logmsg,apache.requestMethod,apache.requestURI,apache.status,json.user_id", "RawLoggy",
				"2016-04-08,hello,DELETE,/loggy,410,u1", "DELETE", "/loggy", "u1", "true"},
		};
		for (String[] c : cases) {
			assertEquals(c[1], ParserLogFile.setTypeLog(c[0]), c[0]);
			ParserLogFile parser = ParserLogFile.getParser(c[1]);
			// The header line goes through convertLine first and its result is dropped, so a
			// parser whose format starts with a header has seen it before the data line is
			// checked.
			parser.convertLine(c[0]);
			LogEntry entry = parser.convertLine(c[2]);
			assertNotNull(entry, c[2]);
			// The method must come back lowercased, whatever case the log used.
			assertEquals(c[3].toLowerCase(), entry.entry.method, c[2]);
			// url keeps path and query only: the copart case logs a full https URL and expects
			// "/cart", and the pipeline case expects everything from ": " on dropped.
			assertEquals(c[4], entry.entry.url, c[2]);
			if (c[5] != null) {
				// sessionId is compared with the hashCode of the expected key text; a null key
				// means the case does not check it.
				assertEquals(c[5].hashCode(), entry.sessionId, c[2]);
			}
			// The flags follow the logged status: 500, 404, 503 and 410 give true, 200 and 201
			// give false, and so do the two cases without a status.
			assertEquals(Boolean.parseBoolean(c[6]), entry.failure, c[2]);
		}
	}

	@Test
	void convertFileDropsTheFirstLineAndKeepsTheRequests() throws Exception {
		Path log = dir.resolve("app.csv");
		// The header line is dropped and the blank line yields no entry, so only the GET and the
		// POST come back, and the POST's 500 marks it a failure.
		Files.writeString(log, "method,uri,status,time\nGET,/one,200,x\n\nPOST,/two,500,y\n");
		ArrayList<LogEntry> entries = new GeneratorScriptCommon().convertFile(log.toString());
		assertEquals(2, entries.size());
		assertEquals("/one", entries.get(0).entry.url);
		assertTrue(entries.get(1).failure);
	}

	@Test
	void templateFromHarMergesRepeatedRequests() throws Exception {
		// The two item GETs differ only in the method's case and the numeric id value; the third
		// entry is a POST to cart.
		JSONObject log = new JSONObject("{'entries':["
				+ "{'request':{'method':'get','url':'http://shop.test/item?id=12345','headers':[]},'response':{'status':200,'headers':[]},'time':5},"
				+ "{'request':{'method':'GET','url':'http://shop.test/item?id=67890','headers':[]},'response':{'status':200,'headers':[]},'time':7},"
				+ "{'request':{'method':'POST','url':'http://shop.test/cart','headers':[]},'response':{'status':201,'headers':[]},'time':9}]}");
		TemplateFromHAR template = new TemplateFromHAR();
		template.addRequestIfRequired(log);

		// All three URLs count as processed even though the two item requests merge into one.
		assertEquals(3, template.getProcessedUrls().size());
		// Another numeric id, 99999, finds the merged item request, whose payload time is 7, from
		// the second item entry, while the letter value "ab" finds nothing.
		DS3Request item = template.getRequest("http://shop.test/item?id=99999", "GET", "");
		assertNotNull(item);
		assertSame(item, template.getRequest(item.hashId()));
		assertEquals(7, ((JSONObject) item.payload).getInt("time"));
		assertNotNull(template.getRequest("http://shop.test/cart", "POST", ""));
		assertNull(template.getRequest("http://shop.test/item?id=ab", "GET", ""));
		assertFalse(template.getRequest("http://shop.test/cart", "POST", "").hashId() == item.hashId());
	}

	@Test
	void scenarioTypesAreReadWhateverTheirCase() throws Exception {
		for (ScenarioSettings.ScenarioType type : ScenarioSettings.ScenarioType.values()) {
			// Names are upper-cased before parsing, and each must still map back to its own
			// ScenarioType constant.
			JSONObject settings = settings("src/test/resources/blueprint.json", "ux", type.name().toUpperCase());
			assertEquals(type, GlobalSettings.fromJSON(settings).scenarioSettings.scenarioType);
		}
	}

	@Test
	void aSessionPastItsRequestLimitGoesOnApartFromTheNextUser() throws Exception {
		StringBuilder log = new StringBuilder("h - - [17/Dec/2026:10:00:00 +0000] \"GET / HTTP/1.1\" 200 1\n");
		// i runs from 0 to 120, so one client sends 121 requests in the same second before a
		// second client's single 500.
		for (int i = 0; i <= 120; i++) {
			log.append("10.0.0.1 - - [17/Dec/2026:10:00:01 +0000] \"GET /a").append(i).append(" HTTP/1.1\" 200 1\n");
		}
		log.append("10.0.0.2 - - [17/Dec/2026:10:05:00 +0000] \"GET /b HTTP/1.1\" 500 1\n");
		Path file = Files.writeString(dir.resolve("access.log"), log);
		LogsProcessor processor = new LogsProcessor(10, false);
		processor.processFile(file.toString());

		ArrayList<String> sizes = new ArrayList<>();
		for (LogSession session : processor.getContainedLogs()) {
			sizes.add(session.logs.get(0).url + " " + session.logs.size() + " " + session.failure);
		}
		// Compared as a set because session order is not asserted: the first client's requests
		// split after 120, leaving /a120 alone in a second session, and only the 500 marks a
		// session failed.
		assertEquals(Set.of("/a0 120 false", "/a120 1 false", "/b 1 true"), new HashSet<>(sizes));
	}

	@Test
	void sessionsSortByScoreHighestFirst() {
		RequestManager requests = new RequestManager();
		ArrayList<LogSession> sessions = new ArrayList<>();
		// Seen 50, 30 and 10 times of at most 50, the requests score 0, 0.4 and 0.8.
		for (int seen : new int[] {50, 30, 10}) {
			LogEntry entry = new LogEntry("/p" + seen, "get", "", 0, false);
			for (int i = 0; i < seen; i++) {
				requests.addRequest(entry.entry.requestId);
			}
			// The session id is the seen count, and all sessions share one RequestManager, so by
			// sort time it holds all three counts and 50 is the maximum for each.
			LogSession session = new LogSession(seen, "log", requests);
			session.logs.add(entry.entry);
			sessions.add(session);
		}
		// SessionComparer(false) must put the highest score first, giving ids 10, 30 and 50.
		sessions.sort(new SessionComparer(false));
		assertEquals(List.of(10, 30, 50), List.of(sessions.get(0).id, sessions.get(1).id, sessions.get(2).id));
	}

	@Test
	void apiScriptsSendTheRecordedBodies() throws Exception {
		JSONObject json = new JSONObject(Files.readString(Path.of("src/test/resources/blueprint.json")));
		JSONObject requests = json.getJSONObject("requests");
		// One request gets a JSON body and a content-type header with a charset, another a body
		// with CRLF, and the changed blueprint is written to a new file for the generator to read.
		requests.getJSONObject("706005847").getJSONObject("request")
				.put("headers", new JSONArray().put(new JSONObject().put("name", "content-type").put("value", "application/json; charset=UTF-8")))
				.put("postData", new JSONObject().put("text", "{\"n\":1,\"ok\":true,\"none\":{},\"list\":[2,false]}"));
		requests.getJSONObject("712403010").getJSONObject("request").put("postData", new JSONObject().put("text", "a=1\r\nb=2"));
		Path blueprint = Files.writeString(dir.resolve("api.json"), json.toString());
		GlobalSettings settings = GlobalSettings.fromJSON(settings(blueprint.toString(), "api", "functional"));
		ActionScript actions = new ActionScript();
		actions.addAll(List.of(3, 7));

		String script = new APIScriptGenerator(settings, new BlueprintReader(blueprint.toString())).createScriptContent(actions);
		Context cx = Context.enter();
		try {
			// Rhino's compileString compiles without running, so this checks the generated text is
			// valid JavaScript; a syntax error throws here.
			cx.compileString(script, "api", 1, null);
		} finally {
			Context.exit();
		}
		// The CRLF must stay as escapes inside the string literal, the charset must be dropped
		// from the content type, and the JSON body must be rebuilt field by field, array items by
		// index, then sent with JSON.stringify.
		for (String line : new String[] {"req.setBody('a=1\\r\\nb=2');", "req.setContentType('application/json');", "jsonObj.n = 1;",
				"jsonObj.ok = true;", "jsonObj.none = {};", "jsonObj.list[0] = 2;", "jsonObj.list[1] = false;",
				"req.setBody(JSON.stringify(jsonObj));"}) {
			assertTrue(script.contains(line + "\n"), line + " in " + script);
		}
	}

	@Test
	void scriptUtilsKeepThePortAndReadBackTheirOwnNumbers() {
		// An explicit port is kept, and a base without a scheme gets none added.
		assertEquals("http://shop.test:8080/a", Utils.formatUrl("http://shop.test:8080", "/a"));
		assertEquals("shop.test/a", Utils.formatUrl("shop.test", "/a"));
		Locale locale = Locale.getDefault();
		// A German default Locale uses a comma as decimal separator; formatNumber must still
		// return 3.14 for 3.14159 under it, and the previous Locale is restored even if the
		// assertion fails.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals(3.14, Utils.formatNumber(3.14159));
		} finally {
			Locale.setDefault(locale);
		}
	}
}
