/*
 * Crawls the TestSite shop once for the whole class in its smart-tag form, then checks the
 * execution's statistics, the files in work/reports and the .ds exports against what the site's
 * pages make predictable. The crawl and the HTTP server are static and shared, so the tests only
 * read them and their order does not matter.
 */
package com.peldaria.blueprint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldaria.aitestgen.BaseBlueprint;
import com.peldaria.aitestgen.BaseCIClient;
import com.peldaria.aitestgen.execution.Execution;
import com.peldaria.blueprint.model.SmartTagStatistics;
import com.peldaria.blueprint.model.ValidationStatistics;
import com.peldaria.enterprise.util.Pair;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** A crawl with a smart-tag library, a validations workbench and a network library, and its reports. */
class SmartTagCrawlTest {
	@TempDir
	static Path dir;
	static TestSite site;
	static BaseBlueprint crawled;
	static Path reports;

	@BeforeAll
	static void crawl() throws Exception {
		site = new TestSite();
		// Passing true adds the smart-tag library, the validations workbench and the network
		// library to the blueprint.
		crawled = site.crawl(dir, true);
		reports = dir.resolve("work/reports");
	}

	@AfterAll
	static void stop() {
		site.close();
	}

	/**
	 * Index 0 sums successes and index 1 sums failures over every statistic with the given name,
	 * across all keys; two statistics with 3 successes and 1 failure each give {6, 2}.
	 */
	private static int[] counts(HashMap<String, HashMap<Integer, ValidationStatistics>> data, String name) {
		int[] counts = new int[2];
		for (HashMap<Integer, ValidationStatistics> stats : data.values()) {
			for (ValidationStatistics s : stats.values()) {
				if (s.name.equals(name)) {
					counts[0] += s.successes;
					counts[1] += s.failures.size();
				}
			}
		}
		return counts;
	}

	@Test
	void smartTagsValidationsAndNetworkChecksFollowTheSite() throws Exception {
		Execution<?> ex = crawled.getExecution(0);
		SmartTagStatistics buy = ex.smartTags.get("Buy");
		// The button.buy element exists only on the index page.
		assertEquals(List.of(site.baseURL + "/index.html"), new ArrayList<>(buy.urls.keySet()));
		// Only button.buy ever matched; #buy matches no page.
		assertEquals(1, buy.rules.size(), "only the css rule that matched is counted");
		// The results page is reached through the form template, which fills in book and picks
		// books.
		assertTrue(ex.smartTags.get("Result").urls.containsKey(site.baseURL + "/results.html?q=book&category=books"));
		// No page has a.cart, so Cart is the one unused smart tag.
		assertTrue(ex.smartTags.get("Cart").urls.isEmpty());
		assertEquals(1, ex.getUnusedSmartTagsCount());
		// Self-healing raised the weight of the rule that matched and lowered the other one.
		JSONArray healed = ex.selfHealedSTL.smartTags.get("Buy").rules;
		// The healed rules keep their order, so index 0 is button.buy and index 1 is #buy.
		assertTrue(healed.getJSONObject(0).getDouble("weight") > 1, healed.toString());
		assertTrue(healed.getJSONObject(1).getDouble("weight") < 1, healed.toString());

		int[] buyShown = counts(ex.validators, "Buy shown");
		int[] cartShown = counts(ex.validators, "Cart shown");
		int[] resultText = counts(ex.extractors, "Result text");
		assertTrue(buyShown[0] > 0 && buyShown[1] == 0);
		assertTrue(cartShown[0] == 0 && cartShown[1] > 0);
		assertTrue(resultText[0] > 0 && resultText[1] == 0);
		// Buy shown succeeds and Cart shown fails on each visit of the index page, so the two
		// counts match.
		assertEquals(buyShown[0], cartShown[1], "both run on every visit of the index page");

		int[] pages = counts(ex.networkValidations, "Pages answer");
		assertTrue(pages[0] > 0);
		assertEquals(1, pages[1], "only gone.html answers 404");
		// The network validations are keyed by URL, and only gone.html has an entry among them
		// here.
		assertEquals(1, ex.networkValidations.get(site.baseURL + "/gone.html").size());
	}

