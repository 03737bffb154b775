package com.peldaria.aitestgen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlueprintFileTest {

	@TempDir
	Path dir;

	/** Entries of a saved array, keyed by "id" (or "name"); the loader may reverse their order. */
	private static JSONObject byKey(JSONObject json, String array, String... dropped) {
		JSONObject result = new JSONObject();
		JSONArray entries = json.getJSONArray(array);
		for (int i = 0; i < entries.length(); i++) {
			JSONObject entry = entries.getJSONObject(i);
			for (String key : dropped) {
				entry.remove(key);
			}
			result.put(String.valueOf(entry.has("id") ? entry.get("id") : entry.get("name")), entry);
		}
		return result;
	}

	@Test
	void savedBlueprintLoadsBackTheSame() throws Exception {
		BaseBlueprint first = BaseBlueprint.loadBlueprintFile("src/test/resources/blueprint.json");
		String saved = dir.resolve("saved.json").toString();
		first.createBlueprintFile(saved);
		BaseBlueprint second = BaseBlueprint.loadBlueprintFile(saved);

		JSONObject a = first.toJSON();
		JSONObject b = second.toJSON();
		assertEquals(10, a.getJSONArray("actions").length());
		assertEquals(7, a.getJSONArray("states").length());
		assertEquals(5, a.getJSONObject("requests").length());
		assertTrue(byKey(a, "actions").similar(byKey(b, "actions")));
		assertTrue(byKey(a, "states").similar(byKey(b, "states")));
		// "stop" is written as the time of saving.
		assertTrue(byKey(a, "executions", "stop").similar(byKey(b, "executions", "stop")));
		assertTrue(byKey(a, "dataSets").similar(byKey(b, "dataSets")));
		assertTrue(byKey(a, "files").similar(byKey(b, "files")));
		assertTrue(a.getJSONObject("requests").similar(b.getJSONObject("requests")));
		assertEquals("user,pwd\nann,secret\n", new String(second.getFileManager().getFD("users.csv").content));
		assertFalse(second.getDataSet("Second").used);
	}

	@Test
	void savedFileIsServedAsALocalFile() throws Exception {
		BlueprintFilemanager files = new BlueprintFilemanager();
		byte[] data = "a,b\n1,2\n".getBytes();
		files.saveFile("{ds}/a.csv", data);

		String local = files.getFile("{ds}/a.csv");
		assertArrayEquals(data, Files.readAllBytes(new File(local).toPath()));
		assertEquals("{ds}/a.csv", files.getFiles("{ds}").iterator().next());
		files.teardown();
		assertFalse(new File(local).exists());

		assertThrows(RuntimeException.class, () -> files.getFile("{ds}/sub/a.csv"));
		assertThrows(RuntimeException.class, () -> files.getFile("{ds}/b.csv"));
		assertThrows(RuntimeException.class, () -> files.saveFile("a.csv", data));
	}
}
