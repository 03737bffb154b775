// Stand-in for the maker's mobile script client (outside code, not served by any registry): one Rhino
// scope with _mClient bound, start() and the step functions that blueprint scripts call on the
// played app (MobileClient).
package com.peldaria.mobile.xml;

import com.peldaria.mobile.client.MobileClient;

import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;

public class MobileXMLClient {
	static final String FUNCTIONS =
			"function id(name) { _mClient.find(name); return name; }\n"
			+ "function start() { _mClient.start(); }\n"
			+ "function click(e) { _mClient.click(e); }\n"
			+ "function clickIfFound(e) { if (e) _mClient.click(e); }\n"
			+ "function setValue(e, v) { _mClient.setValue(e, String(v)); }\n"
			+ "var setSelected = setValue;\n"
			+ "function setChecked(e, v) { _mClient.setValue(e, String(v === undefined ? true : v)); }\n"
			+ "function setFile(e, v) { _mClient.setValue(e, _mClient.getFile(String(v))); }\n"
			+ "var setFile1 = setFile, setFile2 = setFile, setFile3 = setFile, setFile4 = setFile, setFile5 = setFile;\n"
			+ "function mouseOver(e) { return e; }\n"
			+ "var expand = mouseOver, drag = mouseOver, drop = mouseOver, formSubmit = mouseOver;\n"
			+ "function isPresent(e) { return e != null; }\n"
			+ "function js(v) { return v; }\n"
			+ "function processSQLFile(v) { return v; }\n";

	private final Scriptable scope;

	public MobileXMLClient(MobileClient client) {
		Context cx = Context.enter();
		try {
			scope = cx.initStandardObjects();
			ScriptableObject.putProperty(scope, "_mClient", Context.javaToJS(client, scope));
			cx.evaluateString(scope, FUNCTIONS, "functions", 1, null);
		} finally {
			Context.exit();
		}
	}

	public synchronized Object evalString(String source) {
		Context cx = Context.enter();
		try {
			return cx.evaluateString(scope, source, "script", 1, null);
		} finally {
			Context.exit();
		}
	}

	public Object evalAndUnwrap(String source) {
		Object result = evalString(source);
		return result instanceof Wrapper ? ((Wrapper) result).unwrap() : result;
	}

	public synchronized void put(String name, String value) {
		ScriptableObject.putProperty(scope, name, value);
	}

	public void setRealtimeValidations(boolean realtime) {}

	// The played app has no smart tags, so a library or a workbench finds nothing on it.
	public void forceValidations() {}

	public void addSmartTagsLibrary(JSONObject library) {}

	public void addValidationsWorkbench(JSONObject workbench) {}
}
