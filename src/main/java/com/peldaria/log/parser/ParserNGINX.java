/*
 * Parses space-separated NGINX lines by position: field 0 is the session, 6 the method, 7 the path
 * and 9 the status. All of them shift by one when the first field parses as a date. Lines of three
 * or fewer fields, or any that fail here, including one with a non-numeric status, give null.
 */
package com.peldaria.log.parser;

import com.peldaria.scenario.creator.LogEntry;

public class ParserNGINX extends ParserLogFile {
	
	@Override
	public LogEntry convertLine(String line) {
		return parseNGINX(line);
	}

	private LogEntry parseNGINX(String line) {
		LogEntry logEntry = null;
		try {
			String[] fields = line.split(" ");
			// Check if it is an empty line or a header
			if ((fields.length <= 3)) {
				return null;
			}

			// Tests a single token from the split, so a date containing a space is not recognised;
			// an empty first field is tested as '-'.
			boolean startWithDate = this.isDate( fields[0].replaceAll("\"", "").isEmpty() ? "-" : fields[0].replaceAll("\"", ""));
			int fieldIndex = startWithDate? 1 : 0;
			
			String method = fields[fieldIndex + 6].replaceAll("\"", "");
			String responseCode = fields[fieldIndex + 9];
			String hint = "";
			String request = fields[fieldIndex + 7];
			String userSession = (fields[fieldIndex + 0].replaceAll("\"", "").isEmpty() ? "0" : fields[fieldIndex + 0].replaceAll("\"", ""));
				
			userSession = clearField(userSession);
			int sessionId = userSession.hashCode();
			
			String url = request.replaceAll("\"", "");
			boolean failure = Integer.valueOf(responseCode.replaceAll("\"", "")) >= 400;
			method = method.replaceAll("\"", "");
			
			logEntry = new LogEntry(url, method, hint, sessionId, failure);
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("Invalid Format: [" + line + "]");
		}
		return logEntry;
	}
	
	private boolean isDate(String param) {
		boolean isDate = false;
		
		try {
			String result = super.parseDate(param);
			if (!"".equals(result)) {
				isDate = true;
			}
		} catch	(Exception ex) {
			//Do nothing
		}
		return isDate;
		
	}
}
