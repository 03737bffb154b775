/*
 * Base for the line parsers, holding a method whitelist, date normalisation, URL path extraction
 * and a per-instance map of column positions that header-driven subclasses fill. The static
 * setTypeLog guesses a format name from a file's first line, and the static getParser turns that
 * name into a new parser instance. Each subclass then implements convertLine, which returns a
 * LogEntry or null.
 */
package com.peldaria.log.parser;

import com.peldaria.scenario.creator.LogEntry;

import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.DateTimeParser;

/**
 * Parse methods
 * 
 * 
 */
public abstract class ParserLogFile {

	private ArrayList<String> fields;
	/**
	 * Maps column name to index. Subclasses fill it from a header line and read it for each later
	 * row; it lives per instance, so the header and data rows must go through one parser object.
	 */
	protected HashMap<String, Integer> fieldsPositions;
	public static final String SEPARATOR = ",";
	protected static final String OLDDATEFORMAT = "dd/MMM/yyyy:HH:mm:ss Z";
	protected static final String NEWDATEFORMAT = "dd/MM/yyyy:HH:mm:ss";

	/**
	 * parseDate merges these into one formatter, so an input is accepted when one of the patterns
	 * consumes it completely.
	 */
	private DateTimeParser[] parsers = { DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ").getParser(), // 2013-06-21T16:35:35.009Z
			DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss").getParser(), // 2013-06-21T16:35:35
			DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSSZ").getParser(), // 2013-06-21 16:35:35.009+00:00
			DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss Z").getParser(), // 2016-04-08 11:10:24 +0000
			DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss SSSZ").getParser(), // 2016-04-08 11:10:24 009+0000
			DateTimeFormat.forPattern("yyyy/MM/dd HH:mm:ss Z").getParser(), // 2016/09/04 23:10:38 +0100
			DateTimeFormat.forPattern("dd/MMM/yyyy:HH:mm:ss Z").getParser(), // 06/Apr/2016:11:09:33 -0700, or +0100
			DateTimeFormat.forPattern("dd/MMM/yyyy:HH:mm:ss +SSSS").getParser(), // 06/Apr/2016:11:09:33 +0000
			DateTimeFormat.forPattern("MM/dd/yyyy HH:mm:ss.SSS -SSSS").getParser(), // 01/30/2017 00:00:01.629 -500
			DateTimeFormat.forPattern("dd/MMM/yyyy:HH:mm:ss").getParser(), // 02/Apr/2016:19:35:24
			DateTimeFormat.forPattern("yyyy-MM-dd").getParser(), // 2016-04-08
			DateTimeFormat.forPattern("HH:mm:ss.SSSSSS").getParser(), // 21:51:15.643978
			DateTimeFormat.forPattern("HH:mm:ss").getParser(), // 21:51:15
			DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSSSSS").getParser(), // 2016-04-27 21:46:35.216972
			DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").getParser(), // 2016-04-27 21:46:35
			DateTimeFormat.forPattern("HH:mm:ss.SSSSSSZ").getParser(), // 21:51:15.643978+0000
			DateTimeFormat.forPattern("HH:mm:ssZ").getParser(), // 21:51:15+0000
			DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSSSSSZ").getParser(), // 2016-04-27 21:46:35.216972+0000
			DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ssZ").getParser() }; // 2016-04-27 21:46:35+0000

	enum methods {
		GET, PUT, POST, DELETE
	};

	/**
	 * Exact, case-sensitive match against the enum names, so 'get' or 'PATCH' gives false.
	 */
	public boolean checkMethod(String value) {
		boolean isMethod = false;
		for (methods content : methods.values()) {
			if (content.toString().equals(value)) {
				isMethod = true;
			}
		}
		return isMethod;
	}

	protected String clearField(String content) {
		return content.replaceAll("\"", "");
	}

	/**
	 * fields is filled before any use of getFields or addTitles; fieldsPositions starts empty.
	 */
	public ParserLogFile() {
		fillNameFields();
		fieldsPositions = new HashMap<String, Integer>();
	}

	public ArrayList<String> getFields() {
		return fields;
	}

	/**
	 * Strips quotes and returns the date as dd/MM/yyyy:HH:mm:ss in the JVM's default time zone, or
	 * an empty string on any failure, null input included. With a UTC default, '2016-04-08
	 * 11:10:24 +0000' becomes '08/04/2016:11:10:24'.
	 */
	public String parseDate(String input) {
		try {
			input = input.replace("\"", "");
			DateTimeFormatter formatter = new DateTimeFormatterBuilder().append(null, parsers).toFormatter();
			DateTime date = formatter.parseDateTime(input);

			SimpleDateFormat newFormat = new SimpleDateFormat(NEWDATEFORMAT);
			return newFormat.format(date.toDate());
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * We convert each line specified to the expected format for the Script generator.
	 * 
	 * @param line the raw string of the current line of a log file to be modified.
	 * @return the log entry built from the line, or null if the line yields none.
	 */

	public abstract LogEntry convertLine(String line);

	/**
	 * Gives 'method,response_code,time,request,domain,clientHost,hint,userSession'; the comma is
	 * left out after any title equal to the last one.
	 */
	protected String addTitles() {
		StringBuilder titles = new StringBuilder();
		for (String title : fields) {
			titles.append(title);
			if (!title.equals(fields.get(fields.size() - 1))) {
				titles.append(SEPARATOR);
			}
		}
		return titles.toString();
	}

	public String getUrlPathFrom(String request) {
		String response = request;
		try {
			URI reqUri = new URI(response);
			String query = reqUri.getQuery();
			response = query == null ? reqUri.getPath() : reqUri.getPath() + "?" + query;
		} catch (Exception e) {
			return response;
		}
		return response;
	}

	private void fillNameFields() {
		fields = new ArrayList<String>();
		fields.add("method");
		fields.add("response_code");
		fields.add("time");
		fields.add("request");
		fields.add("domain");
		fields.add("clientHost");
		fields.add("hint");
		fields.add("userSession");
	}

	/**
	 * Tests run in order and the first match wins, so a line with four or more '|'-separated parts
	 * is 'pipeline' even if it also looks like CSV. With no match the default is 'clf', and a null
	 * line throws NullPointerException.
	 */
	public static String setTypeLog(String line) {
		String type = "clf";
		String[] pipelineFields = line.split("\\|");

		if (pipelineFields.length >= 4) {
			return "pipeline";
		}

		// Number of commas: 'a,b,c,d' gives 3, the minimum for the two CSV types.
		int count = line.length() - line.replace(",", "").length();

		if (line.contains("method") && line.contains("uri") && count >= 3) {
			return "csv";
		} else if (line.contains("method") && line.contains("response_code") && line.contains("request")
				&& line.contains("time") && count >= 3) {
			return "copart";
		} else if (line.endsWith("\"TLS:-\"")) {
			return "nginx";
		} else if (line.contains("#Software")) {
			return "iis";
		} else if ( (line.contains("uri:classloader:")) || 
					(line.contains("Request complete:")) || 
					(line.contains("db:looker] ::")) ||
					(line.contains("scheduler] ::")) ||
					(line.contains("org.apache.activemq] ::")) ||
					(line.contains("http] ::")) ||
					(line.contains(".rb:")) ||
					((line.contains("# Logfile created")) && (line.contains("by logger.rb/"))) || 
					(line.contains("org.apache.activemq] ::"))) {
			return "ruby";
		} else if (line.contains("localIP") && line.contains("globalIP") && line.contains("size") && line.contains("exec")) {
			return "ltsv";
		} else if (line.contains("logmsg")) {
			return "RawLoggy";
		} else {
			// Must match the whole line, as in 'GET /index.html 200 512 - 0.25 ms': a word, a
			// path, three digits, a number, an optional dash, a decimal and two letters from m and
			// s.
			Pattern pattern = Pattern.compile("[a-zA-Z]{3,6}\\s[/]{1}[a-zA-Z.0-9-/_?=]{0,150}\\s[0-9]{3}\\s[-0-9]{1,10}\\s[-]{0,1}\\s[0-9.]{1,10}\\s[ms]{2}");
			Matcher matcher = pattern.matcher(line);
			if (matcher.matches()) {
				return "raftr";
			}
		}
		return type;
	}

	/**
	 * Static counterpart covering every type setTypeLog can return; null gives null and an unknown
	 * name throws IllegalArgumentException.
	 */
	public static ParserLogFile getParser(String logType) {

		ParserLogFile parser = null;

		if (logType == null) {
			return parser;
		}

		switch (logType) {
		case "raftr":
			parser = new ParserRaftr();
			break;
		case "csv":
			parser = new ParserCsv();
			break;
		case "clf":
			parser = new ParserClf();
			break;
		case "copart":
			parser = new ParserCopart();
			break;
		case "nginx":
			parser = new ParserNGINX();
			break;
		case "RawLoggy":
			parser = new ParserRawLoggy();
			break;
		case "pipeline":
			parser = new ParserPipeline();
			break;
		case "iis":
			parser = new ParserIIS();
			break;
		case "ruby":
			parser = new ParserRuby();
			break;
		case "ltsv":
			parser = new ParserLtsv();
			break;
		default:
			throw new IllegalArgumentException("The log file is not yet supported: " + logType);
		}

		return parser;

	}

}
