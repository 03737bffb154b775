/*
 * Static helpers for the generators: URL joining, escaping for single-quoted script literals,
 * two-decimal rounding, favicon exclusion, JSON validity checks, directory creation, empty-string
 * tests and HTTP method naming.
 */
package com.peldaria.scenario.scripts;

import java.io.File;
import java.net.URI;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Utils {

	public static String formatUrl(String domain, String url) {
		String response = url;
		if (url.startsWith("/")) {
			if (domain.endsWith("/")) {
				domain = domain.substring(0, domain.lastIndexOf("/"));
			} else {
				try {
					URI normalURI = new URI(domain);
					// The authority keeps any port; a domain without a scheme is kept as given.
					if (normalURI.getScheme() != null) {
						domain = normalURI.getScheme() + "://" + normalURI.getAuthority();
					}
				} catch (Exception e) {
					// keep the domain as given
				}
			}

			response = domain + url;
		}
		return response;
	}

	public static String escape(String content) {
		// Backslashes are replaced first so the backslashes added by later escapes are not
		// doubled; double quotes are left as they are.
		return content.replace("\\", "\\\\").replace("\n", "\\n").replace("\r", "\\r").replace("'", "\\'");
	}

	public static double formatNumber(double number) {
		double twoDecimal = 0;
		try {
			// The symbols are fixed, so the text parses back whatever the default locale.
			DecimalFormat newFormat = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
			// E.g. 3.14159 gives 3.14 and 2.5 stays 2.5; DecimalFormat rounds half-even by
			// default, so 0.125 gives 0.12. On any exception the result is 100.
			twoDecimal = Double.valueOf(newFormat.format(number));
		} catch (Exception e) {
			twoDecimal = 100;

		}
		return twoDecimal;

	}

	public static boolean isExcludable(String url) {
		String excludeValue = "favicon.ico";
		return url.endsWith(excludeValue);
	}

	public static boolean isJSONValid(String text) {
		try {
			// Only a leading [ selects array parsing, so text that is neither a JSON object nor an
			// array is invalid.
			if (text.startsWith("[")) {
				new JSONArray(text);
			} else {
				new JSONObject(text);
			}
		} catch (JSONException ex) {
			return false;
		}
		return true;
	}

	public static void createDirIfNotExist(String path) {
		File outputFile = new File(path);
		if (!outputFile.exists()) {
			outputFile.mkdir();
		}
	}

	public static boolean isEmptyOrNull(String data) {
		if (data == null) {
			return true;
		} else if (data.equals("")) {
			return true;
		}
		return false;
	}

	/**
	 * Matching ignores case; any other method, including DELETE, maps to Get.
	 */
	public static String getFromMethod(String method) {
		method = method.toLowerCase();
		if (method.equals("get")) {
			return "Get";
		}
		if (method.equals("post")) {
			return "Post";
		}
		if (method.equals("put")) {
			return "Put";
		}
		if (method.equals("head")) {
			return "Head";
		}
		if (method.equals("options")) {
			return "Options";
		}
		if (method.equals("patch")) {
			return "Patch";
		}
		return "Get";
	}

}
