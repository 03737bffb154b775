/*
 * Turns the recorded API requests behind a scripted run of blueprint actions into script text that
 * rebuilds and replays each request. createScriptContent calls setJsBody, which resolves each
 * action key through the BlueprintReader and gathers the requests each action lists. For every
 * request it writes the domain, the request creation, headers, body, content type, any assertions
 * and a closing req.eval(). Bodies go through setBody and, for JSON text, through the mutually
 * recursive getJSONObjectValue and getJSONArrayValue, which write one assignment per leaf. A
 * literal equal to a data set value whose key appears in the action's own script is written as a
 * $-prefixed variable instead.
 */
package com.peldaria.scenario.scripts;

import com.peldaria.aitestgen.BaseBlueprint;
import com.peldaria.aitestgen.BlueprintProperties;
import com.peldaria.aitestgen.NavigationAction;
import com.peldaria.blueprint.model.DataSet;
import com.peldaria.ds.client.DS3Request;
import com.peldaria.enterprise.util.Pair;
import com.peldaria.scenario.configuration.GeneralSettings;
import com.peldaria.scenario.configuration.GlobalSettings;
import com.peldaria.scenario.configuration.ScenarioSettings;
import com.peldaria.scenario.configuration.ScenarioSettings.ScenarioType;
import com.peldaria.scenario.configuration.ScriptSettings;
import com.peldaria.scenario.creator.ActionScript;
import com.peldaria.scenario.creator.BlueprintReader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIScriptGenerator implements ScriptGenerator {

	private final GeneralSettings generalSettings;
	private final ScriptSettings scriptSettings;
	private final BlueprintReader blueprintReader;
	private final ScenarioSettings scenarioSettings;
	/**
	 * A recorded status in this set produces the generic valid-codes assertion; any other status
	 * is asserted exactly.
	 */
	private final HashSet<Integer> validResponseCodes;

	public APIScriptGenerator(GlobalSettings globalSettings, BlueprintReader theBlueprintReader) {
		this.generalSettings = globalSettings.generalSettings;
		this.scriptSettings = globalSettings.scriptSettings;
		this.scenarioSettings = globalSettings.scenarioSettings;
		this.blueprintReader = theBlueprintReader;
		validResponseCodes = new HashSet<Integer>();
		validResponseCodes.add(200);
		validResponseCodes.add(301); // moved permanently
		validResponseCodes.add(302); // moved temporarily
		validResponseCodes.add(304); // not modified
	}

	@Override
	public String createScriptContent(ActionScript script) throws Exception {
		return setJsBody(script).toString();
	}

	@Override
	public ScriptDetails getScriptDetails() {
		ScriptDetails sd = new ScriptDetails();
		sd.extension = "." + scriptSettings.languageType.toString().toLowerCase();
		sd.langType = "ds3";
		sd.method = scenarioSettings.browser;
		return sd;
	}

	private StringBuilder setJsBody(ActionScript script) throws Exception {
		StringBuilder createRequest = new StringBuilder();
		// Starts empty so that the first processed request always writes a prepareDomain line.
		String domain = "";
		// An empty setupFile setting loads setup.js; otherwise only the configured file's name,
		// without its directory, is loaded from {ds}.
		if (scenarioSettings.setupFile.equals("")) {
			createRequest.append("processScript(\"{ds}/setup.js\",\"js\");\n");
		} else {
			File setupFile = new File(scenarioSettings.setupFile);
			createRequest.append("processScript(\"{ds}/").append(setupFile.getName()).append("\",\"js\");\n");
		}
		String setupFile = "";
		// Bulk scenarios load setup.js from ../resources/ relative to {ds}.
		if (scenarioSettings.scenarioType.equals(ScenarioType.Bulk)) {
			setupFile = "../resources/";
		}
		setupFile = "processScript(\"{ds}/" + setupFile + "setup.js\",\"js\");";
		createRequest.append(setupFile);

		ArrayList<Pair<DS3Request, String>> validRequests = new ArrayList<Pair<DS3Request, String>>();
		// Get action list scheduled for the execution
		ArrayList<NavigationAction> navigations = new ArrayList<>();
		// The ActionScript yields action keys; all actions are resolved before any request is
		// read, keeping the script's order.
		for (Integer key : script) {
			NavigationAction na = blueprintReader.getAction(key);
			navigations.add(na);
		}

		for (NavigationAction na : navigations) {
			// Only request list 0 of each action is read, and ids with no stored request are
			// dropped. Each kept request is paired with its action's script so that body values
			// can later be matched against that script.
			HashSet<Integer> apiRequests = na.getApiRequestList(0);
			for (Integer reqId : apiRequests) {
				DS3Request req = blueprintReader.getRequest(reqId);
				if (req != null) {
					validRequests.add(new Pair<DS3Request, String>(req, na.actionJS));
				}
			}
		}
		for (Pair<DS3Request, String> validRequest : validRequests) {
			DS3Request req = validRequest.first;
			String ds3Method;
			String url = "";
			try {
				// Methods other than the six known ones fall back to Get, so a DELETE request is
				// written as createGet.
				ds3Method = Utils.getFromMethod(req.getMethod());
				// The payload must be a JSON object with a request part; its response part is read
				// only when an assertion flag is set.
				JSONObject jsonRequestResponse = (JSONObject) req.payload;
				JSONObject jsonRequest = jsonRequestResponse.getJSONObject("request");
				url = jsonRequest.getString("url");
				String oDomain = BaseBlueprint.getBaseURL(url);
				// prepareDomain is written only when the base URL changes, e.g. requests on base
				// URLs A, A, B, A write it for the first, third and fourth.
				if (!domain.equals(oDomain)) {
					domain = oDomain;
					createRequest.append("prepareDomain('").append(jsString(oDomain)).append("');\n");
				}
				// The domain is updated before this check, so an excluded favicon.ico request can
				// still change the tracked domain.
				if (!Utils.isExcludable(url)) {

					createRequest.append("var req=create").append(ds3Method).append("('").append(jsString(url))
							.append("');\n");
					JSONArray jsonRequestHeaders = jsonRequest.getJSONArray("headers");
					String contentType = "";
					// Headers are walked from last to first, so addHeader lines come out in
					// reverse of the recorded order, and with several Content-Type headers the
					// earliest one is kept because it is visited last.
					for (int i = jsonRequestHeaders.length() - 1; i >= 0; --i) {
						JSONObject jsonHeader = jsonRequestHeaders.getJSONObject(i);
						String headerName = jsonHeader.getString("name");

						// Double quotes are stripped from the value before it is escaped.
						if (!BlueprintProperties.shouldIgnoreHeader(headerName)) {
							String headerValue = jsonHeader.getString("value");
							headerValue = headerValue.replace("\"", "");
							createRequest.append("req.addHeader(\"").append(jsString(headerName)).append("\",\"")
									.append(jsString(headerValue)).append("\");\n");
						}
						// Content-Type, in any case, is captured even when addHeader skipped it.
						// Parameters are cut, e.g. "application/json; charset=UTF-8" becomes
						// "application/json".
						if (headerName.equalsIgnoreCase("Content-Type")) {
							String headerValue = jsonHeader.getString("value");
							contentType = headerValue.replace("\"", "");
							if (contentType.contains(";")) {
								contentType = contentType.split(";")[0];
							}
						}
					}
					// The body lines come before setContentType, and both come before any
					// assertion.
					createRequest.append(setBody(jsonRequest, validRequest.second));
					if (!contentType.isEmpty()) {
						createRequest.append("req.setContentType('");
						createRequest.append(jsString(contentType));
						createRequest.append("');\n");
					}
					if (scenarioSettings.assertContentType) {
						JSONObject jsonResponse = jsonRequestResponse.getJSONObject("response");
						JSONArray jsonResponseHeaders = jsonResponse.getJSONArray("headers");
						for (int j = 0; j < jsonResponseHeaders.length(); ++j) {
							JSONObject jsonHeader = jsonResponseHeaders.getJSONObject(j);
							String name = jsonHeader.getString("name");
							String value = jsonHeader.getString("value");
							// Response Content-Type also loses its parameters, e.g. "text/html;
							// charset=utf-8" asserts "text/html"; a value ending in a bare ";"
							// splits into one part and is kept whole.
							String[] stype = value.split(";");
							if (stype.length >= 2) {
								value = stype[0];
							}
							if (name.equalsIgnoreCase("Content-Type")) {
								// Each Content-Type response header adds its own assertion.
								createRequest.append("req.addAssertContentType(\"").append(jsString(value)).append("\");\n");
							}
						}
					}
					if (this.scenarioSettings.assertResponseCode) {
						int status = jsonRequestResponse.getJSONObject("response").getInt("status");
						// E.g. a recorded 304 writes addValidResponseCodesAssertion(), while 404
						// writes addResponseCodeAssertion("404").
						if (validResponseCodes.contains(status)) {
							createRequest.append("req.addValidResponseCodesAssertion();\n");
						} else {
							createRequest.append("req.addResponseCodeAssertion(\"").append(status).append("\");\n");
						}
					}
					createRequest.append("req.eval();\n");
				}

			} catch (Exception e) {
				// A request whose JSON lacks an expected field is printed here and the loop moves
				// on to the next request, so lines already appended for it stay in the output.
				e.printStackTrace();
			}
		}
		return createRequest;
	}

	/**
	 * Form params are used over text when postData has both; a request without postData yields the
	 * empty string and no body lines.
	 */
	private String setBody(JSONObject request, String actionJS) throws JSONException {
		StringBuilder bw = new StringBuilder();

		if (request.has("postData")) {
			JSONObject postParams = request.getJSONObject("postData");
			if (postParams.has("params")) {
				JSONArray params = postParams.getJSONArray("params");
				for (int l = 0; l < params.length(); l++) {
					String value = params.getJSONObject(l).getString("value");
					String processValue = getVariableFromValue(value, actionJS);
					// A matched variable is written bare, e.g. $user, while an unmatched value
					// becomes a single-quoted literal such as 'abc'.
					if (processValue.equals(value)) {
						value = "'" + Utils.escape(value) + "'";
					} else {
						value = processValue;
					}
					bw.append("req.addPostParam('").append(Utils.escape(params.getJSONObject(l).getString("name")))
							.append("',").append(value).append(");\n");
				}
			} else if (postParams.has("text")) {
				String text = postParams.getString("text");
				String textS = text.trim();
				// Text is trimmed only for the JSON check and parse; non-JSON text is written
				// untrimmed.
				if (Utils.isJSONValid(textS)) {
					bw.append(getJSONParams(textS, actionJS));
				} else {
					bw.append("req.setBody('").append(Utils.escape(text)).append("');\n");
				}

			}
		}
		return bw.toString();
	}

	/**
	 * If parsing or walking throws a JSONException, the text is instead assigned as a
	 * single-quoted string and stringified.
	 */
	private String getJSONParams(String textS, String actionJS) {
		StringBuilder jsonDPL = new StringBuilder();
		try {
			if (textS.startsWith("{")) {
				JSONObject json = new JSONObject(textS);
				jsonDPL.append("var jsonObj = {};\n");
				// E.g. {"a":{"b":[1,"x"]}} gives jsonObj.a = {}; jsonObj.a.b = []; jsonObj.a.b[0]
				// = 1; jsonObj.a.b[1] = "x"; before the setBody line.
				jsonDPL.append(getJSONObjectValue("jsonObj", json, actionJS));
			} else if (textS.startsWith("[")) {
				JSONArray json = new JSONArray(textS);
				jsonDPL.append("var jsonObj = [];\n");
				jsonDPL.append(getJSONArrayValue("jsonObj", json, actionJS));
			}
			jsonDPL.append("req.setBody(JSON.stringify(jsonObj));\n");
		} catch (JSONException ex) {
			ex.printStackTrace();
			jsonDPL.append("var jsonObj = ('").append(Utils.escape(textS)).append("');\n");
			jsonDPL.append("req.setBody(JSON.stringify(jsonObj));\n");
		} finally {
			return jsonDPL.toString();
		}
	}

	/**
	 * Each element is assigned at parent[i]; a nested object or array is first created empty and
	 * then filled by recursion.
	 */
	private String getJSONArrayValue(String parent, JSONArray jsonValue, String actionJS) throws JSONException {
		StringBuilder stringToJS = new StringBuilder();
		for (int i = 0; i < jsonValue.length(); i++) {
			Object objFromJSON = jsonValue.get(i);
			String parentKey = parent + "[" + i + "]";
			if (objFromJSON instanceof String) {
				stringToJS.append(getStringValue(parentKey, (String) objFromJSON, actionJS));
			} else if (objFromJSON instanceof JSONObject) {
				stringToJS.append(parentKey).append(" = {};\n");
				stringToJS.append(getJSONObjectValue(parentKey, (JSONObject) objFromJSON, actionJS));
			} else if (objFromJSON instanceof JSONArray) {
				stringToJS.append(parentKey).append(" = [];\n");
				stringToJS.append(getJSONArrayValue(parentKey, (JSONArray) objFromJSON, actionJS));
			} else {
				// Numbers, booleans and null keep their JSON text, which JS reads the same.
				stringToJS.append(parentKey).append(" = ").append(JSONObject.valueToString(objFromJSON)).append(";\n");
			}
		}
		return stringToJS.toString();
	}

	/**
	 * A value matching a data set entry used by the action is assigned as the bare variable;
	 * otherwise it is assigned as a double-quoted literal escaped by jsString.
	 */
	private String getStringValue(String parentKey, String valueLiteral, String actionJS) {
		StringBuilder stringFromJSON = new StringBuilder();

		String value = getVariableFromValue(valueLiteral, actionJS);
		if (value.equals(valueLiteral)) {
			value = "\"" + jsString(valueLiteral) + "\"";
		}
		stringFromJSON.append(parentKey).append(" = ").append(value).append(";\n");

		return stringFromJSON.toString();
	}

	private String getJSONObjectValue(String parent, JSONObject jsonValue, String actionJS) throws JSONException {
		StringBuilder stringToJS = new StringBuilder();
		JSONArray names = jsonValue.names();
		// An empty object has no names and sets no fields.
		for (int i = 0; names != null && i < names.length(); i++) {
			Object objFromJSON = jsonValue.get(names.getString(i));
			String parentKey = propertyAccess(parent, names.getString(i));
			if (objFromJSON instanceof String) {
				// Newlines in object string values become spaces before data set matching; array
				// elements skip this step.
				String jsBody = ((String) objFromJSON).replace("\n", " ");

				stringToJS.append(getStringValue(parentKey, jsBody, actionJS));
			} else if (objFromJSON instanceof JSONObject) {
				stringToJS.append(parentKey).append(" = {};\n");
				stringToJS.append(getJSONObjectValue(parentKey, (JSONObject) objFromJSON, actionJS));
			} else if (objFromJSON instanceof JSONArray) {
				stringToJS.append(parentKey).append(" = [];\n");
				stringToJS.append(getJSONArrayValue(parentKey, (JSONArray) objFromJSON, actionJS));
			} else {
				stringToJS.append(parentKey).append(" = ").append(JSONObject.valueToString(objFromJSON)).append(";\n");
			}

		}
		return stringToJS.toString();
	}

	/**
	 * Escapes for both single- and double-quoted JS literals by adding " on top of Utils.escape.
	 */
	private static String jsString(String content) {
		// E.g. it's "x" becomes it\'s \"x\"; the double-quote backslashes are added after
		// Utils.escape doubles backslashes, so they are not doubled again.
		return Utils.escape(content).replace("\"", "\\\"");
	}

	/**
	 * Identifier-like keys use dot access, e.g. jsonObj.name, while others use bracket access,
	 * e.g. the key content-type gives jsonObj['content-type'].
	 */
	private static String propertyAccess(String parent, String name) {
		if (name.matches("[A-Za-z_$][A-Za-z0-9_$]*")) {
			return parent + "." + name;
		}
		return parent + "['" + jsString(name) + "']";
	}

	/**
	 * When several matching keys appear in the script, the last one found is used. The check is a
	 * plain substring test, so a key id also matches a script that only mentions userid.
	 */
	private String getVariableFromValue(String value, String actionJS) {
		String variable = value;
		ArrayList<String> variablesName = getDatasetVariables(value);
		for (String name : variablesName) {
			if (actionJS.contains(name)) {
				variable = "$" + name;
			}
		}
		return variable;
	}

	/**
	 * Scans every entry of every data set for an exact value match and returns the keys in scan
	 * order, keeping duplicates found in different data sets.
	 */
	private ArrayList<String> getDatasetVariables(String constant) {
		ArrayList<String> variables = new ArrayList<String>();

		for (String dataSetName : this.blueprintReader.getDataSets()) {
			DataSet data = this.blueprintReader.getDataSet(dataSetName);
			for (Map.Entry<String, String> values : data.entrySet()) {
				if (values.getValue().equals(constant)) {
					variables.add(values.getKey());
				}
			}
		}
		return variables;
	}

}
