/*
 * Holds a generator's language type, method, file extension and a script list that starts empty.
 */
package com.peldaria.scenario.scripts;

import java.util.ArrayList;

public class ScriptDetails {

	public String langType;
	public String method;
	public String extension;

	public ArrayList<String> scripts;

	public ScriptDetails() {
		scripts = new ArrayList<String>();
	}
}
