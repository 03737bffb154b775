package com.peldaria.blueprint.model;

import java.util.ArrayList;

/**
 * One request row of a report, with the actions that made it.
 */
public class TabHolder {
	public int requestId;
	public int responseCode;
	public int duration;
	public String url;
	public String method;
	public ArrayList<Integer> actionIds;
}
