// Stand-in for the maker's request-matching settings (outside code, not served by any registry):
// query values that match one of its patterns do not tell two requests apart.
package com.peldaria.ds.client;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class DS3RequestConfig {
	private final ArrayList<Pattern> ignoreQuery = new ArrayList<>();

	public synchronized void addIgnoreQueryRegex(String regex) {
		for (Pattern p : ignoreQuery) {
			if (p.pattern().equals(regex)) {
				return;
			}
		}
		ignoreQuery.add(Pattern.compile(regex));
	}

	/**
	 * The URL with every query value that matches a pattern replaced by "*".
	 */
	public synchronized String normalise(String url) {
		int q = url.indexOf('?');
		if (q == -1 || ignoreQuery.isEmpty()) {
			return url;
		}
		StringBuilder sb = new StringBuilder(url.substring(0, q + 1));
		String[] pairs = url.substring(q + 1).split("&", -1);
		for (int i = 0; i < pairs.length; i++) {
			String pair = pairs[i];
			int eq = pair.indexOf('=');
			if (eq != -1) {
				String value = pair.substring(eq + 1);
				for (Pattern p : ignoreQuery) {
					if (p.matcher(value).matches()) {
						pair = pair.substring(0, eq + 1) + "*";
						break;
					}
				}
			}
			sb.append(i > 0 ? "&" : "").append(pair);
		}
		return sb.toString();
	}
}
