/*
 * Replays a recorded sequence of navigation actions in a browser through a DSManager client, then
 * records what the resulting pages contain. setup builds the client once, loads data-set variables
 * and turns on the features the blueprint type asks for; process replays each action's sub-steps
 * from actionIndex onward, then reads the page hash, validation results, network results and
 * captured requests. After the replay it inspects the open windows, stores each allowed page as a
 * state, extracts its elements and queues follow-up actions from earlier bindings or templates.
 * The execution object is shared with other threads and is used as the lock for visual-hint
 * updates; teardown closes the client.
 */
package com.peldaria.aitestgen.thread;

import com.peldaria.aitestgen.ActionHolder;
import com.peldaria.aitestgen.CustomActionOrder;
import com.peldaria.aitestgen.NavigationAction;
import com.peldaria.aitestgen.NavigationState;
import com.peldaria.aitestgen.SubAction;
import com.peldaria.aitestgen.WebBlueprint;
import com.peldaria.aitestgen.engine.DSManager;
import com.peldaria.aitestgen.execution.WebExecution;
import com.peldaria.blueprint.model.DataSet;
import com.peldaria.blueprint.model.SmartTagStatistics;
import com.peldaria.ds.client.FrameInfo;
import com.peldaria.ds.client.net.NeworkValidationResult;
import com.peldaria.ds.client.smarttags.SmartTagElement;
import com.peldaria.ds.client.smarttags.SmartTagValidationResult;
import com.peldaria.enterprise.util.Pair;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebExtractorThread extends BaseExtractorThread<WebBlueprint,WebExecution,DSManager> {
    /**
     * Set once a sub-step's script targets a frame, so that the next non-frame step first switches
     * back to the main frame; it keeps its value from one action to the next within a run.
     */
    private boolean insideFrame;

    public WebExtractorThread(WebBlueprint wb,ExtractorThreadManager theExtractor){
        super(wb,theExtractor);
    }

    public WebExtractorThread(WebBlueprint wb,ExtractorThreadManager theExtractor,ActionHolder ac){
        super(wb,theExtractor,ac);
    }

    @Override
    public void setup() throws Exception {
        // The client is built only on the first call, so later calls reuse the same browser
        // session and its variables.
        if(client==null){
            client = new DSManager("localhost",9090,base.browser,base.validBaseURLs,base.delaySeconds,execution.batch);
            client.setFileManager(base.getFileManager());
            DataSet ds = base.getDataSet(dataSetName);
            for(Map.Entry<String,String> step:ds.entrySet()){
                String value = step.getValue();
                // Under JsDPL, a value starting with "=" is a script: "=1+1" has the "=" removed
                // and "1+1" run, and the result replaces the value; every key is stored with a "$"
                // prefix.
                if(base.dplType.equals("JsDPL") && value.startsWith("=")){
                    value = value.substring(1);
                    value = base.jsDPL.execute(value);
                }
                System.out.println("Adding variable $"+step.getKey()+" "+value);
                client.put("$"+step.getKey(),value);
            }
            client.selectMainFrame();
            // With self-healing, the execution's healed smart-tag library is sent as JSON instead
            // of the stored library selected by stLibraryId.
            if(base.type.contains("Smarttags")){
                if(base.selfHealing) {
                    JSONObject stLibrary = execution.selfHealedSTL.toJSON();
                    client.enableSmartTags(stLibrary);
                }else {
                    client.enableSmartTags(base.stLibraries.get(execution.stLibraryId));
                }
            }
            if(base.type.contains("Tags")) client.enableTags();
            if(base.type.contains("Inputs")) client.enableInputs();
            if(execution.hasNWLibrary()) client.addNetworkLibrary(base.nwLibraries.get(execution.nwLibraryId));
            if(execution.hasValidations()) client.addValidationsWorkbench(base.validationsWorkbench.get(execution.validationsWorkbenchId));
        }
    }

    @Override
    protected boolean process() throws Exception {
        boolean inconsistencyAdded = false;
        NavigationAction na = null;
        int totalActions = actionIds.size();
        try {
            while(actionIndex < totalActions){
                int actionId = actionIds.get(actionIndex);
                na = base.getAction(actionId);
                // Each per-page variable is declared in the page as "[0]" before any step of the
                // action runs, so the steps can refer to it.
                for(SubAction step:na.steps){
                    String variableFromStep = step.onePerPageVariable;
                    if (variableFromStep != null) {
                        String actionJS = "var $"+variableFromStep+" = \"[0]\";";
                        client.evalAction(actionJS);
                    }
                }
                int saSize = na.steps.size();
                subActionIndex = 0;
                while(subActionIndex < saSize){
                    SubAction sa = na.steps.get(subActionIndex);
                    String actionJS = sa.actionJS();
                    // A frame step leaves the client inside that frame; the first following step
                    // without a frame prefix selects the main frame again before it runs.
                    if(actionJS.contains("frame(['")){
                        insideFrame = true;
                    }else if(insideFrame){
                        insideFrame = false;
                        client.selectMainFrame();
                    }
                    client.evalAction(actionJS);
                    base.stepsExecuted.incrementAndGet();
                    subActionIndex++;
                }
                stateId = client.getPageHashCode();
                // A non-null message means the page reached is inconsistent with this action; the
                // flag stops the catch block from also recording a failure.
                String inconsistent = createInconsistencyMessage(na,executionId,stateId);
                if(inconsistent != null){
                    execution.addInconsistentAction(stateId,dataSetName,actionIndex,actionIds,inconsistent);
                    inconsistencyAdded = true;
                }
                int timesVisited = na.addTimesVisited(executionId,1);
                String url = client.getWindowIdentifier();
                // When the client reports no URL, the name of the state already known for this
                // page hash is used instead, if there is one.
                if(url.equals(DSManager.NoURL)){
                    NavigationState ns = base.getState(stateId);
                    if(ns != null) url = ns.name;
                }
                addValidations(url);
                ArrayList<NeworkValidationResult> nwResults=client.getNetworkValidationResults();
                for(NeworkValidationResult vr:nwResults){
                    if(vr.valid){
                        execution.addNetworkValidationSuccess(url,vr.validationName,"");
                    }else{
                        execution.addNetworkValidationFailure(url,vr.validationName,"",dataSetName,actionIndex,actionIds,vr.error,-1);
                    }
                }
                JSONArray reqList = client.consumeHAR();
                int harSize = reqList.length ();
                // Captured requests are added as API requests only on the first visit of this
                // action in this execution; later visits pass false.
                boolean addApiRequests = timesVisited == 1;
                for(int i=0;i < harSize;i++) {
                    JSONObject reqRes = reqList.getJSONObject(i);
                    na.addRequestIfRequired(base,executionId,addApiRequests,reqRes);
                }
                actionIndex++;
            }
            // Waits delaySeconds before reading the window list; if reading it throws, the error
            // is ignored and the list counts as empty.
            Thread.sleep(base.delaySeconds*1000);
            int size = 0;
            ArrayList<JSONObject> windows = null;
            try{
                windows = client.getWindowsData();
                size = windows.size();
            }catch(Exception e){}
            // With no window data, a single entry holding the current window identifier stands in
            // for the list.
            if(size==0){
                windows = new ArrayList();
                JSONObject current = new JSONObject();
                current.put("href",client.getWindowIdentifier());
                windows.add(current);
            }
            // Only applied when several windows are reported. The loop walks backwards so removals
            // don't shift entries not yet checked. Example: ages of 500, 4000 and 1000 ms leave
            // two windows; if all are old, the list empties and no state is recorded.
            if(size>1){
                // drop windows reported 3 seconds ago or earlier
                size--;
                for(int i=size;i>=0;i--){
                    JSONObject json = windows.get(i);
                    long time = new Date().getTime()-json.getLong("date");
                    if(time>=3000L) windows.remove(i);
                }
                size = windows.size();
            }
            for(JSONObject json:windows){
                String url = json.getString("href");
                if(!base.allowDomain(url) || !base.allowURL(url)) continue;
                String selectWindowURL;
                // With several windows each one must be selected before hashing, and a window that
                // can't be selected is skipped; with one window nothing is selected and an empty
                // name goes to extractElements.
                if(size>1){
                    try{
                        client.selectWindow(url);
                        stateId = client.getPageHashCode();
                        selectWindowURL = url;
                    }catch(Exception e){
                        System.out.println("Could not select URL: "+url);
                        continue;
                    }
                }
                else {
                    selectWindowURL = "";
                    stateId = client.getPageHashCode();
                }
                na.addChildState(executionId,stateId);
                NavigationState ns = base.getState(stateId,url);
                ns.nameVariants.add(url);
                // Fields are extracted only when the state reports that it should take them.
                if(ns.shouldAddFields()){
                    extractElements(selectWindowURL,ns);
                }
                // At most one snapshot per state and execution.
                if(base.visualHints && !ns.hasVisualHint(executionId)){
                    ns.addVisualHint(executionId,saveSnapshot(stateId+".png"));
                }
                execution.addState(ns);
                boolean added = false;
                // Copies the custom actions bound in the earlier execution into this one; the set
                // keeps each action id once, so an action bound under several orders is added
                // once, with the current action path.
                if(execution.usePreviousBindings){
                    int preExeId = execution.bindingExecution;
                    HashMap<Integer,HashMap<String,Integer>> caoActions = ns.getCustomActions(preExeId);
                    HashSet<Integer> nextActions = new HashSet();
                    for(Integer caoId:caoActions.keySet()){
                        HashMap<String,Integer> customActions = caoActions.get(caoId);
                        if(customActions==null) continue;
                        for(String actionName:customActions.keySet()){
                            int actionId = customActions.get(actionName);
                            nextActions.add(actionId);
                            ns.addCustomAction(executionId,caoId,actionName,actionId);
                        }
                    }
                    for(Integer actionId:nextActions){
                        NavigationAction oldNa = base.getAction(actionId);
                        base.addAction(executionId,stateId,oldNa.presentSteps,oldNa.steps,actionIds,false);
                        added=true;
                    }
                }else{
                    // Templates matched by this state's hash come first; only when none match are
                    // those of the state's older binding id tried.
                    ArrayList<CustomActionOrder> flows = execution.getTemplates(stateId,ns.fields,actionIds);
                    if(flows.isEmpty()){
                        flows = execution.getTemplates(ns.getBindingIdOldTemplates(),ns.fields,actionIds);
                    }
                    if(!flows.isEmpty()){
                        int orders = flows.size();
                        for(int i=0;i < orders;i++){
                            CustomActionOrder cao = flows.get(i);
                            if(execution.createCustomActionsFromBinding(ns,cao)) added = true;
                        }
                    }
                }
                if(added) execution.setCustomActionAdded(stateId);
            }
            return true;
        }catch(Exception ex){
            ex.printStackTrace();
            if(!inconsistencyAdded){
                // A failure after every action has run leaves actionIndex one past the end; it is
                // moved back onto the last action. Example: 3 actions, error while reading
                // windows, index 3 becomes 2.
                if(totalActions == actionIndex) actionIndex--;
                String message = "Error during execution: " + getFailureMessage(ex);
                execution.addFailedAction(dataSetName,actionIndex,actionIds,message);
                String failedURL = client.getWindowIdentifier();
                // A page with no known state keeps "No URL".
                if(failedURL.equals(DSManager.NoURL) && base.getState(stateId)!=null) failedURL = base.getState(stateId).name;
                if(na!=null && na.id>1) {
                    ArrayList<SubAction> subActions = na.steps;
                    // Likewise a failure after all sub-steps ran points at the last step, whose
                    // smart tag, if any, is charged with the failure.
                    if(subActions.size()==subActionIndex)subActionIndex--;
                    String stName = subActions.get(subActionIndex).smartTagName;
                    if(stName!=null)
                        execution.addSmartTagFailure(stName,failedURL);
                }
            }
            return false;
        }finally{
            // Runs on success and on failure, so the thread is always removed from the execution's
            // processing list.
            execution.removeProcessingAction(name);
        }
    }

    private void addValidations(String url) throws Exception{
        // A result with no error counts as a success; otherwise the failure is stored with the
        // data set and action path.
        ArrayList<SmartTagValidationResult> stResults=client.getValidationResults();
        for(SmartTagValidationResult vr:stResults){
            if(vr.error==null){
                execution.addValidationSuccess(url,vr.validationName,vr.smartTagName,vr.type);
            }else{
                execution.addValidationFailure(url,vr.validationName,vr.smartTagName,dataSetName,actionIndex,actionIds,vr.error,null,vr.type);
            }
        }
    }

    @Override
    public void teardown() throws Exception {
        client.close();
    }

    /**
     * Keeps one image per URL for each smart tag (the first path seen) plus the distinct
     * rectangles of the tag on it. Coordinates are scaled by the device pixel ratio read in
     * extractElements and shifted 10 right. Example: scale 2, x=15, y=20, w=30, h=10 gives
     * Rectangle(40,40,60,20). Rectangle compares by value, so a repeated shape is not added twice.
     */
    private void saveSmartTagVisualHint(SubAction element,String url,String imagePath) throws Exception{
        // The threads of one execution share its hint map and lists, so the execution is the lock,
        // as in its own synchronized methods.
        synchronized(execution){
            double scale = base.scale;
            SmartTagStatistics s = execution.smartTags.get(element.smartTagName);
            Pair<String,ArrayList<Rectangle>> savedImage = s.visualHints.get(url);
            if(savedImage==null){
                savedImage = new Pair<>(imagePath,new ArrayList<>());
                s.visualHints.put(url,savedImage);
            }
            int x = (int)(scale * element.x);
            int y = (int)(scale * element.y);
            int w = (int)(scale * element.w);
            int h = (int)(scale * element.h);
            Rectangle shape = new Rectangle(x+10,y,w,h);
            if(!savedImage.second.contains(shape)){
                savedImage.second.add(shape);
            }
        }
    }

    @Override
    protected JSONArray getAllElements() throws Exception{
        client.selectMainFrame();
        JSONArray elementsJson = client.getAllElements();
        ArrayList<FrameInfo> validFrames = client.getValidIframesInfo();
        for(FrameInfo frame:validFrames){
            client.selectFrame(frame);
            // The prefix matches the "frame(['" test in process, so replaying such a name enters
            // the frame first. Example: path "0/1" and title Login give frame(['0/1', "Login"]).
            // and a name btn becomes frame(['0/1', "Login"]).btn. Double quotes in the title are
            // escaped.
            String framePath = "frame([\'"+frame.path+"\', \""+frame.title.replace("\"","\\\"")+"\"]).";
            JSONArray objects = client.getAllElements();
            // Frame elements are appended in reverse order. The object is rewritten after it is
            // added, and the array holds that same object, so the rewrite is what the caller gets.
            for(int i=objects.length();--i>=0;){
                JSONObject obj = objects.getJSONObject(i);
                elementsJson.put(obj);
                // Radio elements carry their names in values, so each value gets the prefix; other
                // types get it on name.
                if("Radio".equals(obj.getString("type"))){
                    JSONArray newValues = new JSONArray();
                    JSONArray values = obj.getJSONArray("values");
                    for(int j = values.length();--j>=0;){
                        newValues.put(framePath+values.getString(j));
                    }
                    obj.put("values",newValues);
                }else obj.put("name",framePath+obj.getString("name"));
            }
        }
        client.selectMainFrame();
        return elementsJson;
    }

    @Override
    protected void extractElements(String selectWindow,NavigationState ns) throws Exception{
        int stateId = ns.id;
        String stateName = ns.name;
        JSONArray elementsJson = getAllElements();
        int elementsLength = elementsJson.length();
        ArrayList<SubAction> allFields = new ArrayList<>();
        boolean containsInput = false;
        String url = client.getWindowIdentifier();
        if(url.equals(DSManager.NoURL)) url = stateName;
        String imagePath=null;
        if(base.visualHints){
            // The device pixel ratio is stored before any hint is saved, since
            // saveSmartTagVisualHint scales by it.
            base.scale=client.getDevicePixelRatio();
            imagePath = saveSnapshot(executionId+"-"+url.hashCode()+".png");
        }
        for(int i=0; i < elementsLength;i++){
            JSONObject elementJson = elementsJson.getJSONObject(i);
            SubAction element=SubAction.fromJSON(elementJson);
            final String type=element.type;
            if(element.smartTagName!=null){
                JSONArray rulesJson=null;
                if(elementJson.has("rules")) rulesJson = elementJson.getJSONArray("rules");
                if(base.visualHints) saveSmartTagVisualHint(element,url,imagePath);
                execution.addSmartTagStatistics(element.smartTagName,url,rulesJson);
                if(base.selfHealing){
                    SmartTagElement st = (SmartTagElement)execution.selfHealedSTL.smartTags.get(element.smartTagName);
                    execution.selfHealedSTL.selfHealSmartTag(st,rulesJson);
                }
            }
            // Every element, including Prop, becomes a field of the state; Prop elements never
            // produce actions or mark input.
            allFields.add(element);
            if(type.equals("Prop")) continue;
            if(type.equals("Hover") || type.equals("Menu")) addAction(selectWindow,element,stateId);
            else if(type.equals("Navigation") || type.equals("Noise")) {
                // Navigation and Noise elements become actions only when they have no href or the
                // href's domain is allowed.
                if(element.href==null||base.allowDomain(element.href)) addAction(selectWindow,element,stateId);
            }
            else if(type.equals("Action") || type.equals("Text") || type.equals("Select") || type.equals("Radio") || type.equals("Check")){
                containsInput=true;
            }
        }
        ns.containsInput = containsInput;
        ns.addFields(allFields);
    }
}
