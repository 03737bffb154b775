/*
 * Parses comma-separated rows whose header names method, response_code, request and time. The
 * header line records each column index in fieldsPositions and returns null. Later rows are read
 * through those indexes, so the header must reach the same instance first. Rows are split on every
 * comma, quotes included, so a quoted value holding a comma shifts later columns.
 */
package com.peldaria.log.parser;

import com.peldaria.scenario.creator.LogEntry;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParserCopart extends ParserLogFile {

	@Override
	public LogEntry convertLine(String line) {
		boolean isHeader = false;

		if (line.contains("method") && line.contains("response_code") && line.contains("request") && line.contains("time")) {
			isHeader = true;
		}
		String[] columns = line.split(",");

		if (isHeader) {
			fillPositions(columns);
		} else {
			return fillColumns(columns);
		}
		return null;
	}

	/**
	 * Method and the default names are keyed by the whole column name, so a header like
	 * 'http_method' is stored under that name, and the 'method' lookup in fillColumns finds
	 * nothing.
	 */
	private void fillPositions(String[] columnsName) {
		Pattern search = Pattern.compile("method|request|response_code|time|hint|clientHost|userSession");
		for (int i = 0; i < columnsName.length; i++) {
			columnsName[i] = columnsName[i].replaceAll("\"", "");
			Matcher m = search.matcher(columnsName[i]);
			if (m.find()) {
				switch (m.group()) {
				case "method":
					fieldsPositions.put(columnsName[i], i);
					break;
				case "response_code":
					fieldsPositions.put("response_code", i);
					break;
				case "request":
					fieldsPositions.put("request", i);
					break;
				case "time":
					fieldsPositions.put("time", i);
					break;
				default:
					fieldsPositions.put(columnsName[i], i);
					break;
				}
			}
		}
	}

	private LogEntry fillColumns(String[] columns) {
		String hint = "";
		String userSession = "";
		String[] domainAndRequest = {"", ""};

		try {
			if (fieldsPositions.get("hint") != null) {
				hint = columns[fieldsPositions.get("hint")];
			}
			if (fieldsPositions.get("userSession") != null) {
				userSession = columns[fieldsPositions.get("userSession")];
			}
			if (fieldsPositions.get("request") != null) {
				domainAndRequest = requestSplit(columns[fieldsPositions.get("request")]);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		String url = domainAndRequest[1];
		// Outside the try, so a missing method position throws NullPointerException out of
		// convertLine, as it does for any row read before the header.
		String method = columns[fieldsPositions.get("method")].replaceAll("\"", "");
		int sessionId = userSession.hashCode();

		// A status of 400 or above is a failure, as in the other CSV parsers.
		boolean failure;
		try {
			failure = Integer.valueOf(columns[fieldsPositions.get("response_code")].replaceAll("\"", "")) >= 400;
		} catch (Exception e) {
			failure = false;
		}

		return new LogEntry(url, method, hint, sessionId, failure);
	}

	private String[] requestSplit(String request) {
		String[] newRequest = new String[2];
		StringBuilder tempRequest = new StringBuilder();
		tempRequest.append(request.replaceFirst("(http|https)://", ""));
		newRequest[0] = tempRequest.substring(1, tempRequest.indexOf("/"));
		newRequest[1] = tempRequest.substring(tempRequest.indexOf("/"), tempRequest.length() - 1);
		return newRequest;
	}
}