	@Test
	void reportsAreWrittenAndFilled() throws Exception {
		// Each report named here must exist and be non-empty.
		for (String name : new String[] {"scripts.zip", "ResponseTimeReport.html", "SmartTagReport.html",
				"SmarttagsTxtnotFound.html", "ValidationReport.html", "ValidationsTxt.html", "ValidationsJson.json",
				"RequestsTxt.html", "SmarttagsTxt.html", "blueprintExecution.html"}) {
			assertTrue(reports.resolve(name).toFile().length() > 0, name);
		}
		String dashboard = Files.readString(reports.resolve("blueprintExecution.html"));
		assertTrue(dashboard.contains("<b>" + crawled.getStatesCount() + "</b> pages"), dashboard);
		assertTrue(dashboard.contains("<b>1</b> failed requests"), dashboard);
		assertTrue(dashboard.contains(site.baseURL + "/gone.html</a>"), dashboard);
		// Buy and Result are found, and Cart is the one not found.
		assertTrue(dashboard.contains("<b>2 / 3</b> smart tags found (1 not found)"), dashboard);
		assertTrue(dashboard.contains("Cart"), dashboard);
		int cartFailures = counts(crawled.getExecution(0).validators, "Cart shown")[1];
		// The failed-validators figure must equal the Cart shown failures counted above.
		assertTrue(dashboard.contains("NOFAILEDVALIDATOR\"><b>" + cartFailures + "</b> failed validators"), dashboard);
		assertTrue(dashboard.contains("Cart shown"), dashboard);
		assertTrue(Files.readString(reports.resolve("ValidationsJson.json")).contains("Cart shown"));
		JSONArray failedValidations = new JSONArray(Files.readString(reports.resolve("ValidationsJson.json")));
		for (int i = 0; i < failedValidations.length(); i++) {
			JSONObject entry = failedValidations.getJSONObject(i);
			assertFalse(entry.getString("name").isEmpty(), entry.toString());
			for (Object script : entry.getJSONArray("scripts")) {
				// Every exported script declares $tags with the value that TestSite puts into the
				// Default data set.
				assertTrue(script.toString().contains("var $tags = \"a,b\";"), script.toString());
			}
		}
		Execution<?> ex = crawled.getExecution(0);
		// Extractions fail too: Cart text runs on the index page, where Cart never appears.
		int failedExtractions = ex.getExtractorsCount().second;
		assertTrue(failedExtractions > 0);
		int failed = ex.getValidatorsCount().second + failedExtractions;
		// The failed-validations figure adds failed validators and failed extractions.
		assertTrue(dashboard.contains("NOFAILEDVALIDATION\"><b>" + failed + "</b> failed validations"), dashboard);
		assertTrue(dashboard.contains(" - type web - "), dashboard);
		Matcher onclick = Pattern.compile("onclick='([^']*)'").matcher(Files.readString(reports.resolve("ValidationReport.html")));
		int handlers = 0;
		for (; onclick.find(); handlers++) {
			// Each click handler must be a single javascript: call whose arguments contain no
			// parentheses.
			assertTrue(onclick.group(1).matches("javascript:\\w+\\([^()]*\\);"), onclick.group(1));
		}
		assertTrue(handlers > 0);

		List<String> scripts = new ArrayList<>();
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(reports.resolve("scripts.zip")))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				scripts.add(e.getName());
			}
		}
		// Each action above id 0 needs its own script file, named id-Crawl.js.
		for (int id : crawled.getActionIds()) {
			if (id > 0) {
				assertTrue(scripts.contains(id + "-Crawl.js"), id + " in " + scripts);
			}
		}
		// The archive also carries the data file and the execution's smart-tag library.
		assertTrue(scripts.contains("dpl.csv") && scripts.contains("Crawl.stags"), scripts.toString());
	}

	@Test
	void eachFailedValidationExportsAsADsScriptFromItsFirstStep() throws Exception {
		Execution<?> ex = crawled.getExecution(0);
		for (HashMap<Integer, ValidationStatistics> stats : ex.validators.values()) {
			for (ValidationStatistics s : stats.values()) {
				if (s.name.equals("Cart shown")) {
					assertTrue(s.failures.size() > 1);
					for (Pair<String, byte[]> file : ex.createActionsDS(s)) {
						if (file.first.endsWith(".ds")) {
							NodeList steps = DocumentBuilderFactory.newInstance().newDocumentBuilder()
									.parse(new ByteArrayInputStream(file.second)).getElementsByTagName("step");
							// Each step before the "Remaining steps" marker must be uncommented,
							// so the export starts at the first step of the failing path.
							for (int i = 0; i < steps.getLength() && !steps.item(i).getTextContent().contains("Remaining steps"); i++) {
								assertEquals("false", ((Element) steps.item(i)).getAttribute("commented"), file.first);
							}
						}
					}
				}
			}
		}
	}

	@Test
	void dsDownloadWritesTheSameScriptsAsXml() throws Exception {
		// Downloads execution 0's actions in ds format as a zip.
		byte[] zipped = new BaseCIClient(crawled).downloadBlueprintActions(0, "ds");
		int scripts = 0;
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipped))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				if (e.getName().endsWith(".ds")) {
					scripts++;
					Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
							.parse(new ByteArrayInputStream(zip.readAllBytes()));
					// Each script reads its data from the stored dpl.csv.
					assertEquals("{ds}/dpl.csv", doc.getDocumentElement().getAttribute("dpl"));
					assertTrue(doc.getElementsByTagName("step").getLength() > 0);
				}
			}
		}
		// One .ds script for each action but one, which matches action 0 getting no script.
		assertEquals(crawled.getActionsCount() - 1, scripts);
	}
}
