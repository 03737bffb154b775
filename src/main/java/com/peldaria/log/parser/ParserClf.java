/*
 * Turns one space-separated Common Log Format line into a LogEntry by fixed field positions,
 * keeping only GET, PUT, POST and DELETE requests.
 */
package com.peldaria.log.parser;

import com.peldaria.scenario.creator.LogEntry;

public class ParserClf extends ParserLogFile {

	@Override
	public LogEntry convertLine(String line) {
		String method = "";
		String responseCode = "";
		String time = "";
		String request = "";
		String domain = "";
		String clientHost = "";
		String hint = "";
		String userSession = "";
		String separator = ",";
		// For 'host - - [date +zone] "GET /p HTTP/1.1" 200 512' the split puts the date at 3, the
		// method at 5, the path at 6 and the status at 8; a request with extra spaces shifts them.
		String[] fields = line.split(" ");
		LogEntry newLine = null;

		try {

			method = fields[5].replaceAll("\"", "");
			if (checkValidLine(method)) {
				responseCode = fields[8];
				time = fields[3].replace("[", "").replace("]", "");
				time = super.parseDate(time);
				hint = ""; // No column available
				request = fields[6];
				domain = "";
				// The session id is the hash code of the client host with quotes removed.
				int sessionId = clearField(fields[0]).hashCode();

				String url = getUrlPathFrom(request.replaceAll("\"", ""));
				if (responseCode.replaceAll("\"", "").equals("-")) {
					hint = "";
				}

				boolean failure;
				try {
					// A status of 400 or above is a failure; a non-numeric status such as '-'
					// counts as success.
					failure = Integer.parseInt(responseCode.replaceAll("\"", "")) >= 400;
				} catch (Exception e) {
					failure = false;
				}
				
				method = method.replaceAll("\"", "");
				
				newLine = new LogEntry(url, method, hint, sessionId, failure);

			}
		} catch (Exception ex) {
			// A line too short for these indexes ends up here, prints the status read so far and
			// yields null.
			System.out.println(responseCode.replaceAll("\"", ""));
			ex.printStackTrace();
		}

		return newLine;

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

	private boolean validateLine(String[] fields) {
		boolean isValid = true;

		int lastIndex = fields.length - 1;
		if ((fields[lastIndex] == null) || !(fields[lastIndex].matches("^(http|https|/).*"))) {
			isValid = false;
		}
		return isValid;
	}

}
