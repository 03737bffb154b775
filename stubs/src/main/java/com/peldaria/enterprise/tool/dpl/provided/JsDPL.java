// Stand-in for the maker's JavaScript data provider (outside code, not served by any registry):
// evaluates a data-set value written "=expr" with Rhino and gives the result as text.
package com.peldaria.enterprise.tool.dpl.provided;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

public class JsDPL {
	private Scriptable scope;

	public void setup() {
		Context cx = Context.enter();
		try {
			scope = cx.initStandardObjects();
		} finally {
			Context.exit();
		}
	}

	public synchronized String execute(String jsExpression) {
		String source = jsExpression.startsWith("=") ? jsExpression.substring(1) : jsExpression;
		Context cx = Context.enter();
		try {
			Object result = cx.evaluateString(scope, source, "dpl", 1, null);
			return Context.toString(result);
		} finally {
			Context.exit();
		}
	}
}
