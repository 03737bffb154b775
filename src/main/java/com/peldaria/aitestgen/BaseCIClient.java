/*
 * Turns the statistics of one blueprint into outputs for a CI/CD pipeline and for report pages:
 * JSON status objects, a JSON list of failed validations, bare HTML fragments wrapped in custom
 * tags, complete HTML pages and a zip of action scripts. The single-execution reports all read
 * execution 0. The full pages share one pattern: load the templateReport.html resource, replace
 * $title and $subTitle, build the table markup separately, then splice it in where $body stands.
 * The Validations and Smart Tags pages take their header numbers from getBlueprintResults, so both
 * depend on its JSON layout. setRequestMaxDuration stores the threshold in
 * blueprint.reportDuration that both response-time reports read, so a new threshold affects only
 * reports built after that call.
 */
package com.peldaria.aitestgen;

import com.peldaria.aitestgen.execution.Execution;
import com.peldaria.blueprint.model.AugmentedSmartTagRule;
import com.peldaria.blueprint.model.ExecutionDetails;
import com.peldaria.blueprint.model.SmartTagStatistics;
import com.peldaria.blueprint.model.TabHolder;
import com.peldaria.blueprint.model.ValidationStatistics;
import com.peldaria.ds.util.StreamUtils;
import com.peldaria.enterprise.rest.DynamicData;
import com.peldaria.enterprise.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no state besides the blueprint reference; each public method reads that blueprint afresh,
 * so results reflect whatever it holds at the moment of the call.
 */
public class BaseCIClient {
	
	/**
	 * May be null. downloadBlueprintActions, createResponseTimesReportCICD, getScanDetails,
	 * getBlueprintResults, getHTMLSmarttagsCICD and createSmartTagsReport test for null. The
	 * setters and getRequestMaxDuration turn the resulting NullPointerException into an error
	 * response. The other report builders require a non-null blueprint.
	 */
	BaseBlueprint blueprint;
	
	/**
	 * Stores the reference as given; a null blueprint is accepted here and is handled method by
	 * method as described on the field.
	 */
	public BaseCIClient(BaseBlueprint blueprint) {
		this.blueprint = blueprint;
	}
	
	/**
	 * Returns pretty-printed JSON bytes listing, per URL, the validators of execution 0 that have
	 * failures and produced scripts. The fixed "failed" flag is what makes
	 * createFailedValidationFile keep only failing entries. A null return means building the JSON
	 * threw.
	 */
	public byte[] createJsonValidationReportCICD() {
		
		
		final Execution<?> ex = blueprint.getExecution(0); 
		String flag = "failed";
		
			return this.createFailedValidationFile(ex.validators, ex, flag);
		
		
	}
	
	/**
	 * Zips the named byte arrays that blueprint.traverse returns for the given execution and file
	 * type, one entry per pair, with pair.first as the entry name. When the blueprint is null or
	 * traverse returns nothing, no ZipOutputStream is ever opened. The result is then a
	 * zero-length array rather than an empty zip archive, so callers should treat length 0 as no
	 * actions.
	 */
	public byte[] downloadBlueprintActions(int executionId, String fileType) throws Exception {
		
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (blueprint != null) {
			final ArrayList<Pair<String, byte[]>> results = blueprint.traverse(executionId, fileType);
			if (!results.isEmpty()) {
			    ZipOutputStream out = new ZipOutputStream(baos);
			    try {
			        for (final Pair<String, byte[]> action : results) {
			        	final ZipEntry entry = new ZipEntry(action.first);
						final byte[] content = action.second;
						// Each entry has its own catch, so a failing entry is printed and skipped
						// while the rest still go into the archive. ZipOutputStream rejects a
						// second entry with an already-used name by throwing ZipException from
						// putNextEntry, so with duplicate names only the first pair's content
						// survives.
						try {
			        		out.putNextEntry(entry);
			    			out.write(content);
			    			out.closeEntry();
			        	} catch (Exception e) {			    			
							e.printStackTrace();
						}
			        }
			    } finally {
			        if (out != null) {
			            // Closing finishes the archive by writing the zip central directory. It
			            // has to happen before toByteArray below, otherwise the returned bytes
			            // would not form a readable zip.
			            out.close();
			        }
			    }
			}
		}
		return baos.toByteArray();
	}
	
