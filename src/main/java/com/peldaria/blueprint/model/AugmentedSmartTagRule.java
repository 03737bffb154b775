package com.peldaria.blueprint.model;

/**
 * A smart-tag rule with the times it matched and failed.
 */
public class AugmentedSmartTagRule {
	public String type;
	public String value;
	public double weight;
	public int successes;
	public int failures;
}
