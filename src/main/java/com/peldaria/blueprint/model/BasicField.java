/*
 * Holds a field's name and type as two public, mutable strings.
 */
package com.peldaria.blueprint.model;

public class BasicField {
	public String name;
	public String type;

	public BasicField(String name, String type) {
		this.name = name;
		this.type = type;
	}
}