	/**
	 * Builds two fragments in one UTF-8 stream. The first holds the requests that
	 * getResponseTimesRequests returns for the stored reportDuration, wrapped in requestsSlow
	 * tags. The second holds the requests that getSmokeTestRequests returns for the given status
	 * code, wrapped in requestsFailure tags. The result is not a complete page, since no template
	 * is used. With a null blueprint the returned DynamicData has neither stream nor name set.
	 */
	public DynamicData createResponseTimesReportCICD(int code) throws Exception{
		final DynamicData response = new DynamicData();
		final StringBuilder sb = new StringBuilder();
		if (blueprint != null) {
			final Execution ex = blueprint.getExecution(0);
			// reportDuration is the value last stored through setRequestMaxDuration.
			final int duration = blueprint.reportDuration;

			String type = "";
			ArrayList<TabHolder> requests = blueprint.getResponseTimesRequests(duration, 0);
			// The type string must be exactly "slow" or "failure"; getRequestsHTMLCICD emits
			// nothing for any other value.
			type= "slow";
			sb.append("<requestsSlow>\n");
			sb.append(getRequestsHTMLCICD(ex, requests, type));
			sb.append("\n</requestsSlow>\n");
			ArrayList<TabHolder> requestsCode = blueprint.getSmokeTestRequests(code, 0);
			type = "failure";
			sb.append("<requestsFailure>\n");
			sb.append(getRequestsHTMLCICD(ex, requestsCode, type));
			sb.append("\n</requestsFailure>\n");

			
			// Encoded as UTF-8 and exposed as a stream with a fixed file name, so every call
			// yields a download called ResponseTimesReport.html.
			response.is = new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8));
			response.name = "ResponseTimesReport.html";			
		}
		return response;
	}
	
	/**
	 * Both accepted types produce identical rows; the type only decides whether rows are emitted
	 * at all. count numbers the emitted rows from 1 in list order, so three requests give rows 1,
	 * 2 and 3. An empty list or an unknown type gives an empty builder.
	 */
	private static StringBuilder getRequestsHTMLCICD(Execution ex, ArrayList<TabHolder> requests, String type) throws Exception {
		StringBuilder data = new StringBuilder();
		int count = 0;
		for (TabHolder th : requests) {
			int requestId = th.requestId;
			String url = th.url; String method = th.method; int responseCode = th.responseCode; int duration = th.duration;
			ArrayList<Integer> actionIds = th.actionIds;
			if(type.equals("failure")) {
			
			 count =  count+1;
			data.append(createHTMLForRequestsCICD(requestId, url, method, responseCode, 
					duration, actionIds, ex, count));
			}
			if(type.equals("slow")) {
				count = count+1;
				data.append(createHTMLForRequestsCICD(requestId, url, method, responseCode, 
						duration, actionIds, ex, count));
				}
			
		}
		return data;
	}
	
	/**
	 * Builds the hidden, scrollable block placed inside a request's URL cell. Its id is the
	 * request id, the same number the URL link passes to showHideAnchor, so ids must be unique
	 * within the page for the toggle to reach the right block. Every script is preceded by a
	 * hidden copy icon wired to copyToClipBoard.
	 */
	private static StringBuilder createRequestDataTableCICD(int requestId, ArrayList<Pair<String, byte[]>> results, String execName) {
		final StringBuilder data = new StringBuilder();
		try {
			data.append("        <div id='").append(requestId).append("' style='display: none;max-height: 250px;overflow: auto;'>\n");
			data.append("        <table style='width: 100%;'>\n");
			data.append("        <thead>\n");		
			data.append("        </thead>\n");
			data.append("        <tbody>\n");
			data.append("        <tr>\n");
			data.append("            <td colspan='6'>\n");
			data.append("                <table style='width: 100%;'>\n");
			data.append("                    <thead>\n");
			data.append("                    </thead>\n");
			data.append("                    <tbody>\n");
			for (final Pair<String, byte[]> file : results) {
				data.append("                        <tr>\n");
				data.append("                            <td>\n");
				data.append("                                <i class=\"fa fa-copy ui-sortable-handle\" onclick=\"javascript:copyToClipBoard(this)\" style=\"float: right; margin: 10px 10px 0px 0px; display: none;\"></i>");
				// new String(byte[]) decodes with the platform default charset, so scripts
				// containing non-ASCII text depend on the JVM's encoding setting.
				data.append("                                ").append(new String(file.second));
				data.append("                            </td>\n");
				data.append("                        </tr>\n");
			}
			data.append("                    </tbody>\n");
			data.append("                </table>\n");
			data.append("            </td>\n");
			data.append("        </tr>\n");
			data.append("        </tbody>\n");
			data.append("        </table>\n");
			data.append("        </div>\n");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * Renders one six-cell table row: running number, URL link with its hidden script block,
	 * duration, status code, escaped method and the number of action ids. Exceptions are printed
	 * and the builder is returned as it stands. If createActionsJS throws, the request contributes
	 * an empty string, and because the caller already incremented count, a gap appears in the
	 * numbering.
	 */
	private static StringBuilder createHTMLForRequestsCICD(int requestId, String url, String method, 
			int responseCode, int duration, ArrayList<Integer> actionIds, 
			Execution ex, int count) 
	{
		StringBuilder data = new StringBuilder();
		try {
			// Scripts are generated before any markup is written, which is why a failure here
			// leaves the row entirely empty rather than half-written.
			final ArrayList<Pair<String, byte[]>> results = ex.createActionsJS(actionIds, true);
			
			data.append("        <tr class='mainRow'>\n");
			data.append("            <td class='center ths count'>").append(count).append("</td>\n");
			data.append("            <td class='td-link'><a class='link'  onclick='javascript:showHideAnchor(event, this,").append(requestId).append(");' style='text-decoration: none;'>").append(escapeHtml(url)).append("</a>")
					.append(createRequestDataTableCICD(requestId, results, ex.name)).append("</td>\n");
			data.append("            <td class='center ths'>").append(duration).append("</td>\n");
			data.append("            <td class='center ths'>").append(responseCode).append("</td>\n");
			data.append("            <td class='center ths'>").append(escapeHtml(method)).append("</td>\n");
			data.append("            <td class='center ths'>").append(actionIds.size()).append("</td>\n");
			data.append("        </tr>\n");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * Reads the threshold used by the response-time reports. A null blueprint makes the field
	 * access throw, and the catch turns that into the error status with the no-blueprint message;
	 * the duration key is then absent.
	 */
	public JSONObject getRequestMaxDuration() throws Exception {
		JSONObject response = new JSONObject();
		try {
			final int duration = blueprint.reportDuration;
			response.put("status", "success");
			response.put("duration", duration);
			response.put("message", "Request Duration for Response Times Report is " + duration);
		} catch (Exception e) {
			response.put("status", "error");
			response.put("message", "There is no Blueprint for the user.");
			e.printStackTrace();
		}
		return response;
	}
	
	/**
	 * Returns a header object built from the blueprint-wide ExecutionDetails and an array with one
	 * object per entry of getExecutionsDetails. The executions map is a HashMap, so the array
	 * order is not guaranteed to follow execution ids. Durations are formatted by getDuration as
	 * hours and minutes.
	 */
	public JSONObject getScanDetails() throws Exception {
		JSONObject response = new JSONObject();
		if (blueprint != null) {
			ExecutionDetails global = blueprint.getGlobalDetails();
			final JSONObject globalJson = new JSONObject();
			globalJson.put("totalPages", global.totalPages);
			globalJson.put("totalActions", global.totalActions);
			globalJson.put("unprocessedActions", global.unprocessedActions);
			globalJson.put("running", global.running);
			globalJson.put("activeThreads", global.activeThreads);
			globalJson.put("completeness", global.completeness);
			globalJson.put("dplType", global.dplType);
			globalJson.put("duration", getDuration(blueprint.duration));
			response.put("header", globalJson);			
			
			HashMap<Integer, ExecutionDetails> executions = blueprint.getExecutionsDetails();
			JSONArray arrayExecution = new JSONArray();
			for (Integer executionId : executions.keySet()) {
				ExecutionDetails execution = executions.get(executionId);
				JSONObject executionJson = new JSONObject();
				// Every id present in the details map must also resolve through getExecution,
				// because countInputs is the size of that execution's bindings fetched from index
				// 0 with filter "all".
				final ArrayList<NavigationState> bindings = blueprint.getExecution(executionId).getBindings(0, "all");
				executionJson.put("countInputs", bindings.size());
				executionJson.put("name", execution.executionName);
				executionJson.put("dataSetNames", execution.dataSetNames);
				executionJson.put("totalPages", execution.totalPages);
				executionJson.put("totalActions", execution.totalActions);
				executionJson.put("unprocessedActions", execution.unprocessedActions);
				executionJson.put("running", execution.running);
				executionJson.put("activeThreads", execution.activeThreads);
				executionJson.put("failedActions", execution.failedActions);
				executionJson.put("inconsistentActions", execution.inconsistentActions);
				executionJson.put("id", executionId);
				executionJson.put("duration", getDuration(execution.duration));
				arrayExecution.put(executionJson);
			}
			response.put("status", "success");
			response.put("executions", arrayExecution);
		} else {
			response.put("status", "error");
			response.put("message", "There is no Blueprint for the user.");
		}
		
		return response;
	}
	
	/**
	 * Returns one JSON object per execution, keyed by execution name, plus top-level status and
	 * blueprintType keys. Two executions with the same name leave only the one iterated last. An
	 * execution named status or blueprintType is overwritten by those keys, which are written
	 * after the loop. createValidationsReport and createSmartTagsReport read their summaries from
	 * this object.
	 */
	public JSONObject getBlueprintResults() throws Exception {
		JSONObject response = new JSONObject();
		if (blueprint != null) {
			for (Integer executionId : blueprint.getExecutionIds()) {
				final Execution<?> ex = blueprint.getExecution(executionId);
				final JSONArray smartTags = new JSONArray();
				// Each smart tag's statistics are converted by the shared JSON_MANAGER, in the key
				// order of the smartTags map.
				Iterator<String> names = ex.smartTags.keySet().iterator();
				while (names.hasNext()) {
					String name = names.next();
					smartTags.put(BaseBlueprint.JSON_MANAGER.toJSON(ex.smartTags.get(name)));
				}
				JSONObject execution = new JSONObject();
				execution.put("smartTags", smartTags);
				execution.put("executionId", executionId);
				execution.put("start", ex.start);
				execution.put("lastResume", ex.lastResume);
				execution.put("stop", ex.stop);
				Pair<Integer, Integer> allValidationsCount = ex.getAllValidationsCount();				
				execution.put("successfulValidations", allValidationsCount.first);
				execution.put("failedValidations", allValidationsCount.second);
				// The ratio is the share of successful validations as a whole percent. No
				// validations at all gives 0, and no failures gives 100 without dividing.
				// Otherwise the double result is truncated: 7 successes and 3 failures give 700.0
				// / 10 = 70, while 2 successes and 1 failure give 66.66 and store 66.
				if (allValidationsCount.first == 0 && allValidationsCount.second == 0) {
					execution.put("ratioValidations", 0);
				} else {
					if (allValidationsCount.second == 0) {
						execution.put("ratioValidations", 100);
					} else {
						int percentage = (int) (allValidationsCount.first * 100.0 / (allValidationsCount.first + allValidationsCount.second));
						execution.put("ratioValidations", percentage);
					}
				}
				ExecutionDetails exeDetails = ex.getExecutionDetails();
				Pair<Integer, Integer> extractorsCount = ex.getExtractorsCount();
				execution.put("successExtractors", extractorsCount.first);
				execution.put("failedExtractors", extractorsCount.second);
				Pair<Integer, Integer> validatorsCount = ex.getValidatorsCount();
				execution.put("successValidators", validatorsCount.first);
				execution.put("failedValidators", validatorsCount.second);
				// Request counts, totalBrowsers, actionsFound and pagesFound come from the
				// blueprint rather than the execution, so every execution entry carries the same
				// values for them.
				Pair<Integer, Integer> requestsCounts = blueprint.getRequestsCount();
				execution.put("failedRequests", requestsCounts.first);
				execution.put("slowRequests", requestsCounts.second);
				execution.put("failedActionsSmartTags", ex.getFailedSmartTagsCount());
				execution.put("inconsistentActionsSmartTags", ex.getInconsistentSmartTagsCount());
				execution.put("unusedSmartTags", ex.getUnusedSmartTagsCount());
				execution.put("totalBrowsers", blueprint.timesThreadStarted);
				execution.put("unprocessedActions", ex.getUnprocessedActionsCount());
				execution.put("totalActions", exeDetails.totalActions);
				execution.put("isRunning", ex.isRunning());
				execution.put("actionsFound", blueprint.getActionsCount());
				execution.put("pagesFound", blueprint.getStatesCount());
				// ex.duration goes through getDuration, so seconds are dropped: 59,999 ms shows as
				// 00:00.
				execution.put("duration", getDuration(ex.duration));

				response.put(ex.name, execution);
			}
			response.put("status", "success");
			response.put("blueprintType", blueprint.getBlueprintType());
		} else {
			response.put("status", "error");
			response.put("message", "There is no Blueprint for the user.");
		}
		
		return response;
	}
	
	/**
	 * Stores the threshold read by createResponseTimesReport and createResponseTimesReportCICD,
	 * keeping the value as given with no range check. A null blueprint throws on the assignment,
	 * and the catch reports the error status instead.
	 */
	public JSONObject setRequestMaxDuration(int milliseconds) throws Exception {
		JSONObject response = new JSONObject();
		try {
			blueprint.reportDuration = milliseconds;
			response.put("status", "success");
			response.put("message", "Request Duration for Response Times Report set to " + milliseconds);
		} catch (Exception e) {
			response.put("status", "error");
			response.put("message", "There is no Blueprint for the user.");
			e.printStackTrace();
		}
		return response;
	}
	
	/**
	 * Returns four fragments in fixed order, each wrapped in its own tag: successful validators,
	 * failed validators, failed extractors and successful extractors. Each call to
	 * getHTMLForValidationsCICD starts its own count, so numbering restarts at 1 in every section.
	 * An entry with both successes and failures appears in both the success and the failure
	 * section of its kind.
	 */
	public byte[] createValidationReportCICD()
	{
		StringBuilder data = new StringBuilder();
		Execution<?> ex = blueprint.getExecution(0);
		String flag="";
		data.append("<successesValidatorsInReport>\n");
		flag = "successes";
		data.append(getHTMLForValidationsCICD(ex.validators, ex, flag));
		data.append("\n</successesValidatorsInReport>\n");
		data.append("<failedValidatorsInReport>\n");
		flag = "failed";
		data.append(getHTMLForValidationsCICD(ex.validators, ex, flag));
		data.append("\n</failedValidatorsInReport>\n");
		
		data.append("<failedExtractorsInReport>\n");
		flag = "failed";
		data.append(getHTMLForValidationsCICD(ex.extractors, ex, flag));
		data.append("\n</failedExtractorsInReport>\n");		
		data.append("<successesExtractorsInReport>\n");
		flag = "successes";
		data.append(getHTMLForValidationsCICD(ex.extractors, ex, flag));
		data.append("\n</successesExtractorsInReport>\n");
		
		// getBytes() without an argument encodes with the platform default charset, unlike the
		// UTF-8 used by the DynamicData reports.
		return data.toString().getBytes();
		
	}
	
	/**
	 * Builds a complete page of the requests that getResponseTimesRequests returns for the stored
	 * reportDuration, using the shared template. The page is returned in the platform default
	 * charset.
	 */
	public byte[] createResponseTimesReport() throws Exception {
		final Execution ex = blueprint.getExecution(0); 
		
		int duration = blueprint.reportDuration;
		ArrayList<TabHolder> requests = blueprint.getResponseTimesRequests(duration, 0);
		String detail = "Requests with Duration >= " + duration;
		StringBuilder sb = getRequestsHTML(ex, requests, "Response Times Report", detail);
		return sb.toString().getBytes();
	}
	
	/**
	 * Fills the template and returns it as a builder. Each request yields a clickable row that
	 * calls showHideDiv with the request id, plus a hidden sibling row with that id holding the
	 * generated scripts, so the table has two rows per request. The Smart Tags Library block is
	 * added only when blueprint.type contains "Smarttags" and actionsSize is positive. actionsSize
	 * is overwritten on every iteration, so only the last request's count decides: requests with 3
	 * and then 0 actions give no library block.
	 */
	private StringBuilder getRequestsHTML(Execution ex, ArrayList<TabHolder> requests, String title, String detail) throws Exception {
		// The template is read on every call; the replacements below happen in this String before
		// it is copied into sb.
		String content = StreamUtils.readStream("com/peldaria/resources/templateReport.html");
		StringBuilder sb = new StringBuilder();
		if (content.contains("$title")) {
			content = content.replace("$title", title);
		}
		if (content.contains("$subTitle")) {
			// Date.toString gives the JVM's default format and time zone.
			content = content.replace("$subTitle", "<p>Date: " + new Date() + "</p><p> " + detail + "</p>");
		}
		sb.append(content).append("\n");
		StringBuilder data = new StringBuilder();
		
		data.append("<table>\n");
		data.append("    <thead>\n");
		data.append("        <tr>\n");
		data.append("            <th class='center'>Request</th>\n");
		data.append("            <th class='center'>Method</th>\n");
		data.append("            <th class='center'>Status</th>\n");
		data.append("            <th class='center'>Duration (ms)</th>\n");
		data.append("            <th class='center'>Scripts</th>\n");
		data.append("        </tr>\n");
		data.append("    </thead>\n");
		data.append("    <tbody>\n");
		int actionsSize = 0;
		for (TabHolder th : requests) {
			int requestId = th.requestId;
			String url = th.url;
			String method = th.method;
			int responseCode = th.responseCode;
			int duration = th.duration;
			final ArrayList<Integer> actionIds = th.actionIds;
			actionsSize = actionIds.size();
			final ArrayList<Pair<String, byte[]>> results = ex.createActionsJS(actionIds, true);
			data.append("        <tr class='mainRow' onclick='javascript:showHideDiv(event, this, ").append(requestId).append(");'>\n");
			data.append("            <td class='td-link ths'>").append(escapeHtml(url)).append("</td>\n");
			data.append("            <td class='center ths'>").append(escapeHtml(method)).append("</td>\n");
			data.append("            <td class='center ths'>").append(responseCode).append("</td>\n");
			data.append("            <td class='center ths'>").append(duration).append("</td>\n");
			data.append("            <td class='center ths showScriptsNumber'>").append(actionIds.size()).append("</td>\n");
			data.append("        </tr>\n");
			data.append("        <tr id='").append(requestId).append("' style='display: none;'>\n");
			data.append("            <td colspan='5'>\n");
			data.append("                <table>\n");
			data.append("                    <thead>\n");
			data.append("                    </thead>\n");
			data.append("                    <tbody>\n");
			for (final Pair<String, byte[]> file : results) {
				data.append("                        <tr>\n");
				data.append("                            <td>\n");
				data.append("                                ").append(new String(file.second));
				data.append("                            </td>\n");
				data.append("                        </tr>\n");
			}
			data.append("                    </tbody>\n");
			data.append("                </table>\n");
			data.append("            </td>\n");
			data.append("        </tr>\n");
		}
		data.append("    </tbody>\n");
		data.append("</table>\n");
		if (blueprint.type.contains("Smarttags") && actionsSize > 0) {
			final Pair<String, String> stLibrary = ex.getSTLibrary();
			data.append("<br>\n");
			data.append("<table>\n");
			data.append("    <thead>\n");
			data.append("    </thead>\n");
			data.append("    <tbody>\n");
			data.append("        <tr>\n");
			data.append("            <td>\n");
			data.append("                <h2>").append("Smart Tags Library").append("</h2>\n");
			data.append("                <form method=post onsubmit=\"download('").append(stLibrary.first).append("', this['smartTag'].value)\">\n");
			data.append("                    <textarea name='smartTag' style='display: none;'>\n");
			
			// The library text is parsed and re-serialised with four-space indentation inside a
			// hidden textarea, which the form's onsubmit passes to download together with the
			// library name. Text that is not a JSON object makes the constructor throw
			// JSONException out of this method, so no page is produced.
			JSONObject jsLibrary = new JSONObject(stLibrary.second.trim());
			data.append(jsLibrary.toString(4));
			data.append("                    </textarea>\n");
			data.append("                    <input type='submit' class='btn btn-blue' value='Download ").append(stLibrary.first).append("'>\n");
			data.append("                </form>\n");
			data.append("            </td>\n");
			data.append("        </tr>\n");
			data.append("    </tbody>\n");
			data.append("</table>\n");
		}
		final String body = "$body";
		// The template must contain $body. If indexOf returns -1, replace gets a negative start
		// and throws StringIndexOutOfBoundsException. Only the first occurrence is replaced.
		int bodyIndex = sb.indexOf(body);
		sb.replace(bodyIndex, bodyIndex + body.length(), data.toString());
		
		return sb;
	}
	
	/**
	 * Builds the Validations page for execution 0 with three collapsible sections: extractors,
	 * validators and network validations. The page is returned in the platform default charset.
	 * The header shows successful and failed validation counts from getBlueprintResults, followed
	 * by markup for a filter select and a search box.
	 */
	public byte[] createValidationsReport() throws Exception {
		final Execution<?> ex = blueprint.getExecution(0); 
		String content = StreamUtils.readStream("com/peldaria/resources/templateReport.html");
		StringBuilder sb = new StringBuilder();
		if (content.contains("$title")) {
			content = content.replace("$title", "Validations Report");
		}
		if (content.contains("$subTitle")) {
			// The summary is the first JSONObject-valued entry met while iterating
			// getBlueprintResults; status is a String and is skipped. JSONObject key iteration is
			// not tied to insertion order, so with several executions the chosen summary need not
			// be execution 0. If no entry is a JSONObject, jsSummary stays empty and getInt throws
			// JSONException.
			final JSONObject jabp = getBlueprintResults();
			JSONObject jsSummary = new JSONObject();
			Iterator<String> keys = jabp.keys();	
			while(keys.hasNext()) {
	            String key = keys.next();
	            Object jExecutionDetails = jabp.get(key);
	            // The exact-class comparison skips subclasses of JSONObject, unlike instanceof.
	            if (jExecutionDetails.getClass().equals(JSONObject.class)) {
	            	jsSummary = (JSONObject) jExecutionDetails;
	            	break;
	            }
			}
			StringBuilder sbTitle = new StringBuilder();
			sbTitle.append("<p>Date: ").append(new Date()).append("</p>");
			sbTitle.append("<p>Successful Validations (Only Validators and Network Validations): ").append(jsSummary.getInt("successfulValidations")).append("</p>");
			sbTitle.append("<p>Failed Validations (Only Validators and Network Validations): ").append(jsSummary.getInt("failedValidations")).append("</p>");
			sbTitle.append("<div style=\"display: inline-flex;\">\n").append("\t\t\t<div>\n")
			.append("\t\t\t\t<p style=\"font-weight: bold\">Filter</p>\n")
			.append("\t\t\t\t<select class=\"form-control input-round pull-left\" id=\"selectorFilter\" style=\"height: 34px;width: 200px;\">")
			.append("<option value=\"all\">All</option>")
			.append("<option value=\"success\">Successes</option>")
			.append("<option value=\"errors\">Errors</option>")
			.append("</select>\n")
			.append("\t\t\t\t<br>")
			.append("</div>\n")
			.append("\t\t\t\t<div style=\"margin-left:10px;\">\n")
			.append("\t\t\t\t<p style=\"font-weight: bold\">Type something to filter table:</p>\n")
			.append("\t\t\t\t<input class=\"form-control\" id=\"seachText\" type=\"text\" placeholder=\"Search...\">\n")
			.append("\t\t\t\t</div>\t\t\t\t\t\t\t\n")
			.append("\t\t\t</div>");
			content = content.replace("$subTitle", sbTitle.toString());
		}
		sb.append(content).append("\n");
		StringBuilder data = new StringBuilder();
		data.append("<h2 class='h2-left-margin tbExtract' title='Click to toggle content'  title=\"Click to toggle content\" style=\"background-color: #f5f5f5;border: 1px solid #d0d3d4;color: #005677;padding: 10px;width: 98%;cursor: pointer;\">Extractors</h2>\n");
		// Each section's heading carries the same class as its table (tbExtract, tbValidator,
		// tbNetworkValidation), so page script can pair a heading with its table by class.
		getValidationsHTML(data, ex.extractors, ex, "tbExtract");
		data.append("<br>\n");
		data.append("<h2 class='h2-left-margin tbValidator' title='Click to toggle content' style=\"background-color: #f5f5f5;border: 1px solid #d0d3d4;color: #005677;padding: 10px;width: 98%;cursor: pointer;\">Validators</h2>\n");
		getValidationsHTML(data, ex.validators, ex, "tbValidator");
		data.append("<br>\n");
		data.append("<h2 class='h2-left-margin tbNetworkValidation' title='Click to toggle content' style=\"background-color: #f5f5f5;border: 1px solid #d0d3d4;color: #005677;padding: 10px;width: 98%;cursor: pointer;\">Network Validations</h2>\n");
		getValidationsHTML(data, ex.networkValidations, ex, "tbNetworkValidation");
		final String body = "$body";
		int bodyIndex = sb.indexOf(body);
		// Unlike the other template reports, a template without $body is tolerated here: the page
		// is returned without the tables instead of throwing.
		if (bodyIndex >= 0) {
			sb.replace(bodyIndex, bodyIndex + body.length(), data.toString());
		}
		return sb.toString().getBytes();
	}
	
	/**
	 * Appends straight into the caller's builder, writing one row per ValidationStatistics under
	 * every URL, in HashMap order. A row with any failures gets the hasErrors class and a red
	 * background. The URL link toggles a hidden div whose id is the statistic's id; it lists each
	 * generated script under its name, or "No data to display." when there are none. The Scripts
	 * column counts those scripts.
	 */
	private static void getValidationsHTML(StringBuilder data, HashMap<String, 
			HashMap<Integer, ValidationStatistics>> validations, Execution ex, 
			String ident) throws Exception 
	{
		data.append("<table class=\"sortable ").append(ident).append("\">\n");
		data.append("    <thead>\n");
		data.append("        <tr>\n");
		data.append("            <th>URL</th>\n");
		data.append("            <th>Name : Smart Tag Name</th>\n");
		data.append("            <th>Successes</th>\n");
		data.append("            <th>Failures</th>\n");
		data.append("            <th>Scripts</th>\n");
		data.append("        </tr>\n");
		data.append("    </thead>\n");
		data.append("    <tbody>\n");
		for (final String url : validations.keySet()) {
			final HashMap<Integer, ValidationStatistics> stats = validations.get(url);
			for (final ValidationStatistics s : stats.values()) {
				// Scripts are generated for every statistic, including ones with no failures.
				final ArrayList<Pair<String, byte[]>> results = ex.createActionsJS(s, true);
				String color = "";
				String hasErrors = " ";
				if (s.failures.size() > 0) {
					color = " style=\"background: #f4bcbc;\" ";
					hasErrors = " hasErrors ";
				}
				data.append("        <tr class='mainRow ").append(hasErrors).append("' ").append(color).append(">\n");
				data.append("            <td  class='td-link isURL'><a class='link' ")
					.append(" onclick='javascript:showHideAnchor(event, this, ").append(s.id).append(");' >")
					.append(escapeHtml(url)).append("</a>");
				data.append("<div id='").append(s.id).append("' style='display: none;'>");
				data.append("                <table>\n");
				data.append("                    <thead>\n");
				data.append("                    </thead>\n");
				data.append("                    <tbody>\n");
				if (results.isEmpty()) {
					data.append("                        <tr>\n");
					data.append("                            <td>\n").append("No data to display.\n");
					data.append("                            </td>\n");
					data.append("                        </tr>\n");
				} else {
					for (final Pair<String, byte[]> file : results) {
						data.append("                        <tr>\n");
						data.append("                            <td>\n");
						data.append("                                <h3>").append(file.first).append("</h3>\n");
						data.append("                                ").append(new String(file.second));
						data.append("                            </td>\n");
						data.append("                        </tr>\n");
					}
				}
				data.append("                    </tbody>\n");
				data.append("                </table>\n");
				data.append("</div>");
				
				data.append("</td>\n");
				// Without a smart tag the name cell reads "name : [ ]", so the column keeps the
				// same two-part shape.
				if (s.smartTagName != null) {
					data.append("            <td class=\"center isName\">").append(escapeHtml(s.name)).append(" : ").append(escapeHtml(s.smartTagName)).append("</td>\n");
				} else {
					data.append("            <td class=\"center isName\">").append(escapeHtml(s.name)).append(" : ").append("[ ]").append("</td>\n");
				}
				data.append("            <td class=\"center isNumber\">").append(s.successes).append("</td>\n");
				data.append("            <td class=\"center isNumber\">").append(s.failures.size()).append("</td>\n");
				data.append("            <td class=\"center isNumber showScriptsNumber\">").append(results.size()).append("</td>\n");
				data.append("        </tr>\n");
			}
		}
		data.append("    </tbody>\n");
		data.append("</table>\n");
	}
	
	/**
	 * Stores the status code in blueprint.reportStatusCode and reports success. A null blueprint
	 * throws on the assignment, and the catch returns the error status with the no-blueprint
	 * message.
	 */
	public JSONObject setReportStatusCode(int status) throws Exception {
		JSONObject response = new JSONObject();
		if(response.optString("status").equals("error")){
			return response;
		}
		try {
			blueprint.reportStatusCode = status;
			response.put("status", "success");
			response.put("message", "Status Code for Smoke Test Report set to " + status);
		} catch (Exception e) {
			response.put("status", "error");
			response.put("message", "There is no Blueprint for the user.");
			e.printStackTrace();
		}
		return response;
	}
	
	/**
	* Method to get Duration of the execution
	* 
	* @return duration
	*/
		private static String getDuration(long duration) {
		// Converts milliseconds to whole hours and minutes, each zero-padded to two digits;
		// seconds are truncated. For 3,725,000 ms, toMinutes gives 62, so hours is 1 and minutes
		// is 2, and the result is "01:02". Hours are not capped, so 360,000,000 ms gives "100:00".
		long minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
		int hours = (int) (minutes / 60);
		minutes -= hours * 60;
		return (hours >= 10 ? hours : "0" + hours) + ":" + (minutes >= 10 ? minutes : "0" + minutes); 
	}
	
	/**
	 * Replaces the five characters that are special in HTML text and in single- or double-quoted
	 * attributes with entities. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. A null
	 * value returns null, which StringBuilder.append writes as the text "null".
	 */
	private static String escapeHtml(Object value) {
		if (value == null) {
			return null;
		}
		final String text = value.toString();
		final StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			final char c = text.charAt(i);
			switch (c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	private byte[] createFailedValidationFile(HashMap<String, HashMap<Integer, ValidationStatistics>> validations, 
			Execution ex, String flag) {
		JSONArray jsResponse = new JSONArray();
		try {
			for (final String url : validations.keySet()) {
				JSONObject jsError = new JSONObject();
				// The three variables start as the same interned " " literal, so the == checks
				// below stay true only until the first assignment replaces them; they act as
				// not-yet-set markers.
				String smartTagName = " ", name = " ", detail = " ";
				jsError.put("url", url);
				jsError.put("name", "");
				final HashMap<Integer, ValidationStatistics> stats = validations.get(url);
				JSONArray jsScripts = new JSONArray();
				for (final ValidationStatistics s : stats.values()) {
					final ArrayList<Pair<String, byte[]>> results = ex.createActionsJS(s, true);
					
					if(flag.equals("failed") && s.failures.size() > 0 && !results.isEmpty()) {
						if (smartTagName==" ") {
							smartTagName = s.smartTagName;
							jsError.put("smartTagName", smartTagName);
						}
						if (name==" ") {
							name = s.name;
							jsError.put("name", name);
						}
						for (final Pair<String, byte[]> file : results) {						
							String script = new String(file.second);
							int errorIndex = script.indexOf("/*");
							jsScripts.put(script.substring(0, errorIndex));
							if (detail==" ") {
								detail = script.substring(errorIndex + 2, script.indexOf("*/"));
								jsError.put("detail", detail);
							}
						}
						jsError.put("scripts", jsScripts);
					}
				}
				// Only URLs with a failed validation are listed.
				if (jsError.has("scripts")) {
					jsResponse.put(jsError);
				}
			}
			// Serialised with two-space indentation and encoded in the platform default charset.
			return jsResponse.toString(2).getBytes();
		} catch (Exception e) {
			
		}
		return null;
	}
	
	/**
	 * Renders one row for getHTMLForValidationsCICD: running number, URL cell, name cell and, for
	 * the successes flag only, a successes count, so success rows have one more cell than failure
	 * rows. The URL is a plain cell when there are no scripts or the flag is successes. Otherwise
	 * it becomes a link toggling the hidden script block that createValidationsDataTable builds
	 * with the statistic's id.
	 */
	private StringBuilder createHTMLValidationsCICD(ValidationStatistics s, ArrayList<Pair<String, byte[]>> results, 
			String url, int count, String flag) 
	{
		StringBuilder data = new StringBuilder();
		StringBuilder sb = new StringBuilder();
		try {
			if (results.isEmpty()) {
				data.append("        <tr class='mainRow'>\n");
				data.append("            <td class='count'>").append(count).append("</td>\n");
				data.append("            <td style='word-wrap: break-word;'>").append(escapeHtml(url)).append("</td>\n");
			} else {
				data.append("        <tr class='mainRow'>\n");
				data.append("            <td class='count'>").append(count).append("</td>\n");
				data.append("            <td  class='td-link' style='word-wrap: break-word;'>");
								
				if(!flag.equals("successes")) {
					data.append("<a onclick='javascript:showHideAnchor(event,this,").append(s.id).append(");'>")
						.append(escapeHtml(url)).append("</a>");
					data.append("            ")
					.append((flag.equals("successes") ? "" : createValidationsDataTable(s, results)));
				} else {
					data.append(escapeHtml(url));
				}
								
				data.append("</td>\n");
			}
			// With a smart tag the cell reads "name : smartTagName"; without one it shows only the
			// name, with extra left padding.
			if (s.smartTagName != null) {
				data.append("            <td>").append(escapeHtml(s.name)).append(" : ").append(escapeHtml(s.smartTagName)).append("</td>\n");
			} else {
				data.append("            <td style=\"padding: 2px 0px 2px 10px;\">").append(escapeHtml(s.name)).append("</td>\n");
			}
			if(flag.equals("successes")) {
				data.append("            <td class='center'>").append(s.successes).append("</td>\n");
			}
			
			data.append("        </tr>\n");
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return data;
	}
	
	/**
	 * Builds the hidden, scrollable script block for one validation. Its id is the statistic's id,
	 * matching the argument the URL link passes to showHideAnchor. Each script gets a copy icon
	 * and a heading written as a comment line, //name;, above its body; an empty result list shows
	 * "No data to display.".
	 */
	private StringBuilder createValidationsDataTable(ValidationStatistics s, ArrayList<Pair<String, byte[]>> results) {
		final StringBuilder data = new StringBuilder();
		try {
			data.append("        <div id='").append(s.id).append("' style='display: none;max-height: 250px;overflow: auto;'>\n");
			data.append("        <table style='width: 100%;'>");
			data.append("        <thead>\n");		
			data.append("        </thead>\n");
			data.append("        <tbody>\n");
			data.append("        <tr>\n");
			data.append("            <td colspan='6'>\n");
			data.append("                <table style='width: 100%;'>\n");
			data.append("                    <thead>\n");
			data.append("                    </thead>\n");
			data.append("                    <tbody>\n");
			if (results.isEmpty()) {
				data.append("                        <tr>\n");
				data.append("                            <td>\n").append("No data to display.\n");
				data.append("                            </td>\n");
				data.append("                        </tr>\n");
			} else {
				for (final Pair<String, byte[]> file : results) {
					data.append("                        <tr>\n");
					data.append("                            <td>\n");
					data.append("                                <i class=\"fa fa-copy ui-sortable-handle\" onclick=\"javascript:copyToClipBoard(this)\" style=\"float: right; margin: 10px 10px 0px 0px; display: none;\"></i>");
					data.append("                                <h3>//").append(file.first).append(";</h3>\n");
					data.append("                                ").append(new String(file.second));
					data.append("                            </td>\n");
					data.append("                        </tr>\n");
				}
			}
			data.append("                    </tbody>\n");
			data.append("                </table>\n");
			data.append("            </td>\n");
			data.append("        </tr>\n");
			data.append("        </tbody>\n");
			data.append("        </table>\n");
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return data;
	}
	
	/**
	 * Collects numbered rows for one flag. "failed" keeps statistics with at least one failure,
	 * "successes" keeps those with a positive success count, and any other flag yields nothing.
	 * count increases only for emitted rows, so numbering is contiguous from 1 within one call. An
	 * exception stops the loops and returns the rows built so far.
	 */
	private StringBuilder getHTMLForValidationsCICD(HashMap<String, HashMap<Integer, ValidationStatistics>> validations, 
			Execution ex, String flag) 
	{
		StringBuilder data = new StringBuilder();
		int count = 0;
		try {
			for (final String url : validations.keySet()) {
				
				final HashMap<Integer, ValidationStatistics> stats = validations.get(url);
				for (final ValidationStatistics s : stats.values()) {
					final ArrayList<Pair<String, byte[]>> results = ex.createActionsJS(s, true);
					
					if(flag.equals("failed") && s.failures.size() > 0 ) {
						count = count+1;
						data.append(createHTMLValidationsCICD(s, results, url, count, flag));
					}
					if(flag.equals("successes") && s.successes > 0) {
						count = count+1;
						data.append(createHTMLValidationsCICD(s, results, url, count, flag));
					}		
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return data;
	}

	/**
	 * Returns bare table rows, with no table or template, for execution 0's smart tags in map
	 * value order. With useFoundOnly true, only tags found on at least one URL are listed:
	 * disabled ones as a grey row with a ban icon and no details, the rest as a link toggling
	 * their details block. With false, only tags found nowhere are listed, disabled ones greyed
	 * and the others marked not found. count rises only when a row is written. A null blueprint
	 * gives a zero-length array.
	 */
	public byte[] getHTMLSmarttagsCICD(boolean useFoundOnly) {
		final  StringBuilder data = new StringBuilder();
		int count = 1;
		if (blueprint != null) {
			final Execution<?> ex = blueprint.getExecution(0);
			for (final SmartTagStatistics s : ex.smartTags.values()) {
				if (useFoundOnly) {
					if (!s.urls.isEmpty()) {

						if(s.disabled) {
							data.append("        <tr title='Smart Tag is disabled' style='background: dimgrey;' class='mainRow'>\n");
							data.append("            <td>").append(count++).append("</td>\n");
							data.append("            <td><span class='fa fa-ban' style='margin-right: 1%;color:red;'></span>")
								.append(escapeHtml(s.name)).append("</td>\n");
						} else 
						if (s.urls.isEmpty()) {
							data.append("        <tr class='mainRow' title='Smart Tag not found'>\n");
							data.append("            <td>").append(count++).append("</td>\n");
							data.append("            <td><span class='fa fa-exclamation fa-minus' style='margin-right: 1%;color:orange;'></span>")
								.append(escapeHtml(s.name)).append("</td>\n");
						} else {
							data.append("        <tr class='mainRow'>\n");
							data.append("            <td>").append(count++).append("</td>\n");
							// JSONObject.quote turns the name into a double-quoted JavaScript
							// string literal, and escapeHtml then turns those quotes into &quot;,
							// which the browser decodes back before running the handler. A tag
							// named a"b becomes "a\"b" and then &quot;a\&quot;b&quot;.
							data.append("            <td class='td-link'><a onclick='javascript:showHideAnchor(event,this,").append(escapeHtml(JSONObject.quote(s.name))).append(");'>")
								.append(escapeHtml(s.name)).append("</a>");
							createSmartTagsCICDDataTable(s, data);
							data.append("</td>\n");
						}
						// These three cells follow whichever name cell was written, so every row
						// has five cells: number, name, type, number of URLs and failures.
						data.append("            <td class='medium-td'>").append(s.type).append("</td>\n");
						data.append("            <td class='medium-td'>").append(s.urls.size()).append("</td>\n");
						data.append("            <td class='medium-td'>").append(s.failures).append("</td>\n");
						data.append("        </tr>\n");
					}
				} else {
					if(s.urls.isEmpty()) { 
						if(s.disabled) {
							data.append("        <tr title='Smart Tag is disabled' style='background: dimgrey;' class='mainRow'>\n");
							data.append("            <td>").append(count++).append("</td>\n");
							data.append("            <td><span class='fa fa-ban' style='margin-right: 1%;color:red;'></span>")
								.append(escapeHtml(s.name)).append("</td>\n");
						} else 
						if (s.urls.isEmpty()) {
							data.append("        <tr class='mainRow' title='Smart Tag not found'>\n");
							data.append("            <td>").append(count++).append("</td>\n");
							data.append("            <td><span class='fa fa-exclamation fa-minus' style='margin-right: 1%;color:orange;'></span>")
								.append(escapeHtml(s.name)).append("</td>\n");
						} else {
							data.append("        <tr class='mainRow' >\n");
							data.append("            <td>").append(count++).append("</td>\n");
							data.append("            <td class='td-link'><a onclick='javascript:showHideAnchor(event,this,").append(escapeHtml(JSONObject.quote(s.name))).append(");'>")
								.append(escapeHtml(s.name)).append("</a>");
							createSmartTagsCICDDataTable(s, data);
							data.append("</td>\n");
						}
						data.append("            <td class='medium-td'>").append(s.type).append("</td>\n");
						data.append("            <td class='medium-td'>").append(s.urls.size()).append("</td>\n");
						data.append("            <td class='medium-td'>").append(s.failures).append("</td>\n");
						data.append("        </tr>\n");
					}		
				}		
			}
		}
		
		return data.toString().getBytes();
	}
	
	/**
	 * Appends the hidden details block that the name link toggles. Its id is the escaped tag name,
	 * which decodes to the same value passed to showHideAnchor. It holds a rules table (type,
	 * value, successes, failures, and weight shown as Importance) and a pages table listing each
	 * URL where the tag was found.
	 */
	private void createSmartTagsCICDDataTable(SmartTagStatistics s, StringBuilder data) {
		data.append("        <div id='").append(escapeHtml(s.name)).append("' style='display: none;max-height: 250px;overflow: auto;'>\n");
		data.append("        <table style='width: 100%;'>\n");
		data.append("        <tbody>\n");
		data.append("        <tr>\n");
		data.append("            <td colspan='5'>\n");
		data.append("                <table id='").append(escapeHtml(s.name)).append("-rulesTable' class='center smartInfoTable'>\n");
		data.append("                    <thead>\n");
		data.append("                        <tr>\n");
		data.append("                            <td colspan='5'>\n");
		data.append("                                <h5>Rules</h5>\n");
		data.append("                            </td>\n");
		data.append("                        </tr>\n");
		data.append("                        <tr>\n");
		data.append("                            <td>Type</td>\n");
		data.append("                            <td>Value</td>\n");
		data.append("                            <td>Successes</td>\n");
		data.append("                            <td>Failures</td>\n");
		data.append("                            <td>Importance</td>\n");
		data.append("                        </tr>\n");
		data.append("                    </thead>\n");
		data.append("                    <tbody>\n");
		for (final AugmentedSmartTagRule a : s.rules.values()) {
			data.append("                        <tr>\n");
			data.append("                            <td>").append(escapeHtml(a.type)).append("</td>\n");
			data.append("                            <td>").append(escapeHtml(a.value)).append("</td>\n");
			data.append("                            <td>").append(a.successes).append("</td>\n");
			data.append("                            <td>").append(a.failures).append("</td>\n");
			data.append("                            <td>").append(a.weight).append("</td>\n");
			data.append("                        </tr>\n");
		}
		data.append("                    </tbody>\n");
		data.append("                </table>\n");
		data.append("            </td>\n");
		data.append("        </tr>\n");
		data.append("        <tr id='").append(escapeHtml(s.name)).append("-pages'>\n");
		data.append("            <td colspan='5'>\n");
		data.append("                <table class='center smartInfoTable'>\n");
		data.append("                    <thead>\n");
		data.append("                        <tr>\n");
		data.append("                            <td colspan='3'>\n");
		data.append("                                <h5>Pages</h5>\n");
		data.append("                            </td>\n");
		data.append("                        </tr>\n");
		data.append("                        <tr>\n");
		data.append("                            <td>URL</td>\n");
		data.append("                            <td>Failed Actions</td>\n");
		data.append("                        </tr>\n");
		data.append("                    </thead>\n");
		data.append("                    <tbody>\n");
		for (final String url : s.urls.keySet()) {
			final Pair<Integer, Integer>  counts = s.urls.get(url);
			data.append("                        <tr>\n");
			data.append("                            <td style='text-align: left;'>").append(escapeHtml(url)).append("</td>\n");
			// The Failed Actions column here shows the first number of the URL's count pair.
			data.append("                            <td>").append(counts.first).append("</td>\n");
			data.append("                        </tr>\n");
		}		
		data.append("                    </tbody>\n");
		data.append("                </table>\n");
		data.append("            </td>\n");
		data.append("         </tr>\n");
		data.append("</tbody>\n");
		data.append("</table>\n");
		data.append("</div>\n");
	}
	
	/**
	 * Builds the complete Smart Tags page for execution 0 as a UTF-8 stream named after the
	 * execution; an execution named Login gives Login-SmartTagsReport.html. The header shows
	 * unused smart tags and failed actions from the same summary lookup createValidationsReport
	 * uses, with the same JSONException when no summary is found. Each tag yields a visible row
	 * calling showHide with its quoted name, followed by hidden rows with ids name and name-pages.
	 * A null blueprint returns a DynamicData with nothing set.
	 */
	public DynamicData createSmartTagsReport() throws Exception {
		final DynamicData response = new DynamicData();
		if (blueprint != null) {
			final Execution<?> ex = blueprint.getExecution(0);
			String file = ex.name + "-SmartTagsReport.html";
			String content = StreamUtils.readStream("com/peldaria/resources/templateReport.html");
			StringBuilder sb = new StringBuilder();
			if (content.contains("$title")) {
				content = content.replace("$title", "Smart Tags Report");
			}
			if (content.contains("$subTitle")) {
				JSONObject jabp = getBlueprintResults();
				JSONObject jsSummary = new JSONObject();
				Iterator<String> keys = jabp.keys();	
				while(keys.hasNext()) {
		            String key = keys.next();
		            Object jExecutionDetails = jabp.get(key);
		            if (jExecutionDetails.getClass().equals(JSONObject.class)) {
		            	jsSummary = (JSONObject) jExecutionDetails;
		            	break;
		            }
				}
				StringBuilder sbTitle = new StringBuilder();
				sbTitle.append("<p>Date: ").append(new Date()).append("</p>");
				sbTitle.append("<p>Unused Smart Tags: ").append(jsSummary.getInt("unusedSmartTags")).append("</p>");
				sbTitle.append("<p>Failed Actions: ").append(jsSummary.getInt("failedActionsSmartTags")).append("</p>");
				content = content.replace("$subTitle", sbTitle.toString());
			}
			sb.append(content).append("\n");
			final StringBuilder data = new StringBuilder();
			data.append("<table class='center'>\n");
			data.append("    <thead>\n");
			data.append("        <tr>\n");
			data.append("            <th>Smart Tag Name</th>\n");
			data.append("            <th>Type</th>\n");
			data.append("            <th>Found</th>\n");
			data.append("            <th>Failed Actions</th>\n");
			data.append("        </tr>\n");
			data.append("    </thead>\n");
			data.append("    <tbody>\n");
			for (final SmartTagStatistics s : ex.smartTags.values()) {
				data.append("        <tr class='mainRow' onclick='javascript:showHide(this,").append(escapeHtml(JSONObject.quote(s.name))).append(", event)'>\n");
				data.append("            <td>").append(escapeHtml(s.name)).append("</td>\n");
				data.append("            <td>").append(s.type).append("</td>\n");
				data.append("            <td>").append(s.urls.size()).append("</td>\n");
				data.append("            <td>").append(s.failures).append("</td>\n");
				data.append("        </tr>\n");
				data.append("        <tr id='").append(escapeHtml(s.name)).append("' style='display: none;'>\n");
				data.append("            <td colspan='5'>\n");
				data.append("                <table id='").append(escapeHtml(s.name)).append("-rulesTable' class='center smartInfoTable'>\n");
				data.append("                    <thead>\n");
				data.append("                        <tr>\n");
				data.append("                            <td colspan='5'>\n");
				data.append("                                <h5>Rules</h5>\n");
				data.append("                            </td>\n");
				data.append("                        </tr>\n");
				data.append("                        <tr>\n");
				data.append("                            <td>Type</td>\n");
				data.append("                            <td>Value</td>\n");
				data.append("                            <td>Successes</td>\n");
				data.append("                            <td>Failures</td>\n");
				data.append("                            <td>Importance</td>\n");
				data.append("                        </tr>\n");
				data.append("                    </thead>\n");
				data.append("                    <tbody>\n");
				for (final AugmentedSmartTagRule a : s.rules.values()) {
					data.append("                        <tr>\n");
					data.append("                            <td>").append(escapeHtml(a.type)).append("</td>\n");
					data.append("                            <td>").append(escapeHtml(a.value)).append("</td>\n");
					data.append("                            <td>").append(a.successes).append("</td>\n");
					data.append("                            <td>").append(a.failures).append("</td>\n");
					data.append("                            <td>").append(a.weight).append("</td>\n");
					data.append("                        </tr>\n");
				}
				data.append("                    </tbody>\n");
				data.append("                </table>\n");
				data.append("            </td>\n");
				data.append("        </tr>\n");
				data.append("        <tr id='").append(escapeHtml(s.name)).append("-pages' style='display: none;'>\n");
				data.append("            <td colspan='5'>\n");
				data.append("                <table class='center smartInfoTable' style='word-break: break-word;'>\n");
				data.append("                    <thead>\n");
				data.append("                        <tr>\n");
				data.append("                            <td colspan='3'>\n");
				data.append("                                <h5>Pages</h5>\n");
				data.append("                            </td>\n");
				data.append("                        </tr>\n");
				data.append("                        <tr>\n");
				data.append("                            <td>URL</td>\n");
				data.append("                            <td>Failed Actions</td>\n");
				data.append("                        </tr>\n");
				data.append("                    </thead>\n");
				data.append("                    <tbody>\n");
				// i numbers the page URLs from 1 within each tag, written as "1) url".
				int i = 1;
				for (final String url : s.urls.keySet()) {
					final Pair<Integer, Integer>  counts = s.urls.get(url);
					data.append("                        <tr>\n");
					data.append("                            <td style='text-align: left;'>").append(i).append(") ").append(escapeHtml(url)).append("</td>\n");
					i++;
					// Here the Failed Actions column shows the second number of the URL's count
					// pair.
					data.append("                            <td>").append(counts.second).append("</td>\n");
					data.append("                        </tr>\n");
				}		
				data.append("                    </tbody>\n");
				data.append("                </table>\n");
				data.append("            </td></tr>\n");
				data.append("        </tr>\n");
			}
			data.append("    </tbody>\n");
			data.append("</table>\n");
			// The library block appears only for blueprints whose type contains "Smarttags" and
			// only when the execution has at least one smart tag. Its JSON is re-indented as in
			// getRequestsHTML, and a library that is not a JSON object throws.
			if (blueprint.type.contains("Smarttags") && ex.smartTags.size() > 0) {
				data.append("<br>\n");
				data.append("<table>\n");
				data.append("    <thead>\n");
				data.append("    </thead>\n");
				data.append("    <tbody>\n");
				final Pair<String, String> stLibrary = ex.getSTLibrary();
				data.append("        <tr>\n");
				data.append("            <td>\n");
				data.append("                <h2>").append("Smart Tags Library").append("</h2>\n");
				data.append("                <form method=post onsubmit=\"download('").append(stLibrary.first).append("', this['smartTag'].value)\">\n");
				data.append("                    <textarea name='smartTag' style='display: none;'>\n");
				
				JSONObject jsLibrary = new JSONObject(stLibrary.second.trim());
				data.append(jsLibrary.toString(4));
				data.append("                    </textarea>\n");
				data.append("                    <input type='submit' class='btn btn-blue' value='Download ").append(stLibrary.first).append("'>\n");
				data.append("                </form>\n");
				data.append("            </td>\n");
				data.append("        </tr>\n");
				data.append("    </tbody>\n");
				data.append("</table>\n");
			}
			final String body = "$body";
			int bodyIndex = sb.indexOf(body);
			// As in getRequestsHTML, the template must contain $body, or replace throws
			// StringIndexOutOfBoundsException.
			sb.replace(bodyIndex, bodyIndex + body.length(), data.toString());
			
			response.is = new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.UTF_8));
			response.name = file;			
		}
		return response;
	}
	
}
