// Stand-in for the maker's script client (outside code, not served by any registry): one Rhino scope
// with _dsClient bound and the step functions that blueprint scripts call on the in-process browser.
package com.peldaria.ds.xml;

import com.peldaria.ds.client.DSClient;
import com.peldaria.ds.js.JSClient;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;

public class XMLClient implements JSClient {
	static final String FUNCTIONS =
			"function elem(selector) { return _dsClient.find(selector); }\n"
			+ "function navigateTo(url) { _dsClient.navigateTo(String(url)); }\n"
			+ "function click(e) { _dsClient.click(e); }\n"
			+ "function clickIfFound(e) { if (e) _dsClient.click(e); }\n"
			+ "function mouseOver(e) { return e; }\n"
			+ "function expand(e) { return e; }\n"
			+ "function drag(e, v) { return e; }\n"
			+ "function drop(e, v) { return e; }\n"
			+ "function formSubmit(e) { _dsClient.formSubmit(e); }\n"
			+ "function setValue(e, v) { _dsClient.setValue(e, String(v)); }\n"
			+ "function setSelected(e, v) { _dsClient.setSelected(e, String(v)); }\n"
			+ "function setChecked(e, v) { _dsClient.setChecked(e, v === undefined ? true : String(v) == 'true'); }\n"
			+ "function setFile(e, v) { _dsClient.setValue(e, _dsClient.getFile(String(v))); }\n"
			+ "var setFile1 = setFile, setFile2 = setFile, setFile3 = setFile, setFile4 = setFile, setFile5 = setFile;\n"
			+ "function processSQLFile(v) { return v; }\n"
			+ "function isPresent(e) { return e != null; }\n"
			+ "function js(v) { return v; }\n"
			+ "function selectWindow(name) { return _dsClient.selectWindow(String(name)); }\n"
			+ "function selectMainFrame() { return _dsClient.selectMainFrame(); }\n"
			+ "function frame(f) { return this; }\n";

	private final DSClient dsClient;
	private final Scriptable scope;

	public XMLClient(DSClient dsClient) {
		this.dsClient = dsClient;
		Context cx = Context.enter();
		try {
			scope = cx.initStandardObjects();
			ScriptableObject.putProperty(scope, "_dsClient", Context.javaToJS(dsClient, scope));
			cx.evaluateString(scope, FUNCTIONS, "functions", 1, null);
		} finally {
			Context.exit();
		}
	}

	@Override
	public synchronized Object evalString(String source) throws Exception {
		Context cx = Context.enter();
		try {
			return cx.evaluateString(scope, source, "script", 1, null);
		} finally {
			Context.exit();
		}
	}

	@Override
	public Object evalAndUnwrap(String source) throws Exception {
		Object result = evalString(source);
		return result instanceof Wrapper ? ((Wrapper) result).unwrap() : result;
	}

	@Override
	public synchronized void put(String name, String value) {
		ScriptableObject.putProperty(scope, name, value);
	}

	@Override
	public void setRealtimeValidations(boolean realtime) {}

	@Override
	public void forceValidations() {
		dsClient.runValidations();
	}

	@Override
	public void stopSession() {
		dsClient.stopSession();
	}
}
