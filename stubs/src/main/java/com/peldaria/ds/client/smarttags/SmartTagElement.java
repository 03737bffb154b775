// Stand-in for the maker's smart tag (outside code, not served by any registry): a named element
// kind found where one of its rules matches. A rule is {"type": "css"|"text"|"xpath", "value",
// "weight"}.
package com.peldaria.ds.client.smarttags;

import org.json.JSONArray;

public class SmartTagElement {
	public String name;
	public SubActionType type;
	public boolean disabled;
	public JSONArray rules = new JSONArray();
}
