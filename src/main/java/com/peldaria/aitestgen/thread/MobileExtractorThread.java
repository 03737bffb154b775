/*
 * Replays a recorded list of navigation actions for one data set on a mobile client, then records
 * the resulting screen into the shared execution: its state, elements, validation outcomes,
 * network requests and follow-up actions. setup builds the MobileManager, loads data set values as
 * $-prefixed variables and picks a tag mode. process walks actionIds by actionIndex and each
 * action's steps by subActionIndex, takes the page hash as the state id, extracts fields and
 * schedules further actions from earlier bindings or from templates. teardown closes the client,
 * and run hands the mobile configuration back to the base unless reuseBrowser is set.
 */
package com.peldaria.aitestgen.thread;

import com.peldaria.aitestgen.ActionHolder;
import com.peldaria.aitestgen.CustomActionOrder;
import com.peldaria.aitestgen.MobileBlueprint;
import com.peldaria.aitestgen.NavigationAction;
import com.peldaria.aitestgen.NavigationState;
import com.peldaria.aitestgen.SubAction;
import com.peldaria.aitestgen.engine.MobileManager;
import com.peldaria.aitestgen.execution.MobileExecution;
import com.peldaria.blueprint.model.DataSet;
import com.peldaria.blueprint.model.MobileConfiguration;
import com.peldaria.blueprint.model.SmartTagStatistics;
import com.peldaria.ds.client.smarttags.SmartTagValidationResult;
import com.peldaria.enterprise.util.Pair;
import com.peldaria.mobile.client.MobileOS;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MobileExtractorThread extends BaseExtractorThread<MobileBlueprint, MobileExecution, MobileManager> {

    /**
     * Configuration this thread holds for its whole life; its id is attached to every failure,
     * inconsistency and validation failure it reports.
     */
    private final MobileConfiguration mobileConfiguration;
    /**
     * While false, run returns mobileConfiguration to the base once the base run finishes.
     */
    private boolean reuseBrowser;

    /**
     * Takes the next configuration from the blueprint's pool, which run later gives back through
     * reAddMobileConfiguration.
     */
    public MobileExtractorThread(MobileBlueprint mb, ExtractorThreadManager theExtractor) {
        super(mb, theExtractor);
        this.mobileConfiguration = mb.getNextMobileConfiguration();
    }

    /**
     * Uses the configuration already carried by the action holder instead of taking one from the
     * pool.
     */
    public MobileExtractorThread(MobileBlueprint mb, ExtractorThreadManager theExtractor, ActionHolder ac) {
        super(mb, theExtractor, ac);
        this.mobileConfiguration = ac.mobileConfiguration;
    }

    /**
     * The configuration is re-added only after super.run returns normally, so another thread can
     * take it.
     */
    public void run() {
        super.run();
        if (!reuseBrowser) {
            base.reAddMobileConfiguration(mobileConfiguration);
        }
    }

    @Override
    public void setup() throws Exception {
        try {
            /**
             * Create an instance of the mobile client.
             */
            client = new MobileManager(mobileConfiguration.serverURL, mobileConfiguration.options, base.getFileManager());
            /**
             * Add DataSet as variables defined with $ prefix.
             */
            DataSet ds = base.getDataSet(dataSetName);
            // Each data set entry becomes a client variable. For example, key "user" with value
            // "=expr" under JsDPL has the "=" stripped, "expr" is evaluated by jsDPL, and the
            // result is stored as $user.
            for (Map.Entry<String, String> step : ds.entrySet()) {
                String value = step.getValue();
                // Only the JsDPL type with a leading "=" triggers evaluation; any other value is
                // stored unchanged.
                if (base.dplType
                        .equals("JsDPL") && value.startsWith("=")) {
                    value = value.substring(1);
                    value = base.jsDPL.execute(value);
                }
                System.out.println("Adding variable $" + step.getKey() + " " + value);
                client.put("$" + step.getKey(), value);
            }

            // contains is case-sensitive and "Smarttags" holds "tags", not "Tags". A type of just
            // "Smarttags" therefore takes the second branch, and both words are needed for the
            // combined mode.
            if (base.type.contains("Smarttags") && base.type.contains("Tags")) {
                client.enableSmartTagsTags(base.stLibraries.get(execution.stLibraryId));
            } else if (base.type.contains("Smarttags")) {
                client.enableSmartTags(base.stLibraries.get(execution.stLibraryId));
            } else {
                client.enableTags();
            }
            if (execution.hasValidations()) {
                client.addValidationsWorkbench(base.validationsWorkbench.get(execution.validationsWorkbenchId));

            }
        } catch (Exception ex) {
            /**
             * In case of any exception report that action has failed.
             */
            String message = "Error during setup: " + getFailureMessage(ex);
            // Records the current position so the action can be retried, then rethrows. The
            // finally block clears the processing marker on success and on failure alike.
            execution.addFailedAction(dataSetName, actionIndex, actionIds, message, mobileConfiguration.id);
            throw ex;
        } finally {
            /**
             * Now we are done with this execution session.
             */
            execution.removeProcessingAction(name);
        }
    }

    @Override
    protected boolean process() throws Exception {
        // Set once an inconsistency is reported, so the catch block does not also record a failure
        // for the same run.
        boolean inconsistencyAdded = false;
        // Stays null until the first action is fetched; the catch block checks this before reading
        // its steps.
        NavigationAction na = null;
        int totalActions = actionIds.size();
        try {
            /**
             * Run the actions for the data set as defined by actionIndex.
             */
            while (actionIndex < totalActions) {
                /**
                 * Get the Action Id and its corresponding NavigationAction.
                 */
                int actionId = actionIds.get(actionIndex);
                na = base.getAction(actionId);

                /**
                 * First check if any one per page variable exists. If yes then
                 * reset that at the start the action execution.
                 */
                for (SubAction step : na.steps) {
                    // Every one-per-page variable is reset to "[0]" in the client before any step
                    // of the action runs.
                    String variableFromStep = step.onePerPageVariable;
                    if (variableFromStep != null) {
                        String actionJS = "var $" + variableFromStep + " = \"[0]\";";
                        client.evalAction(actionJS);
                    }
                }
                int saSize = na.steps.size();
                // subActionIndex is kept in a field so the catch block can tell which step was
                // running when it failed.
                subActionIndex = 0;
                while (subActionIndex < saSize) {
                    SubAction sa = na.steps.get(subActionIndex);

                    /**
                     * Now actually run the action.
                     */
                    String actionJS = sa.actionJS();
                    client.evalAction(actionJS);
                    base.stepsExecuted.incrementAndGet();
                    /**
                     * Increase step index so that next one could be run.
                     */
                    subActionIndex++;
                }
                // The state identity is the client's page hash taken after all steps of the action
                // have run.
                stateId = client.getPageHashCode();
                String inconsistent = createInconsistencyMessage(na, executionId, stateId);
                if (inconsistent != null) {
                    execution.addInconsistentAction(stateId, dataSetName, actionIndex, actionIds, inconsistent, mobileConfiguration.id);
                    inconsistencyAdded = true;
                }
                // API requests from the HAR are added only on the first visit in this execution
                // (timesVisited == 1); later visits pass false.
                int timesVisited = na.addTimesVisited(executionId, 1);
                String windowName = client.getWindowIdentifier();
                // With no title from the client, the name of the already known state is used when
                // one exists.
                if (windowName.equals(MobileManager.NoTitle)) {
                    NavigationState ns = base.getState(stateId);
                    if (ns != null) {
                        windowName = ns.name;
                    }
                }
                addValidations(windowName);

                JSONArray reqList = client.consumeHAR();
                int harSize = reqList.length();
                boolean addApiRequests = timesVisited == 1;
                for (int i = 0; i < harSize; i++) {
                    JSONObject reqRes = reqList.getJSONObject(i);
                    na.addRequestIfRequired(base, executionId, addApiRequests, reqRes);
                }
                /**
                 * Increase the action index so that next actions could be run.
                 */
                actionIndex++;
            }

            // delaySeconds is converted to milliseconds, so 2 gives a 2000 ms pause before the
            // final screen is read.
            Thread.sleep(base.delaySeconds * 1000);

            String windowName = client.getWindowIdentifier();
            String selectWindowName = "";
            // na here is the last action run, and the final state becomes its child for this
            // execution.
            na.addChildState(executionId, stateId);

            NavigationState ns = base.getState(stateId, windowName);
            ns.nameVariants.add(windowName);
            // A snapshot named after the state id is saved at most once per state per execution.
            if (base.visualHints) {
                if (!ns.hasVisualHint(executionId)) {
                    ns.addVisualHint(executionId, saveSnapshot(stateId + ".png"));
                }
            }
            if (ns.shouldAddFields()) {
                extractElements(selectWindowName, ns);
            }
            execution.addState(ns);
            boolean added = false;
            // With previous bindings, custom actions bound in bindingExecution are copied into
            // this execution. The HashSet makes each distinct action id queue only once, even if
            // several orders share it.
            if (execution.usePreviousBindings) {
                int preExeId = execution.bindingExecution;
                HashMap<Integer, HashMap<String, Integer>> caoActions = ns.getCustomActions(preExeId);
                HashSet<Integer> nextActions = new HashSet();
                for (Integer caoId : caoActions.keySet()) {
                    HashMap<String, Integer> customActions = caoActions.get(caoId);
                    if (customActions != null) {
                        for (String actionName : customActions.keySet()) {
                            int actionId = customActions.get(actionName);
                            nextActions.add(actionId);
                            ns.addCustomAction(executionId, caoId, actionName, actionId);
                        }
                    }
                }
                for (Integer actionId : nextActions) {
                    NavigationAction oldNa = base.getAction(actionId);
                    // Queues a new action from this state that reuses the old action's steps,
                    // extending the current actionIds path.
                    base.addAction(executionId, stateId, oldNa.presentSteps, oldNa.steps, actionIds, false);
                    added = true;
                }
            } else {
                // Without previous bindings, templates matching the state's fields create the
                // custom actions instead.
                ArrayList<CustomActionOrder> flows = execution.getTemplates(stateId, ns.fields, actionIds);
                if (flows != null) {
                    int orders = flows.size();
                    for (int i = 0; i < orders; i++) {
                        CustomActionOrder cao = flows.get(i);
                        if (execution.createCustomActionsFromBinding(ns, cao)) {
                            added = true;
                        }
                    }
                }
            }
            if (added) {
                execution.setCustomActionAdded(stateId);
            }
            /**
             * Returning true; as all the actions ran successfully
             */
            return true;

            /**
             * We handle two exceptional cases: error and exception.
             */
        } catch (Exception ex) {
            ex.printStackTrace();
            /**
             * In case of exception, if we did not already detected
             * inconsistency then add this failed action, so that this action
             * could run after this again.
             */
            if (!inconsistencyAdded) {
                // When every action finished and extraction then failed, actionIndex equals
                // totalActions and points past the end. It is stepped back so the failure names
                // the last action: with 3 actions it records index 2.
                if (totalActions == actionIndex) {
                    actionIndex--;
                }
                String message = "Error during execution: " + getFailureMessage(ex);
                execution.addFailedAction(dataSetName, actionIndex, actionIds, message, mobileConfiguration.id);

                String failedName = client.getWindowIdentifier();
                // When the client reports "No URL", the name of the current state is used instead,
                // if the screen has a known state.
                if (failedName.equals("No URL") && base.getState(stateId) != null) {
                    failedName = base.getState(stateId).name;
                }
                if (na != null && na.id > 1) {
                    ArrayList<SubAction> subActions = na.steps;

                    // After all steps complete, subActionIndex equals the step count; stepping
                    // back gives the last step, so 4 steps yield index 3.
                    if (subActions.size() == subActionIndex) {
                        subActionIndex--;
                    }

                    String stName = subActions.get(subActionIndex).smartTagName;

                }
            }
        } catch (Error e) {
            // Errors are rethrown with no failure recorded; the finally block still clears the
            // processing marker.
            throw e;
        } finally {
            /**
             * In case of error and exception also remove the name from
             * execution.
             */
            execution.removeProcessingAction(name);
        }

        // Reached only after a caught Exception, which tells the caller the run failed.
        return false;
    }

    /**
     * Sorts each client validation result by its error: null means success under the window name,
     * otherwise a failure carrying the current data set, action position and configuration id.
     */
    private void addValidations(String windowName) throws Exception {
        ArrayList<SmartTagValidationResult> stResults = client.getValidationResults();
        for (SmartTagValidationResult vr : stResults) {
            if (vr.error == null) {
                execution.addValidationSuccess(windowName, vr.validationName, vr.smartTagName, vr.type);
            } else {
                execution.addValidationFailure(windowName, vr.validationName, vr.smartTagName, dataSetName, actionIndex, actionIds, vr.error, mobileConfiguration.id, vr.type);
            }
        }
    }

    @Override
    public void teardown() throws Exception {
        client.close();
    }

    @Override
    protected void extractElements(String selectWindow, NavigationState ns) throws Exception {
        int stateId = ns.id;
        String stateName = ns.name;
        // Every element reported for the screen is parsed, filtered by type, and added to the
        // state's fields.
        JSONArray elementsJson = getAllElements();
        int elementsLength = elementsJson.length();
        ArrayList<SubAction> allFields = new ArrayList<>();
        boolean containsInput = false;
        String imagePath = null;
        String url = client.getWindowIdentifier();
        // "No URL" falls back to the state name, which then keys the snapshot file and the smart
        // tag statistics.
        if (url.equals("No URL")) {
            url = stateName;
        }
        if (base.visualHints) {
            // On iOS the device pixel ratio replaces base.scale before the snapshot, and
            // saveSmartTagVisualHint later uses that scale for element coordinates.
            if (MobileOS.iOS.toString().equals(base.platformName)) {
                base.scale = client.getDevicePixelRatio();
            }
            // File name joins the execution id and the URL's hash, so execution 7 gives
            // "7-<hash>.png".
            imagePath = saveSnapshot(executionId + "-" + url.hashCode() + ".png");
        }
        /**
         * Iterate over the input elements
         */
        for (int i = 0; i < elementsLength; i++) {
            JSONObject elementJson = elementsJson.getJSONObject(i);
            SubAction element = SubAction.fromJSON(elementJson);
            String type = element.type;
            // Every element, Prop included, joins the field list before the type checks.
            allFields.add(element);
            JSONArray rulesJson = null;
            // Prop elements stop here. Hover, Menu, Navigation and Noise elements only become
            // actions and are never counted as input or as smart tags.
            if (type.equals("Prop")) {
                continue;
            }
            if (type.equals("Hover") || type.equals("Menu")) {
                addAction(selectWindow, element, stateId);
                continue;
            }

            if (type.equals("Navigation") || type.equals("Noise")) {
                addAction(selectWindow, element, stateId);
                continue;
            }

            // Any one of these input types marks the whole state as containing input.
            if (type.equals("Action")
                    || type.equals("Text")
                    || type.equals("Select")
                    || type.equals("Radio")
                    || type.equals("Check")
                    || type.equals("Scroll")) {
                containsInput = true;
            }

            // rules is optional; when absent, null is passed on to the smart tag statistics.
            if (elementJson.has("rules")) {
                rulesJson = elementJson.getJSONArray("rules");
            }

            /**
             * Take note of smart tag.
             */
            if (element.smartTagName != null) {
                //take note of page width, scale and create a visual hints with location.
                if (base.visualHints) {
                    saveSmartTagVisualHint(element, url, imagePath);
                }

                execution.addSmartTagStatistics(element.smartTagName, url, rulesJson);
            }
        }
        ns.containsInput = containsInput;
        ns.addFields(allFields);
    }

    /**
     * The tag's hints map each URL to one image plus the rectangles of the tag on it. Coordinates
     * are scaled and truncated to int, and x is shifted by 10: with scale 2.0 and x 15.3 the
     * stored x is 40.
     */
    private void saveSmartTagVisualHint(SubAction element, String url, String imagePath) throws Exception {
        // The threads of one execution share its hint map and lists, so the execution is the lock,
        // as in its own synchronized methods.
        synchronized (execution) {
            double scale = base.scale;
            SmartTagStatistics s = execution.smartTags.get(element.smartTagName);
            Pair<String, ArrayList<Rectangle>> savedImage = s.visualHints.get(url);
            // Only the first hint for a URL creates the pair, so later calls keep that first image
            // path.
            if (savedImage == null) {
                savedImage = new Pair(imagePath, new ArrayList<Rectangle>());
                s.visualHints.put(url, savedImage);
            }
            int x = (int) (scale * element.x);
            int y = (int) (scale * element.y);
            int w = (int) (scale * element.w);
            int h = (int) (scale * element.h);
            Rectangle shape = new Rectangle(x + 10, y, w, h);
            // Rectangle equality compares position and size, so an identical box is stored once.
            if (!savedImage.second.contains(shape)) {
                savedImage.second.add(shape);
            }
        }
    }
}
