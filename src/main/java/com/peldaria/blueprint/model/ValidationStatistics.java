package com.peldaria.blueprint.model;

import com.peldaria.aitestgen.FailedAction;
import com.peldaria.enterprise.util.Pair;

import java.util.ArrayList;

/**
 * Successes and failures of one validation; a failure keeps the path that led to it and, on mobile,
 * the device id.
 */
public class ValidationStatistics {
	public int id;
	public String name;
	public String smartTagName;
	public int successes;
	public final ArrayList<Pair<FailedAction, Integer>> failures = new ArrayList<>();

	public ValidationStatistics(int id, String name, String smartTagName) {
		this.id = id;
		this.name = name;
		this.smartTagName = smartTagName;
	}

	public void addSuccess() {
		successes++;
	}

	public void addWebFailure(String dataSet, int index, ArrayList<Integer> actionIds, int messageId) {
		failures.add(new Pair<>(new FailedAction(dataSet, index, actionIds, messageId), null));
	}

	public void addMobileFailure(String dataSet, int index, ArrayList<Integer> actionIds, int messageId, int mcId) {
		failures.add(new Pair<>(new FailedAction(dataSet, index, actionIds, messageId), mcId));
	}
}
