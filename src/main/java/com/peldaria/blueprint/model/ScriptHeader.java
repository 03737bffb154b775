package com.peldaria.blueprint.model;

import com.peldaria.enterprise.util.Pair;

/**
 * The libraries a script loads, each as (file name, content).
 */
public class ScriptHeader {
	public Pair<String, String> stLibrary;
	public Pair<String, String> nwLibrary;
	public Pair<String, String> validations;
	public boolean failOnValidations;
}
