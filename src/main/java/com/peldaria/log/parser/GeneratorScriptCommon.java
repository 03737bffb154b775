/*
 * Reads a log file into a list of LogEntry objects. The first line picks the format through
 * ParserLogFile.setTypeLog, and getParser builds one parser for the whole file. That same instance
 * then gets the first line and every later non-empty line, so header-driven parsers keep the
 * column positions they learned. Entries that are null or have an empty url are dropped.
 */
package com.peldaria.log.parser;

import com.peldaria.scenario.creator.LogEntry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class GeneratorScriptCommon {

	private boolean exit = false;

	public void stop() {
		exit = true;
	}

	public ArrayList<LogEntry> convertFile(String pathFileToConvert) throws FileNotFoundException, IOException {
		ArrayList<LogEntry> logData = new ArrayList<LogEntry>();
		File fileToConvert = new File(pathFileToConvert);

		try (FileReader fr = new FileReader(fileToConvert)) {
			try (BufferedReader br = new BufferedReader(fr)) {
				String line;
				line = br.readLine();
				// The first line decides which parser handles the whole file
				String logType = ParserLogFile.setTypeLog(line);
				ParserLogFile parser = getParser(logType);

				// Fed only so a header row can set column positions; the returned entry is
				// discarded, so a first line holding data is never added.
				parser.convertLine(line);

				while ((line = br.readLine()) != null) {
					if (!line.isEmpty()) {
						LogEntry newLine = parser.convertLine(line);
						if (newLine != null && !newLine.entry.url.equals("")) {
							logData.add(newLine);
						}
					}

				}

			}
		}
		return logData;
	}

	public String getSeparator() {
		return ",";
	}

	private ParserLogFile getParser(String logType) {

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
		case "pipeline":
			parser = new ParserPipeline();
			break;
		case "iis":
			parser = new ParserIIS();
			break;
		case "ltsv":
			parser = new ParserLtsv();
			break;
		default:
			// Also reached for 'ruby' and 'RawLoggy', which setTypeLog can return but this switch
			// does not list.
			throw new IllegalArgumentException("The log file is not yet supported: " + logType);
		}

		return parser;

	}

}
