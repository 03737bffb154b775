// Stand-in for the maker's validations workbench (outside code, not served by any registry): named
// validations over smart tags. A Validator passes where its tag is on the page, an Extractor where
// its tag is on the page with text. A validation with a "page" pattern runs only on the pages whose
// URL it finds. Its JSON: {"name": "...", "validations": [{"name", "smartTagName", "type", "page"?}]}.
package com.peldaria.ds.client.validations;

import org.json.JSONObject;

public class ValidationsWorkbench {
	private final JSONObject json;

	public ValidationsWorkbench(JSONObject json) {
		this.json = json;
	}

	public JSONObject toJSON() {
		return json;
	}
}
