/*
 * Parses CSV log rows whose header contains 'method' and 'uri'. ExcelCSVParser splits each line
 * with quotes honoured, and only its first row is used. A header line maps its columns into
 * fieldsPositions under the shared names and returns null: status becomes response_code, uri
 * becomes request and vhost becomes domain. Data rows are read through those positions, so the
 * header must come first.
 */
package com.peldaria.log.parser;

import com.Ostermiller.util.ExcelCSVParser;
import com.peldaria.scenario.creator.LogEntry;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParserCsv extends ParserLogFile {

	private String getNextLine(String pvalue) {
		int nextComma = pvalue.indexOf(",");
		int nextQuote = pvalue.indexOf("\"");
		int lastQuote = pvalue.lastIndexOf("\"");
		String nextValue = "";
		if (nextComma > 0) {
			nextValue = pvalue.substring(0, pvalue.indexOf(","));
			if (nextQuote < nextComma && nextComma < lastQuote) {
				nextValue = pvalue.substring(nextQuote + 1, lastQuote);
				pvalue = pvalue.substring(lastQuote);
			}
			pvalue = pvalue.substring(pvalue.indexOf(",") + 1);
			getNextLine(pvalue);
		} else {
			return pvalue;
		}
		return nextValue;
	}
	
	@Override
	public LogEntry convertLine(String line) {
		LogEntry newLine = null;
		boolean isHeader = false;

		if (line.contains("method") && line.contains("uri")) {
			isHeader = true;
		}
		String[] columns = ExcelCSVParser.parse(line)[0];

		if (isHeader) {
			fillPositions(columns);
		} else {
			newLine = fillColumns(columns);
		}
		return newLine;
	}

	private void fillPositions(String[] columnsName) {
		Pattern search = Pattern.compile("time|method|status|uri|vhost|hint|clientHost|userSession");
		for (int i = 0; i < columnsName.length; i++) {
			Matcher m = search.matcher(columnsName[i]);
			// find() matches anywhere in the name, so 'request_uri' maps to request; method and
			// the default case keep the full column name as key.
			if (m.find()) {
				switch (m.group()) {
				case "method":
					fieldsPositions.put(columnsName[i], i);
					break;
				case "status":
					fieldsPositions.put("response_code", i);
					break;
				case "uri":
					fieldsPositions.put("request", i);
					break;
				case "vhost":
					fieldsPositions.put("domain", i);
					break;
				case "time":
					fieldsPositions.put("time", i);
					break;
				case "hint":
					fieldsPositions.put("hint", i);
					break;
				case "userSession":
					fieldsPositions.put("userSession", i);
					break;
				default:
					fieldsPositions.put(columnsName[i], i);
					break;
				}
			}
		}
	}

	private LogEntry fillColumns(String[] columns) {
		String time = "";
		String clientHost = "";
		String hint = "";
		String userSession = "";

		try {
			if (fieldsPositions.get("time") != null) {
				time = super.parseDate(columns[fieldsPositions.get("time")]);
			}
			if (fieldsPositions.get("clientHost") != null) {
				clientHost = columns[fieldsPositions.get("clientHost")];
			}
			if (fieldsPositions.get("hint") != null) {
				hint = columns[fieldsPositions.get("hint")];
			}
			if (fieldsPositions.get("userSession") != null) {
				userSession = columns[fieldsPositions.get("userSession")];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A missing or non-numeric status counts as success.
		boolean failure;
		
		try {
			failure = Integer.valueOf(columns[fieldsPositions.get("response_code")]) >= 400;
		} catch (Exception e) {
			failure = false;
		}
		
		// userSession must be a decimal integer. An empty value gives 0, and anything else
		// non-numeric throws NumberFormatException out of convertLine.
		int sessionId = Integer.valueOf(userSession.equals("") ? "0" : userSession);
		
		// Required columns: a missing request or method position throws NullPointerException, as
		// it does for any data row read before a header.
		String url = columns[fieldsPositions.get("request")];
		String method = columns[fieldsPositions.get("method")];
		
		return new LogEntry(url, method, hint, sessionId, failure);
	}

}
