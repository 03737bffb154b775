/*
 * Converts the blueprint model objects to and from org.json objects, and moves JSON text between
 * files and JSONObject. Each model type has a toJSON overload and a reading method named after the
 * type that rebuilds it from JSON keys. Callers typically chain writeJSON with a toJSON result, or
 * readJSON with a reading method. The class holds no fields, so its methods share no state and can
 * be called in any order. Several readers fill in defaults when a key is absent, so documents
 * without those keys still load.
 */
package com.peldaria.blueprint.persistence;

import com.peldaria.aitestgen.FailedAction;
import com.peldaria.aitestgen.InconsistentAction;
import com.peldaria.blueprint.model.AugmentedSmartTagRule;
import com.peldaria.blueprint.model.BasicField;
import com.peldaria.blueprint.model.DataSet;
import com.peldaria.blueprint.model.FileDetails;
import com.peldaria.blueprint.model.MobileConfiguration;
import com.peldaria.blueprint.model.SmartTagStatistics;
import com.peldaria.blueprint.model.ValidationStatistics;
import com.peldaria.ds.util.FileUtils;
import com.peldaria.enterprise.util.Pair;

import java.awt.Rectangle;
import java.io.BufferedWriter;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONManager {

	/**
	 * Writes the text as UTF-8 and passes the open options straight to Files.newBufferedWriter.
	 * With no options, that call creates the file or truncates an existing one. Try-with-resources
	 * closes the writer, which flushes the buffered text before the method returns.
	 */
	public void writeJSON(String data, String filePath, OpenOption... opt) throws IOException {
		Charset encoding = Charset.forName("UTF-8");
		Path file = Paths.get(filePath);
		try (BufferedWriter writer = Files.newBufferedWriter(file, encoding, opt)) {
			writer.write(data, 0, data.length());
		}
	}

	/**
	 * The whole file must hold a single JSON object; a top-level array or malformed text makes the
	 * JSONObject constructor throw.
	 */
	public JSONObject readJSON(String filePath) throws Exception {
		return new JSONObject(FileUtils.readFile(filePath));
	}

	public JSONObject toJSON(BasicField field) throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put("name", field.name);
		obj.put("type", field.type);
		return obj;
	}

	/**
	 * Both keys are required: getString throws JSONException when either is missing.
	 */
	public BasicField BasicField(JSONObject obj) throws JSONException {
		return new BasicField(obj.getString("name"), obj.getString("type"));
	}

	/**
	 * The DataSet is iterated as a map of string entries, and those pairs are nested under
	 * "values" beside the name and used flag.
	 */
	public JSONObject toJSON(DataSet dataSet) throws JSONException {
		JSONObject jsonDataSet = new JSONObject();
		jsonDataSet.put("name", dataSet.name);
		jsonDataSet.put("used", dataSet.used);
		JSONObject jsonValues = new JSONObject();
		jsonDataSet.put("values", jsonValues);
		for (Map.Entry<String, String> value : dataSet.entrySet()) {
			jsonValues.put(value.getKey(), value.getValue());
		}
		return jsonDataSet;
	}

	public DataSet DataSet(JSONObject obj) throws JSONException {
		DataSet dataSet = new DataSet();
		dataSet.name = obj.getString("name");
		// A missing "used" key defaults to true, so a document without the flag loads its data set
		// as in use.
		if (obj.has("used")) {
			dataSet.used = obj.getBoolean("used");
		} else {
			dataSet.used = true;
		}
		// "values" is required. Each key in it is copied back into the map, and every value must
		// be a string, otherwise getString throws.
		JSONObject values = obj.getJSONObject("values");
		Iterator<String> iter = values.keys();
		while (iter.hasNext()) {
			String key = iter.next();
			dataSet.put(key, values.getString(key));
		}
		return dataSet;
	}

	public JSONObject toJSON(FailedAction failure) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("dataSetName", failure.dataSetName);
		json.put("index", failure.index);
		// The actionIds collection is turned into a JSON array by org.json, which is why the
		// reader below uses getJSONArray for it.
		json.put("actionIds", failure.actionIds);
		json.put("messageId", failure.messageId);
		return json;
	}

	/**
	 * Rebuilds the action ids one by one as ints, so an array entry that is not numeric makes
	 * getInt throw.
	 */
	public FailedAction FailedAction(JSONObject json) throws JSONException {
		String dataSetName = json.getString("dataSetName");
		int index = json.getInt("index");
		ArrayList<Integer> actionIds = new ArrayList<Integer>();
		JSONArray jsonActions = json.getJSONArray("actionIds");
		int actionsLength = jsonActions.length();
		for (int i = 0; i < actionsLength; i++) {
			actionIds.add(jsonActions.getInt(i));
		}
		int messageId = json.getInt("messageId");
		return new FailedAction(dataSetName, index, actionIds, messageId);
	}

	/**
	 * Writes the same keys as the FailedAction form plus foundStateId, and the matching reader
	 * requires all five.
	 */
	public JSONObject toJSON(InconsistentAction inconsistency) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("foundStateId", inconsistency.foundStateId);
		json.put("dataSetName", inconsistency.dataSetName);
		json.put("index", inconsistency.index);
		json.put("actionIds", inconsistency.actionIds);
		json.put("messageId", inconsistency.messageId);
		return json;
	}

	public InconsistentAction InconsistentAction(JSONObject json) throws JSONException {
		int foundStateId = json.getInt("foundStateId");
		String dataSetName = json.getString("dataSetName");
		int index = json.getInt("index");
		ArrayList<Integer> actionIds = new ArrayList<Integer>();
		JSONArray jsonActions = json.getJSONArray("actionIds");
		int actionsLength = jsonActions.length();
		for (int i = 0; i < actionsLength; i++) {
			actionIds.add(jsonActions.getInt(i));
		}
		int messageId = json.getInt("messageId");
		return new InconsistentAction(foundStateId, dataSetName, index, actionIds, messageId);
	}

	public JSONObject toJSON(ValidationStatistics stats) throws JSONException {

		JSONObject json = new JSONObject();
		json.put("id", stats.id);
		json.put("name", stats.name);
		json.put("smartTagName", stats.smartTagName);
		json.put("successes", stats.successes);

		JSONArray jsonFailures = new JSONArray();
		// Each failure pair is flattened into one object whose extra mcId key is taken from the
		// pair's second value.
		for (Pair<FailedAction,Integer> action : stats.failures) {
			FailedAction failure = action.first;
			JSONObject jsonAction = new JSONObject();
			jsonAction.put("dataSetName",failure.dataSetName);
			jsonAction.put("index",failure.index);
			jsonAction.put("actionIds",failure.actionIds);
			jsonAction.put("messageId",failure.messageId);
			// org.json's put with a null value leaves the key out, so a failure whose second value
			// is null gets no mcId. The reader below then treats it as a web failure.
			jsonAction.put("mcId",action.second);
			jsonFailures.put(jsonAction);
		}
		json.put("failures",jsonFailures);

		return json;
	}

	public ValidationStatistics ValidationStatistics(JSONObject json) throws JSONException {

		int id = json.getInt("id");
		String name = json.getString("name");
		String smartTagName;

		// A missing smartTagName becomes null rather than an error.
		if (json.has("smartTagName")) {
			smartTagName = json.getString("smartTagName");
		}
		else {
			smartTagName = null;
		}

		ValidationStatistics s = new ValidationStatistics(id,name,smartTagName);

		// successes and failures are required here, unlike the optional smartTagName.
		s.successes = json.getInt("successes");

		JSONArray jsonFailures = json.getJSONArray("failures");
		int length = jsonFailures.length();
		for (int i=0; i<length; i++) {
			JSONObject jsonAction = jsonFailures.getJSONObject(i);

			String dataSetName = jsonAction.getString("dataSetName");
			int index = jsonAction.getInt("index");
			ArrayList<Integer> actionIds = new ArrayList<Integer>();
			JSONArray jsonActionIds = jsonAction.getJSONArray("actionIds");
			int lengthActionIds = jsonActionIds.length();
			for (int j=0; j<lengthActionIds; j++)
				actionIds.add(jsonActionIds.getInt(j));
			int messageId = jsonAction.getInt("messageId");
			// Whether mcId is present decides the failure kind, so this check must stay in step
			// with how toJSON writes mcId.
			if (!jsonAction.has("mcId")) {
				// Web failure
				s.addWebFailure(dataSetName,index,actionIds,messageId);
			}
			else {
				// Mobile failure
				int mcId = jsonAction.getInt("mcId");
				s.addMobileFailure(dataSetName,index,actionIds,messageId,mcId);
			}
		}

		return s;
	}

	public JSONObject toJSON(SmartTagStatistics s) throws Exception {

		JSONObject json = new JSONObject();
		json.put("name",s.name);
		json.put("type",s.type);
		json.put("disabled",s.disabled);
		json.put("actionsCreated",s.actionsCreated);
		json.put("inconsistencies",s.inconsistencies);
		json.put("failures",s.failures);

		JSONArray jsonURLs = new JSONArray();
		// Each URL's count pair is written with its first value as inconsistencies and its second
		// as failures. SmartTagStatistics reads the pair back in that same order.
		for (String url : s.urls.keySet()) {
			JSONObject jsonData = new JSONObject();
			jsonData.put("url",url);
			Pair<Integer,Integer> counts = s.urls.get(url);
			jsonData.put("inconsistencies",counts.first);
			jsonData.put("failures",counts.second);
			jsonURLs.put(jsonData);
		}
		json.put("urls",jsonURLs);

		// The rules value from getRules is stored unchanged under "rules". On reading it is
		// fetched with getJSONArray and handed to updateRules.
		json.put("rules",s.getRules());

		JSONArray jsonVisualHints = new JSONArray();
		for (String url : s.visualHints.keySet()) {
			JSONObject jsonURLImage = new JSONObject();
			jsonURLImage.put("url",url);
			Pair<String,ArrayList<Rectangle>> savedImage = s.visualHints.get(url);
			String visualHintPath = savedImage.first;
			// Only the file name of the stored hint path is kept. The cut is made at the last '/',
			// or at the last backslash when there is no '/'.
			int lastSlash = visualHintPath.lastIndexOf('/');
			if (lastSlash==-1) lastSlash = visualHintPath.lastIndexOf('\\');

			// For example, "out/hints/page1.png" becomes "{abp}/page1.png". With no separator at
			// all, lastSlash stays -1 and substring(0) keeps the whole name.
			jsonURLImage.put("visualHintPath","{abp}/"+visualHintPath.substring(lastSlash+1));

			JSONArray jsonPoints = new JSONArray();
			// Each rectangle is written as x, y, w and h, the same short keys the reader passes
			// back to the Rectangle constructor.
			for (Rectangle shape : savedImage.second) {
				JSONObject jsonValues = new JSONObject();
				jsonValues.put("x",shape.x);
				jsonValues.put("y",shape.y);
				jsonValues.put("w",shape.width);
				jsonValues.put("h",shape.height);
				jsonPoints.put(jsonValues);
			}
			jsonURLImage.put("points",jsonPoints);
			jsonVisualHints.put(jsonURLImage);
		}
		json.put("visualHints",jsonVisualHints);

		return json;
	}

	public SmartTagStatistics SmartTagStatistics(JSONObject json) throws Exception {
		String name = json.getString("name");
		String type = json.getString("type");
		boolean disabled = json.getBoolean("disabled");
		SmartTagStatistics s = new SmartTagStatistics(name,type,disabled);
		s.actionsCreated = json.getInt("actionsCreated");
		s.inconsistencies = json.getInt("inconsistencies");
		s.failures = json.getInt("failures");
		// "urls" and "visualHints" are required arrays here, while "rules" is optional.
		JSONArray jsonURLs = json.getJSONArray("urls");
		int length = jsonURLs.length();
		for (int i=0; i<length; i++) {
			JSONObject jsonData = jsonURLs.getJSONObject(i);
			String url = jsonData.getString("url");
			int inconsistencies = jsonData.getInt("inconsistencies");
			int failures = jsonData.getInt("failures");
			s.urls.put(url,new Pair<Integer,Integer>(inconsistencies,failures));
		}
		if (json.has("rules")) {
			s.updateRules(json.getJSONArray("rules"));
		}
		JSONArray jsonVisualHints = json.getJSONArray("visualHints");
		int lengthVisualHints = jsonVisualHints.length();
		for (int i=0; i<lengthVisualHints; i++) {
			JSONObject jsonURLImage = jsonVisualHints.getJSONObject(i);
			String url = jsonURLImage.getString("url");
			// The path is stored exactly as read, with the "{abp}/" prefix written by toJSON left
			// in place.
			String visualHintPath = jsonURLImage.getString("visualHintPath");

			ArrayList<Rectangle> shapes = new ArrayList<Rectangle>();
			JSONArray jsonPoints = jsonURLImage.getJSONArray("points");
			int lengthPoints = jsonPoints.length();
			for (int j=0; j<lengthPoints; j++) {
				JSONObject jsonValues = jsonPoints.getJSONObject(j);
				int x = jsonValues.getInt("x");
				int y = jsonValues.getInt("y");
				int w = jsonValues.getInt("w");
				int h = jsonValues.getInt("h");
				shapes.add(new Rectangle(x,y,w,h));
			}
			s.visualHints.put(url,new Pair<String,ArrayList<Rectangle>>(visualHintPath,shapes));
		}

		return s;
	}

	public JSONObject toJSON(AugmentedSmartTagRule rule) throws Exception {
		JSONObject json = new JSONObject();
		json.put("type",rule.type);
		json.put("value",rule.value);
		json.put("weight",rule.weight);
		json.put("successes",rule.successes);
		json.put("failures",rule.failures);
		return json;
	}

	public AugmentedSmartTagRule AugmentedSmartTagRule(JSONObject json) throws Exception {
		AugmentedSmartTagRule rule = new AugmentedSmartTagRule();
		rule.type = json.getString("type");
		rule.value = json.getString("value");
		rule.weight = json.getDouble("weight");
		// Missing counters default to 0. Type, value and weight are required, and weight is read
		// as a double.
		if (json.has("successes")) {
			rule.successes = json.getInt("successes");
		}
		else {
			rule.successes = 0;
		}
		if (json.has("failures")) {
			rule.failures = json.getInt("failures");
		}
		else {
			rule.failures = 0;
		}
		return rule;
	}

	public JSONObject toJSON(MobileConfiguration mc) throws Exception {
		JSONObject json = new JSONObject();
		// The server URL is stored as its string form, and MobileConfiguration parses it back with
		// new URL.
		json.put("serverURL",mc.serverURL.toString());
		json.put("proxyURL",mc.proxyURL);
		JSONObject jsonConfiguration = new JSONObject();

		// If the options contain either appiumVersion or browserName, every option is written.
		// Otherwise platformName, app, appPackage, appActivity and bundleId are left out of the
		// saved capabilities.
		if (mc.options.containsKey("appiumVersion") || mc.options.containsKey("browserName")) {

			// include all options
			for (String key : mc.options.keySet()) {
				jsonConfiguration.put(key,mc.options.get(key));
			}
		}
		else {
			// leave out the platform and app options
			for (String key : mc.options.keySet()) {
				if (!key.equals("platformName")
						&& !key.equals("app")
						&& !key.equals("appPackage")
						&& !key.equals("appActivity")
						&& !key.equals("bundleId"))
					jsonConfiguration.put(key,mc.options.get(key));
			}
		}
		json.put("capabilities",jsonConfiguration);
		return json;
	}

	public MobileConfiguration MobileConfiguration(JSONObject json) throws Exception {
		// "id" and "serverURL" are required, and a missing proxyURL falls back to an empty string.
		int id = json.getInt("id");
		// A serverURL string that is not a valid URL makes the constructor throw
		// MalformedURLException.
		URL serverURL = new URL(json.getString("serverURL"));
		String proxyURL = "";
		if (json.has("proxyURL"))
			proxyURL = json.getString("proxyURL");
		MobileConfiguration mc = new MobileConfiguration(id,serverURL,proxyURL);

		if (json.has("capabilities")) {
			JSONObject jsonCapabilities = json.getJSONObject("capabilities");
			Iterator<String> options = jsonCapabilities.keys();
			while (options.hasNext()) {
				String key = options.next();

				// Drop the port option
				if (!key.equals("port")) {
					// Each kept capability value must be a JSON string, because getString throws
					// for other value types.
					mc.addCapability(key,jsonCapabilities.getString(key));
				}
			}
		}
		return mc;
	}


	public JSONObject toJSON(FileDetails fd) throws Exception {
		JSONObject json = new JSONObject();
		json.put("name",fd.name);
		// The raw bytes are Base64-encoded so that binary content fits in a JSON string.
		// FileDetails decodes them back into an identical byte array.
		json.put("content", Base64.getEncoder().encodeToString(fd.content));
		json.put("mimeType",fd.mimeType);
		json.put("dateAdded",fd.dateAdded);
		json.put("enableDelete",fd.enableDelete);
		json.put("dateUpdated",fd.dateUpdated);
		return json;
	}

	public FileDetails FileDetails(JSONObject json) throws Exception {
		String name = json.getString("name");
		byte[] content = Base64.getDecoder().decode(json.getString("content"));
		String mimeType = json.getString("mimeType");
		// Both dates are read as longs, matching the numeric values that toJSON writes.
		long dateAdded = json.getLong("dateAdded");
		boolean enableDelete = json.getBoolean("enableDelete");
		long dateUpdated = json.getLong("dateUpdated");

		return new FileDetails(name,content,mimeType,dateAdded,enableDelete,dateUpdated);
	}
}
