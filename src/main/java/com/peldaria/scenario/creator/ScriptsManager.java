/*
 * Keeps the user flows chosen so far, at most maxLogs of them. A full set swaps out a shorter kept
 * flow, and with duplicate removal on, a flow matching a kept prefix is refused. steps totals the
 * step count of the kept flows.
 */
package com.peldaria.scenario.creator;

import java.util.ArrayList;
import java.util.HashSet;

public class ScriptsManager {

	public int steps;
	int maxLogs;

	/**
	 * hashCodes[i] is the hash of the first i+1 steps joined with dashes: steps A and B give the
	 * hashes of "A-" and "A-B-". This lets any prefix be compared with one lookup.
	 */
	class ScriptSkeleton {
		private final ActionScript actions;
		private final ArrayList<Integer> hashCodes;

		public ScriptSkeleton(ActionScript steps) {
			super();
			this.actions = steps;
			this.hashCodes = new ArrayList<Integer>();
			int size = this.actions.size();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < size; i++) {
				sb.append(steps.get(i)).append("-");
				this.hashCodes.add(sb.toString().hashCode());
			}
		}

	}

	private final HashSet<ScriptSkeleton> skeletons;
	public boolean removeDuplicates;

	public void setRemoveDuplicates(boolean removeDuplicates) {
		this.removeDuplicates = removeDuplicates;
	}

	public ScriptsManager(int theMaxLogs) {
		skeletons = new HashSet<ScriptSkeleton>();
		this.maxLogs = theMaxLogs;
	}

	public int scriptCount() {
		return skeletons.size();
	}

	public synchronized boolean addScript(ActionScript script) {
		ScriptSkeleton toBeDeleted = null;
		// When the set is full, the first kept flow shorter than the new one, in set iteration
		// order, is chosen for eviction. If none is shorter, the new flow is refused.
		if (skeletons.size() == maxLogs) {
			boolean bigger = false;
			for (ScriptSkeleton ss : skeletons) {
				if (ss.actions.size() < script.size()) {
					toBeDeleted = ss;
					bigger = true;
					break;
				}

			}
			if (!bigger) {
				return false;
			}
		}

		ScriptSkeleton myScript = new ScriptSkeleton(script);

		// The new flow counts as a duplicate when a kept flow at least as long has the same hash
		// over its first script.size() steps, meaning the new flow matches that flow's prefix.
		int index = script.size() - 1;
		int scriptHashCode = myScript.hashCodes.get(index);
		for (ScriptSkeleton skeleton : skeletons) {

			if (skeleton.hashCodes.size() <= index) {
				continue;
			}

			boolean sameHashCode = (skeleton.hashCodes.get(index) == scriptHashCode);
			if ((skeleton.hashCodes.size() > index) && sameHashCode && removeDuplicates) {
				return false;
			}

		}

		skeletons.add(myScript);

		// The size exceeds maxLogs only after adding to a full set, and then toBeDeleted holds the
		// chosen flow.
		if (skeletons.size() > maxLogs) {
			skeletons.remove(toBeDeleted);
		}

		steps = 0;
		for (ScriptSkeleton skeleton : skeletons) {
			steps = steps + skeleton.actions.size();
		}

		return true;
	}

	public ArrayList<ActionScript> getScripts() {
		ArrayList<ActionScript> scripts = new ArrayList<ActionScript>();
		for (ScriptSkeleton scriptSkeleton : skeletons) {
			scripts.add(scriptSkeleton.actions);
		}

		return scripts;
	}

}
