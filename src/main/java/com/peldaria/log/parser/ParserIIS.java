/*
 * Parses space-separated IIS W3C log lines by guessing fields from their content, with fixed
 * positions as fallback. The last field starting with '/' is the path, and GET or POST is the
 * method. The first field with two or more dots is the user identity, and the first integer in
 * 200..600 other than 443 is the status.
 */
package com.peldaria.log.parser;

import com.peldaria.scenario.creator.LogEntry;

public class ParserIIS extends ParserLogFile {

	@Override
	public LogEntry convertLine(String line) {
		return parseIIS(line);
	}

	private LogEntry parseIIS(String line) {
		String method = "";
		String request = "";
		String userIdent = "";
		LogEntry logEntry = null;

		try {
			// Remove OPTIONS methods
			if (line.contains("OPTIONS * - ")) {
				return null;
			}
			// Lines of 13 or fewer fields give null, as do OPTIONS lines and '#' directive lines.
			String[] fields = line.split(" ");
			
			// Check if it is an empty line or a header
			if ((fields.length <= 13) || (fields[0].startsWith("#"))) {
				return null;
			}
			
			for (String field : fields) {
				if (field.startsWith("/") & (field.length() >= 1)) {
					request = field;
				} else if (field.equals("POST") || field.equals("GET")) {
					method = field;
				} else if ((field.indexOf(".") != field.lastIndexOf(".")) & userIdent.isEmpty()) {
					userIdent = field;
				}

			}
			
			if (method.isEmpty()) {
				if (checkValidLine(fields[5])) {
					method = fields[5];
				} else {
					method = "GET";
				}
			}
			
			// Needs at least 16 fields: it joins field 15, field 6 and, unless field 7 is '-', '?'
			// plus field 7. Otherwise the request stays empty and convertFile drops the entry.
			if (request.isEmpty() && (fields.length > 15)) {
				if (fields[7].equals("-")) {
					request = fields[15] + fields[6];
				} else {
					request = fields[15] + fields[6] + "?" + fields[7];
				}
			}
			
			if (userIdent.isEmpty()) {
				userIdent = fields[10];
			}

			boolean isFailure = getResponseCode(fields) >= 400;
			
			String hint = "";
			logEntry = new LogEntry(request, method, hint, userIdent.hashCode(), isFailure);
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("Invalid Format: [" + line + "]");
		}
		return logEntry;
	}

	private boolean checkValidLine(String method) {
		boolean found = false;
		for (methods content : methods.values()) {
			if (content.toString().equals(method)) {
				found = true;
			}
		}
		return found;
	}

	private int getResponseCode(String[] fields) {
		int response = 0;
		int index = 0;
		int size = fields.length;
		boolean notFound = true;
		while ( (notFound) && (index < size)) {
			try {
				int code = Integer.parseInt(fields[index]);
				if (code <= 600 && code >= 200 && code != 443) {
					response = code;
					notFound = false;
				}
			} catch (Exception e) {
				// Do nothing
			}
			index++;
		}
		return response;
	}
}
