package com.peldaria.blueprint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.peldaria.aitestgen.BaseBlueprint;
import com.peldaria.aitestgen.BlueprintFilemanager;
import com.peldaria.aitestgen.BlueprintProperties;
import com.peldaria.aitestgen.MobileBlueprint;
import com.peldaria.aitestgen.engine.MobileManager;
import com.peldaria.blueprint.model.MobileConfiguration;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MobileCrawlTest {
	@TempDir
	Path dir;

	/**
	 * Home leads to login and help, login leads back to home, and help holds only one
	 * non-navigation element, so the app has three navigation elements in all.
	 */
	private Path app() throws Exception {
		return Files.writeString(dir.resolve("app.json"), "{'screens':["
				+ "{'id':'home','title':'Home','elements':[{'id':'toLogin','type':'Navigation','text':'Log in','target':'login'},"
				+ "{'id':'toHelp','type':'Navigation','text':'Help','target':'help'}]},"
				+ "{'id':'login','title':'Log in','elements':[{'id':'user','type':'Text','text':''},"
				+ "{'id':'back','type':'Navigation','text':'Back','target':'home'}]},"
				+ "{'id':'help','title':'Help','elements':[{'id':'faq','type':'Prop','text':'FAQ'}]}]}");
	}

	@Test
	void everyScreenIsAStateAndEveryNavigationAnAction() throws Exception {
		Path app = app();
		BlueprintProperties bp = new BlueprintProperties();
		bp.type = new HashSet<>(List.of("Tags"));
		bp.delaySeconds = 0;
		bp.platformName = "Android";
		bp.app = app.toString();
		bp.validBaseURLs = new ArrayList<>();
		// One device slot with id 0 and an empty proxy string.
		bp.mobileConfigurations = new ArrayList<>(List.of(new MobileConfiguration(0, new URL("http://127.0.0.1:4723/wd/hub"), "")));
		MobileBlueprint mb = new MobileBlueprint(bp);
		// One execution named Crawl over the Default data set, with no smart-tag library, network
		// library or validations workbench.
		mb.addExecution("Crawl", false, 0, new ArrayList<>(List.of("Default")), false, null, null, null);
		String file = dir.resolve("app-bp.json").toString();
		mb.createBlueprintFile(file);

		// The crawl writes work/app-bp.mbp and the reports under work/reports.
		ProcessMobileBlueprint.main(new String[] {file, dir.resolve("work").toString()});
		BaseBlueprint crawled = BaseBlueprint.loadBlueprintFile(dir.resolve("work/app-bp.mbp").toString());

		Set<String> states = new TreeSet<>();
		for (int id : crawled.getStateIds()) {
			states.add(crawled.getState(id).name);
		}
		// Besides the three screens, the crawl adds two states named Blank and Still Blank.
		assertEquals(Set.of("Blank", "Still Blank", "Home", "Log in", "Help"), states);
		Set<String> clicks = new TreeSet<>();
		for (int id : crawled.getActionIds()) {
			// Actions 0 and 1 are skipped, so only the clicks on navigation elements remain, one
			// for each of the three.
			if (id > 1) {
				clicks.add(crawled.getAction(id).actionJS.trim());
			}
		}
		assertEquals(Set.of("click(id(\"toLogin\"));", "click(id(\"toHelp\"));", "click(id(\"back\"));"), clicks);

		Set<String> scripts = new TreeSet<>();
		try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(dir.resolve("work/reports/scripts.zip")))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				scripts.add(e.getName());
			}
		}
		// Four scripts plus the data file dpl.csv.
		assertEquals(Set.of("1-Crawl.js", "2-Crawl.js", "3-Crawl.js", "4-Crawl.js", "dpl.csv"), scripts);
	}

	@Test
	void closeReleasesTheSessionWhenTheHistoryCannotBeCleared() throws Exception {
		MobileManager manager = new MobileManager(new URL("http://127.0.0.1:4723/wd/hub"),
				new HashMap<>(Map.of("platformName", "Android", "app", app().toString())), new BlueprintFilemanager());
		// Starts the app so that ping has a live session to reach.
		manager.evalAction("start();");
		manager.ping();
		try {
			manager.close();
		} catch (Exception e) {
			// No history server listens on this machine.
		}
		// Whatever close threw, the session must be gone afterwards.
		assertThrows(Exception.class, manager::ping);
	}
}
