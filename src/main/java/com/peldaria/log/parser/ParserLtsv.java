package com.peldaria.log.parser;

import com.peldaria.scenario.creator.LogEntry;

import java.util.HashMap;

/**
 * LTSVのパーサーです: each line holds tab-separated label:value pairs. The request is read from
 * "uri" (or "req"), the method from "method", the status from "status", and the session from
 * "session" when present, else from "globalIP". A line without a method or uri gives null.
 */
public class ParserLtsv extends ParserLogFile {

	@Override
	public LogEntry convertLine(String line) {
		HashMap<String, String> values = parseLine(line);
		String method = values.get("method");
		String request = values.containsKey("uri") ? values.get("uri") : values.get("req");
		if (method == null || request == null) {
			return null;
		}
		String session = values.containsKey("session") ? values.get("session") : values.get("globalIP");
		boolean failure = false;
		if (values.containsKey("status")) {
			try {
				failure = Integer.parseInt(values.get("status").trim()) >= 400;
			} catch (NumberFormatException e) {
				throw new LTSVException("Invalid status: " + values.get("status"), e);
			}
		}
		int sessionId = session == null ? 0 : session.hashCode();
		return new LogEntry(getUrlPathFrom(request), method.toUpperCase(), "", sessionId, failure);
	}

	/**
	 * Splits a line into its labels and values; the value is everything after the first colon.
	 */
	public HashMap<String, String> parseLine(String line) {
		HashMap<String, String> values = new HashMap<>();
		String trimmed = line;
		while (trimmed.endsWith(String.valueOf(LTSV.LF)) || trimmed.endsWith(String.valueOf(LTSV.CR))) {
			trimmed = trimmed.substring(0, trimmed.length() - 1);
		}
		for (String field : trimmed.split(LTSV.TAB)) {
			int index = field.indexOf(LTSV.SEPARATOR);
			if (index > 0) {
				values.put(field.substring(0, index), field.substring(index + 1));
			}
		}
		return values;
	}
}
