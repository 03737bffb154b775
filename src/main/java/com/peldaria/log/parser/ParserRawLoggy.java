/*
 * Reads lines of a CSV export with ExcelCSVParser in two roles. A header line, recognised by
 * naming both apache.requestMethod and apache.requestURI, records the index of each known column
 * in the inherited fieldsPositions map and returns null. Every other line is read through those
 * indices into a LogEntry. The header must therefore be converted before any data line, since the
 * required URI and method lookups otherwise find no index and throw.
 */
package com.peldaria.log.parser;

import com.Ostermiller.util.ExcelCSVParser;
import com.peldaria.scenario.creator.LogEntry;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParserRawLoggy extends ParserLogFile {
    

    @Override
    public LogEntry convertLine(String utilityLine) {
        LogEntry newLine = null;
        boolean isHeader = false;
        if(utilityLine.contains("apache.requestMethod")&&utilityLine.contains("apache.requestURI")) {
            isHeader = true;
        }
        // Only the first parsed row is used, so one call handles one CSV record, and a quoted
        // comma stays inside its field.
        String[] fields = ExcelCSVParser.parse(utilityLine)[0];
        if(isHeader) {
            //Fill fields position

            for(int i=0;i<fields.length;i++) {
                // Header names are unquoted and trimmed so they equal the literal keys that
                // fillColumns looks up.
                fields[i] =fields[i].replaceAll("\"", "").trim();
            }
            fillPositions(fields);
        } else {
            newLine = fillColumns(fields);
        }
        return newLine;
    }
    
    /**
     * Records the column index of each header name that contains one of the listed names; later
     * data rows depend on these entries.
     */
    private void fillPositions(String [] columnsName) {
        // Dots in the alternatives are unescaped and match any character, and find() accepts a
        // match anywhere in the name, so a prefixed or suffixed variant of a listed name is
        // recorded too.
        Pattern searchMethod = Pattern.compile("timestamp|logmsg|http.clientHost|json.container_id|json.container_image|"
                + "json.container_name|json.hostname|logtypes|tags|LogglyNotifications.type|apache.remoteAddr|apache.requestMethod|"
                + "apache.requestURI|apache.status|apache.userAgent|apache.referer|json.action|json.controller|json.log_level|"
                + "json.method|json.path|json.timestamp|json.transaction_id|json.format|derived.c4_api_version|derived.resource|"
                + "derived.query_string|json.params.id|mongo.context|json.params.concept_id|json.params.relationship|"
                + "json.params.source|json.params.recalls|json.user_id|json.params.format|json.params.include|"
                + "json.params.filter.attachable-id|json.params.filter.attachable-type|json.params.data.type|json.params.data.id|"
                + "json.params.filter.id|json.params.data.attributes.block-started-at|json.params.data.attributes.current-question-occurrence-id|"
                + "json.params.data.relationships.exam-session.data.id|json.params.data.relationships.exam-session.data.type|"
                + "json.params.data.relationships.exam-block.data.id|json.params.data.relationships.exam-block.data.type|"
                + "json.params.todo.app|json.params.todo.kind|json.params.data.attributes.block-ended-at|json.params.institution_id|"
                + "json.params.limit|json.params.offset|json.params.query|json.params.changes.to|json.params.todo.started_at|"
                + "json.params.user_id|json.params.topic_ids|json.params.todo.include_high|json.params.todo.include_low|"
                + "json.params.todo.include_moderate|json.params.todo.include_unanswered|json.params.todo.marks_changed|"
                + "json.params.data.attributes.marked|json.params.data.attributes.user-answer-occurrence-id|json.params.filter.user_id|"
                + "json.params.data.relationships.exam-block-session.data.id|json.params.data.relationships.exam-block-session.data.type|"
                + "json.params.data.relationships.question.data.id|json.params.data.relationships.question.data.type|json.params.product_id|"
                + "json.params.todo.completed_at|json.params.todo.assigned_for|json.params.todo.assigned_for_start|json.params.todo.id|"
                + "json.params.todo.origin|json.params.data.attributes.test-mode|json.params.keys|json.params.data.relationships.exam.data.type|"
                + "json.params.root_id|json.params.todo.created_at|json.params.todo.related_assignment_id|json.params.cv.answer_status|"
                + "json.params.daily_cv.cv.answer_status|json.params.data.attributes.answered-at|json.params.data.attributes.in-review|"
                + "json.params.data.attributes.include-correct|json.params.data.attributes.include-incorrect|json.params.data.attributes.include-unanswered|"
                + "json.params.path|json.params.changes.topic_ids|json.params.todo.assigned_for_end|json.params.todo.related_assignment_type|"
                + "json.params.cv.assignment_id|json.params.cv.question_id|json.params.daily_cv.cv.assignment_id|json.params.daily_cv.cv.question_id|"
                + "json.params.data.attributes.interrupted-at|json.params.end_date|json.params.start_date|json.params.student_id|json.params.subject_tag_id|"
                + "json.params.todo.weekly_lecture_path|json.error.failed_shards.index|json.error.failed_shards.node|json.error.failed_shards.reason.index|"
                + "json.error.failed_shards.reason.reason|json.error.failed_shards.reason.type|json.error.grouped|json.error.phase|json.error.reason|"
                + "json.error.root_cause.index|json.error.root_cause.reason|json.error.root_cause.type|json.error.type|json.params.data.relationships.exam.data.id|"
                + "apache.size|apache.status|json.status|json.db|json.duration|json.view|json.user_id|json.params.todo.topic_ids|"
                + "apache.serviceTimeSeconds|json.params.changes.topic_ids|json.params.todo.id|json.params.todo.playlist_types|json.params.todo.question_ids|"
                + "json.params.todo.questions_info.id|json.params.todo.questions_info.topic_id|json.params.todo.related_assignment_id|"
                + "json.params.todo.exam_session_id|json.params.data.relationships.exam.data.id|json.params.cv.correct_answer_choice|json.params.cv.selected_answer_choice|"
                + "json.params.daily_cv.cv.correct_answer_choice|json.params.daily_cv.cv.selected_answer_choice|json.params.cv.assignment_id|json.params.cv.question_id|"
                + "json.params.daily_cv.cv.assignment_id|json.params.daily_cv.cv.question_id|json.params.data.attributes.max-count|json.params.data.attributes.topic-ids|"
                + "json.error.failed_shards.shard");
        for(int i=0; i<columnsName.length;i++) {
            Matcher match = searchMethod.matcher(columnsName[i]);
            if(match.find()) {
                // The switch does not change the outcome: every branch, default included, stores
                // the full column name, not the matched group, with its index; for example, header
                // column 3 named apache.status is stored as apache.status mapped to 3.
                switch(match.group()) {
                case "timestamp":fieldsPositions.put(columnsName[i], i);break; 
                case "http.clientHost":fieldsPositions.put(columnsName[i], i);break;
                case "json.hostname":fieldsPositions.put(columnsName[i], i);break;
                case "apache.status":fieldsPositions.put(columnsName[i], i);break;
                case "apache.requestMethod":fieldsPositions.put(columnsName[i], i);break;
                case "apache.requestURI":fieldsPositions.put(columnsName[i], i);break;
                default:fieldsPositions.put(columnsName[i], i);
                }
            }
        }		
    }
    /**
     * Builds a LogEntry from one data row using the recorded indices. Timestamp, client host, hint
     * and json.user_id are read only when their column was seen, and apache.status may be absent,
     * but apache.requestURI and apache.requestMethod must have been recorded.
     */
    private LogEntry fillColumns(String[] fields) {
        String time = "",clientHost="",hint="",userSession="";
        // One try covers all optional reads, so an index past the end of a short row stops the
        // remaining optional reads while keeping those already done.
        try {
            if(fieldsPositions.get("timestamp")!=null) {
                time = super.parseDate(fields[fieldsPositions.get("timestamp")]);
            }
            if(fieldsPositions.get("http.clientHost")!=null) {
                clientHost =fields[fieldsPositions.get("http.clientHost")];
            }
            if(fieldsPositions.get("hint")!=null) {
                hint =fields[fieldsPositions.get("hint")];
            }
            if(fieldsPositions.get("json.user_id")!=null) {
                userSession = fields[fieldsPositions.get("json.user_id")];
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean failed=false;
        try {
            // A missing column, a short row or a non-numeric status counts as not failed; for
            // example, "503" gives true, "302" false and "-" false.
            failed = Integer.valueOf(fields[fieldsPositions.get("apache.status")])>=400;
        } catch (Exception e) {
            failed=false;
        }
        // Without a json.user_id column the session stays empty and hashes to 0, so all such rows
        // share one session value.
        int usrSessionInt = userSession.hashCode();
        // These lookups are unguarded: a missing index unboxes null and an index past a short row
        // is out of bounds, and either exception leaves convertLine.
        String url = fields[fieldsPositions.get("apache.requestURI")];
        String method = fields[fieldsPositions.get("apache.requestMethod")];
        LogEntry common = null;
        // Rows with an empty request URI return null instead of an entry.
        if (!url.isEmpty()){
            common = new LogEntry(url, method, hint, usrSessionInt, failed);
        }
        return common;
    }
    

    
    /**
     * True when matched equals the string form of any constant of methods; the loop keeps going
     * after a hit, which leaves the result unchanged.
     */
    private boolean checkValidLine(String matched) {
        boolean validMethod = false;
        for (methods content : methods.values()) {
            if(content.toString().equals(matched)) {
                validMethod=true;
            }
        } 
        return validMethod;
    }
    
    /**
     * Only the last element is tested: it must be non-null and start with http, https or a slash,
     * so {"GET", "/a"} passes and {"GET", "200"} fails; an empty array throws at index -1.
     */
    private boolean validateLine(String[] elements) {
        boolean validLine = true;
        int statusPos = elements.length - 1;
        if (elements[statusPos] == null || !elements[statusPos].matches("^(http|https|/).*")) {
            validLine = false;
        }
        return validLine;
    }

}
