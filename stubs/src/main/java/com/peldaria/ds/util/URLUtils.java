// Stand-in for the maker's URL utility (outside code, not served by any registry).
package com.peldaria.ds.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class URLUtils {
	public static Map<String, String> splitQuery(String query, String charset) throws UnsupportedEncodingException {
		Map<String, String> result = new LinkedHashMap<>();
		if (query == null || query.isEmpty()) {
			return result;
		}
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int idx = pair.indexOf('=');
			String key = idx == -1 ? pair : pair.substring(0, idx);
			String value = idx == -1 ? "" : pair.substring(idx + 1);
			result.put(URLDecoder.decode(key, charset), URLDecoder.decode(value, charset));
		}
		return result;
	}
}
