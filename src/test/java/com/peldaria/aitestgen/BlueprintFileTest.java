/*
 * Exercises loading and saving blueprints from the fixture src/test/resources/blueprint.json: a
 * save-and-reload round trip, the file manager's local copies, script containment, sub-action
 * equality and custom actions built from templates. Every test either loads the fixture into
 * memory or writes a modified copy into the JUnit temp folder, so the fixture file itself is never
 * changed.
 */
package com.peldaria.aitestgen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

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
				// Dropped keys are removed from the entry object itself, so the passed JSON is
				// altered.
				entry.remove(key);
			}
			// An entry {"id":3,...} is stored under "3", and one without an id under its name; a
			// later entry with the same key replaces the earlier one.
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
		// These counts pin the fixture: changing blueprint.json means updating 10 actions, 7
		// states and 5 request entries here.
		assertEquals(10, a.getJSONArray("actions").length());
		assertEquals(7, a.getJSONArray("states").length());
		assertEquals(5, a.getJSONObject("requests").length());
		assertTrue(byKey(a, "actions").similar(byKey(b, "actions")));
		assertTrue(byKey(a, "states").similar(byKey(b, "states")));
		// "stop" is written as the time of saving.
		assertTrue(byKey(a, "executions", "stop").similar(byKey(b, "executions", "stop")));
		assertTrue(byKey(a, "dataSets").similar(byKey(b, "dataSets")));
		assertTrue(byKey(a, "files").similar(byKey(b, "files")));
		// Requests are an object rather than an array, so they are compared directly.
		assertTrue(a.getJSONObject("requests").similar(b.getJSONObject("requests")));
		// The attached CSV must come back byte for byte after the round trip.
		assertEquals("user,pwd\nann,secret\n", new String(second.getFileManager().getFD("users.csv").content));
		assertFalse(second.getDataSet("Second").used);
	}

	@Test
	void savedFileIsServedAsALocalFile() throws Exception {
		BlueprintFilemanager files = new BlueprintFilemanager();
		byte[] data = "a,b\n1,2\n".getBytes();
		// Saved names live under the {ds} prefix; the three assertThrows at the end check the
		// paths that break this rule.
		files.saveFile("{ds}/a.csv", data);

		String local = files.getFile("{ds}/a.csv");
		assertArrayEquals(data, Files.readAllBytes(new File(local).toPath()));
		assertEquals("{ds}/a.csv", files.getFiles("{ds}").iterator().next());
		files.teardown();
		// Teardown must remove the local copy returned above.
		assertFalse(new File(local).exists());

		// A subfolder, a name never saved and a name without the {ds} prefix each throw.
		assertThrows(RuntimeException.class, () -> files.getFile("{ds}/sub/a.csv"));
		assertThrows(RuntimeException.class, () -> files.getFile("{ds}/b.csv"));
		assertThrows(RuntimeException.class, () -> files.saveFile("a.csv", data));
	}

	@Test
	void scriptContainsScriptComparesEveryActionOfTheSmallOne() throws Exception {
		BaseBlueprint base = BaseBlueprint.loadBlueprintFile("src/test/resources/blueprint.json");
		// The big script holds actions 1, 3 and 7.
		ArrayList<NavigationAction> big = new ArrayList<>(List.of(base.getAction(1), base.getAction(3), base.getAction(7)));
		assertTrue(BaseBlueprint.scriptContainsScript(big, new ArrayList<>(List.of(base.getAction(1), base.getAction(3)))));
		// [2, 3] is rejected because action 2 is not in the big script, even though action 3 is.
		assertFalse(BaseBlueprint.scriptContainsScript(big, new ArrayList<>(List.of(base.getAction(2), base.getAction(3)))));
	}

	@Test
	void subActionsWithoutATypeCompareUnequal() {
		SubAction typed = new SubAction("elem(\"a\")", "click", "Action");
		SubAction untyped = new SubAction("elem(\"a\")", "click", null);
		// Checking in both directions shows that a null type on either side makes the pair
		// unequal.
		assertNotEquals(untyped, typed);
		assertNotEquals(typed, untyped);
		assertFalse(typed.equals(null));
		assertFalse(typed.equals("elem(\"a\")"));
	}

	/**
	 * Builds one template field of type Text for a web element, not limited to once per app.
	 */
	private static JSONObject field(String action, String name) {
		return new JSONObject().put("action", action).put("name", name).put("type", "Text").put("elementType", "web")
				.put("oncePerApp", false);
	}

	@Test
	void customActionStepsKeepTheOrderOfTheTemplate() throws Exception {
		BaseBlueprint base = BaseBlueprint.loadBlueprintFile("src/test/resources/blueprint.json");
		// The same selector q appears inside frame f and in the main document, so the two steps
		// differ only by the frame.
		String inFrame = "frame([\"f\"]).elem(\"q\")", main = "elem(\"q\")", other = "elem(\"s\")";
		JSONArray order = new JSONArray().put(field("isPresent", "elem(\"p\")"))
				.put(field("tryall", inFrame).put("values", new JSONArray().put("1").put("2")))
				.put(field("tryall", main).put("values", new JSONArray().put("3")))
				.put(field("setValue", other).put("value", "\"x\""));
		int last = base.getActionsCount();
		// Binds order id 1 to state 249074774 of execution 0.
		assertTrue(base.getExecution(0).createCustomActionsFromBinding(base.getState(249074774), new CustomActionOrder(1, order, false)));
		assertEquals(last + 2, base.getActionsCount());
		// The new actions take ids last and last+1, right after the existing ones.
		for (int id = last; id < last + 2; id++) {
			List<String> names = new ArrayList<>();
			for (SubAction step : base.getAction(id).steps) {
				names.add(step.name);
			}
			// Steps follow the template order (in-frame q, main q, then s), and the isPresent
			// field adds no step.
			assertEquals(List.of(inFrame, main, other), names);
		}
	}

	@Test
	void legacyCustomActionsPastTheLastTemplateLoad() throws Exception {
		JSONObject json = new JSONObject(Files.readString(Path.of("src/test/resources/blueprint.json")));
		JSONArray templates = json.getJSONArray("executions").getJSONObject(0).getJSONArray("templates");
		JSONObject order = templates.getJSONObject(0).getJSONArray("orders").getJSONObject(0);
		// Appends a second template for state 249074774 that reuses the first template's first
		// order.
		templates.put(new JSONObject().put("stateId", 249074774).put("orders", new JSONArray().put(order)));
		JSONArray states = json.getJSONArray("states");
		for (int i = 0; i < states.length(); i++) {
			if (states.getJSONObject(i).getInt("id") == 249074774) {
				// Writes the state's custom actions in the legacy form, with names and action ids
				// but no order id.
				states.getJSONObject(i).put("customActions", new JSONArray("[{'executionId':0,'actions':["
						+ "{'name':'SetValue-7','actionId':7},{'name':'TryAll-8','actionId':7}]}]"));
			}
		}
		Path file = Files.writeString(dir.resolve("legacy.json"), json.toString());
		BaseBlueprint base = BaseBlueprint.loadBlueprintFile(file.toString());
		// After loading, the state must be linked to that order's id for execution 0.
		assertTrue(base.getState(249074774).hasCustomActionOrderId(0, order.getInt("id")));
	}
}
