package com.peldaria.scenario.creator;

import java.util.Comparator;

/**
 * <p>
 * Session Comparer class orders log sessions by their scores.
 * </p>
 * 
 */
public class SessionComparer implements Comparator<LogSession> {
	private final boolean failures;

	/**
	 * Create a comparer
	 * 
	 * @param useFailures order sessions that ended in a failure after the others
	 */
	public SessionComparer(boolean useFailures) {
		this.failures = useFailures;
	}

	@Override
	public int compare(LogSession o1, LogSession o2) {
		// When failures are used, a session that ended in failure sorts after one that did not.
		if (this.failures && (o1.failure ^ o2.failure)) {
			return o1.failure ? 1 : -1;
		}

		// Higher scores come first.
		return Double.compare(o2.getScore(), o1.getScore());
	}
}
