/*
 * Keeps the failed and inconsistent action paths of one web test run and turns them into
 * downloadable scripts, an HTML report and JSON. Recording methods copy each action-id path and
 * store its message through the blueprint. The retry methods hand those paths back to the
 * inherited unprocessed queue and empty the lists. The export methods build a ScriptHeader from
 * the blueprint type and the inherited library flags. They then write one JS or DS file per entry
 * and add shared resources once at least one file exists. specificToJSON and fromJSON write and
 * read the two lists under matching keys.
 */
package com.peldaria.aitestgen.execution;

import com.peldaria.aitestgen.BaseBlueprint;
import com.peldaria.aitestgen.FailedAction;
import com.peldaria.aitestgen.InconsistentAction;
import com.peldaria.aitestgen.NavigationAction;
import com.peldaria.aitestgen.SubAction;
import com.peldaria.aitestgen.WebBlueprint;
import com.peldaria.blueprint.model.DataSet;
import com.peldaria.blueprint.model.ScriptHeader;
import com.peldaria.blueprint.model.ValidationStatistics;
import com.peldaria.ds.client.smarttags.SmartTagsLibrary;
import com.peldaria.ds.xml.DSScript;
import com.peldaria.ds.xml.DSStep;
import com.peldaria.ds.xml.JSExp;
import com.peldaria.enterprise.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adds two lists to the inherited execution state, one of failed paths and one of inconsistent
 * paths, which the export and serialization methods below read.
 */
public class WebExecution extends Execution<WebBlueprint>{

    /**
     * Holds recorded failures in the order they were added. The position in this list gives each
     * failure its file number and its report number.
     */
    private final ArrayList<FailedAction> failedActions = new ArrayList<FailedAction>();
    /**
     * Holds recorded inconsistencies. Each one carries the id of the state actually found, as well
     * as the path and message data a failure has.
     */
    private final ArrayList<InconsistentAction> inconsistentActions = new ArrayList<InconsistentAction>();

    /**
     * Math.random() is in [0, 1), so the cast yields a number from 0 to 999. For example, 0.4567 *
     * 1000 = 456.7 becomes 456. As a transient field it is left out of Java serialization, and
     * specificToJSON does not write it either.
     */
    public transient final int batch = (int)(Math.random()*1000);

    public WebExecution(WebBlueprint wb,
            int theId,
            String theName,
            boolean shouldUsePreviousBindings,
            int theBindingId,
            ArrayList<String> theDataSetNames,
            boolean shouldUseOneDataSet) {
        super(wb,theId,theName,shouldUsePreviousBindings,theBindingId,theDataSetNames,shouldUseOneDataSet);
    }

    /**
     * Copies the path element by element, so later changes to the caller's list do not reach the
     * stored failure. The message text is stored once in the blueprint, and only its returned id
     * is kept. getMessage turns the id back into text when scripts or reports are built.
     */
    public void addFailedAction(String dataSetName, int index, ArrayList<Integer> actionIds, String message) throws Exception{
        ArrayList<Integer> clones = new ArrayList<Integer>();
        for (int i = 0, size = actionIds.size(); i < size; i++){
            clones.add(actionIds.get(i));
        }
        int messageId = this.base.addMessage(message);
        FailedAction fail = new FailedAction(dataSetName, index, clones,messageId);
        this.failedActions.add(fail);
    }

    /**
     * Works the same way as addFailedAction, and also records foundStateId, the state that was
     * reached instead of the expected one.
     */
    public void addInconsistentAction(int foundStateId, String dataSetName, int index,ArrayList<Integer> actionIds, String message) throws Exception{
        ArrayList<Integer> clones = new ArrayList<Integer>();
        for (int i = 0, size = actionIds.size(); i < size; i++){
            clones.add(actionIds.get(i));
        }
        int messageId = this.base.addMessage(message);
        InconsistentAction inconsistencyFail = new InconsistentAction(foundStateId, dataSetName, index, clones,messageId);
        this.inconsistentActions.add(inconsistencyFail);
    }

    @Override
    public void retryFailedActions(){
        if (!this.failedActions.isEmpty()){
            for (FailedAction fail : this.failedActions){
                this.unprocessedActions.add(fail.actionIds);
            }
            this.failedActions.clear();
        }
    }

