/*
 * Describes one step on a page element, such as a click, a typed value or a file upload, and turns
 * it into either a JavaScript call string (actionJS) or a DSStep (actionDS). fromJSON maps the
 * stored element type to an action name and keeps a value only for types that carry one. toJSON
 * writes the raw fields back, and uiToJSON writes an HTML-escaped view. Equality and hashing use
 * only name and type, so two steps with the same target and type count as one in sets and maps.
 */
package com.peldaria.aitestgen;

import com.peldaria.ds.xml.DSStep;
import com.peldaria.ds.xml.JSExp;

import java.util.ArrayList;
import java.util.Objects;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubAction {
	public String name; //target in DS
	public String value;
	public String action;
	public String type;
	public String elementType;
	public ArrayList<String> values;
	public String onePerPageVariable;
	public boolean oncePerApp;
	public String smartTagName;
	public String href;
	public int x;
	public int y;
	public int w;
	/**
	 * x, y and w default to 0 but h to -1, so toJSON leaves out coordinates until h is set, for
	 * example by fromJSON.
	 */
	public int h = -1;
	
	/**
	 * Counter bumped by incrementActionsCreated and carried through toJSON, uiToJSON, fromJSON and
	 * clone.
	 */
	private int actionsCreated;

	/**
	 * Cache for actionJS; clone does not copy it, so a clone builds its own string.
	 */
	private transient String actionJS;

	/**
	 * Leaves name and type null; fromJSON uses it for entries without a "type".
	 */
	public SubAction(String value, String action) {
		this.value = value;
		this.action = action;
	}

	public SubAction(String name, String action, String type) {
		this.name = name;
		this.action = action;
		this.type = type;
	}

	/**
	 * Builds the string once and reuses it, so later changes to name, value or action do not
	 * change the result. With no name, a Custom value is used as the script itself, gaining a
	 * trailing newline that is also written back into value; any other type passes the value as
	 * the only argument. With a name, a File value is quoted under "{ds}/". Example: action
	 * "setFile1", name "#up", value "a.txt" gives setFile1(#up, "{ds}/a.txt");
	 */
	public String actionJS() {
		if (actionJS == null) {
			if (name == null || name.isEmpty()) {
				if (type != null && type.equals("Custom")) {
					if (!value.endsWith("\n"))
						value += "\n";
					actionJS = value;
				} else {
					actionJS = action + "(" + value + ");\n";
				}
			} else {
				String result = action + "(" + name;
				if (value != null) {
					// type must be non-null when a named step has a value.
					if (type.equals("File"))
						result += ", \"{ds}/" + value + "\"";
					else
						result += ", " + value;
				}
				result += ");\n";
				actionJS = result;
			}
		}
		return actionJS;
	}

	/**
	 * A null value and a null name each become an empty expression; a File value is quoted under
	 * "{ds}/" as in actionJS.
	 */
	public DSStep actionDS(boolean comment) {
		DSStep step = new DSStep();
		if (value == null) {
			step.value = new JSExp("");
		} else {
			if (type != null && type.equals("File"))
				step.value = new JSExp("\"{ds}/" + value + "\"");
			else
				step.value = new JSExp(value);
		}
		step.action = action;
		if (name == null)
			step.target = new JSExp("");
		else
			step.target = new JSExp(name);
		step.isCommented = comment;
		return step;
	}

	/**
	 * Writes values only when present, and writes onePerPageVariable under the key "variable",
	 * which is where fromJSON reads it from.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject json = new JSONObject();
		json.put("name", name);
		json.put("value", value);
		json.put("action", action);
		json.put("type", type);
		json.put("elementType", elementType);
		if (values != null)
			json.put("values", values);
		json.put("variable", onePerPageVariable);
		json.put("oncePerApp", oncePerApp);
		json.put("smartTagName", smartTagName);
		json.put("href", href);
		if (x!=-1 && y!=-1 && w!=-1 && h!=-1) {
			json.put("x", x);
			json.put("y", y);
			json.put("w", w);
			json.put("h", h);
		}
		json.put("actionsCreated", actionsCreated);
		return json;
	}

	/**
	 * Custom and ProcessSQLFile give only type and value. File swaps the type for one of SetFile1
	 * to SetFile5 by action, or "" for other actions. Other types fall back to the action as value
	 * when value is null. Names and values are HTML-escaped, matching the unescape in fromJSON.
	 */
	public JSONObject uiToJSON() throws JSONException {
		JSONObject json = new JSONObject();
		if (type.equals("Custom") || type.equals("ProcessSQLFile")) {
			json.put("type", type);
			json.put("value", StringEscapeUtils.escapeHtml(value));
		} else if (type.equals("File")) {
			String fileType = "";
			switch (action) {
				case "setFile1":
					fileType = "SetFile1";
					break;
				case "setFile2":
					fileType = "SetFile2";
					break;
				case "setFile3":
					fileType = "SetFile3";
					break;
				case "setFile4":
					fileType = "SetFile4";
					break;
				case "setFile5":
					fileType = "SetFile5";
					break;
			}
			json.put("type", fileType);
			json.put("name", StringEscapeUtils.escapeHtml(name));
			json.put("value", StringEscapeUtils.escapeHtml(value));
		} else {
			json.put("type", type);
			json.put("name", StringEscapeUtils.escapeHtml(name));
			if (value != null)
				json.put("value", StringEscapeUtils.escapeHtml(value));
			else
				json.put("value", action);
			json.put("elementType", elementType);
			if (values != null) {
				JSONArray jsonValues = new JSONArray();
				int size = values.size();
				for (int i = 0; i < size; i++) {
					jsonValues.put(StringEscapeUtils.escapeHtml(values.get(i)));
				}
				json.put("values", jsonValues);
			}
			json.put("oncePerApp", oncePerApp);
			json.put("smartTagName", smartTagName);
			json.put("actionsCreated", actionsCreated);
		}
		return json;
	}

	/**
	 * With a "type", the action comes from the type, and elementType and oncePerApp are required.
	 * The value is kept only for Drop, Drag, Text, Select, Check, File, ProcessSQLFile and Custom,
	 * which is trimmed. An unlisted type leaves the action null. Without a "type", only value and
	 * action are read.
	 */
	public static SubAction fromJSON(JSONObject json) throws JSONException {
		String name = "";
		if (json.has("name"))
			name = StringEscapeUtils.unescapeHtml(json.getString("name"));
		String value = null;
		if (json.has("value"))
			value = StringEscapeUtils.unescapeHtml(json.getString("value"));
		String action = null;

		SubAction sa;
		if (json.has("type")) {
			String type = json.getString("type");
			// only types that carry a value keep it; all others get none
			String providedValue = null;

			switch (type) {
				case "Drop":
					action = "drop";
					if (value != null) {
						providedValue = value;
					}
					break;
				case "Drag":
					action = "drag";
					if (value != null) {
						providedValue = value;
					}
					break;
				case "Hover":
					action = "mouseOver";
					break;
				case "Menu":
					action = "expand";
					break;
				case "Noise":
					action = "clickIfFound";
					break;
				case "Navigation":
				case "Action":
					action = "click";
					break;
				case "Form":
					action = "formSubmit";
					break;
				case "Text":
					action = "setValue";
					if (value != null) {
						providedValue = value;
					}
					break;
				case "Select":
					action = "setSelected";
					if (value != null) {
						providedValue = value;
					}
					break;
				case "Radio":
					action = "click";
					break;
				case "Check":
					action = "setChecked";
					providedValue = value;
					break;
				case "File":
					action = json.getString("action");
					if (value != null) {
						providedValue = value;
					}
					break;
				case "ProcessSQLFile":
					action = "processSQLFile";
					if (value != null) {
						providedValue = value;
					}
					break;
				case "Custom":
					action = "js";
					if (value != null) {
						providedValue = value.trim();
					}
					break;
			}

			// An "isPresent" action overrides the type's action and drops the value.
			if (json.has("action")) {
				String providedAction = json.getString("action");
				if (providedAction.equals("isPresent")) {
					action = providedAction;
					providedValue = null;
				}
			}

			sa = new SubAction(name, action, type);
			sa.value = providedValue;
			sa.elementType = json.getString("elementType");
			sa.oncePerApp = json.getBoolean("oncePerApp");

			if (json.has("values")) {
				ArrayList<String> values = new ArrayList<String>();
				JSONArray valuesJson = json.getJSONArray("values");
				int length = valuesJson.length();
				for (int i = 0; i < length; i++) {
					values.add(valuesJson.getString(i));
				}
				sa.values = values;
				// The variable is read only when values are present.
				if (json.has("variable"))
					sa.onePerPageVariable = json.getString("variable");
			}
			if (json.has("smartTagName")) {
				sa.smartTagName = json.getString("smartTagName");
			}
			// name is never null here because it defaults to "". Example: name "item $row" with
			// smartTagName "row" sets onePerPageVariable to "row".
			if (sa.name.contains("$" + sa.smartTagName))
				sa.onePerPageVariable = sa.smartTagName;
			if (json.has("href")) {
				sa.href = json.getString("href");
			}
			// Numbers are read as doubles and truncated to int; a "bound" object, read afterwards,
			// overrides them.
			if (json.has("x") && json.has("y") && json.has("w") && json.has("h")) {
				sa.x = (int)json.getDouble("x");
				sa.y = (int)json.getDouble("y");
				sa.w = (int)json.getDouble("w");
				sa.h = (int)json.getDouble("h");
			}
			if (json.has("bound")) {
				JSONObject bound = json.getJSONObject("bound");
				sa.x = bound.getInt("x");
				sa.y = bound.getInt("y");
				sa.w = bound.getInt("w");
				sa.h = bound.getInt("h");
			}
			if(json.has("actionsCreated")){
				sa.actionsCreated = json.getInt("actionsCreated");
			}
		} else {
			action = json.getString("action");
			sa = new SubAction(value, action);
		}
		return sa;
	}

	/**
	 * Copies values into a new list; the other fields are copied as references or primitives.
	 */
	@Override
	public SubAction clone() {
		SubAction data = new SubAction(name, action, type);
		data.value = value;
		data.elementType = elementType;
		if (values != null) {
			data.values = new ArrayList<String>();
			data.values.addAll(values);
		}
		data.onePerPageVariable = onePerPageVariable;
		data.oncePerApp = oncePerApp;
		data.smartTagName = smartTagName;
		data.href = href;
		data.x = x;
		data.y = y;
		data.w = w;
		data.h = h;
		data.actionsCreated = actionsCreated;
		return data;
	}

	/**
	 * Synchronized so concurrent increments are not lost.
	 */
	public synchronized void incrementActionsCreated(){
		actionsCreated++;
	}
	
	public int getActionsCreated(){
		return actionsCreated;
	}
	
	/**
	 * Must stay consistent with equals, since both use only name and type; a null part is
	 * concatenated as "null".
	 */
	@Override
	public int hashCode() {
		return (name + type).hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SubAction)) {
			return false;
		}
		SubAction in = (SubAction) o;
		return Objects.equals(name, in.name) && Objects.equals(type, in.type);
	}
}
