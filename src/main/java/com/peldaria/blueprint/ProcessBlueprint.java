/*
 * Runs the reporting side of a blueprint run. setup copies the blueprint file named by args[0]
 * into the work directory args[1] and returns the copy's path. After the caller has loaded and run
 * the blueprint, createReports saves the blueprint's JSON over that copy and writes the script
 * archive and the HTML and JSON reports into an output folder. It then builds
 * blueprintExecution.html by filling placeholders in two classpath templates, using counts from
 * getBlueprintResults and sections read back from report files written just before, so those files
 * must exist first. Most failures while building the dashboard are printed rather than thrown.
 */
package com.peldaria.blueprint;

import com.peldaria.aitestgen.BaseBlueprint;
import com.peldaria.aitestgen.BaseCIClient;
import com.peldaria.ds.util.FileUtils;
import com.peldaria.ivy.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields, so one instance can serve any number of createReports calls.
 */
public class ProcessBlueprint {
	 /**
	  * Needs at least two arguments, the blueprint file and the work directory; with fewer, an
	  * ArrayIndexOutOfBoundsException is thrown.
	  */
	 public static String setup(String args[]) throws Exception {
		 
		 File filename = new File(args[0]);

			String basename = filename.getName();
			// Strips only the last extension: flow.v2.json gives flow.v2, and a name with no dot
			// stays whole.
			int index = basename.lastIndexOf(".");
			if (index != -1)
				basename = basename.substring(0, index);

			// create work directory
			new File(args[1] + "/" + basename).mkdirs();
			// The copy sits beside the basename directory created above, not inside it: work and
			// flow.json give work/flow.mbp next to the directory work/flow.
			String outputFile = args[1] + "/" + basename + ".mbp";
			// copy file in the work directory
	        try(FileOutputStream fos = new FileOutputStream(outputFile))
	        {
	        	// The content passes through a String and getBytes, so it is re-encoded with the
	        	// platform default charset.
	        	fos.write(FileUtils.readFile(args[0]).getBytes());
			}
			return outputFile;

	 }
	 /**
	  * outputFile is first overwritten with the blueprint's JSON, indented one space per level;
	  * each report file in outputFolder is replaced on every call.
	  */
	 public void createReports(BaseBlueprint base, String outputFile,String outputFolder) throws Exception {

		 	String data = base.toJSON().toString(1);
	        try(FileOutputStream fos = new FileOutputStream(outputFile))
	        {
	            fos.write(data.getBytes());
	        }
	        new File(outputFolder).mkdirs();
	        // One client built from the blueprint serves every report below, and each call
	        // supplies the bytes for one file.
	        BaseCIClient ciClient=new BaseCIClient(base);
	           
	        try (FileOutputStream fos = new FileOutputStream(outputFolder + "/scripts.zip")) {
				// The dashboard links this archive as ./scripts.zip.
				fos.write(ciClient.downloadBlueprintActions(0, "js"));
			}
	        try( FileOutputStream fos = new FileOutputStream(outputFolder + "/ResponseTimeReport.html")) {
	        	fos.write(ciClient.createResponseTimesReport());
			}
	        try( FileOutputStream fos = new FileOutputStream(outputFolder + "/SmartTagReport.html")) {
	        	// The false and true arguments pick two forms of the smart-tag HTML; the true form
	        	// is written here and again to SmarttagsTxt.html below.
	        	fos.write(ciClient.getHTMLSmarttagsCICD(false));
			}
	        try( FileOutputStream fos = new FileOutputStream(outputFolder + "/SmarttagsTxtnotFound.html")) {
	        	fos.write(ciClient.getHTMLSmarttagsCICD(true));
			}
	        try( FileOutputStream fos = new FileOutputStream(outputFolder + "/ValidationReport.html")) {
	        	fos.write(ciClient.createValidationsReport());
			}
	        try( FileOutputStream fos = new FileOutputStream(outputFolder + "/ValidationsTxt.html")) {
	        	// readValidationFile reads this file back for the validator and extractor sections
	        	// of the dashboard.
	        	fos.write(ciClient.createValidationReportCICD());
			}
	        try( FileOutputStream fos = new FileOutputStream(outputFolder + "/ValidationsJson.json")) {
	        	fos.write(ciClient.createJsonValidationReportCICD());
			}
	        // The dashboard reads its request and smart-tag sections back from these two files.
	        try( FileOutputStream fos = new FileOutputStream(outputFolder + "/RequestsTxt.html")) {
	        	// This result carries its content in the stream field is, which is read to the end
	        	// here; readAllBytes needs Java 9 or later.
	        	fos.write(ciClient.createResponseTimesReportCICD(base.reportStatusCode).is.readAllBytes());
			}
	        try( FileOutputStream fos = new FileOutputStream(outputFolder + "/SmarttagsTxt.html")) {
	        	fos.write(ciClient.getHTMLSmarttagsCICD(true));
			}
		// Must run after all the writes above, because the dashboard reads RequestsTxt.html,
		// SmarttagsTxt.html, SmartTagReport.html and ValidationsTxt.html back from outputFolder.
		JSONObject blueprintDetails=ciClient.getBlueprintResults();
		createDashboardFile(outputFolder,blueprintDetails);
		 
	     
	    }
		/**
		 * Any exception is replaced by one with a fixed message and no cause, so the original
		 * stack trace is lost.
		 */
		private void createDashboardFile(String dir,JSONObject blueprintDetails) throws Exception {
			
			try {
				
				Date date = new Date();
				// Stamps the page with the current time in the default time zone: year/month/day,
				// 24-hour hours and minutes, then the zone abbreviation.
				DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm zzz");
				String blueprintReportContent = createMainDashboard(blueprintDetails, dateFormat.format(date), dir);
				generateHtmlReport(dir, blueprintReportContent);
			} catch (Exception e) {
				throw new Exception("Error processing blueprintDetails");
			}
				
			
		}
		/**
		 * Wraps the dashboard content in the outer template and writes it to
		 * path/blueprintExecution.html. Errors are printed and swallowed, and the result is always
		 * the empty string, so callers cannot tell whether the write succeeded.
		 */
		private String generateHtmlReport(String path, String content) {
			try {
				
				String template = StreamUtils.readStream(getClass().getResourceAsStream("/com/peldaria/resources/MainDashboardTemplate.html"));
				
				// String.replace substitutes every occurrence. CONTENTTEMPLATE is filled first, so
				// a "PROJECTNAME" left inside the content also becomes "Peldaria Team".
				template = template.replace("CONTENTTEMPLATE", content);
				template = template.replace("PROJECTNAME", "Peldaria Team");
				File reportFile=new File(path+"/blueprintExecution.html");
				FileOutputStream fos = new FileOutputStream(reportFile);
				fos.write(template.getBytes());
				fos.close();
				System.out.println("Upload blueprintExecution.html to:" + path+"/blueprintExecution.html");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return "";
		}
		/**
		 * Totals the counts over the execution entries of abpDetails, reads marked sections back
		 * from report files in path, and puts both into the content template. Any exception, such
		 * as a non-integer value read with getInt or a smart tag without urls, is printed, and the
		 * fixed error text is returned in place of the content, so that text ends up inside the
		 * page.
		 */
		private String createMainDashboard(JSONObject abpDetails, String dateOfCreation, String path) {
			
			
			StringBuilder sb = new StringBuilder();
			try {
				// String counters start at 0 and descriptive fields at -, so a key that is absent
				// shows as 0 or - in the page.
				String successfulValidations = "0";
				int totalSuccessfulValidations = 0;
				int totalSuccessfulExtractions = 0;
				String failedValidations = "0";
				int totalFailedValidations = 0;
				int ratioValidations = 0;

				String totalActions = "0";
				String slowRequests = "0";
				String failedRequests = "0";
				String failedActions = "0";
				String unusedSmartTags = "0";
				String inconsistentActions = "0";
				
				String uniqueFlows = "-";
				String totalSteps = "-";
				String uniqueActions = "-";
				String uniquePages = "-";
				String duration = "-";
				String blueprintType = "-";

				Iterator<String> keys = abpDetails.keys();
				String branchTemplate =  StreamUtils.readStream(getClass().getResourceAsStream("/com/peldaria/resources/MainDashboardContentTemplate.html"));
				String successValidators = "0";
				String failedValidators = "0";
				String successExtractors = "0";
				String failedExtractors = "0";
				int totalBrowsers = 0;
				int foundSmartTags = 0;
				int notFoundSmartTags = 0;
				
				// Executions are the values whose class is exactly JSONObject; blueprintType is read
				// after the loop. For single-value fields a later entry overwrites an earlier one, and
				// JSONObject keys() gives no defined order.
				while (keys.hasNext()) {
					String key = keys.next();
					Object jExecutionDetails = abpDetails.get(key);
					if (jExecutionDetails.getClass().equals(JSONObject.class)) {
						JSONObject executionDetails = (JSONObject) jExecutionDetails;
	
						if (executionDetails.has("duration"))
							duration = executionDetails.getString("duration");
						if (executionDetails.has("totalBrowsers"))
							totalBrowsers = executionDetails.getInt("totalBrowsers");
						if (executionDetails.has("actionsFound"))
							uniqueActions = String.valueOf(executionDetails.getInt("actionsFound"));
						if (executionDetails.has("pagesFound"))
							uniquePages = String.valueOf(executionDetails.getInt("pagesFound"));
						if (executionDetails.has("totalActions"))
							totalActions = String.valueOf(executionDetails.getInt("totalActions"));
						if (executionDetails.has("inconsistentActions"))
							inconsistentActions = "0";
						if (executionDetails.has("unusedSmartTags"))
							unusedSmartTags = String.valueOf(executionDetails.getInt("unusedSmartTags"));
						if (executionDetails.has("failedActions"))
							failedActions = String.valueOf(executionDetails.getInt("failedActions"));
						if (executionDetails.has("ratioValidations"))
							ratioValidations = executionDetails.getInt("ratioValidations");
						if (executionDetails.has("slowRequests"))
							slowRequests = String.valueOf(executionDetails.getInt("slowRequests"));
						if (executionDetails.has("failedRequests"))
							failedRequests = String.valueOf(executionDetails.getInt("failedRequests"));

						// Sums cover every execution, but each matching String keeps only the last
						// value seen. Example: two executions with successValidators 3 and 2 and
						// successExtractors 1 each give totalSuccessfulValidations 3+1+2+1 = 7 and
						// totalSuccessfulExtractions 2, and successValidators is 2 when the second
						// execution is read last.
						if (executionDetails.has("successValidators")) {
							totalSuccessfulValidations = totalSuccessfulValidations
									+ executionDetails.getInt("successValidators");
							successValidators = String.valueOf(executionDetails.getInt("successValidators"));
						}

						if (executionDetails.has("failedValidators")) {
							totalFailedValidations = totalFailedValidations
									+ executionDetails.getInt("failedValidators");
							failedValidators = String.valueOf(executionDetails.getInt("failedValidators"));
						}
						if (executionDetails.has("successExtractors")) {
							totalSuccessfulValidations = totalSuccessfulValidations
									+ executionDetails.getInt("successExtractors");
							successExtractors = String.valueOf(executionDetails.getInt("successExtractors"));
						}
						if (executionDetails.has("failedExtractors")) {
							totalFailedValidations = totalFailedValidations
									+ executionDetails.getInt("failedExtractors");
							failedExtractors = String.valueOf(executionDetails.getInt("failedExtractors"));
						}

						// A tag whose urls array is empty counts as not found, and any other tag
						// counts as found: tags with 0, 2 and 1 urls give 1 not found and 2 found.
						if (executionDetails.has("smartTags")) {
							JSONArray jsSmartTags = executionDetails.getJSONArray("smartTags");
							int size = jsSmartTags.length();
							for (int idx = 0; idx < size; idx++) {
								JSONObject jsSmartTag = jsSmartTags.getJSONObject(idx);
								if (jsSmartTag.getJSONArray("urls").length() == 0)
									notFoundSmartTags++;
								else
									foundSmartTags++;
							}
						}
						// Adds successExtractors a second time, this time to the separate
						// extraction total.
						if (executionDetails.has("successExtractors")) {
							totalSuccessfulExtractions = totalSuccessfulExtractions
									+ executionDetails.getInt("successExtractors");
							successExtractors = String.valueOf(executionDetails.getInt("successExtractors"));
						}

					}
				}
				// A top-level blueprintType string replaces the default -; when the key is
				// missing, the default stays.
				blueprintType = abpDetails.optString("blueprintType", blueprintType);
				// sb is still empty here, so the dashboard info is only the creation time.
				sb.append(dateOfCreation);
				String dashboardInfo = sb.toString();

				// validation matches no named case in readValidationFile, so it falls through to
				// ValidationsTxt.html.
				String validationData = readValidationFile(path, "validation");
				readValidationsData(validationData, "failedActionsInReport");
				readValidationsData(validationData, "successesActionsInReport");
				String extractorsFailed = readValidationsData(validationData, "failedExtractorsInReport");
				String extractorsSuccess = readValidationsData(validationData, "successesExtractorsInReport");
				String validatorsFailed = readValidationsData(validationData, "failedValidatorsInReport");
				String validatorsSuccess = readValidationsData(validationData, "successesValidatorsInReport");

				String requestsData = readValidationFile(path, "requests");
				String requestsFailed = readValidationsData(requestsData, "requestsFailure");
				String requestsSlow = readValidationsData(requestsData, "requestsSlow");

				// Both smart-tag placeholders receive whole file contents, not a marked section:
				// the rows of the tags found and of those not found.
				String smarttagsData = readValidationFile(path, "smarttags");
				String smarttagsNoData = readValidationFile(path, "smarttagsNo");

				branchTemplate = branchTemplate.replace("PROJECTNAME", "Peldaria (SmokeTest)");
				branchTemplate = branchTemplate.replace("DASHBOARDINFO", dashboardInfo);
				branchTemplate = branchTemplate.replace("SLOWREQUESTS", slowRequests);

				branchTemplate = branchTemplate.replace("FAILEDREQUESTS", failedRequests);
				branchTemplate = branchTemplate.replace("UNIQUEPAGES", uniquePages);
				branchTemplate = branchTemplate.replace("UNIQUEACTIONS", uniqueActions);
				branchTemplate = branchTemplate.replace("VALIDATORSFAILURES", validatorsFailed);

				branchTemplate = branchTemplate.replace("EXTRACTORSFAILURES", extractorsFailed);
				branchTemplate = branchTemplate.replace("VALIDATORSSUCCESS", validatorsSuccess);
				branchTemplate = branchTemplate.replace("EXTRACTORSSUCCESS", extractorsSuccess);
				branchTemplate = branchTemplate.replace("RESPONSIVEWARNING", requestsSlow);
				branchTemplate = branchTemplate.replace("RESPONSIVEFAILURES", requestsFailed);
				branchTemplate = branchTemplate.replace("SMARTTAGSDATA", smarttagsData);

				branchTemplate = branchTemplate.replace("BRANCHNAME", "Peldaria (Internal)");
				branchTemplate = branchTemplate.replace("SMARTTAGSDATA", smarttagsData);
				branchTemplate = branchTemplate.replace("SMARTTAGSNOTFOUNDDATA", smarttagsNoData);
				branchTemplate = branchTemplate.replace("TOTALACTIONS", totalActions);
				

				branchTemplate = branchTemplate.replace("SCRIPT_PATH", "./scripts.zip");
				// Must come before FOUNDSMARTTAGS, which is contained in NOTFOUNDSMARTTAGS; in the
				// other order, NOTFOUNDSMARTTAGS would become NOT followed by the found count.
				branchTemplate = branchTemplate.replace("NOTFOUNDSMARTTAGS", String.valueOf(notFoundSmartTags));
				branchTemplate = branchTemplate.replace("FOUNDSMARTTAGS", String.valueOf(foundSmartTags));
				branchTemplate = branchTemplate.replace("TOTALBROWSERS", String.valueOf(totalBrowsers));
				branchTemplate = branchTemplate.replace("BLUEPRINTTYPE", blueprintType);
				// An h:m:s duration becomes words, and any value without a colon, such as the
				// default -, passes through unchanged.
				branchTemplate = branchTemplate.replace("BLUEPRINTDURATION", getFormattedDuration(duration));
				
				String totalFailedValidationsString = String.valueOf(totalFailedValidations);
				
				String totalSuccessValidationsString = String.valueOf(totalSuccessfulValidations);
				String totalSuccessExtractionsString = String.valueOf(totalSuccessfulExtractions);
			
				// When a count is zero, its NO... marker is replaced by the word hidden; otherwise
				// the marker is left in the page as it is.
				if (failedRequests.equals("-") || failedRequests.equals("0")) {
					branchTemplate = branchTemplate.replace("NOREQUFAIL", "hidden");
					branchTemplate = branchTemplate.replace("FAILEDREQUESTS", failedRequests);
				} else {
					branchTemplate = branchTemplate.replace("FAILEDREQUESTS", failedRequests);

				}

				branchTemplate = branchTemplate.replace("TOTALSMARTTAGS", String.valueOf(notFoundSmartTags + foundSmartTags));
				
				if (slowRequests.equals("0")) {
					branchTemplate = branchTemplate.replace("NOREQUESLOW", "hidden");
					branchTemplate = branchTemplate.replace("SLOWREQUESTS", slowRequests);
				} else
					branchTemplate = branchTemplate.replace("SLOWREQUESTS", slowRequests);
				
				// Tests the int sum across all executions, while the validator and extractor
				// checks below test only the String value of the last execution.
				if (totalFailedValidations == 0) {
					branchTemplate = branchTemplate.replace("NOFAILEDVALIDATION", "hidden");
					branchTemplate = branchTemplate.replace("FAILEDVALIDATIONS", totalFailedValidationsString);
					branchTemplate = branchTemplate.replace("FAILEDVALIDATIONS", totalFailedValidationsString);

				} else
					branchTemplate = branchTemplate.replace("FAILEDVALIDATIONS", totalFailedValidationsString);
				
				if (failedValidators.equals("-") || failedValidators.equals("0")) {
					branchTemplate = branchTemplate.replace("NOFAILEDVALIDATOR", "hidden");
					branchTemplate = branchTemplate.replace("FAILEDVALIDATORS", failedValidators);
				} else
					branchTemplate = branchTemplate.replace("FAILEDVALIDATORS", failedValidators);
				
				if (failedExtractors.equals("-") || failedExtractors.equals("0")) {
					branchTemplate = branchTemplate.replace("NOFAILEDEXTRACTOR", "hidden");
					branchTemplate = branchTemplate.replace("FAILEDEXTRACTORS", failedExtractors);
				} else
					branchTemplate = branchTemplate.replace("FAILEDEXTRACTORS", failedExtractors);
				
				if (totalSuccessfulValidations == 0) {
					branchTemplate = branchTemplate.replace("NOSUCCESSVALIDATION", "hidden");
					branchTemplate = branchTemplate.replace("SUCCESSVALIDATIONS", totalSuccessValidationsString);
				} else
					branchTemplate = branchTemplate.replace("SUCCESSVALIDATIONS", totalSuccessValidationsString);
				
				// This check and the successExtractors check below can both replace
				// NOSUCCESSEXTRACTORS; once either has replaced it, the other finds nothing to
				// replace.
				if (totalSuccessfulExtractions == 0) {
					branchTemplate = branchTemplate.replace("NOSUCCESSEXTRACTORS", "hidden");
					branchTemplate = branchTemplate.replace("SUCCESSEXTRACTIONS", totalSuccessExtractionsString);
				} else
					branchTemplate = branchTemplate.replace("SUCCESSEXTRACTIONS", totalSuccessExtractionsString);
				
				if (successValidators.equals("-") || successValidators.equals("0")) {
					branchTemplate = branchTemplate.replace("NOSUCCESSVALIDATORS", "hidden");
					branchTemplate = branchTemplate.replace("SUCCESSVALIDATORS", successValidators);
				} else
					branchTemplate = branchTemplate.replace("SUCCESSVALIDATORS", successValidators);

				if (successExtractors.equals("-") || successExtractors.equals("0")) {
					branchTemplate = branchTemplate.replace("NOSUCCESSEXTRACTORS", "hidden");
					branchTemplate = branchTemplate.replace("SUCCESSEXTRACTORS", successExtractors);
				} else
					branchTemplate = branchTemplate.replace("SUCCESSEXTRACTORS", successExtractors);
				
				return branchTemplate;

			} catch (Exception e) {
				e.printStackTrace();
			}
			return "Error creating your main dashboard";
		}
		/**
		 * Zero parts are left out: 1:05:00 gives "1 hr 5 min " with a trailing space, and 0:00:00
		 * gives an empty string. A part that is not an integer throws NumberFormatException.
		 */
		private String getFormattedDuration(String totalDuration) {
			if(totalDuration.contains(":")) {
				String[] parts = totalDuration.split(":");
				int hours = Integer.valueOf(parts[0]);
				int minutes=0;
				if(parts.length>1)
					minutes = Integer.valueOf(parts[1]);
				int seconds=0;
				if(parts.length>2)
					seconds = Integer.valueOf(parts[2]);
				StringBuilder sbFormatted = new StringBuilder();
				if(hours>0)
					sbFormatted.append(hours).append(" hr ");
				if(minutes>0)
					sbFormatted.append(minutes).append(" min ");
				if(seconds>0)
					sbFormatted.append(seconds).append(" sec");
				return sbFormatted.toString();
			}
			return totalDuration;
		}
		// Collects the lines between the opening and closing marker lines of the given section
		private static String readValidationsData(String data, String action) {
			String line;
		
			StringBuilder sb = new StringBuilder();
			try {
				boolean isAction=false;
				Scanner scanner = new Scanner(data);
				while (scanner.hasNextLine()) {
					line = scanner.nextLine();
					// Any line containing the section name counts as a marker, and one that also
					// contains /name closes the section. Marker lines are never kept, and kept
					// lines are joined without newlines: the lines "open failedActionsInReport",
					// "a", "b", "/failedActionsInReport" give ab. A section that never closes runs
					// to the end of the data.
					if(line.contains(action)) {
						isAction=true;
						if(line.contains("/"+action)){
							isAction=false;
							continue;
						}
							
					}else {
						if(isAction)
							sb.append(line);
					}
					
				}
				scanner.close();
				
			} catch (Exception e) {
				System.out.println(e.getMessage());
		
			}
			// A section that is absent gives the empty string.
			return sb.toString().trim();
		}

		/**
		 * Maps type to a file in path: "requests" reads RequestsTxt.html, "smarttags" reads
		 * SmarttagsTxt.html, "smarttagsNo" reads SmartTagReport.html, and anything else reads
		 * ValidationsTxt.html. A missing or unreadable file is reported on stdout and yields "".
		 * Only a failing close throws.
		 */
		private String readValidationFile(String path, String type) throws Exception {
			String fileName = "ValidationsTxt.html";
			
			InputStream input = null;

			String validationsData = "";
			try {
				if(type.equals("requests"))
					fileName = "RequestsTxt.html";
				else if(type.equals("smarttags"))
					fileName = "SmarttagsTxt.html";
				else if(type.equals("smarttagsNo"))
					fileName = "SmartTagReport.html";
				System.out.println("Reading blueprint data: " +path + "/" + fileName);
				input = new FileInputStream(path + "/" + fileName);

				// Reads the file in 1024-byte chunks until read returns -1, then decodes all of it
				// as UTF-8.
				ByteArrayOutputStream result = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int length;
				while ((length = input.read(buffer)) != -1) {
					result.write(buffer, 0, length);
				}
				validationsData = result.toString("UTF-8");
			} catch (Exception e) {
				System.out.println("\nCould not read the file " + path + "/" + fileName);
				System.out.println(e.getMessage());
			} finally {
				if (input != null)
					input.close();
			}

			return validationsData;

		}
}