    @Override
    public void retryInconsistentActions(){
        if (!this.inconsistentActions.isEmpty()){
            for (InconsistentAction fail : this.inconsistentActions){
                this.unprocessedActions.add(fail.actionIds);
            }
            this.inconsistentActions.clear();
        }
    }

    @Override
    public int getFailedActionsCount() {
        return this.failedActions.size();
    }

    @Override
    public int getInconsistentActionsCount() {
        return this.inconsistentActions.size();
    }

    @Override
    public ArrayList<Pair<String,byte[]>> createFailedActionsJS(){
        ArrayList<Pair<String,byte[]>> result = new ArrayList<Pair<String,byte[]>>();
        // Shared by every action of a single path so that one-per-page variables can be tracked
        // within one file. It is cleared before the next failure.
        ArrayList<String> used = new ArrayList<String>();
        StringBuilder sbVariables = new StringBuilder();
        StringBuilder sb = new StringBuilder();
        ScriptHeader sh = new ScriptHeader();
        // The header options are chosen once and reused for every file and for the resources: the
        // smart-tags library when the blueprint type contains "Smarttags", and the NW library and
        // validations only when the inherited flags are set.
        if (this.base.type.contains("Smarttags")) {
            sh.stLibrary = getSTLibrary();
        }
        if (this.hasNWLibrary) {
            sh.nwLibrary = getNWLibrary();
        }
        if (this.hasValidationsWorkbench){
            sh.validations = getValidations();
        }
        int number = 1;
        for (FailedAction failure : this.failedActions){
            boolean hasRemainingSteps = false;
            // headerJS writes into sb, so the header sits between the variable block and the
            // actions when the two builders are joined.
            this.base.headerJS(sh, sb);
            DataSet ds = this.base.getDataSet(failure.dataSetName);
            // Each failure loads its own data set by name, so different files can hold different
            // variable values.
            addAllVariablesJS(sbVariables, ds);
            ArrayList<Integer> path = failure.actionIds;
            for (int i = 0,size = path.size(); i < size; i++){
                Integer actionId = path.get(i);
                NavigationAction na = this.base.getAction(actionId);
                sb.append(na.actionJS);
                if (i == failure.index){
                    sb.append("/*").append(this.base.getMessage(failure.messageId)).append("*/\n");
                    if (i < size - 1){
                        sb.append("//Remaining steps\n");
                        sb.append("/*\n");
                        hasRemainingSteps = true;
                    }
                }
                addOnePerPageVariablesJS(sbVariables, na, used);
            }
            sbVariables.append("\n");
            if (hasRemainingSteps){
                sb.append("*/\n");
            }
            // getBytes() uses the platform default charset. The builders are cleared only after
            // this snapshot is taken.
            result.add(new Pair<String,byte[]>(number + "-" + failure.dataSetName + ".js",(sbVariables.toString() + sb.toString()).getBytes()));
            used.clear();
            sbVariables.setLength(0);
            sb.setLength(0);
            number++;
        }
        // number is still 1 only when the list was empty. In that case no resources are added and
        // an empty list is returned.
        if (number > 1){
            addResources(result, null, null, null, sh);
        }
        return result;
    }

    @Override
    public ArrayList<Pair<String,byte[]>> createInconsistentActionsJS(){
        ArrayList<Pair<String,byte[]>> result = new ArrayList<Pair<String,byte[]>>();
        ArrayList<String> used = new ArrayList<String>();
        StringBuilder sbVariables = new StringBuilder();
        StringBuilder sb = new StringBuilder();
        ScriptHeader sh = new ScriptHeader();
        if (this.base.type.contains("Smarttags")) {
            sh.stLibrary = getSTLibrary();
        }
        if (this.hasNWLibrary) {
            sh.nwLibrary = getNWLibrary();
        }
        if (this.hasValidationsWorkbench){
            sh.validations = getValidations();
        }
        int number = 1;
        for (InconsistentAction inconsistency : this.inconsistentActions){
            boolean hasRemainingSteps = false;
            this.base.headerJS(sh, sb);
            DataSet ds = this.base.getDataSet(inconsistency.dataSetName);
            addAllVariablesJS(sbVariables, ds);
            ArrayList<Integer> actionIds = inconsistency.actionIds;
            for (int i = 0,size = actionIds.size(); i < size; i++){
                Integer actionId = actionIds.get(i);
                NavigationAction na = this.base.getAction(actionId);
                sb.append(na.actionJS);
                if (i == inconsistency.index){
                    sb.append("/*").append(this.base.getMessage(inconsistency.messageId)).append("*/");
                    if (i < size - 1){
                        sb.append("//Remaining steps\n");
                        sb.append("/*\n");
                        hasRemainingSteps = true;
                    }
                }
                addOnePerPageVariablesJS(sbVariables, na, used);
            }
            sbVariables.append("\n");
            if (hasRemainingSteps){
                sb.append("*/\n");
            }
            result.add(new Pair<String,byte[]>(number + "-" + inconsistency.dataSetName + ".js",(sbVariables.toString() + sb.toString()).getBytes()));
            used.clear();
            sbVariables.setLength(0);
            sb.setLength(0);
            number++;
        }
        if (number > 1){
            addResources(result, null, null, null, sh);
        }
        return result;
    }


