package com.peldaria.blueprint.model;

import java.util.LinkedHashMap;

/**
 * A named set of variable values. Each key becomes the JS variable $key, and the insertion order is
 * the column order of dpl.csv.
 */
public class DataSet extends LinkedHashMap<String, String> {
	private static final long serialVersionUID = 1L;

	public String name;
	public boolean used;
}
