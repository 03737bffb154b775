/*
 * Accepts a line only when the whole line matches a space-separated access-log shape and builds a
 * LogEntry from its method and path; any other line returns null.
 */
package com.peldaria.log.parser;

import com.peldaria.scenario.creator.LogEntry;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParserRaftr extends ParserLogFile {

    @Override
    public LogEntry convertLine(String utilityLine) {
        LogEntry newLine = null;
        Pattern ptrn = Pattern.compile("[a-zA-Z]{3,6}\\s[/]{1}[a-zA-Z.0-9-/_?=]{0,150}\\s[0-9]{3}\\s[-0-9]{1,10}\\s[-]{0,1}\\s[0-9.]{1,10}\\s[ms]{2}");
        Matcher match = ptrn.matcher(utilityLine);
        if (match.matches()) {
            // In the matched shape, fields 0, 1 and 2 are the method, path and status.
            String [] fields = utilityLine.split(" ");
            if(fields.length>=3) {
                // A status of 400 or above counts as failed, as in the other parsers.
                boolean failed = Integer.valueOf(fields[2])>=400;
                newLine = new LogEntry(fields[1], fields[0], "", 0, failed);
            }
        }
        return newLine;
    }

}
