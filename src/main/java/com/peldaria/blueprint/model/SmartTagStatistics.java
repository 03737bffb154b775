package com.peldaria.blueprint.model;

import com.peldaria.aitestgen.BaseBlueprint;
import com.peldaria.enterprise.util.Pair;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Per smart tag: the URLs it was found on, with (inconsistencies, failures) each, the actions it
 * created, its rules with their counts and its visual hints.
 */
public class SmartTagStatistics {
	public String name;
	public String type;
	public boolean disabled;
	public int actionsCreated;
	public int inconsistencies;
	public int failures;
	public final Map<String, Pair<Integer, Integer>> urls = new LinkedHashMap<>();
	public final Map<String, Pair<String, ArrayList<Rectangle>>> visualHints = new LinkedHashMap<>();
	// Keyed by rule type and value.
	public final Map<String, AugmentedSmartTagRule> rules = new LinkedHashMap<>();

	public SmartTagStatistics(String name, String type, boolean disabled) {
		this.name = name;
		this.type = type;
		this.disabled = disabled;
	}

	public JSONArray getRules() throws Exception {
		JSONArray json = new JSONArray();
		for (AugmentedSmartTagRule rule : rules.values()) {
			json.put(BaseBlueprint.JSON_MANAGER.toJSON(rule));
		}
		return json;
	}

	/**
	 * Merges rules by type and value. A rule seen for the first time is taken as read (a rule that
	 * matched on a page and has no counts starts with one success); a known rule takes the new weight
	 * and counts one more success.
	 */
	public synchronized void updateRules(JSONArray json) throws Exception {
		if (json == null) {
			return;
		}
		for (int i = 0; i < json.length(); i++) {
			JSONObject jsonRule = json.getJSONObject(i);
			AugmentedSmartTagRule read = BaseBlueprint.JSON_MANAGER.AugmentedSmartTagRule(jsonRule);
			String key = read.type + ":" + read.value;
			AugmentedSmartTagRule rule = rules.get(key);
			if (rule == null) {
				if (!jsonRule.has("successes")) {
					read.successes = 1;
				}
				rules.put(key, read);
			} else {
				rule.weight = read.weight;
				rule.successes++;
			}
		}
	}

	public synchronized void addURL(String url) {
		urls.putIfAbsent(url, new Pair<>(0, 0));
	}

	public synchronized void addActionCreated() {
		actionsCreated++;
	}

	public synchronized void addInconsistency(String url) {
		inconsistencies++;
		addURL(url);
		urls.get(url).first++;
	}

	public synchronized void addFailure(String url) {
		failures++;
		addURL(url);
		urls.get(url).second++;
	}
}