    /**
     * Generate a Report for Failed or inconsistent Actions
     * @param type "FA" for Failed Actions or "IA" for Inconsistent Actions
     * @return The full Html report as a single String
     * @throws Exception
     */
    public String inconsistentFailedActionsReport(String type) throws Exception{

        StringBuilder headers = new StringBuilder();
        String title="Inconsistencies Report";
        String reportTitle="Inconsistencies Actions Report";
        if(type.equals("FA")){
            title ="Failed Report";
            reportTitle="Failed Actions Report";
        }

        //Creating the HTML header
        headers.append("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\"");
        headers.append("\"http://www.w3.org/TR/html4/loose.dtd\">");
        headers.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">");
        headers.append("<head>");
        headers.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">");
        headers.append("</meta>");
        headers.append("<style>");
        headers.append(".plusSpan{border-radius: 50%;vertical-align: middle;height: 4%;width: 2%;display: inline-block;text-align: center;color: white;overflow: hidden;background-color: #acacac;font-size: 18px;margin-right: 0.5%;font-weight: 1000;}");
        headers.append(".hs4{background-color: #dddddd;padding: 1%;}");
        headers.append(".ps{background-color: #dddddd;padding: 1%;}");
        headers.append("textarea{float: left;margin: 0 1% 0 1%;min-height: 100vh;width: 95%;padding: 1%;border-radius: 5px;border-color: #ddd;color: #333;text-shadow: 0 1px 0 #f3f3f3;}");
        headers.append(".contentDiv{cursor: pointer;padding: 1%;border-radius: 5px;background-color: #f6f6f6;border-color: #ddd;margin-bottom: 1%}.contentDiv:hover{background-color: #ddd}");
        headers.append("table, th, td{border: 1px solid black;border-collapse: collapse}th, td{padding: 1%;text-align: left;border: 1px solid #dddddd;width: 50%;}");
        headers.append("tr:nth-child(even){background-color: #ddd}");
        headers.append("h1{color: white;margin: 0;}");
        headers.append(".actions-div{border: 1px solid #ddd;float: left;margin: 0 1% 0 1%;width: 95%;padding: 1%;border-radius: 5px;}");
        headers.append(".clearfix::after {content: \"\";clear: both;display: table;}");
        headers.append("#contentIA{display: none;}");
        headers.append("#actionsTable{border: none;background: white;}#actionsTable tr:nth-child(even){background-color: white;border: none;}#actionsTable th,td{border: none;}");
        headers.append("</style>");
        // showHide(num) toggles the element with id "contentIA" + num and flips the matching
        // "plus" + num span between "+" and "-". The ids written for each entry must keep that
        // naming.
        headers.append("<script src=\"https://code.jquery.com/jquery-3.3.1.min.js\"></script><script>function showHide(num){if($(\"#contentIA\" + num).is(\":visible\")){$(\"#contentIA\" + num).hide(\"slow\");$(\"#plus\" + num).html(\"+\");}else{$(\"#contentIA\" + num).show(\"slow\");$(\"#plus\" + num).html(\"-\");}};</script>");
        headers.append("<title>").append(title).append("</title>");

        headers.append("<div style=\"text-align: center;background-color: #005677;\">");
        headers.append("<h1>").append(reportTitle).append("</h1>");
        headers.append("</div>");

        //Formating Report
        headers.append("<div>");

        //Widget Library function
        if(this.base.setupJS != null && !this.base.setupJS.isEmpty()){
            headers.append("<h4 class=\"hs4\">Setup('").append(escapeHtml(this.base.setupJS)).append("');</h4>");
        }
        // Snapshot of the finished prefix. Each loop pass below resets headers to this value, so
        // after the loops headers holds the prefix exactly once, and the entries collected in
        // action are appended to it.
        String useWidgetLibraryJS = headers.toString();

        int number = 1;
        // action collects the output for all entries. actionDiv collects the paragraphs for the
        // current path only and is emptied after each entry.
        StringBuilder action = new StringBuilder();
        StringBuilder actionDiv = new StringBuilder();


        //Format Inconsistent Action Report
        if(type.equals("IA")){

          for (InconsistentAction inconsistency : this.inconsistentActions){
              //deleting the actions we generated before, clean
              headers.replace(0, headers.length(), "");
              //adding the setup componant
              headers.append(useWidgetLibraryJS);

              ArrayList<Integer> actionIds = inconsistency.actionIds;
              int count=0;
              for (int i = 0,size = actionIds.size(); i < size; i++){
                  int actionId = actionIds.get(i);
                  NavigationAction na = this.base.getAction(actionId);
                  // count advances in step with i, so only the last action of the path gets the
                  // clickable summary div. An empty path produces no summary, but it still gets a
                  // panel.
                  if(count == size -1){
                      action.append("<div class=\"contentDiv\" onclick=\"javascript:showHide(").append(number).append(")\">");
                      action.append("<span id=\"plus").append(number).append("\" class=\"plusSpan\">+</span>");
                      action.append("<span style=\"vertical-align: middle;\" class=\"span2\">");
                      action.append(escapeHtml(na.actionJS));
                      action.append("</span></div>");
                  }
                  actionDiv.append("<p>");
                  actionDiv.append(escapeHtml(na.actionJS));
                  actionDiv.append("</p>");
                  count++;
              }
              // The inline display:none keeps each panel hidden until showHide reveals it. Its
              // number matches the summary's onclick argument, because number increases only after
              // both are written.
              action.append("<div id=\"contentIA").append(number).append("\" class=\"clearfix\" style=\"display: none;\">");
              action.append("<table id=\"actionsTable\" style=\"width: 100%;\"><tr><th style=\"padding-left: 2%\">Full Script</th>");
              action.append( "<th style=\"padding-left: 2%\">Error</th></tr>");
              action.append("<tr><td style=\"vertical-align: sub;\">");
              action.append("<div class=\"actions-div\"").append("id=\"action").append(number).append("\">").append(actionDiv).append("</div>");
              actionDiv.setLength(0);
              action.append( "</td>");
              // The message goes inside a textarea and is escaped, so its markup characters
              // display as text and do not end the element.
              action.append("<td><textarea class=\"textArea").append(number).append("\">").append(escapeHtml(this.base.getMessage(inconsistency.messageId))).append("</textarea></td></tr></table></div>");
              action.append("</div>");
              number ++;
              count = 0;
          }
        }
        //Format Failed Action Report
        else{
            for (FailedAction failure : this.failedActions){
                //deleting the actions we generated before, clean
                headers.replace(0, headers.length(), "");
                //adding the setup componant
                headers.append(useWidgetLibraryJS);

                ArrayList<Integer> path = failure.actionIds;
                int count = 0;
                for (int i = 0,size = path.size(); i < size; i++){
                    int actionId = path.get(i);
                    NavigationAction na = this.base.getAction(actionId);
                    // Same rule as the inconsistency branch: only the path's last action becomes
                    // the visible summary line.
                    if(count == size -1){
                        action.append("<div class=\"contentDiv\" onclick=\"javascript:showHide(").append(number).append(")\">");
                        action.append("<span id=\"plus").append(number).append("\" class=\"plusSpan\">+</span>");
                        action.append("<span style=\"vertical-align: middle;\" class=\"span2\">");
                        action.append(escapeHtml(na.actionJS));
                        action.append("</span></div>");
                    }
                    actionDiv.append("<p>");
                    actionDiv.append(escapeHtml(na.actionJS));
                    actionDiv.append("</p>");
                    count++;
                }
                action.append("<div id=\"contentIA").append(number).append("\" class=\"clearfix\" style=\"display: none;\">");
                action.append("<table id=\"actionsTable\" style=\"width: 100%;\"><tr><th style=\"padding-left: 2%\">Full Script</th>");
                action.append( "<th style=\"padding-left: 2%\">Error</th></tr>");
                action.append("<tr><td style=\"vertical-align: sub;\">");
                action.append("<div class=\"actions-div\"").append("id=\"action").append(number).append("\">").append(actionDiv).append("</div>");
                actionDiv.setLength(0);
                action.append( "</td>");
                action.append("<td><textarea class=\"textArea").append(number).append("\">").append(escapeHtml(this.base.getMessage(failure.messageId))).append("</textarea></td></tr></table></div>");
                action.append("</div>");
                number ++;
                count = 0;
            }
        }
        // With an empty list, action is empty and the result is the prefix alone.
        headers.append(action);
        return headers.toString();
    }

    /**
     * Replaces the five characters that are special in HTML text and attributes and leaves
     * everything else unchanged. For example, a<b & "c" becomes a&lt;b &amp; &quot;c&quot;. A null
     * input returns null, and StringBuilder.append then writes the text "null".
     */
    private static String escapeHtml(String text){
        if (text == null){
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0, length = text.length(); i < length; i++){
            char c = text.charAt(i);
            switch (c){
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

    @Override
    public ArrayList<Pair<String,byte[]>> createCustomActionsJS(HashMap<Integer, HashMap<String, Integer>> caoActions) {
        ArrayList<Pair<String,byte[]>> result = new ArrayList<Pair<String,byte[]>>();

        StringBuilder sb = new StringBuilder();
        ScriptHeader sh = new ScriptHeader();
        if (this.base.type.contains("Smarttags")) {
            sh.stLibrary = getSTLibrary();
        }
        if (this.hasNWLibrary) {
            sh.nwLibrary = getNWLibrary();
        }
        if (this.hasValidationsWorkbench){
            sh.validations = getValidations();
        }

        ArrayList<NavigationAction> actions = new ArrayList<NavigationAction>();
        StringBuilder variables = new StringBuilder();
        StringBuilder values = new StringBuilder();
        String dataSetName = this.dataSetNames.get(0);
        DataSet ds = this.base.getDataSet(dataSetName);

        for(Integer caoId : caoActions.keySet()){
            HashMap<String, Integer> hmCaoActions = caoActions.get(caoId);
            // A null inner map is skipped instead of failing the whole export.
            if(hmCaoActions != null) {
                for (String actionKey : hmCaoActions.keySet()) {
                    int actionId = hmCaoActions.get(actionKey);
                    NavigationAction na = this.base.getAction(actionId);
                    String scriptName = createActionsJS(sb, sh, na, actions, dataSetName, variables, values);
                    result.add(new Pair<String,byte[]>(scriptName,sb.toString().getBytes()));
                }
            }
        }

        // Resources receive the variables and values collected across all scripts, together with
        // the first data set.
        if (!result.isEmpty()) {
            addResources(result, variables, values, ds, sh);
        }
        return result;
    }

    @Override
    public ArrayList<Pair<String,byte[]>> createActionsJS(ArrayList<Integer> actionIds, boolean report){
        ArrayList<Pair<String,byte[]>> result = new ArrayList<Pair<String,byte[]>>();
        StringBuilder sb = new StringBuilder();
        ScriptHeader sh = new ScriptHeader();
        if (this.base.type.contains("Smarttags")) {
            sh.stLibrary = getSTLibrary();
        }
        if (this.hasNWLibrary) {
            sh.nwLibrary = getNWLibrary();
        }
        if (this.hasValidationsWorkbench){
            sh.validations = getValidations();
        }
        ArrayList<NavigationAction> actions = new ArrayList<NavigationAction>();
        StringBuilder variables = new StringBuilder();
        StringBuilder values = new StringBuilder();
        String dataSetName = this.dataSetNames.get(0);
        DataSet ds = this.base.getDataSet(dataSetName);
        for(int j= 0 , length = actionIds.size(); j < length; j++){
            NavigationAction na = this.base.getAction(actionIds.get(j));
            String scriptName = createActionsJS(sb, sh, na, actions, dataSetName, variables, values);
            if (report){
                //insert white space on jsp
                int enter = sb.indexOf("\n");
                while (enter != -1) {
                    sb.insert(enter, "<br>");
                    enter = sb.indexOf("\n", enter + 5);
                }
            }
            result.add(new Pair<String,byte[]>(scriptName,sb.toString().getBytes()));
        }
        if (!report && !result.isEmpty()) {
            addResources(result, variables, values, ds, sh);
        }
        return result;
    }

    //used to export failed actions and inconsistencies
    @Override
    public ArrayList<Pair<String,byte[]>> createActionsJS(ValidationStatistics s, boolean report){
        ArrayList<Pair<String,byte[]>> result = new ArrayList<Pair<String,byte[]>>();
        ArrayList<String> used = new ArrayList<String>();
        StringBuilder sbVariables = new StringBuilder();
        StringBuilder sb = new StringBuilder();
        ScriptHeader sh = new ScriptHeader();
        if (this.base.type.contains("Smarttags")) {
            sh.stLibrary = getSTLibrary();
        }
        if (this.hasNWLibrary) {
            sh.nwLibrary = getNWLibrary();
        }
        if (this.hasValidationsWorkbench){
            sh.validations = getValidations();
        }
        int number = 1;
        for (Pair<FailedAction,Integer> action : s.failures){
            boolean hasRemainingSteps = false;
            FailedAction failure = action.first;
            this.base.headerJS(sh, sb);
            DataSet ds = this.base.getDataSet(failure.dataSetName);
            addAllVariablesJS(sbVariables, ds);
            ArrayList<Integer> path = failure.actionIds;
            for (int i = 0,size = path.size(); i < size; i++){
                Integer actionId = path.get(i);
                NavigationAction na = this.base.getAction(actionId);
                sb.append(na.actionJS);
                if (i == failure.index){
                    sb.append("/*").append(this.base.getMessage(failure.messageId)).append("*/\n");
                    if (i < size - 1){
                        sb.append("//Remaining steps\n");
                        sb.append("/*");
                        hasRemainingSteps = true;
                    }
                }
                addOnePerPageVariablesJS(sbVariables, na, used);
            }
            sbVariables.append("\n");
            if (hasRemainingSteps){
                sb.append("*/\n");
            }
            if (report){
                //insert white space on jsp
                int enter = sbVariables.indexOf("\n");
                while (enter != -1) {
                    sbVariables.insert(enter, "<br>");
                    enter = sbVariables.indexOf("\n", enter + 5);
                }
                enter = sb.indexOf("\n");
                while (enter != -1) {
                    sb.insert(enter, "<br>");
                    enter = sb.indexOf("\n", enter + 5);
                }

            }
            result.add(new Pair<String,byte[]>(number + "-" + failure.dataSetName + ".js",(sbVariables.toString() + sb.toString()).getBytes()));
            used.clear();
            sbVariables.setLength(0);
            sb.setLength(0);
            number++;
        }
        // Resources are added only for a file export (not report mode) and only when at least one
        // failure was written.
        if (!report && number > 1){
            addResources(result, null, null, null, sh);
        }
        return result;
    }

    //not jsp version
    private void addAllVariablesDS(ArrayList<DSStep> script, DataSet ds) {
        for (String key : ds.keySet()) {
            String valueVariable = ds.get(key);
            valueVariable = fixValueFromDPL(valueVariable);
            DSStep step = new DSStep();
            step.value = new JSExp("\"" + valueVariable + "\"");
            step.action = "store";
            step.target = new JSExp("$" + key);
            script.add(step);
        }
    }

    /**
     * Adds a store of "[0]" for each one-per-page variable of the action's sub-steps. Null
     * variables are skipped. Names already in used are skipped, so each variable is stored once
     * per script as long as the caller keeps used for the whole path.
     */
    private void addOnePerPageVariablesDS(ArrayList<DSStep> script, NavigationAction na, ArrayList<String> used){
        for (SubAction in : na.steps){
            String variable = in.onePerPageVariable;
            if (variable != null && !used.contains(variable)){
                DSStep step = new DSStep();
                step.value = new JSExp("\"[0]\"");
                step.action = "store";
                step.target = new JSExp("$" + variable);
                script.add(step);
                used.add(variable);
            }
        }
    }

    @Override
    public ArrayList<Pair<String,byte[]>> createCustomActionsDS(HashMap<Integer, HashMap<String, Integer>> caoActions) throws Exception{
        ArrayList<Pair<String,byte[]>> result = new ArrayList<Pair<String,byte[]>>();

        DSScript script = new DSScript();
        script.steps = new ArrayList<DSStep>();

        ScriptHeader sh = new ScriptHeader();
        if (this.base.type.contains("Smarttags")) {
            sh.stLibrary = getSTLibrary();
        }
        if (this.hasNWLibrary) {
            sh.nwLibrary = getNWLibrary();
        }
        if (this.hasValidationsWorkbench){
            sh.validations = getValidations();
        }

        ArrayList<NavigationAction> actions = new ArrayList<NavigationAction>();
        StringBuilder variables = new StringBuilder();
        StringBuilder values = new StringBuilder();
        String dataSetName = this.dataSetNames.get(0);
        DataSet ds = this.base.getDataSet(dataSetName);

        for(Integer caoId : caoActions.keySet()){
            HashMap<String, Integer> hmCaoActions = caoActions.get(caoId);
            if(hmCaoActions != null) {
                for (String actionKey : hmCaoActions.keySet()) {
                    int actionId = hmCaoActions.get(actionKey);
                    NavigationAction na = this.base.getAction(actionId);
                    String scriptName = createActionsDS(script, sh, na, actions, dataSetName, variables, values);
                    result.add(new Pair<String,byte[]>(scriptName,this.writer.getActionsXML(script).getBytes()));
                }
            }
        }
        if (!result.isEmpty()) {
            addResources(result, variables, values, ds, sh);
        }
        return result;
    }

    @Override
    public ArrayList<Pair<String,byte[]>> createActionsDS(ArrayList<Integer> actionIds) throws Exception{
        ArrayList<Pair<String,byte[]>> result = new ArrayList<Pair<String,byte[]>>();
        DSScript script = new DSScript();
        script.steps = new ArrayList<DSStep>();
        ScriptHeader sh = new ScriptHeader();
        if (this.base.type.contains("Smarttags")) {
            sh.stLibrary = getSTLibrary();
        }
        if (this.hasNWLibrary) {
            sh.nwLibrary = getNWLibrary();
        }
        if (this.hasValidationsWorkbench){
            sh.validations = getValidations();
        }
        ArrayList<NavigationAction> actions = new ArrayList<NavigationAction>();
        StringBuilder variables = new StringBuilder();
        StringBuilder values = new StringBuilder();
        String dataSetName = this.dataSetNames.get(0);
        DataSet ds = this.base.getDataSet(dataSetName);
        for(int j= 0 , length = actionIds.size(); j < length; j++){
            NavigationAction na = this.base.getAction(actionIds.get(j));
            String scriptName = createActionsDS(script, sh, na, actions, dataSetName, variables, values);
            result.add(new Pair<String,byte[]>(scriptName,this.writer.getActionsXML(script).getBytes()));
        }
        if (!result.isEmpty()) {
            addResources(result, variables, values, ds, sh);
        }
        return result;
    }

    @Override
    public ArrayList<Pair<String,byte[]>> createActionsDS(ValidationStatistics s) throws Exception{
        ArrayList<Pair<String,byte[]>> result = new ArrayList<Pair<String,byte[]>>();
        ArrayList<String> used = new ArrayList<String>();
        ArrayList<DSStep> scriptVariables = new ArrayList<DSStep>();
        DSScript script = new DSScript();
        script.steps = new ArrayList<DSStep>();
        ScriptHeader sh = new ScriptHeader();
        if (this.base.type.contains("Smarttags")) {
            sh.stLibrary = getSTLibrary();
        }
        if (this.hasNWLibrary) {
            sh.nwLibrary = getNWLibrary();
        }
        if (this.hasValidationsWorkbench){
            sh.validations = getValidations();
        }
        int number = 1;
        // Starts as false for every file. actionDS receives true only for actions after
        // failure.index, because the flag is set right after that action's steps are added.
        boolean hasRemainingSteps = false;
        for (Pair<FailedAction,Integer> action : s.failures){
            FailedAction failure = action.first;
            this.base.headerDS(sh, script.steps);
            DataSet ds = this.base.getDataSet(failure.dataSetName);
            addAllVariablesDS(scriptVariables, ds);
            ArrayList<Integer> path = failure.actionIds;
            for (int i = 0,size = path.size(); i < size; i++){
                Integer actionId = path.get(i);
                NavigationAction na = this.base.getAction(actionId);
                na.actionDS(script.steps, hasRemainingSteps);
                if (i == failure.index){
                    DSStep log = new DSStep();
                    log.value = new JSExp("Remaining steps");
                    log.action = "log";
                    log.target = new JSExp("");
                    script.steps.add(log);
                    hasRemainingSteps = true;
                }
                addOnePerPageVariablesDS(scriptVariables, na, used);
            }
            // Inserting at index j places the variables in their collected order ahead of the
            // header steps. With two variables and header steps H1 and H2, the script becomes V1,
            // V2, H1, H2, and then the actions.
            for (int j = 0, sizeScriptVariables = scriptVariables.size(); j < sizeScriptVariables; j++){
                script.steps.add(j, scriptVariables.get(j));
            }
            result.add(new Pair<String,byte[]>(number + "-" + failure.dataSetName + ".ds",this.writer.getActionsXML(script).getBytes()));
            // The script, variables, used list and flag are reused for every failure. They are
            // reset only after getActionsXML has turned the current file into bytes.
            used.clear();
            scriptVariables.clear();
            script.steps.clear();
            hasRemainingSteps = false;
            number++;
        }
        // As in the JS exports, resources are added only if at least one file was produced.
        if (number > 1){
            addResources(result, null, null, null, sh);
        }
        return result;
    }

    @Override
    protected void specificToJSON(JSONObject json) throws Exception{
        JSONArray jsonFailedActions = new JSONArray();
        for (FailedAction failure : this.failedActions){
            jsonFailedActions.put(BaseBlueprint.JSON_MANAGER.toJSON(failure));
        }
        json.put("failedActions", jsonFailedActions);
        JSONArray jsonInconsistentActions = new JSONArray();
        for (InconsistentAction inconsistency : this.inconsistentActions){
            jsonInconsistentActions.put(BaseBlueprint.JSON_MANAGER.toJSON(inconsistency));
        }
        json.put("inconsistentActions", jsonInconsistentActions);
    }

    /**
     * Builds the execution from required keys: id, name, usePreviousBindings, dataSetNames,
     * useOneDataSet, failedActions and inconsistentActions. org.json's getters throw a
     * JSONException when any of these is missing. The inherited fromJSON then fills the common
     * state before the two lists are restored.
     */
    public static WebExecution fromJSON(JSONObject json, WebBlueprint wb) throws Exception{
        int id = json.getInt("id");
        String name = json.getString("name");
        boolean usePreviousBindings = json.getBoolean("usePreviousBindings");
        // bindingExecution is read only when previous bindings are used; otherwise it stays 0.
        int bindingExecution = 0;
        if (usePreviousBindings){
            bindingExecution = json.getInt("bindingExecution");
        }
        ArrayList<String> dataSetNames = new ArrayList<String>();
        JSONArray jsonDataSetNames = json.getJSONArray("dataSetNames");
        for (int i = 0,length = jsonDataSetNames.length(); i < length; i++){
            dataSetNames.add(jsonDataSetNames.getString(i));
        }
        boolean useOneDataSet = json.getBoolean("useOneDataSet");
        WebExecution we = new WebExecution(wb,id,name,usePreviousBindings,bindingExecution,dataSetNames,useOneDataSet);
        fromJSON(json, we);
        JSONArray jsonFailedActions = json.getJSONArray("failedActions");
        for (int i = 0, length = jsonFailedActions.length(); i < length; i++){
            JSONObject jsonAction = jsonFailedActions.getJSONObject(i);
            we.failedActions.add(BaseBlueprint.JSON_MANAGER.FailedAction(jsonAction));
        }
        JSONArray jsonInconsistentActions = json.getJSONArray("inconsistentActions");
        for (int i = 0, length = jsonInconsistentActions.length(); i < length; i++){
            JSONObject jsonAction = jsonInconsistentActions.getJSONObject(i);
            we.inconsistentActions.add(BaseBlueprint.JSON_MANAGER.InconsistentAction(jsonAction));
        }

        // stLibraryId is optional. selfHealedSTL is required only when stLibraryId is present and
        // the blueprint has self-healing enabled.
        if (json.has("stLibraryId")) {
            we.stLibraryId = json.getInt("stLibraryId");
            if (wb.selfHealing){
                JSONObject selfHealedSTLJson = json.getJSONObject("selfHealedSTL");
                we.selfHealedSTL = SmartTagsLibrary.fromJSON(selfHealedSTLJson);
            }
        }

        return we;
    }
}
