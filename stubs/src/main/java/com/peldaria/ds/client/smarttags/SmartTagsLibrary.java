// Stand-in for the maker's smart-tag library (outside code, not served by any registry). Its JSON:
// {"name": "...", "smartTags": [{"name", "type", "disabled", "rules": [{"type", "value", "weight"}]}]}.
package com.peldaria.ds.client.smarttags;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmartTagsLibrary {
	public String name = "";
	public final Map<String, SmartTagElement> smartTags = new LinkedHashMap<>();

	public static SmartTagsLibrary fromJSON(JSONObject json) {
		SmartTagsLibrary library = new SmartTagsLibrary();
		library.name = json.optString("name", "");
		JSONArray tags = json.optJSONArray("smartTags");
		for (int i = 0; tags != null && i < tags.length(); i++) {
			JSONObject jsonTag = tags.getJSONObject(i);
			SmartTagElement tag = new SmartTagElement();
			tag.name = jsonTag.getString("name");
			tag.type = SubActionType.valueOf(jsonTag.getString("type"));
			tag.disabled = jsonTag.optBoolean("disabled", false);
			tag.rules = new JSONArray(jsonTag.optJSONArray("rules", new JSONArray()).toString());
			library.smartTags.put(tag.name, tag);
		}
		return library;
	}

	public JSONObject toJSON() {
		JSONArray tags = new JSONArray();
		for (SmartTagElement tag : smartTags.values()) {
			tags.put(new JSONObject().put("name", tag.name).put("type", tag.type.toString())
					.put("disabled", tag.disabled).put("rules", tag.rules));
		}
		return new JSONObject().put("name", name).put("smartTags", tags);
	}

	/**
	 * Each rule of the tag that matched (same type and value) gains 0.1 of weight; each one that
	 * did not loses 0.1, down to 0.
	 */
	public synchronized void selfHealSmartTag(SmartTagElement tag, JSONArray matched) {
		if (tag == null) {
			return;
		}
		for (int i = 0; i < tag.rules.length(); i++) {
			JSONObject rule = tag.rules.getJSONObject(i);
			boolean found = false;
			for (int j = 0; matched != null && j < matched.length(); j++) {
				JSONObject m = matched.getJSONObject(j);
				found |= m.getString("type").equals(rule.getString("type")) && m.getString("value").equals(rule.getString("value"));
			}
			double weight = rule.optDouble("weight", 1) + (found ? 0.1 : -0.1);
			rule.put("weight", Math.max(0, Math.round(weight * 1000) / 1000.0));
		}
	}
}
