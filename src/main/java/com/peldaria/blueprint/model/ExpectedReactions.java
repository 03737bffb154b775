package com.peldaria.blueprint.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The states an action led to, each with a weight.
 */
public class ExpectedReactions {
	public final Map<Integer, Double> states = new LinkedHashMap<>();

	public void addReaction(int stateId, double weight) {
		states.put(stateId, weight);
	}

	/**
	 * True when nothing is recorded yet or the state is one of the recorded reactions.
	 */
	public boolean isProbableReaction(int stateId) {
		return states.isEmpty() || states.containsKey(stateId);
	}
}
