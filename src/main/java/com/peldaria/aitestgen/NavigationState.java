/*
 * Records one navigation state: the actions reached from it per execution, a visual hint path per
 * execution, its input fields, and custom actions grouped per execution and per
 * custom-action-order id. Most maps are keyed by execution id, and the getters create and store an
 * empty entry on a miss, so callers get a live collection they can fill. toJSON and fromJSON
 * round-trip the state; fromJSON needs a BaseBlueprint to resolve executions so entries without a
 * caoId can be assigned to that execution's templates. The synchronized should* methods are
 * one-shot gates that let only the first caller add fields or custom actions.
 */
package com.peldaria.aitestgen;

import com.peldaria.aitestgen.execution.Execution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NavigationState {
	public int id;
	public String name;
	/**
	 * Alternate names of this state; serialized as a JSON array, so their order in the output
	 * follows the set's iteration order.
	 */
	public final HashSet<String> nameVariants = new HashSet<String>();
	public boolean containsInput;
	/**
	 * Execution id to the ids of actions reached from this state in that execution; duplicate
	 * action ids collapse in the set.
	 */
	private final HashMap<Integer, HashSet<Integer>> childActions = new HashMap<Integer, HashSet<Integer>>();
	public final HashMap<Integer, String> visualHints = new HashMap<Integer, String>();
	public final ArrayList<SubAction> fields = new ArrayList<SubAction>();
	/**
	 * Execution id, then caoId, then action name to action id. Inner maps are LinkedHashMaps, so
	 * toJSON writes names in insertion order.
	 */
	private final HashMap<Integer, HashMap<Integer, HashMap<String, Integer>>> customActions = new HashMap<Integer, HashMap<Integer, HashMap<String, Integer>>>();
	/**
	 * Per execution id, whether custom actions were already added; shouldAddCustomActions only
	 * checks whether a key is present.
	 */
	private final HashMap<Integer, Boolean> customActionsAdded = new HashMap<Integer, Boolean>();
	/**
	 * Not written by toJSON; fromJSON derives it from whether any fields were loaded.
	 */
	private transient boolean fieldsAdded;

	/**
	 * Leaves id and name unset (0 and null) for the factory and fromJSON to fill.
	 */
	private NavigationState() {
	}

	public NavigationState(int stateId, String stateName) {
		this();
		id = stateId;
		name = stateName;
	}

	/**
	 * Same result as the public constructor, built through the private one.
	 */
	public static NavigationState createBaseState(int stateId, String stateName) {
		NavigationState ns = new NavigationState();
		ns.id = stateId;
		ns.name = stateName;
		return ns;
	}

	public void addChildAction(int executionId, int actionId) {
		HashSet<Integer> actionIds = childActions.get(executionId);
		if (actionIds == null) {
			actionIds = new HashSet<Integer>();
			childActions.put(executionId, actionIds);
		}
		actionIds.add(actionId);
	}

	/**
	 * A miss inserts an empty set, so even a lookup makes the execution appear in toJSON's
	 * "children" with an empty array. The returned set is the stored one, so adding to it changes
	 * this state.
	 */
	public HashSet<Integer> getChildActions(int executionId) {
		HashSet<Integer> actionIds = childActions.get(executionId);
		if (actionIds == null) {
			actionIds = new HashSet<Integer>();
			childActions.put(executionId, actionIds);
		}
		return actionIds;
	}

	/**
	 * Replaces any earlier path for the same execution.
	 */
	public synchronized void addVisualHint(int executionId, String visualHintPath) {
		visualHints.put(executionId, visualHintPath);
	}

	public boolean hasVisualHint(int executionId) {
		return visualHints.containsKey(executionId);
	}

	/**
	 * Scans every action in base and keeps those whose children in this execution include this
	 * state's id. It then asks the one with the smallest id for its shortest path. Example: if
	 * actions 7 and 3 both lead here, action 3's path is returned. Returns null when no action
	 * leads here.
	 */
	public ArrayList<Integer> getFirstPath(BaseBlueprint base, int executionId) {
		ArrayList<Integer> result = null;

		//Get actions which leads to this state
		ArrayList<Integer> possible = new ArrayList<Integer>();
		for (Integer actionId : base.getActionIds()) {
			NavigationAction na = base.getAction(actionId);
			if (na.hasChildStateId(executionId, id)) {
				possible.add(actionId);
			}
		}

		if (!possible.isEmpty()) {
			int smallest = Integer.MAX_VALUE;
			//Find the most smallest index action
			for (Integer actionId : possible) {
				if (actionId < smallest) {
					smallest = actionId;
				}
			}

			//Search for path from this action
			NavigationAction na = base.getAction(smallest);
			result = na.getShortestPath(executionId);
		}

		return result;
	}

	public void addFields(ArrayList<SubAction> elements) {
		fields.addAll(elements);
	}

	/**
	 * Linear search returning the first field matching both name and type, or null. Each stored
	 * field needs a non-null name and type, since equals is called on them.
	 */
	public SubAction getField(String name, String type) {
		SubAction element = null;
		for (SubAction in : fields) {
			if (in.name.equals(name) && in.type.equals(type)) {
				element = in;
				break;
			}
		}
		return element;
	}

	/**
	 * Creates the per-execution and per-caoId maps on first use; adding a name already present
	 * under that caoId replaces its action id.
	 */
	public void addCustomAction(int executionId, int caoId, String name, int actionId) {
		HashMap<Integer, HashMap<String, Integer>> caoActions = customActions.get(executionId);
		if (caoActions == null) {
			caoActions = new LinkedHashMap<Integer, HashMap<String, Integer>>();
			customActions.put(executionId, caoActions);
		}

		HashMap<String, Integer> actions = caoActions.get(caoId);
		if (actions == null) {
			actions = new LinkedHashMap<String, Integer>();
			caoActions.put(caoId, actions);
		}

		actions.put(name, actionId);
	}

	/**
	 * Like getChildActions, a miss stores an empty map, so toJSON then emits this execution with
	 * an empty "actions" array.
	 */
	public HashMap<Integer, HashMap<String, Integer>> getCustomActions(int executionId) {
		HashMap<Integer, HashMap<String, Integer>> caoActions = customActions.get(executionId);
		if (caoActions == null) {
			caoActions = new LinkedHashMap<Integer, HashMap<String, Integer>>();
			customActions.put(executionId, caoActions);
		}
		return caoActions;
	}

	/**
	 * Counts names across all caoIds without creating entries. Example: caoId 1 with 2 names and
	 * caoId 4 with 3 names gives 5; an unknown execution gives 0.
	 */
	public int getCustomActionsCount(int executionId) {
		int result = 0;
		HashMap<Integer, HashMap<String, Integer>> caoActions = customActions.get(executionId);
		if (caoActions != null) {
			for (Integer caoId : caoActions.keySet()) {
				HashMap<String, Integer> actions = caoActions.get(caoId);
				if (actions != null) {
					result += actions.size();
				}
			}
		}
		return result;
	}

	public boolean hasCustomActionOrderId(int executionId, int caoId) {
		boolean result = false;
		HashMap<Integer, HashMap<String, Integer>> caoActions = customActions.get(executionId);
		if (caoActions != null) {
			result = caoActions.containsKey(caoId);
		}
		return result;
	}

	/**
	 * Builds an id from this state's id plus the hash of all field names joined in sorted order.
	 * Fields are copied through a JSON round trip first, and any field whose round trip throws is
	 * left out; sorting the copies leaves fields in its own order. Example: id 5 with fields "b"
	 * and "a" joins to "ab", whose hash is 97*31+98 = 3105, giving 3110. The sum wraps on int
	 * overflow.
	 */
	public int getBindingIdOldTemplates() {
		ArrayList<SubAction> copies = new ArrayList<SubAction>();
		for (SubAction in : fields) {
			try {
				copies.add(SubAction.fromJSON(in.toJSON()));
			} catch (Exception ex) { }
		}

		Collections.sort(copies, (o1, o2) -> o1.name.compareTo(o2.name));

		StringBuilder sb = new StringBuilder();
		for (SubAction in : copies) {
			sb.append(in.name);
		}

		return id + sb.toString().hashCode();
	}

	/**
	 * Returns true to the first caller only. Later calls get false, as do states loaded by
	 * fromJSON with at least one field.
	 */
	public synchronized boolean shouldAddFields() {
		if (!fieldsAdded) {
			fieldsAdded = true;
			return true;
		}
		return false;
	}

	/**
	 * Returns true only the first time for each execution id. Any stored entry, even a false one
	 * loaded from JSON, makes it return false.
	 */
	public synchronized boolean shouldAddCustomActions(int executionId) {
		Boolean added = customActionsAdded.get(executionId);
		if (added == null) {
			customActionsAdded.put(executionId, true);
			return true;
		}
		return false;
	}

	/**
	 * Writes every part under fixed keys that fromJSON reads back. "children" is an object keyed
	 * by execution id as a string, while visual hints, custom actions and the added flags are
	 * arrays of objects carrying "executionId".
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("name", name);

		JSONArray jsonNameVariants = new JSONArray();
		for (String name : nameVariants) {
			jsonNameVariants.put(name);
		}
		json.put("nameVariants", jsonNameVariants);

		json.put("containsInput", containsInput);

		JSONObject childrenJson = new JSONObject();
		for (Integer executionId : childActions.keySet()) {
			HashSet<Integer> children = childActions.get(executionId);

			JSONArray childIdsJson = new JSONArray();
			for (Integer actionId : children) {
				childIdsJson.put(actionId);
			}

			childrenJson.put(executionId+"", childIdsJson);
		}
		json.put("children", childrenJson);

		JSONArray jsonVisualHints = new JSONArray();
		for (Integer executionId : visualHints.keySet()) {
			JSONObject jsonExecutionImage = new JSONObject();
			jsonExecutionImage.put("executionId", executionId);
			String visualHintPath = visualHints.get(executionId);
			// Keeps only the file name after the last '/', or after the last '\' when there is no
			// '/', and prefixes "{abp}/". Example: "C:\shots\s1.png" becomes "{abp}/s1.png"; a
			// path with no separator is kept whole after the prefix.
			int lastSlash = visualHintPath.lastIndexOf('/');
			if (lastSlash == -1)
				lastSlash = visualHintPath.lastIndexOf('\\');
			jsonExecutionImage.put("visualHint", "{abp}/" + visualHintPath.substring(lastSlash + 1));
			jsonVisualHints.put(jsonExecutionImage);
		}
		json.put("visualHints", jsonVisualHints);

		JSONArray jsonFields = new JSONArray();
		for (SubAction in : fields) {
			jsonFields.put(in.toJSON());
		}
		json.put("fields", jsonFields);

		JSONArray jsonCustomActions = new JSONArray();
		for (Integer executionId : customActions.keySet()) {
			JSONObject jsonExecutionCustomActions = new JSONObject();
			jsonExecutionCustomActions.put("executionId", executionId);

			HashMap<Integer, HashMap<String, Integer>> caoActions = customActions.get(executionId);
			JSONArray jsonCaoActions = new JSONArray();
			// Flattens caoId and name into one entry per action, so fromJSON can rebuild both
			// levels from the "caoId" field.
			for (Integer caoId : caoActions.keySet()) {
				HashMap<String, Integer> actions = caoActions.get(caoId);
				for (String name : actions.keySet()) {
					JSONObject jsonCaoNameActionId = new JSONObject();
					jsonCaoNameActionId.put("caoId", caoId);
					jsonCaoNameActionId.put("name", name);
					jsonCaoNameActionId.put("actionId", actions.get(name));
					jsonCaoActions.put(jsonCaoNameActionId);
				}
			}
			jsonExecutionCustomActions.put("actions", jsonCaoActions);
			jsonCustomActions.put(jsonExecutionCustomActions);
		}
		json.put("customActions", jsonCustomActions);
		
		JSONArray jsonCustomActionsAdded = new JSONArray();
		for (Integer executionId : customActionsAdded.keySet()) {
			JSONObject jsonExecutionCustomActionsAdded = new JSONObject();
			jsonExecutionCustomActionsAdded.put("executionId", executionId);
			jsonExecutionCustomActionsAdded.put("added", customActionsAdded.get(executionId));
			jsonCustomActionsAdded.put(jsonExecutionCustomActionsAdded);
		}
		json.put("customActionsAdded", jsonCustomActionsAdded);

		return json;
	}

	/**
	 * Reduced form with only id, name and each field's uiToJSON output.
	 */
	public JSONObject uiToJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("id", id);
		json.put("name", name);

		JSONArray jsonFields = new JSONArray();
		for (SubAction in : fields) {
			jsonFields.put(in.uiToJSON());
		}
		json.put("fields", jsonFields);
		return json;
	}

	/**
	 * Reads what toJSON writes. nameVariants, containsInput, children, visualHints, fields and
	 * customActions are required keys, while customActionsAdded may be absent. Visual hints are
	 * stored as read, so the "{abp}/" form from toJSON is not turned back into the earlier path.
	 */
	public static NavigationState fromJSON(JSONObject json, BaseBlueprint base) throws JSONException {
		NavigationState ns = new NavigationState();
		ns.id = json.getInt("id");
		ns.name = json.getString("name");

		JSONArray jsonNameVariants = json.getJSONArray("nameVariants");
		for (int i=0; i<jsonNameVariants.length(); i++) {
			ns.nameVariants.add(jsonNameVariants.getString(i));
		}

		ns.containsInput = json.getBoolean("containsInput");

		JSONObject childrenJson = json.getJSONObject("children");
		Iterator<String> childExecutionIds = childrenJson.keys();
		while (childExecutionIds.hasNext()) {
			String executionId = childExecutionIds.next();

			JSONArray childIdsJson = childrenJson.getJSONArray(executionId);
			int childrenLength = childIdsJson.length();
			HashSet<Integer> children = new HashSet<Integer>();

			for (int i=0; i<childrenLength; i++) {
				children.add(childIdsJson.getInt(i));
			}

			// JSON object keys are strings; a non-numeric key throws NumberFormatException here.
			ns.childActions.put(Integer.parseInt(executionId), children);
		}

		JSONArray jsonVisualHints = json.getJSONArray("visualHints");
		int imagesLength = jsonVisualHints.length();
		for (int i=0; i<imagesLength; i++) {
			JSONObject jsonExecutionImage = jsonVisualHints.getJSONObject(i);
			int executionId = jsonExecutionImage.getInt("executionId");
			String visualHintPath = jsonExecutionImage.getString("visualHint");
			ns.visualHints.put(executionId, visualHintPath);
		}

		JSONArray jsonFields = json.getJSONArray("fields");
		int fieldsLength = jsonFields.length();
		for (int i=0; i<fieldsLength; i++) {
			JSONObject jsonElement = jsonFields.getJSONObject(i);
			SubAction in = SubAction.fromJSON(jsonElement);
			ns.fields.add(in);
		}

		JSONArray jsonCustomActions = json.getJSONArray("customActions");
		int customActionsLength = jsonCustomActions.length();
		for (int i=0; i<customActionsLength; i++) {
			JSONObject jsonExecutionCustomActions = jsonCustomActions.getJSONObject(i);
			int executionId = jsonExecutionCustomActions.getInt("executionId");

			// Built fresh for each entry, so a second entry with the same execution id replaces
			// the first.
			HashMap<Integer, HashMap<String, Integer>> caoActions = new LinkedHashMap<Integer, HashMap<String, Integer>>();
			ns.customActions.put(executionId, caoActions);

			// Every execution id in customActions must resolve to an execution in base, because
			// its templates for this state are read here even when every entry carries a caoId.
			Execution ex = base.getExecution(executionId);
			ArrayList<CustomActionOrder> orders = ex.getTemplates(ns.id);

			JSONArray jsonCaoActions;
			// Falls back to the "customActionIds" key when "actions" is missing; the action id
			// likewise falls back to "customActionId" below.
			if (jsonExecutionCustomActions.has("actions")) {
				jsonCaoActions = jsonExecutionCustomActions.getJSONArray("actions");
			} else {
				jsonCaoActions = jsonExecutionCustomActions.getJSONArray("customActionIds");
			}

			// Shared across this execution's entries: the TryAll-run flag and position drive the
			// caoId choice described below.
			boolean nameHasTryAll = false;
			int position = 0;

			int caoActionsLength = jsonCaoActions.length();
			for (int j=0; j<caoActionsLength; j++) {
				JSONObject jsonCaoNameActionId = jsonCaoActions.getJSONObject(j);

				String name = jsonCaoNameActionId.getString("name");
				int actionId;
				if (jsonCaoNameActionId.has("actionId")) {
					actionId = jsonCaoNameActionId.getInt("actionId");
				} else {
					actionId = jsonCaoNameActionId.getInt("customActionId");
				}
				// Without a caoId in the entry: with no templates it stays 1. Otherwise a name
				// containing "TryAll" maps to orders[position], or to the last order once position
				// is past the list, and any other name maps to orders[0] and advances position, by
				// one more after a run of TryAll names.
				// Example: "A TryAll", "B TryAll", "C", "D TryAll" map to orders[0], orders[0],
				// orders[0], orders[2].
				int caoId = 1;
				if (jsonCaoNameActionId.has("caoId")) {
					caoId = jsonCaoNameActionId.getInt("caoId");
				} else if (!orders.isEmpty()) {
					if (name.contains("TryAll")) {
						nameHasTryAll = true;
						caoId = orders.get(Math.min(position, orders.size() - 1)).id;
					} else {
						if (nameHasTryAll) {
							nameHasTryAll = false;
							position++;
						}

						caoId = orders.get(0).id;
						position++;
					}
				}

				HashMap<String, Integer> actions = caoActions.get(caoId);
				if (actions == null) {
					actions = new LinkedHashMap<String, Integer>();
					caoActions.put(caoId, actions);
				}

				actions.put(name, actionId);
			}
		}
		
		// Each entry falls back to the "boolean" key when "added" is absent.
		if (json.has("customActionsAdded")) {
			JSONArray jsonCustomActionsAdded = json.getJSONArray("customActionsAdded");
			int customActionsAddedLength = jsonCustomActionsAdded.length();
			for (int i = 0; i < customActionsAddedLength; i++) {
				JSONObject jsonExecutionCustomActionsAdded = jsonCustomActionsAdded.getJSONObject(i);
				int executionId = jsonExecutionCustomActionsAdded.getInt("executionId");
				boolean added = jsonExecutionCustomActionsAdded.has("added")
						? jsonExecutionCustomActionsAdded.getBoolean("added")
						: jsonExecutionCustomActionsAdded.getBoolean("boolean");
				ns.customActionsAdded.put(executionId, added);
			}
		}

		// Loaded fields count as already added, so shouldAddFields on this instance then returns
		// false.
		if (!ns.fields.isEmpty()) {
			ns.fieldsAdded = true;
		}

		return ns;
	}

	/**
	 * Uses states as the visited set: a state seen before prints " Pruned", otherwise it is
	 * recorded and a line break is printed.
	 */
	public void print(int offset, HashSet<NavigationState> states, String executionId) {
		if (states.contains(this)) {
			System.out.println(" Pruned");
		} else {
			states.add(this);
			System.out.println();
		}
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public HashMap<Integer, HashSet<Integer>> getChildActions() {
		return childActions;
	}

	/**
	 * Example: id 4 and name "Login" give "4-Login".
	 */
	@Override
	public String toString() {
		return id + "-" + name;
	}
}
