// Stand-in for the maker's network library (outside code, not served by any registry): named
// checks of requests, each a URL pattern and the status expected. Its JSON:
// {"name": "...", "checks": [{"name", "url": regex, "status": 200}]}.
package com.peldaria.ds.client.net;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class NetworkLibrary {
	private final JSONObject json;

	public NetworkLibrary(JSONObject json) {
		this.json = json;
	}

	public JSONObject toJSON() {
		return json;
	}

	/**
	 * One result per check and HAR entry whose URL the check's pattern finds.
	 */
	public ArrayList<NeworkValidationResult> check(JSONArray entries) {
		ArrayList<NeworkValidationResult> results = new ArrayList<>();
		JSONArray checks = json.optJSONArray("checks", new JSONArray());
		for (int i = 0; i < checks.length(); i++) {
			JSONObject check = checks.getJSONObject(i);
			Pattern url = Pattern.compile(check.getString("url"));
			for (int j = 0; j < entries.length(); j++) {
				JSONObject entry = entries.getJSONObject(j);
				String requestURL = entry.getJSONObject("request").getString("url");
				if (url.matcher(requestURL).find()) {
					int status = entry.getJSONObject("response").getInt("status");
					NeworkValidationResult result = new NeworkValidationResult();
					result.validationName = check.getString("name");
					result.valid = status == check.getInt("status");
					if (!result.valid) {
						result.error = requestURL + " answered " + status + ", expected " + check.getInt("status");
					}
					results.add(result);
				}
			}
		}
		return results;
	}
}
