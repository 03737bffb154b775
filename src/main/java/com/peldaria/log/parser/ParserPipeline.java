/*
 * Converts one pipe-delimited log line into a LogEntry: the fifth field holds a quoted request
 * whose first word must pass checkMethod, and the first field supplies the time and, through
 * clearField, the session key. Lines with fewer than five fields, a rejected method or any
 * exception inside the parse return null.
 */
package com.peldaria.log.parser;

import com.peldaria.scenario.creator.LogEntry;

public class ParserPipeline extends ParserLogFile {

	@Override
	public LogEntry convertLine(String utilityLine) {
		return parsePipeline(utilityLine);
	}
	
	private LogEntry parsePipeline(String utilityLine) {
		String method = "",responseCode="", time="", request = "",hint="",userSession="";		
		LogEntry newLine = null;
		try {
			String [] values = utilityLine.split("\\|");
			// the request is read from the fifth field
			if(values.length<5) {
				return newLine;
			}
			// For a field "GET /a/b: webApi started" this gives method GET and, after the
			// substring below, request /a/b.
			String entryStr = values[4].replaceAll("\"", "");
			method = entryStr.split(" ")[0];					
			if(checkMethod(method)) {
				responseCode = "200";
				time = values[0];
				time = super.parseDate(time);
				hint = "";
				request =entryStr.substring(method.length()+1).replace(": webApi started", "");
				userSession = clearField(values[0]);
				int usrSessionInt = userSession.hashCode();
				String url = getUrlPathFrom(request.replaceAll("\"", ""));
				boolean failed =Integer.valueOf(responseCode.replaceAll("\"", ""))>=400;
				method = method.replaceAll("\"", "");
				
				newLine =new LogEntry(url, method, hint, usrSessionInt, failed);
			}
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Invalid Format: ["+utilityLine+"]");
		}
		return newLine;
	}
	
	private boolean isDate(String timeStr) {
		try {
			super.parseDate(timeStr);
			return true;
		} catch (Exception e) {
			return false;
		}
	}



}
