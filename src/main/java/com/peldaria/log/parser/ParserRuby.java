/*
 * Pulls a method and path out of free-form application log lines by scanning their space-separated
 * tokens, falling back to / and GET when none is found. Any non-null line thus yields an entry
 * with empty hint, session 0 and failed false. main converts sample lines and prints what was
 * found.
 */
package com.peldaria.log.parser;

import com.peldaria.scenario.creator.LogEntry;

public class ParserRuby extends ParserLogFile {

	/**
	 * Sample lines without a request, such as the "running on" line, still print a method and URL
	 * because of the defaults in tryGetRequest.
	 */
	public static void main(String[] args) {
		ParserRuby ps = new ParserRuby();
		
		LogEntry res = ps.convertLine("2019-07-17 22:35:22.190 +0000 [WARN|64ff6|http] :: (0.095389s) Request complete: 500 /api/internal/log_lines");
		System.out.println("Method: "+res.entry.method);
		System.out.println("URL: "+res.entry.url);
	
		res = ps.convertLine("2019-07-17 22:35:22.356 +0000 [INFO|64ffb|http] :: Request from 127.0.0.1  GET /api/internal/models, {}");
		System.out.println("Method: "+res.entry.method);
		System.out.println("URL: "+res.entry.url);
		
		res = ps.convertLine("2019-07-17 22:35:22.385 +0000 [DEBUG|64ffb|project] :: Creating project for /home/looker/looker/models/analytics_external");
		System.out.println("Method: "+res.entry.method);
		System.out.println("URL: "+res.entry.url);
		
		res = ps.convertLine("2019-07-17 22:35:38.877 +0000 [INFO|6501f|http_core] :: Request from 127.0.0.1 |6501c| GET /api/3.1/spaces/1, {\"fields\"=>\"id,content_metadata_id,creator_id,name,is_personal,is_personal_descendant,is_shared_root,is_users_root,is_embed,is_embed_shared_root,is_embed_users_root,parent_id,can\"}");
		System.out.println("Method: "+res.entry.method);
		System.out.println("URL: "+res.entry.url);
		
		res = ps.convertLine("2019-07-17 22:35:38.876 +0000 [INFO|6501f|http_core] :: running on Ruby-0-Thread-6630071");
		System.out.println("Method: "+res.entry.method);
		System.out.println("URL: "+res.entry.url);
	
		res = ps.convertLine("2019-07-17 22:35:39.033 +0000 [DEBUG|65021|project] :: Creating project for /home/looker/looker/models/analytics_external");
		System.out.println("Method: "+res.entry.method);
		System.out.println("URL: "+res.entry.url);
		
		res = ps.convertLine("2019-07-17 22:35:39.032 +0000 [DEBUG|65021|project] :: Finding all projects in /home/looker/looker/models");
		System.out.println("Method: "+res.entry.method);
		System.out.println("URL: "+res.entry.url);
		
		
		
	}
	
	@Override
	public LogEntry convertLine(String utilityLine) {
		String method = "",responseCode="", time="", request = "", domain="",clientHost="",hint="",userSession="";
		String separator = ",";

		String [] values = utilityLine.split(" "); 
		
		LogEntry newLine = null;
		// Only an exception from tryGetRequest, such as one raised by a null line, leaves newLine
		// null.
		try {
			newLine = tryGetRequest(utilityLine);
		} catch (Exception e) {
			System.out.println(responseCode.replaceAll("\"", ""));
			e.printStackTrace();
		}	
		return newLine;
	}
	
	private LogEntry tryGetRequest(String utilityLine) {
		String url = "/", method = "GET";
		String [] values = utilityLine.split(" "); 
		// Later tokens overwrite earlier ones, so the last slash token and the last of GET, POST
		// or PUT win; "Request complete: 500 /api/internal/log_lines" gives
		// /api/internal/log_lines with the default GET.
		for(String entry : values) {
			if(entry.startsWith("/")) {
				url = this.removeInvalidCharacters(entry);
			}
			if(entry.equals("GET") || entry.equals("POST") || entry.equals("PUT")) {
				method = entry;
			}
		}
		
		return new LogEntry(url,method, "", 0, false);
	}
	
	private String removeInvalidCharacters(String entry) {
		// Strips every comma, for example the trailing one in "/api/internal/models,".
		return entry.replace(",", "");		
	}

}
