/*
 * Crawls a local TestSite once into a temporary directory and checks the resulting blueprint: each
 * page becomes a state and each link an action, no state lists the same action twice and only the
 * opening action is nobody's child, each crawl script ends with the steps of its shortest path,
 * and ShowBlueprint prints states and selectors. The static site and crawled fields are set before
 * any test and shared by all of them, so the tests only read the crawled blueprint; the last test
 * loads its own copy to change.
 */
package com.peldaria.blueprint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldaria.aitestgen.BaseBlueprint;
import com.peldaria.aitestgen.NavigationAction;
import com.peldaria.aitestgen.NavigationState;
import com.peldaria.aitestgen.SubAction;
import com.peldaria.blueprint.utils.ShowBlueprint;
import com.peldaria.ds.client.DS3Request;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebCrawlTest {
	/**
	 * Static so JUnit gives the whole class one directory; the crawl writes into it, and the
	 * scripts test expects work/reports/scripts.zip there afterwards.
	 */
	@TempDir
	static Path dir;
	static TestSite site;
	static BaseBlueprint crawled;

	@BeforeAll
	static void crawl() throws Exception {
		site = new TestSite();
		crawled = site.crawl(dir, false);
	}

	@AfterAll
	static void stop() {
		site.close();
	}

	/**
	 * Scans every state for the one named with the full URL, base plus path and query; a miss
	 * fails the test instead of returning null, so callers use the result directly.
	 */
	private NavigationState state(String path) {
		for (int id : crawled.getStateIds()) {
			if (crawled.getState(id).name.equals(site.baseURL + path)) {
				return crawled.getState(id);
			}
		}
		throw new AssertionError("no state for " + path);
	}

	@Test
	void everyPageIsAStateAndEveryLinkAnAction() throws Exception {
		Set<String> names = new HashSet<>();
		for (int id : crawled.getStateIds()) {
			names.add(crawled.getState(id).name);
		}
		// gone.html must be a state too, though further down its request is expected with status
		// 404.
		for (String page : new String[] {"/index.html", "/about.html", "/search.html", "/gone.html",
				"/results.html?q=book&category=books"}) {
			assertTrue(names.contains(site.baseURL + page), page);
		}
		int links = 0;
		// gone.html is left out here; across these four pages the Navigation fields must add up to
		// six, and each must start some child action of its page.
		for (String page : new String[] {"/index.html", "/about.html", "/search.html", "/results.html?q=book&category=books"}) {
			NavigationState ns = state(page);
			for (SubAction field : ns.fields) {
				if (field.type.equals("Navigation")) {
					links++;
					boolean found = false;
					for (int actionId : ns.getChildActions(0)) {
						NavigationAction na = crawled.getAction(actionId);
						// A link counts as covered when the first step of any child action carries
						// the link field's name.
						found |= na.steps.get(0).name.equals(field.name);
					}
					assertTrue(found, "no action for " + field.name + " on " + page);
				}
			}
		}
		assertEquals(6, links);

		Set<String> requests = new HashSet<>();
		for (int id : crawled.getRequestIds()) {
			DS3Request request = crawled.getRequest(id);
			JSONObject payload = (JSONObject) request.payload;
			// Joining url and status as "url status" lets one set lookup check both the broken
			// page and the submitted form query.
			requests.add(payload.getJSONObject("request").getString("url") + " " + payload.getJSONObject("response").getInt("status"));
		}
		assertTrue(requests.contains(site.baseURL + "/gone.html 404"), requests.toString());
		assertTrue(requests.contains(site.baseURL + "/results.html?q=book&category=books 200"), requests.toString());
	}

	@Test
	void everyActionIsAChildOnceFromItsState() {
		Set<Integer> children = new HashSet<>();
		for (int id : crawled.getStateIds()) {
			Set<Integer> fullJS = new HashSet<>();
			for (int actionId : crawled.getState(id).getChildActions(0)) {
				// The set holds the hashCodes of one state's children, so two children that hash
				// alike make add return false and fail as a copy.
				assertTrue(fullJS.add(crawled.getAction(actionId).hashCode()), "copy of action " + actionId + " on " + crawled.getState(id).name);
				children.add(actionId);
			}
		}
		Set<Integer> unlinked = new HashSet<>(crawled.getActionIds());
		unlinked.removeAll(children);
		// Whatever is not a child of some state must be OPEN_ACTIONID and nothing else.
		assertEquals(Set.of(BaseBlueprint.OPEN_ACTIONID), unlinked);
	}

	@Test
	void eachScriptWalksThePathToItsActionOnce() throws Exception {
		Map<String, String> scripts = new HashMap<>();
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(dir.resolve("work/reports/scripts.zip")))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				scripts.put(e.getName(), new String(zip.readAllBytes()));
			}
		}
		for (int id : crawled.getActionIds()) {
			// Ids 0 and 1 are skipped; for the others, "<id>-Crawl.js" must end with the actionJS
			// of each step of getShortestPath(0), in path order. A missing script gives a
			// NullPointerException, not an assertion message.
			if (id > 1) {
				StringBuilder path = new StringBuilder();
				for (int step : crawled.getAction(id).getShortestPath(0)) {
					path.append(crawled.getAction(step).actionJS);
				}
				String script = scripts.get(id + "-Crawl.js");
				assertTrue(script.endsWith(path.toString()), script);
			}
		}
	}

	@Test
	void showBlueprintPrintsEveryBinding() {
		ByteArrayOutputStream tree = new ByteArrayOutputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// States go to standard output and the selector tree to the given stream, so System.out is
		// swapped for a buffer and restored in finally even when print throws.
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out));
		try {
			new ShowBlueprint(crawled, new PrintStream(tree)).print();
		} finally {
			System.setOut(stdout);
		}
		assertTrue(out.toString().contains("\tState " + site.baseURL + "/about.html"), out.toString());
		assertTrue(out.toString().contains("\tState " + site.baseURL + "/search.html"), out.toString());
		assertTrue(tree.toString().contains("html > body > form > button"), tree.toString());
	}

	@Test
	void showBlueprintPrintsAChildStateMissingFromTheBlueprintAlone() throws Exception {
		// A freshly loaded blueprint leaves the shared crawl untouched; state 12345 is added under
		// action 2 and must be printed with nothing after it on its line.
		BaseBlueprint base = BaseBlueprint.loadBlueprintFile("src/test/resources/blueprint.json");
		base.getAction(2).addChildState(0, 12345);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out));
		try {
			new ShowBlueprint(base, new PrintStream(new ByteArrayOutputStream())).print();
		} finally {
			System.setOut(stdout);
		}
		assertTrue(out.toString().contains("12345" + System.lineSeparator()), out.toString());
	}
}
