package com.peldaria.blueprint.model;

import java.util.ArrayList;

/**
 * Counters of a blueprint or of one execution, for status and reports.
 */
public class ExecutionDetails {
	public String executionName;
	public String dplType;
	public int totalPages;
	public int totalActions;
	public int unprocessedActions;
	public int activeThreads;
	public int failedActions;
	public int inconsistentActions;
	public boolean running;
	public ArrayList<String> dataSetNames;
	public long duration;
	public double completeness;
}
