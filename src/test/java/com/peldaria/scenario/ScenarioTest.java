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
import com.peldaria.scenario.creator.LogEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScenarioTest {
	@TempDir
	Path dir;

	@Test
	void logsOfThreeUsersBecomeTheirScriptsAndAScenario() throws Exception {
		Path logs = Files.createDirectories(dir.resolve("logs"));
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
		JSONObject settings = new JSONObject()
				.put("MasterKey", new JSONObject().put("Path", new File("src/test/resources/blueprint.json").getAbsolutePath())
						.put("dsOutputType", "js").put("ds3ExecutionType", "ux"))
				.put("ServerLogs", new JSONObject().put("Path", logs.toString()).put("MaxLogs", 10))
				.put("Settings", new JSONObject().put("browser", "chrome"))
				.put("Output", new JSONObject().put("outputDir", out)
						.put("scenario", new JSONObject().put("name", "shop").put("type", "functional"))
						.put("location", new JSONObject().put("testnode", new ArrayList<>()).put("cloud", new ArrayList<>())));
		Path file = dir.resolve("settings.json");
		Files.writeString(file, settings.toString());

		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(printed));
		try {
			ProcessScenario.main(new String[] {file.toString()});
		} finally {
			System.setOut(stdout);
		}
		String text = printed.toString();
		JSONObject status = new JSONObject(text.substring(text.indexOf("{")));
		assertEquals(3, status.getInt("sessionLogsCount"));
		assertTrue(status.getBoolean("scenarioExists"));

		String open = "navigateTo($baseURL + \"/index.html\");\n", home = "click(elem(\"html > body > a\"));\n";
		String about = "click(elem(\"html > body > ul > li:nth-child(1) > a\"));\n", search = "click(elem(\"html > body > ul > li:nth-child(2) > a\"));\n";
		String form = "setValue(elem(\"html > body > form > input\"), \"book\");\nsetSelected(elem(\"html > body > form > select\"), \"books\");\n"
				+ "click(elem(\"html > body > form > button\"));\n";
		Set<String> paths = new HashSet<>(Set.of(open + about + home, open + search + form + home + home, open + search + home + about));
		String scenario = Files.readString(Path.of(out, "shop.scenario"));
		int flows = status.getInt("generatedScriptsCount");
		assertEquals(3, flows);
		for (int i = 1; i <= flows; i++) {
			String script = Files.readString(Path.of(out, "scripts", "Script - " + i + ".js"));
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
			{"GET /a 200 512 - 12 ms", "raftr", "POST /raftr 201 10 - 3 ms", "POST", "/raftr", null, "true"},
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
			parser.convertLine(c[0]);
			LogEntry entry = parser.convertLine(c[2]);
			assertNotNull(entry, c[2]);
			assertEquals(c[3].toLowerCase(), entry.entry.method, c[2]);
			assertEquals(c[4], entry.entry.url, c[2]);
			if (c[5] != null) {
				assertEquals(c[5].hashCode(), entry.sessionId, c[2]);
			}
			assertEquals(Boolean.parseBoolean(c[6]), entry.failure, c[2]);
		}
	}

	@Test
	void convertFileDropsTheFirstLineAndKeepsTheRequests() throws Exception {
		Path log = dir.resolve("app.csv");
		Files.writeString(log, "method,uri,status,time\nGET,/one,200,x\n\nPOST,/two,500,y\n");
		ArrayList<LogEntry> entries = new GeneratorScriptCommon().convertFile(log.toString());
		assertEquals(2, entries.size());
		assertEquals("/one", entries.get(0).entry.url);
		assertTrue(entries.get(1).failure);
	}

	@Test
	void templateFromHarMergesRepeatedRequests() throws Exception {
		JSONObject log = new JSONObject("{'entries':["
				+ "{'request':{'method':'get','url':'http://shop.test/item?id=12345','headers':[]},'response':{'status':200,'headers':[]},'time':5},"
				+ "{'request':{'method':'GET','url':'http://shop.test/item?id=67890','headers':[]},'response':{'status':200,'headers':[]},'time':7},"
				+ "{'request':{'method':'POST','url':'http://shop.test/cart','headers':[]},'response':{'status':201,'headers':[]},'time':9}]}");
		TemplateFromHAR template = new TemplateFromHAR();
		template.addRequestIfRequired(log);

		assertEquals(3, template.getProccessUrls().size());
		DS3Request item = template.getRequest("http://shop.test/item?id=99999", "GET", "");
		assertNotNull(item);
		assertSame(item, template.getRequest(item.hashId()));
		assertEquals(7, ((JSONObject) item.payload).getInt("time"));
		assertNotNull(template.getRequest("http://shop.test/cart", "POST", ""));
		assertNull(template.getRequest("http://shop.test/item?id=ab", "GET", ""));
		assertFalse(template.getRequest("http://shop.test/cart", "POST", "").hashId() == item.hashId());
	}
}
