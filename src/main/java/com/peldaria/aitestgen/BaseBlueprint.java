package com.peldaria.aitestgen;

import com.Ostermiller.util.ExcelCSVPrinter;
import com.peldaria.aitestgen.execution.Execution;
import com.peldaria.aitestgen.thread.BaseExtractorThread;
import com.peldaria.aitestgen.thread.ExtractorThreadManager;
import com.peldaria.blueprint.model.DataSet;
import com.peldaria.blueprint.model.ExecutionDetails;
import com.peldaria.blueprint.model.ExpectedReactions;
import com.peldaria.blueprint.model.FileDetails;
import com.peldaria.blueprint.model.ScriptHeader;
import com.peldaria.blueprint.model.SmartTagStatistics;
import com.peldaria.blueprint.model.TabHolder;
import com.peldaria.blueprint.persistence.JSONManager;
import com.peldaria.ds.client.DS3Request;
import com.peldaria.ds.client.DS3RequestConfig;
import com.peldaria.ds.client.net.NetworkLibrary;
import com.peldaria.ds.client.smarttags.SmartTagsLibrary;
import com.peldaria.ds.client.validations.ValidationsWorkbench;
import com.peldaria.ds.util.FileUtils;
import com.peldaria.ecb.graph.Node;
import com.peldaria.ecb.graph.PathFound;
import com.peldaria.ecb.logs.LogRequest;
import com.peldaria.ecb.pathfinding.GraphEnvironment;
import com.peldaria.ecb.pathfinding.PathFindingPredPrey;
import com.peldaria.ecb.pathfinding.ResourceMap;
import com.peldaria.ecb.similarity.LogRequestSimilarityScorer;
import com.peldaria.enterprise.tool.dpl.provided.JsDPL;
import com.peldaria.enterprise.util.Pair;
import com.peldaria.scenario.creator.ActionScript;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps actions, states, executions, requests and messages keyed by int id. Insertion-ordered maps
 * keep the JSON output in insertion order.
 */
@SuppressWarnings({"CallToPrintStackTrace", "UseOfSystemOutOrSystemErr"})
public abstract class BaseBlueprint {
   public static final JSONManager JSON_MANAGER = new JSONManager();

   public static final String WEB = "web";
   public static final String MOBILE = "mobile";

   public static final String SmartTags = "Smarttags";
   public static final String Tags = "Tags";
   public static final String Inputs = "Inputs";
   public static final String SmartTagsTags = "SmarttagsTags";

   // fromJSON rejects files with a lower version.
   public static final int CURRENT_VERSION = 300;
   public static final int OPEN_ACTIONID = 0;
   // getImageName uses this marker to detect images referenced relative to the blueprint folder.
   public static final String PATH = "{abp}/";
   public static final String DS = "{ds}/";
   public static final int MAXPREYS = 20;

   private final String blueprintType;
   public int version;
   public boolean prune;
   public long duration;
   private int lastActionId;
   public final AtomicInteger stepsExecuted;
   public int timesThreadStarted;
   public boolean visualHints;
   public boolean selfHealing;
   public boolean interactive;
   // Set on load to the file path without its extension; it is the source folder for images.
   public transient String blueprintPath;
   public int threads;
   public int delaySeconds;
   public String setupJS;
   public String dplType;
   public NavigationAction rootAction;
   public NavigationState blankState;
   public final ArrayList<String> validBaseURLs;
   public final HashSet<String> type;
   public final ArrayList<JSONObject> stLibraries;
   public final ArrayList<JSONObject> nwLibraries;
   public final ArrayList<JSONObject> validationsWorkbench;
   protected final HashMap<String, DataSet> dataSets;
   protected final BlueprintFilemanager filemanager;
   protected final HashMap<Integer, NavigationAction> actions;
   protected final HashMap<Integer, NavigationState> states;
   protected final HashMap<Integer, Execution> executions;
   protected final HashMap<Integer, DS3Request> requests;
   protected final transient DS3RequestConfig config;
   protected final HashMap<Integer, String> messages;
   protected transient ExtractorThreadManager extractor;


   // Runtime and temporal
   protected final transient HashMap<Integer, HashMap<String, ArrayList<Integer>>> actionsNames;
   // Round-robin order of running executions used by getNextAction.
   protected final transient ArrayList<Integer> executionsQueue;
   public transient final JsDPL jsDPL;

   //App graph
   protected transient final GraphEnvironment<LogRequest> graph;
   //Resolves request resources to graph nodes
   protected transient final ResourceMap resourceMap;

   //eCB Reporting fields
   public int reportStatusCode = 400;
   public int reportDuration = 2000;

   // Stays 1 unless the loaded file has "scale".
   public double scale;

   // Constructor
   protected BaseBlueprint(String mobileWeb) throws Exception {
      this.scale = 1;

      this.blueprintType = mobileWeb;
      this.version = CURRENT_VERSION;
      this.prune = true;
      this.stepsExecuted = new AtomicInteger();
      this.validBaseURLs = new ArrayList<>();
      this.type = new HashSet<>();
      this.stLibraries = new ArrayList<>();
      this.nwLibraries = new ArrayList<>();
      this.validationsWorkbench = new ArrayList<>();
      this.dataSets = new LinkedHashMap<>();
      this.actions = new LinkedHashMap<>();
      this.states = new LinkedHashMap<>();
      this.executions = new LinkedHashMap<>();
      this.requests = new LinkedHashMap<>();
      this.filemanager = new BlueprintFilemanager();
      this.config = new DS3RequestConfig();
      this.messages = new HashMap<>();
      this.actionsNames = new HashMap<>();
      this.executionsQueue = new ArrayList<>();
      this.jsDPL = new JsDPL();
      this.jsDPL.setup();

      this.graph = new GraphEnvironment<>();
      this.resourceMap = new ResourceMap(MAXPREYS);
   }

// Towards Blueprint creation

   /**
    * Extract the base URL of the given URL
    *
    * @param urlS - URL
    * @return The base URL of the given URL
    * @throws Exception if the URL cannot be parsed properly
    */
   public static String getBaseURL(String urlS) throws Exception {
      URL url = new URL(urlS);
      return url.getProtocol() + "://" + url.getHost() + (url.getPort() != -1
            && url.getPort() != url.getDefaultPort()
            ? ":" + url.getPort()
            : "");
   }

   /**
    * Gets the next Action ID
    *
    * @return The next action ID
    */
   public synchronized int getNextActionId() {
      // Pre-increment means the first id handed out is 1. Synchronization keeps ids distinct
      // across extractor threads.
      return ++this.lastActionId;
   }

   /**
    * Creates the root action.
    *
    * @param actionId - ID of the action
    * @return Returns the root action.
    */
   protected abstract NavigationAction createRootAction(int actionId);

   /**
    * Initializes the blueprint.
    * There is an OPEN Action
    * Then a Blank State
    * Then another Blank State
    * Then the JS action (creating initial State to start exploration)
    */
   protected void initialize() {
      //Add first action
      NavigationAction openAction =  //Open, System, No state
            NavigationAction.createBaseAction(OPEN_ACTIONID, "", "//Open", null);
      // addExecution reads this action back with actions.get(0) to link it to the blank state.
      this.actions.put(OPEN_ACTIONID, openAction);

      //Add first NavigationState
      int firstBlankStateId = OPEN_ACTIONID;
      // The first blank state shares id 0 with the open action. fromJSON restores blankState as
      // state 0.
      String firstBlankStateName = "Blank";
      this.blankState = NavigationState.createBaseState(firstBlankStateId, firstBlankStateName);
      this.states.put(firstBlankStateId, this.blankState);

      //Add second NavigationState
      int secondBlankStateId = OPEN_ACTIONID + 1;
      String secondBlankStateName = "Still Blank";
      NavigationState secondBlankState = NavigationState.createBaseState(secondBlankStateId,
            secondBlankStateName);
      this.states.put(secondBlankStateId, secondBlankState);

      // Create action to start script
      int actionId = this.getNextActionId();
      // A non-empty setupJS replaces the subclass default root action.
      if (this.setupJS != null && !this.setupJS.isEmpty())  //Add the JS
      {
         this.rootAction = NavigationAction.createBaseAction(actionId, this.setupJS, "js",
               "Custom");
      } else {                    // Add the default JS
         this.rootAction = this.createRootAction(actionId);
      }

      this.actions.put(actionId, this.rootAction);

      // A "Default" dataset always exists after initialization.
      this.addDataSet("Default");
   }

   /* Blueprint creation */

// *************** Threads methods ***************

   /**
    * Creates a Base Extractor Thread. Within this thread, the Actions will be extracted.
    *
    * @param holder - Holder for the actions and the executionId to filter.
    * @return A new Thread which will extract the Actions.
    */
   public abstract BaseExtractorThread createThread(ActionHolder holder);

   /**
    * Creates a Base Extractor Thread. Within this thread, the Actions will be extracted.
    *
    * @return A new Thread which will extract the Actions.
    */
   public abstract BaseExtractorThread createThread();

   /**
    * Start a new Extractor Thread.
    */
   private void startExtractor() {
      // The extractor is assigned before its thread starts, so status checks see it at once. Start
      // failures are only printed.
      this.extractor = new ExtractorThreadManager(this);
      new Thread() {
         @Override
         public void run() {
            try {
               extractor.start();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }.start();
   }

   /**
    * Verifies if the extractor has been stopped
    *
    * @return True if the extractor has stopped, otherwise returns False.
    */
   public synchronized boolean isExtractorStopped() {
      // An extractor must already have been created.
      return this.extractor.isStop();
   }

// *************** Executions methods ***************

   /**
    * Start all the executions that have been defined.
    */
   public void startExecutions() {
      for (int execId : this.executions.keySet()) {
         startExecution(execId);
      }
   }

   /**
    * Start a new execution.
    *
    * @param executionId - The id of the execution to start.
    */
   public void startExecution(int executionId) {
      Execution ex = this.executions.get(executionId);
      ex.startExecution();
      synchronized (this) {
         this.executionsQueue.add(executionId);
      }
      // A new extractor is started only when none exists or the previous one stopped.
      if (this.extractor == null || this.extractor.isStop()) {
         startExtractor();
      }

      //Start the timers for the blueprint and the execution
      createTimer((int) System.currentTimeMillis(), this.duration, true);
      createTimer(executionId, ex.duration, false);
   }

   /**
    * Stop an specific execution.
    *
    * @param executionId - ID of the execution to be stopped.
    */
   public void stopExecution(int executionId) {
      if (this.extractor != null && !this.extractor.isStop()) {
         this.extractor.stopExecution(executionId);
      }
      Execution ex = this.executions.get(executionId);
      ex.stopExecution();
      // Boxing to Object selects remove(Object), which removes the id value; an int would remove
      // by index. The lock is the one getNextAction holds while it reads and reorders the queue.
      synchronized (this) {
         this.executionsQueue.remove((Object) executionId);
      }
   }

   /**
    * Stop all the executions
    */
   public void stopAllExecutions() {
      for (int executionId : this.executions.keySet()) {
         stopExecution(executionId);
      }
   }

// *************** DataSet methods ***************

   /**
    * Adds a new DataSet with the given name.
    *
    * @param name - The name of the new DataSet.
    * @return A DataSet with the given name.
    */
   public DataSet addDataSet(String name) {
      DataSet ds = new DataSet();
      ds.name = name;
      // A dataset with the same name is replaced.
      this.dataSets.put(name, ds);
      return ds;
   }

   /**
    * Removes a Dataset based on its name.
    *
    * @param name - The name of the DataSet to remove.
    * @return True if the removal was successful, otherwise return false.
    */
   public boolean removeDataSet(String name) {
      return this.dataSets.remove(name) != null;
   }

   /**
    * Returns the DataSet related to the given name.
    *
    * @param name - Name of the DataSet to be returned.
    * @return DataSet which contains the given name. None if it is null.
    */
   public DataSet getDataSet(String name) {
      return this.dataSets.get(name);
   }

   /**
    * Returns a set of Strings which corresponds to the names of the DataSets.
    *
    * @return Returns a set of the names of the DataSets.
    */
   public Set<String> getDataSets() {
      // This is the live key view, so removing through it removes datasets.
      return this.dataSets.keySet();
   }

// *************** Actions methods ***************

   /**
    * Adds a new NavigationAction for a specific state in a given execution.
    *
    * @param executionId         - ID of the execution.
    * @param parentStateId       - ID of the parent (previous) state.
    * @param presentSubActions   - List of elements (buttons).
    * @param subActions          - List of elements (buttons).
    * @param previousActionIds   - List of action IDs required for the new created action to work.
    * @param fromStart           - Start to process this action from the beginning
    * @return A row containing the ID of this new state and an ArrayList containing the ID of the
    * actions previously done that will allow reaching.
    */
   public synchronized NavigationAction addAction(int executionId, int parentStateId,
         ArrayList<SubAction> presentSubActions,
         ArrayList<SubAction> subActions,
         ArrayList<Integer> previousActionIds, boolean fromStart) {
      //Check if the action is already present in the blueprint, and if it is not:
      //  Add this new action
      //Verify if the action is one time per app
      //Add the action to the state
      Execution exe = this.executions.get(executionId);
      NavigationState parentState = this.states.get(parentStateId);

      String actionJS = NavigationAction.createActionJS(subActions);    //send only fields (actions)
      String fullActionJS = actionJS;
      boolean hasPresentSteps = false;
      if (presentSubActions != null && !presentSubActions.isEmpty()) {
         String presentActionJS = NavigationAction.createActionJS(presentSubActions);
         // The duplicate key is the present-step JS followed by the action JS. fromJSON rebuilds
         // actionsNames with the same concatenation, so both places must build it the same way.
         fullActionJS = presentActionJS + actionJS;
         hasPresentSteps = true;
      }

      // This is the live list stored in actionsNames, not a copy; adding an id to it further down
      // registers the action for later duplicate checks in this execution.
      ArrayList<Integer> actionIdsWithSameJS = getActionsPerExecution(executionId, fullActionJS);

      // An action with the same full JS already exists in this execution. If every sub action is
      // once-per-app, the first registered action is only linked to the parent state, and nothing
      // new is created or queued. An empty subActions list counts as once-per-app.
      if (!actionIdsWithSameJS.isEmpty())    //Check if value is once per app
      {
         boolean oncePerApp = true;
         for (SubAction sa : subActions) {
            if (!sa.oncePerApp) {
               oncePerApp = false;
               break;
            }
         }
         if (oncePerApp)            //action only once per app
         {
            int actionId = actionIdsWithSameJS.get(0);
            parentState.addChildAction(executionId, actionId);
            return null;
         }
      }

      NavigationAction row = null;
      // Reuse across executions: the parent state's child actions are searched from executionId -
      // 1 down to 0, and the first match is reused. A reused match keeps its id, so executions
      // share one NavigationAction.
      if (executionId > 0) {
         int previousExecutionId = executionId - 1;
         for (int i = previousExecutionId; i >= 0; i--) {
            HashSet<Integer> childActions = parentState.getChildActions(i);
            if (childActions == null) {
               continue;
            }
            for (Integer actionId : childActions) {
               NavigationAction na = this.actions.get(actionId);
               // A stored action without present steps matches on its action JS alone. One with
               // present steps matches only when its present JS plus action JS equals the new full
               // JS.
               if (na.presentSteps.isEmpty()) {

                  if (!actionJS.equals(na.actionJS)) {
                     continue;
                  }

                  row = na;
               } else {
                  String oldPresentActionJS = NavigationAction.createActionJS(na.presentSteps);
                  if (!fullActionJS.equals(oldPresentActionJS + na.actionJS)) {
                     continue;
                  }

                  row = na;
               }

               break;
            }

            if (row != null) {
               break;
            }
         }
      }

      boolean added = false;
      int actionId;
      if (row != null) {        //Get the id of the row
         actionId = row.id;
      } else {                //Does not exists, create new NavigationAction
         // A new action hashes as its full JS, so an action this execution already took from this
         // state (the dedup key below) is not stored again.
         if (exe.isProcessedAction(parentStateId ^ fullActionJS.hashCode())) {
            return null;
         }
         // No match was found, so a new id is taken. Present steps and field counters are recorded
         // only for newly created actions.
         actionId = this.getNextActionId();
         row = new NavigationAction(actionId, subActions, actionJS);
         this.actions.put(actionId, row);
         ArrayList<SubAction> allSteps = new ArrayList<>();
         if (hasPresentSteps) {
            row.presentSteps.addAll(presentSubActions);
            allSteps.addAll(presentSubActions);
         }
         allSteps.addAll(subActions);
         for (SubAction sa : allSteps) {
            if (hasPresentSteps) {
               SubAction in = parentState.getField(sa.name, sa.type);
               if (in != null)
               {
                  in.incrementActionsCreated();
               }
            }
            sa.incrementActionsCreated();
            exe.addSmartTagActionCreated(sa.smartTagName);
            // Marking a used file as not deletable is what makes writeFilesContents export it.
            if (sa.type.equals("File")) {
               this.filemanager.getFD(sa.value).enableDelete = false;
            }
         }
         added = true;
      }

      if (!actionIdsWithSameJS.contains(actionId)) {
         actionIdsWithSameJS.add(actionId);
      }

      ArrayList<Integer> shortestPath = new ArrayList<>();
      shortestPath.addAll(previousActionIds);
      // The path is recorded for this execution even when the action was reused or is already
      // queued.
      row.addPath(executionId, shortestPath);

      // The dedup key combines the parent state id and the action's hash, so the same action
      // reached from the same state is queued at most once per execution, however many times it is
      // found.
      int actionHashcode = parentStateId ^ row.hashCode();
      if (!exe.isProcessedAction(actionHashcode)) {
         exe.addProcessedAction(actionHashcode);
         parentState.addChildAction(executionId, actionId);

         // The queued work item is the list of previous action ids followed by this action id.
         // fromStart selects the execution's to-start queue.
         ArrayList<Integer> unprocessedActionIds = new ArrayList<>();
         unprocessedActionIds.addAll(previousActionIds);
         unprocessedActionIds.add(actionId);
         if (fromStart) {
            exe.addUnprocessedActionToStart(unprocessedActionIds);
         } else {
            exe.addUnprocessedAction(unprocessedActionIds);
         }
         // Null is also returned when a reused action was linked and queued; only a newly created
         // and queued action is handed back.
         if (added) {
            return row;
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * Return a NavigationAction with the given ID.
    *
    * @param actionId - Action ID.
    * @return The action with the given ID.
    */
   public NavigationAction getAction(int actionId) {
      return this.actions.get(actionId);
   }

   /**
    * @return The set of action IDs
    */
   public Set<Integer> getActionIds() {
      return this.actions.keySet();
   }

   /**
    * @param executionId - The ID of the execution
    * @param actionJS    - Actions in JS format.
    * @return Returns a list of actions.
    */
   private ArrayList<Integer> getActionsPerExecution(int executionId, String actionJS) {
      // Creates the per-execution index and the per-JS list on first use, so the result is never
      // null. Callers mutate the returned list in place.
      HashMap<String, ArrayList<Integer>> actions = this.actionsNames.get(executionId);
      if (actions == null) {
         actions = new HashMap<>();
         this.actionsNames.put(executionId, actions);
      }
      ArrayList<Integer> actionIds = actions.get(actionJS);
      if (actionIds == null) {
         actionIds = new ArrayList<>();
         actions.put(actionJS, actionIds);
      }
      return actionIds;
   }

// *************** Execution full methods ***************

   /**
    * Gets the next Action for an agent to process.
    *
    * @param name - The name of the agent.
    * @return A row containing the ID of execution and an ArrayList containing IDs of actions that
    * will allow starters from a different state.
    */
   public synchronized Pair<Integer, ArrayList<Integer>> getNextAction(String name) {
      Pair<Integer, ArrayList<Integer>> result = null;
      //Get the next action based on the counters
      int size = this.executionsQueue.size();
      // Round robin over executions. The first execution in queue order that has work for this
      // agent is moved to the back. For example, with queue [0,1,2], if 0 has nothing and 1 yields
      // work, the queue becomes [0,2,1]. Removing inside the loop is fine because the loop breaks
      // right after. Returns null when no execution has work.
      for (int i = 0; i < size; i++) {
         int executionId = this.executionsQueue.get(i);
         Execution ex = this.executions.get(executionId);
         ArrayList<Integer> unprocessedActions = ex.getUnprocessedAction(name);
         if (unprocessedActions != null) {
            result = new Pair<>(ex.id, unprocessedActions);
            // The int index selects remove(int), which removes by position.
            this.executionsQueue.remove(i);
            this.executionsQueue.add(executionId);
            break;
         }
      }
      return result;
   }

   /**
    * Gets the next Action for an agent to process computed after startsWith path.
    *
    * @param executionId - ID of the current execution.
    * @param name        - The name of the agent.
    * @param startsWith  - The IDs of the actions the path starts with.
    * @return An ArrayList containing IDs of actions that will allow reaching a different state.
    */
   public synchronized ArrayList<Integer> getNextAction(int executionId, String name,
         ArrayList<Integer> startsWith) {
      Execution ex = this.executions.get(executionId);
      return ex.getUnprocessedAction(name, startsWith);
   }

   /**
    * Gets the next Action for an agent to process from the given state.
    *
    * @param executionId - ID of the current execution.
    * @param name        - The name of the agent.
    * @param stateId     - The ID of the state.
    * @return A row containing the ID of execution and an ArrayList containing IDs of actions that
    * will allow starters from a different state.
    */
   public synchronized Pair<Integer, ArrayList<Integer>> getNextAction(int executionId, String name,
         int stateId) {

      Execution ex = this.executions.get(executionId);
      return ex.getUnprocessedAction(name, stateId);
   }

// *************** States methods ***************

   /**
    * Adds a new NavigationState to the list of states.
    *
    * @param stateId   - ID of the new state.
    * @param stateName - Name of the new state.
    * @return A new NavigationState.
    */
   public synchronized NavigationState addState(int stateId, String stateName) {
      // A state with the same id is replaced.
      NavigationState navState = new NavigationState(stateId, stateName);
      this.states.put(stateId, navState);
      return navState;
   }

   /**
    * Return the state for the given ID. If the state does not exists, it creates and adds a new
    * NavigationState to the BaseBlueprint.
    *
    * @param stateId   - State ID.
    * @param stateName - State name.
    * @return The NavigationState.
    */
   public synchronized NavigationState getState(int stateId, String stateName) {
      // The name is used only when the state is created.
      if (!this.states.containsKey(stateId)) {    //Does not exists, create new NavigationState
         this.states.put(stateId, new NavigationState(stateId, stateName));
      }
      return this.states.get(stateId);
   }

   /**
    * Return the state for the given ID.
    *
    * @param stateId - State ID.
    * @return Return the state for the given ID.
    */
   public NavigationState getState(int stateId) {
      return this.states.get(stateId);
   }

   /**
    * @return A set of state IDs
    */
   public Set<Integer> getStateIds() {
      return this.states.keySet();
   }

// *************** Executions methods ***************

   /**
    * Adds a new Execution in the BaseBlueprint.
    *
    * @param name                - The name of the Execution.
    * @param usePreviousBindings - Use the bindings of an earlier execution.
    * @param bindingExecution    - ID of the execution whose bindings are used.
    * @param dataSetNames        - Names of the datasets.
    * @param useOneDataSet       - If there is only one dataset.
    * @param smartTagsLibrary    - A SmartTagsLibrary
    * @param networkLibrary      - A NetworkLibrary
    * @param validationWorkbench - A ValidationsWorkBench
    * @return A new constructed Execution.
    * @throws Exception If the datasets accessed does not exist.
    */
   public abstract Execution addExecution(String name, boolean usePreviousBindings, int bindingExecution,
         ArrayList<String> dataSetNames, boolean useOneDataSet,
         SmartTagsLibrary smartTagsLibrary, NetworkLibrary networkLibrary,
         ValidationsWorkbench validationWorkbench) throws Exception;

   /**
    * Registers an Execution in the BaseBlueprint.
    *
    * @param ex          - The Execution to register.
    * @param stL         - Smart Tags Library, may be null.
    * @param nwL         - Network Library, may be null.
    * @param validations - Validations Workbench, may be null.
    * @throws Exception If the libraries cannot be converted to JSON.
    */
   protected synchronized void addExecution(Execution ex, SmartTagsLibrary stL,
         NetworkLibrary nwL, ValidationsWorkbench validations) throws Exception {
      //Root sent to blank, nor children
      this.actions.get(0).addChildState(ex.id, this.blankState.id);    //first action, first state, no children

      //Add execution to list and root to current
      this.executions.put(ex.id, ex);
      // The root action becomes the blank state's child for this execution, and the one-element
      // path [root] is queued as its first work item.
      this.blankState.addChildAction(ex.id, this.rootAction.id);

      ArrayList<Integer> actionIds = new ArrayList<>();
      actionIds.add(this.rootAction.id);
      ex.addUnprocessedAction(actionIds);

      // Every dataset named by the execution must already exist. Marking it used is what makes
      // generateDPLContent include it.
      for (Object dataSet : ex.dataSetNames) {
         this.dataSets.get(dataSet).used = true;
      }

      if (stL != null) {
         // A library id is its index in the list before appending, so the first one gets 0. A null
         // library leaves the execution's id unchanged.
         int stLibraryId = this.stLibraries.size();
         this.stLibraries.add(stL.toJSON());
         ex.setSTLibraryId(stLibraryId);
      }

      if (nwL != null) {
         int nwLibraryId = this.nwLibraries.size();
         this.nwLibraries.add(nwL.toJSON());
         ex.setNWLibraryId(nwLibraryId);
      }

      if (validations != null) {
         int validationsWorkbenchId = this.validationsWorkbench.size();
         this.validationsWorkbench.add(validations.toJSON());
         ex.setValidationsWorkbenchId(validationsWorkbenchId);
      }
   }

   /**
    * Return the Execution related to the given execution ID.
    *
    * @param executionId - Execution ID.
    * @return The related Execution.
    */
   public Execution getExecution(int executionId) {
      return this.executions.get(executionId);
   }

   /**
    * @return Returns a set of execution IDs
    */
   public Set<Integer> getExecutionIds() {
      return this.executions.keySet();
   }

// *************** Requests methods ***************

   /**
    * Adds a new request to the corresponding list of requests.
    *
    * @param request - A DS3 request.
    * @throws Exception If the request cannot be read.
    */
   protected void addRequest(DS3Request request) throws Exception {
      //If existing, replace request only when the new one took longer, otherwise add
      int requestId = request.hashId();
      // Requests are keyed by hashId. On a duplicate, the copy with the larger "time" is kept, and
      // ties keep the existing one. Both payloads must be JSONObjects with an int "time".
      DS3Request current = this.requests.get(requestId);
      boolean add = true;
      if (current != null)            //request already exists, compare performance
      {
         //Test which duration is higher
         int durationA = ((JSONObject) current.payload).getInt("time");
         int durationB = ((JSONObject) request.payload).getInt("time");
         add = durationB > durationA;
      }

      if (add)
      {
         this.requests.put(requestId, request);
      }
   }

   /**
    * Returns the DS3Request related to the given ID.
    *
    * @param id - Request ID.
    * @return The DS3Request related to the given ID.
    */
   public DS3Request getRequest(int id) {
      return this.requests.get(id);
   }

   /**
    * @return Returns a set of request IDs
    */
   public Set<Integer> getRequestIds() {
      return this.requests.keySet();
   }

// *************** Messages methods ***************

   /**
    * Add a message.
    *
    * @param message - The message to add.
    * @return The message ID.
    */
   public synchronized int addMessage(String message) {
      int messageId = message.hashCode();   //a repeated message is stored only once
      this.messages.put(messageId, message);
      return messageId;
   }

   /**
    * Return a message for the given message ID.
    *
    * @param messageId - Given message ID.
    * @return The related message.
    */
   public String getMessage(int messageId) {
      return this.messages.get(messageId);
   }

// *************** Stats methods ***************

   /**
    * Return the number of currently running threads.
    *
    * @return Returns the number of currently running threads.
    */
   private int getCurrentThreads() {
      // Reports 0 before any extractor exists.
      return this.extractor == null ? 0 : this.extractor.runningThreads();
   }

   /**
    * Return the number of current failing actions.
    *
    * @return Returns the number of current failing actions.
    */
   public int getFailingActions() {
      int result = 0;
      for (Execution exe : this.executions.values()) {
         result += exe.getFailedActionsCount();
      }
      return result;
   }

   /**
    * Return the number of current unprocessed actions.
    *
    * @return Returns the number of current unprocessed actions.
    */
   public int getUnprocessedActionsCount() {
      int result = 0;
      for (Execution ex : this.executions.values()) {
         result += ex.getUnprocessedActionsCount();
      }
      return result;
   }

   /**
    * Return the number of states.
    *
    * @return The number of states.
    */
   public int getStatesCount() {
      return this.states.size();
   }

   /**
    * Return the number of actions.
    *
    * @return The number of actions.
    */
   public int getActionsCount() {
      return this.actions.size();
   }

   public String getStatus() {
      StringBuilder sb = new StringBuilder();
      // An extractor must already exist. Each thread's stack is listed.
      sb.append("Total threads ").append(this.extractor.currentThreads.size()).append("\n");
      for (BaseExtractorThread e : this.extractor.currentThreads) {
         for (StackTraceElement es : e.getStackTrace()) {
            sb.append("    ").append(es).append("\n");
         }
      }
      return sb.toString();
   }

   public int getTotalStepsCount() {
      int result = 0;
      for (NavigationAction na : this.actions.values()) {
         result += na.steps.size();
      }
      return result;
   }

   /**
    * Return if there is remaining actions to process.
    *
    * @return If there is more actions to be processed
    */
   public boolean areThereUnprocessedActions() {
      // The first execution with unprocessed actions decides alone. A single-dataset execution
      // counts only while runtime datasets remain.
      boolean result = false;
      for (Execution ex : this.executions.values()) {
         if (!ex.unprocessedActionsEmpty()) {
            if (ex.useOneDataSet) {
               result = !ex.runTimeDatasets.isEmpty();
            } else {
               result = true;
            }
            break;
         }
      }
      return result;
   }

   /**
    * Is there running executions?
    *
    * @return If there is running executions.
    */
   public boolean areThereRunningExecutions() {
      boolean result = false;
      for (Execution ex : this.executions.values()) {
         if (ex.isRunning()) {
            result = true;
            break;
         }
      }
      return result;
   }

// *************** ScanParameters methods ***************

   /**
    * Include all the specific scan parameters to the JSON Object.
    *
    * @param json - JSON Object.
    * @throws Exception If the JSON cannot be used for this function.
    */
   protected abstract void specificScanParameters(JSONObject json) throws Exception;

   /**
    * Returns the JSON object with all the specific scan parameters as well.
    *
    * @return The common MOBILE and WEB scan parameters.
    * @throws Exception     If the JSON cannot be used for this function.
    */
   public JSONObject getScanParameters() throws Exception {
      JSONObject json = new JSONObject();
      json.put("prune", this.prune);
      // The key is absent, rather than false, when there are no workbenches.
      if (!this.validationsWorkbench.isEmpty()) {
         json.put("validationsW", true);
      }
      json.put("visualHints", this.visualHints);
      json.put("selfHealing", this.selfHealing);
      json.put("interactive", this.interactive);

      // Entries are joined with a trailing comma, so ["a","b"] gives "a,b,".
      int validSize = this.validBaseURLs.size();
      StringBuilder sbValid = new StringBuilder();
      for (int i = 0; i < validSize; i++) {
         sbValid.append(this.validBaseURLs.get(i)).append(",");
      }
      json.put("validDomains", sbValid.toString());

      String scanType = "";
      // SmartTags with Tags takes precedence over SmartTags with Inputs. Without SmartTags the
      // type is always "Tags".
      if (this.type.contains(SmartTags) && this.type.contains(Tags)) {
         scanType = SmartTagsTags;
      } else if (this.type.contains(SmartTags) && this.type.contains(Inputs)) {
         scanType = "SmarttagsInputs";
      } else if (this.type.contains(SmartTags)) {
         scanType = SmartTags;
      } else {
         scanType = Tags;
      }
      json.put("scanType", scanType);
      json.put("setupJS", this.setupJS);
      json.put("dplType", this.dplType);

      //Add files details and filenames
      JSONArray jsonFiles = new JSONArray();
      for (FileDetails element : this.filemanager.values()) {
         jsonFiles.put(element.uiToJSON());
      }
      json.put("files", jsonFiles);
      // Subclass parameters are added last and may replace common keys.
      specificScanParameters(json);
      return json;
   }

// *************** Execution Details methods ***************

   /**
    * Return all the details of the Blueprint.
    *
    * @return The global details of the application.
    */
   public ExecutionDetails getGlobalDetails() {
      ExecutionDetails details = new ExecutionDetails();
      // Subtracts the two blank states created by initialize. A fresh blueprint therefore reports
      // 0 pages.
      details.totalPages = this.states.size() - 2;
      // Subtracts the open action, so a fresh blueprint reports 1 action, the root.
      details.totalActions = this.actions.size() - 1;
      details.unprocessedActions = getUnprocessedActionsCount();
      details.running = areThereRunningExecutions();
      details.activeThreads = getCurrentThreads();
      details.dplType = this.dplType;
      return details;
   }

   /**
    * Return the details of each execution. These details are described under the object
    * ExecutionDetails.
    *
    * @return A mapping of the details per execution ID
    */
   public HashMap<Integer, ExecutionDetails> getExecutionsDetails() {
      HashMap<Integer, ExecutionDetails> details = new HashMap<>();
      for (int executionId : this.executions.keySet()) {
         ExecutionDetails ed = this.executions.get(executionId).getExecutionDetails();
         details.put(executionId, ed);
      }

      //Then add the threads with url information
      if (this.extractor != null) {
         // The extractor adds its per-thread URL details into the same map.
         this.extractor.getURLThreadsExecutionDetails(details);
      }
      return details;
   }

// *************** End common methods ***************
/* Utility functions */

   public static int generateId(ArrayList<NavigationAction> possible, StringBuilder sb) {
      // The buffer is cleared for reuse, and the same action JS sequence always gives the same id.
      if (sb.length() > 0) {
         sb.setLength(0);
      }
      for (NavigationAction na : possible) {
         sb.append(na.actionJS);
      }
      return sb.toString().hashCode();
   }

   public static boolean scriptContainsScript(ArrayList<NavigationAction> bigScript, 
         ArrayList<NavigationAction> smallScript) {
      if (bigScript.size() <= smallScript.size()) {
         return false;
      }
      for (int i = 0; i < smallScript.size(); i++) {
         if (!bigScript.get(i).actionJS.equals(smallScript.get(i).actionJS)) {
            return false;
         }
      }
      return true;
   }
/* Content extraction and script generation */

   /**
    * Creates actions of an execution.
    *
    * @param executionId - The ID of the execution from which the actions will be extracted.
    * @param fileType    - The extension given to the file.
    * @return A list of all script contents per file.
    */
   public ArrayList<Pair<String, byte[]>> traverse(int executionId, String fileType) {
      Execution ex = this.executions.get(executionId);
      return ex.createActions(this.actions.values(), fileType);
   }
/* eCB methods to create app graph */

   public void generateAppGraph() throws JSONException {
      this.resourceMap.clear();
      System.out.println("Generating graph and requests resourceMap size:" + this.resourceMap.size());
      HashMap<Integer, Node<LogRequest>> actionsNodes = new HashMap<>();

      for (NavigationAction nav : this.actions.values()) {
         Node<LogRequest> node = new Node<>(nav, nav.id);
         graph.addNode(node);
         actionsNodes.put(nav.id, node);
         //last requests from the navigationAction are added to the corresponding node
         HashSet<Integer> naRequests = nav.requestList.get(0);
         if (naRequests != null) {
            for (Integer requestId : naRequests) {
               DS3Request dsrequest = this.requests.get(requestId);
               String url = ((JSONObject) dsrequest.payload).getJSONObject("request").getString("url");
               LogRequest lr = new LogRequest(url, dsrequest.getMethod(), dsrequest.getHint());
               resourceMap.addResource(lr);
               node.addResource(lr);
            }
         }
         //The graph root must be the initial action, NavigationAction with id 1
         if (nav.id == 1) {
            this.graph.setRoot(node);
         }
      }

      // Destinations!
      for (Node<LogRequest> log : this.graph.getNodes()) {
         NavigationAction na = (NavigationAction) log.getElement();
         ExpectedReactions er = na.getChildStates(0);
         for (Integer stateId : er.states.keySet()) {
            HashSet<Integer> childActions = this.states.get(stateId).getChildActions(0);
            if (childActions != null) {
               for (Integer actionId : childActions) {
                  Node<LogRequest> childNode = actionsNodes.get(actionId);
                  log.addDestination(childNode);
               }
            }
         }
      }
   }

//Entry point to get steps from the eCB algorithm
   public ArrayList<ActionScript> ecb(ArrayList<LogRequest> urlMethodHintArray) throws Exception {
      // Uses 0.5 as the default minimum similarity.
      return ecb(urlMethodHintArray, 0.5);
   }

   public ArrayList<ActionScript> ecb(ArrayList<LogRequest> urlMethodHintArray,
         double minSimilarity) throws Exception {
      ArrayList<ActionScript> paths = new ArrayList<>();
      PathFindingPredPrey<LogRequest> pf = new PathFindingPredPrey<>(minSimilarity, 20,
            new LogRequestSimilarityScorer());
      ArrayList<PathFound<LogRequest>> partitions = pf.getBestPath(this.graph, urlMethodHintArray,
            this.resourceMap);

      // Each path found becomes one ActionScript of action ids in path order, with the path's
      // resource counts.
      for (PathFound<LogRequest> path : partitions) {
         ActionScript steps = new ActionScript();
         for (Node<LogRequest> node : path.nodes) {
            Integer id = node.getId();            //Gets the action id
            steps.add(id);
         }

         steps.ignoreResourcesCount = path.ignoredResourcesCount;
         steps.resourcesCount = path.resourcesCount;

         paths.add(steps);
      }

      return paths;
   }
/* Report generation */

   public HashSet<Integer> getAllStatusCodes() {
      HashSet<Integer> values = new HashSet<>();
      for (Integer requestId : this.requests.keySet()) {
         DS3Request req = this.requests.get(requestId);
         // Payloads without a readable response status are skipped.
         try {
            JSONObject requestResponse = (JSONObject) req.payload;
            JSONObject response = requestResponse.getJSONObject("response");
            values.add(response.getInt("status"));
         } catch (Exception e) {
         }
      }
      return values;
   }

   public ArrayList<TabHolder> getRequestsWithStatusCode(int status, int executionId) throws Exception {
      ArrayList<TabHolder> selectedRequests = new ArrayList<>();
      for (Integer requestId : this.requests.keySet()) {
         DS3Request req = this.requests.get(requestId);
         JSONObject requestResponse = (JSONObject) req.payload;
         JSONObject request = requestResponse.getJSONObject("request");
         JSONObject response = requestResponse.getJSONObject("response");

         int responseCode = response.getInt("status");
         if (responseCode == status) {
            String method = request.getString("method");
            String url = request.getString("url");
            int duration = requestResponse.getInt("time");
            TabHolder th = new TabHolder();
            th.requestId = requestId;
            th.url = url;
            th.method = method;
            th.responseCode = responseCode;
            th.duration = duration;

            ArrayList<Integer> actionIds = new ArrayList<>();
            // Collects each action that recorded this request in the execution, once.
            for (NavigationAction na : this.actions.values()) {
               if (na.containsRequest(executionId, requestId) && !actionIds.contains(na.id)) {
                  actionIds.add(na.id);
               }
            }
            th.actionIds = actionIds;

            //Keep the list sorted by url, equal urls go after the existing one
            int size = selectedRequests.size();
            int i;
            for (i = 0; i < size; i++) {
               int value = url.compareTo(selectedRequests.get(i).url);
               if (value < 0) {
                  break;
               } else if (value == 0) {
                  i++;
                  break;
               }
            }
            if (i == size) {
               selectedRequests.add(th);
            } else {
               selectedRequests.add(i, th);
            }
         }
      }
      return selectedRequests;
   }

   public ArrayList<TabHolder> getSmokeTestRequests(int status, int executionId) throws Exception {
      // This call also stores the threshold used later by getRequestsCount and written by
      // getTemplateJSON.
      this.reportStatusCode = status;
      ArrayList<TabHolder> selectedRequests = new ArrayList<>();
      for (Integer requestId : this.requests.keySet()) {
         DS3Request req = this.requests.get(requestId);
         JSONObject requestResponse = (JSONObject) req.payload;
         JSONObject request = requestResponse.getJSONObject("request");
         JSONObject response = requestResponse.getJSONObject("response");

         int responseCode = response.getInt("status");
         if (responseCode >= this.reportStatusCode) {
            String method = request.getString("method");
            String url = request.getString("url");
            int duration = requestResponse.getInt("time");
            TabHolder th = new TabHolder();
            th.requestId = requestId;
            th.url = url;
            th.method = method;
            th.responseCode = responseCode;
            th.duration = duration;

            ArrayList<Integer> actionIds = new ArrayList<>();
            for (NavigationAction na : this.actions.values()) {
               if (na.containsRequest(executionId, requestId) && !actionIds.contains(na.id)) {
                  actionIds.add(na.id);
               }
            }
            th.actionIds = actionIds;

            int size = selectedRequests.size();
            int i;
            for (i = 0; i < size; i++) {
               // Keeps the list ascending by status code. A new request goes after existing equal
               // codes.
               if (responseCode < selectedRequests.get(i).responseCode) {
                  break;
               }
            }
            if (i == size) {
               selectedRequests.add(th);
            } else {
               selectedRequests.add(i, th);
            }
         }
      }
      return selectedRequests;
   }

   public ArrayList<TabHolder> getResponseTimesRequests(int milliseconds, int executionId) throws Exception {
      // This call also stores the threshold, in milliseconds, used later by getRequestsCount and
      // written by getTemplateJSON.
      this.reportDuration = milliseconds;
      ArrayList<TabHolder> selectedRequests = new ArrayList<>();
      for (Integer requestId : this.requests.keySet()) {
         DS3Request req = this.requests.get(requestId);
         JSONObject requestResponse = (JSONObject) req.payload;
         JSONObject request = requestResponse.getJSONObject("request");
         JSONObject response = requestResponse.getJSONObject("response");

         int duration = requestResponse.getInt("time");
         if (duration >= this.reportDuration) {
            String method = request.getString("method");
            String url = request.getString("url");
            int responseCode = response.getInt("status");
            TabHolder th = new TabHolder();
            th.requestId = requestId;
            th.url = url;
            th.method = method;
            th.responseCode = responseCode;
            th.duration = duration;

            ArrayList<Integer> actionIds = new ArrayList<>();
            for (NavigationAction na : this.actions.values()) {
               if (na.containsRequest(executionId, requestId) && !actionIds.contains(na.id)) {
                  actionIds.add(na.id);
               }
            }
            th.actionIds = actionIds;

            int size = selectedRequests.size();
            int i;
            for (i = 0; i < size; i++) {
               // Keeps the list ascending by duration. A new request goes after existing equal
               // durations.
               if (duration < selectedRequests.get(i).duration) {
                  break;
               }
            }
            if (i == size) {
               selectedRequests.add(th);
            } else {
               selectedRequests.add(i, th);
            }
         }
      }
      return selectedRequests;
   }

   public Pair<Integer, Integer> getRequestsCount() throws Exception {
      int failedRequests = 0, slowRequests = 0;
      for (Integer requestId : this.requests.keySet()) {
         DS3Request req = this.requests.get(requestId);
         JSONObject requestResponse = (JSONObject) req.payload;
         JSONObject response = requestResponse.getJSONObject("response");

         int responseCode = response.getInt("status");
         int duration = requestResponse.getInt("time");

         // Thresholds default to 400 and 2000 ms until a report call changes them. One request can
         // count as both failed and slow.
         if (responseCode >= this.reportStatusCode) {
            ++failedRequests;
         }

         if (duration >= this.reportDuration) {
            ++slowRequests;
         }
      }

      return new Pair<>(failedRequests, slowRequests);
   }
/* Script export */

   public abstract void headerJS(ScriptHeader data, StringBuilder str);

   @SuppressWarnings("rawtypes")
   public abstract void headerDS(ScriptHeader data, ArrayList steps);

   // A trailing comma becomes the newline, so "a,b," becomes "a,b\n". Text already ending in a
   // newline, and an empty builder, are left unchanged.
   public static void addNewLineAtEnd(StringBuilder sb) {
      final int position = sb.length() - 1;
      if (position > -1) {
         final char last = sb.charAt(position);
         if (last != '\n') {
            if (last == ',') {
               sb.setCharAt(position, '\n');
            } else {
               sb.append("\n");
            }
         }
      }
   }

   // Quotes the value by Excel CSV rules. On an I/O error the raw value is returned unquoted.
   private static String getCSVvalue(String value) {
      try {
         Writer writer = new StringWriter();
         final ExcelCSVPrinter printer = new ExcelCSVPrinter(writer);
         printer.write(value);
         return writer.toString();
      } catch (IOException ex) {
         ex.printStackTrace();
         return value;
      }
   }

   public String generateDPLContent() {
      //Merge all datasets into a unique one.
      StringBuilder sbVariables = new StringBuilder();
      StringBuilder sbValues = new StringBuilder();
      // Output is CSV: a header of the variable names of all used datasets, in first-seen order,
      // then one row per used dataset.
      ArrayList<String> variables = new ArrayList<>();
      HashMap<String, ArrayList<String>> values = new HashMap<>();
      //Collect the variable names of the used datasets
      for (String dataSetName : this.dataSets.keySet()) {
         DataSet ds = this.dataSets.get(dataSetName);
         if (ds.used) {
            values.put(dataSetName, new ArrayList<>());
            for (String name : ds.keySet()) {
               if (!variables.contains(name)) {
                  variables.add(name);
                  sbVariables.append(name).append(",");
               }
            }
         }
      }

      for (String name : variables) {
         // values is a HashMap, so dataset rows follow hash order, but within a row the values
         // follow the variables order. A variable missing from a dataset yields an empty cell.
         for (String dataSetName : values.keySet()) {
            String variableValue = this.dataSets.get(dataSetName).get(name);
            if (variableValue == null) {
               variableValue = "";
            }
            values.get(dataSetName).add(getCSVvalue(variableValue));
         }
      }
      //for every action generate a index count for the onePerPageUnique field
      for (NavigationAction na : this.actions.values()) {
         for (SubAction in : na.steps) {
            // Each distinct one-per-page variable adds a column whose value is "[0]" in every row,
            // placed after the dataset columns.
            if (in.onePerPageVariable != null && !variables.contains(in.onePerPageVariable)) {
               sbVariables.append(in.onePerPageVariable).append(",");
               sbValues.append("[0]").append(",");
               variables.add(in.onePerPageVariable);
            }
         }
      }

      if (this.blueprintType.equals(MOBILE)) {
         ((MobileBlueprint) this).addMobileVariables(sbVariables);
      }
      addNewLineAtEnd(sbVariables);

      // Captured before the merge loop reuses sbValues, and the trailing comma is dropped. For
      // example, "[0],[0]," becomes "[0],[0]".
      String onePerPageContent = "";
      if (sbValues.length() > 0) {
         onePerPageContent = sbValues.substring(0, sbValues.length() - 1);
      }

      //Merge values
      for (ArrayList<String> dataSetValues : values.values()) {
         sbValues.setLength(0);
         for (String variableValue : dataSetValues) {
            sbValues.append(variableValue).append(",");
         }
         sbValues.append(onePerPageContent);
         if (this.blueprintType.equals(MOBILE)) {
            ((MobileBlueprint) this).addMobileValues(sbValues);
         }
         // With a dataset {user:a} and one page variable v, the result is "user,v\na,[0]\n".
         // Without the page variable the row ends "a\n".
         addNewLineAtEnd(sbValues);
         sbVariables.append(sbValues.toString());
      }
      return sbVariables.toString();
   }

   public ArrayList<String> writeFilesContents(String folder) {
      ArrayList<String> result = new ArrayList<>();
      for (Map.Entry<String, FileDetails> pair : this.filemanager.entrySet()) {
         FileDetails fd = pair.getValue();
         // Only files marked non-deletable, which addAction does for used File fields, are
         // written.
         if (!fd.enableDelete) {
            try {
               // The name is appended to folder as text, so folder needs its trailing separator.
               File target = new File(folder + fd.name);
               // Names resolving outside the folder, such as "../x", throw here. The error is
               // printed and the loop continues with the next file.
               if (!isInsideFolder(folder, target)) {
                  throw new IOException("File is not inside the folder: " + fd.name);
               }
               try (FileOutputStream fos = new FileOutputStream(target)) {
                  fos.write(fd.content);
                  // A name is reported only after its content was written.
                  result.add(fd.name);
               }
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }
      return result;
   }

   private static boolean isInsideFolder(String folder, File target) throws IOException {
      // An empty folder means the current directory. The separator is appended so "/data/app" does
      // not match "/data/app2/x".
      String base = new File(folder.isEmpty() ? "." : folder).getCanonicalPath();
      if (!base.endsWith(File.separator)) {
         base = base + File.separator;
      }
      return target.getCanonicalPath().startsWith(base);
   }

   /**
    * Very important to allow valid domains.
    *
    * @param url - the url retrieved from the actual script
    * @return true if the url is valid.
    */
   public boolean allowDomain(String url) {

      boolean result = false;
      if (this.blueprintType.equals(WEB)) {
         try {
            String domain = getBaseURL(url);
            for (String host : this.validBaseURLs) {
               //validity
               if (host.equals(domain)) {
                  result = true;
                  break;
               }
            }
         } catch (Exception ignore) {
         }
      } else {
         //In mobile every domain is allowed only when no valid domains are set.
         if (this.validBaseURLs.isEmpty()) {
            result = true;
         }
      }

      return result;
   }

   public void createTimer(final int key, final long duration,
         final boolean blueprintOrExecution) {
      new Thread(new Runnable() {
         @Override
         public void run() {
            long startTime = System.currentTimeMillis();
            // When nothing is running at start, the thread ends without touching any duration.
            // While running it updates roughly once per second.
            boolean run = blueprintOrExecution ?
                  areThereRunningExecutions() :
                  executions.get(key).isRunning();
            while (run) {
               // Elapsed time is added to the duration present when the timer started, so time
               // accumulates across restarts. For example, a stored 5000 becomes 8000 after 3 s of
               // running.
               long runningTime = System.currentTimeMillis() - startTime + duration;
               if (blueprintOrExecution) {
                  BaseBlueprint.this.duration = runningTime;
               } else {
                  Execution ex = BaseBlueprint.this.executions.get(key);
                  ex.duration = runningTime;
               }
               try {
                  Thread.sleep(1000);
               } catch (Exception ignore) {
               }
               run = blueprintOrExecution ?
                     areThereRunningExecutions() :
                     executions.get(key).isRunning();
            }
         }
      }).start();
   }

   protected static boolean getImageName(String imagePath,
         ArrayList<String> imageNames, ArrayList<String> previous) {
      boolean added = false;
      if (imagePath != null) {
         // The name after the last '/' is used, else after the last '\'. A path with neither is
         // used whole. False is returned only for a null path.
         int lastSlash = imagePath.lastIndexOf('/');
         if (lastSlash == -1) {
            lastSlash = imagePath.lastIndexOf('\\');
         }
         String fileName = imagePath.substring(lastSlash + 1);
         imageNames.add(fileName);
         // Images still referenced relative to the blueprint folder
         if (imagePath.contains(PATH)) {
            previous.add(fileName);
         }
         added = true;
      }
      return added;
   }

   public void getAllImageNames(ArrayList<String> imageNames, ArrayList<String> previous) {
      for (Execution<?> ex : this.executions.values()) {
         // For the Execution's NavigationStates
         for (NavigationState ns : this.states.values()) {
            String visualHintPath = ns.visualHints.get(ex.id);
            if (visualHintPath != null) {
               if (!getImageName(visualHintPath, imageNames, previous)) {
                  System.out.println("COULD NOT GET IMAGE FOR: " + ns.id + " IN EXECUTION: " + ex.name);
               }
            }
         }

         // For the Execution's SmartTags
         for (SmartTagStatistics s : ex.smartTags.values()) {
            for (String url : s.visualHints.keySet()) {
               getImageName(s.visualHints.get(url).first, imageNames, previous);
            }
         }
      }
   }

   protected static String canonicalizeImagePath(String folder, String imagePath) throws IOException {
      String canonical = null;
      if (imagePath != null) {
         // The name after the last '/' is resolved inside folder as an absolute canonical path.
         // Null stays null.
         int lastSlash = imagePath.lastIndexOf('/');
         File path = new File(folder, imagePath.substring(lastSlash + 1));
         canonical = path.getCanonicalPath();
      }
      return canonical;
   }

   public void canonicalizeAllImagePaths(String folder) throws IOException {
      for (Execution<?> ex : this.executions.values()) {
         // For the Execution's NavigationStates
         for (NavigationState ns : this.states.values()) {
            String visualHintPath = ns.visualHints.get(ex.id);
            if (visualHintPath != null) {
               String canonicalPath = canonicalizeImagePath(folder, visualHintPath);
               // Hint paths are replaced in place.
               ns.visualHints.put(ex.id, canonicalPath);
            }
         }

         // For the Execution's SmartTags
         for (SmartTagStatistics s : ex.smartTags.values()) {
            for (String url : s.visualHints.keySet()) {
               String imagePath = s.visualHints.get(url).first;
               s.visualHints.get(url).first = canonicalizeImagePath(folder, imagePath);
            }
         }
      }
   }

   public ArrayList<String> createVisualHintsFolder(File selectedFolder,
         File previousFolder) throws IOException {
      // Copy the images of the blueprint folder to the selected folder
      File srcFolder = new File(this.blueprintPath);
      srcFolder.deleteOnExit(); // May not be empty so temp/garbage may be left
      // The blueprint folder is copied before the previous folder.
      relocateImagesTo(srcFolder, selectedFolder);

      ArrayList<String> imagePaths = new ArrayList<>();
      ArrayList<String> previous = new ArrayList<>();
      getAllImageNames(imagePaths, previous);

      // Optionally copy images from the previous folder
      if (previousFolder != null) {
         relocateImagesTo(previousFolder, selectedFolder);
      }

      return imagePaths;
   }

   private static void relocateImagesTo(File srcFolder, File destFolder) throws IOException {
      if (!destFolder.exists()) {
         // mkdir creates only the last path level.
         destFolder.mkdir();
      }
      FileUtils.copyFolder(srcFolder, destFolder);
   }

   public static String removeExtension(String path) {
      String name = path;
      // Only ".abp" and ".mbp" are stripped, so "runs/app.abp" gives "runs/app" and other names
      // are returned unchanged.
      if (path.endsWith(".abp") || path.endsWith(".mbp")) {
         name = path.substring(0, path.lastIndexOf("."));
      }
      return name;
   }

   public static boolean removeTempImages(String folderPath) {
      return FileUtils.delete(new File(folderPath));
   }

   public static String getHint(JSONObject request) throws Exception {
      String hint = "";
      // The hint is postData text, else the params array as JSON, cut to 50 characters. It is
      // empty without postData.
      if (request.has("postData")) {
         JSONObject postData = request.getJSONObject("postData");
         if (postData.has("text")) {
            hint = postData.getString("text");
         } else if (postData.has("params")) {
            JSONArray params = postData.getJSONArray("params");
            hint = params.toString();
         } else {
            hint = "";
         }
         int length = hint.length();
         if (length > 50) {
            length = 50;
         }
         hint = hint.substring(0, length);
      }
      return hint;
   }
/* Main thread method to wait for the execution ends. */

   /**
    * Pauses until extractor finishes it's work.
    *
    * @throws Exception If the waiting is interrupted
    */
   public void waitForComplete() throws Exception {
      int count = 0;
      do {
         System.out.println("Minute " + count + ". Active threads: " + getCurrentThreads()
               + ". Missing actions " + getUnprocessedActionsCount()
               + ". Pages " + this.states.size() + ". Actions " + this.actions.size()
               + ". Failing actions " + getFailingActions());
         count++;
         // Checks the stop flag only after sleeping, so the wait always lasts at least a minute.
         // An extractor must already exist.
         Thread.sleep(60000);
      } while (!this.extractor.isStop());
   }
/* JSON */

   protected abstract void specificGetTemplateJSON(JSONObject json) throws Exception;

   /**
    * Create the JSON for the template of the blueprint.
    *
    * @return JSON of the generated Blueprint
    * @throws Exception If the JSON cannot be produced
    */
   public JSONObject getTemplateJSON() throws Exception {
      JSONObject json = new JSONObject();
      json.put("blueprintType", this.blueprintType);
      json.put("version", this.version);
      json.put("visualHints", this.visualHints);
      json.put("selfHealing", this.selfHealing);
      json.put("interactive", this.interactive);
      json.put("validDomains", this.validBaseURLs);
      json.put("scanType", this.type);
      json.put("delay", this.delaySeconds);
      json.put("setupJS", this.setupJS);
      json.put("dplType", this.dplType);
      // The report thresholds are written here but not by toJSON.
      json.put("reportStatusCode", this.reportStatusCode);
      json.put("reportDuration", this.reportDuration);

      //Add the datasets in execution 0, all other dataSets, they become attached to the blueprint
      HashSet<String> usedDataSets = new HashSet<>();
      // Execution 0 must exist. Its datasets are written inline as full objects, while the other
      // executions list only dataset names.
      Execution<?> firstEx = this.executions.get(0);
      json.put("executionName", firstEx.name);
      json.put("usePreviousBindings", firstEx.usePreviousBindings);
      JSONArray jsonFirstExDataSets = new JSONArray();
      for (String name : firstEx.dataSetNames) {
         DataSet ds = this.dataSets.get(name);
         jsonFirstExDataSets.put(JSON_MANAGER.toJSON(ds));
         usedDataSets.add(name);
      }
      json.put("dataSetNames", jsonFirstExDataSets);
      json.put("uniqueDS", firstEx.useOneDataSet);
      json.put("templates", firstEx.templatesToJSON());

      // Datasets not used by execution 0 go under "dataSets", and the key is omitted when there
      // are none.
      JSONArray jsonDataSets = new JSONArray();
      for (String dataSetName : this.dataSets.keySet()) {
         if (!usedDataSets.contains(dataSetName)) {
            DataSet ds = this.dataSets.get(dataSetName);
            jsonDataSets.put(JSON_MANAGER.toJSON(ds));
         }
      }
      if (jsonDataSets.length() > 0) {
         json.put("dataSets", jsonDataSets);
      }

      //Add files details and filenames
      JSONArray jsonFiles = new JSONArray();
      for (FileDetails fd : this.filemanager.values()) {
         jsonFiles.put(JSON_MANAGER.toJSON(fd));
      }
      json.put("files", jsonFiles);

      // Smart tag libraries are written only for SmartTags scans. Network libraries and
      // workbenches are written whenever any exist.
      if (this.type.contains(SmartTags)) {
         JSONArray jsonSTLibraries = new JSONArray();
         for (JSONObject jsonSmartTagsLibrary : this.stLibraries) {
            jsonSTLibraries.put(jsonSmartTagsLibrary);
         }
         json.put("stLibraries", jsonSTLibraries);
         json.put("stLibraryId", firstEx.stLibraryId);
      }

      if (!this.nwLibraries.isEmpty()) {
         JSONArray jsonNWLibraries = new JSONArray();
         for (JSONObject jsonNetworkLibrary : this.nwLibraries) {
            jsonNWLibraries.put(jsonNetworkLibrary);
         }
         json.put("nwLibraries", jsonNWLibraries);
         json.put("nwLibraryId", firstEx.nwLibraryId);
      }

      if (!this.validationsWorkbench.isEmpty()) {
         JSONArray jsonValidationsWorkbench = new JSONArray();
         for (JSONObject jsonValidations : this.validationsWorkbench) {
            jsonValidationsWorkbench.put(jsonValidations);
         }
         json.put("validationsWorkbench", jsonValidationsWorkbench);
         json.put("validationsWorkbenchId", firstEx.validationsWorkbenchId);
      }

      JSONArray jsonExecutions = new JSONArray();
      for (Execution ex : this.executions.values()) {
         if (ex.id != firstEx.id) {
            JSONObject jsonEx = new JSONObject();
            jsonEx.put("executionName", ex.name);
            jsonEx.put("usePreviousBindings", false);
            jsonEx.put("dataSetNames", ex.dataSetNames);
            jsonEx.put("uniqueDS", ex.useOneDataSet);
            if (this.type.contains(SmartTags)) {
               jsonEx.put("stLibraryId", ex.stLibraryId);
            }
            if (ex.hasNWLibrary()) {
               jsonEx.put("nwLibraryId", ex.nwLibraryId);
            }
            jsonEx.put("templates", ex.templatesToJSON());
            jsonExecutions.put(jsonEx);
         }
      }
      if (jsonExecutions.length() > 0) {
         json.put("executions", jsonExecutions);
      }

      specificGetTemplateJSON(json);
      return json;
   }

   protected abstract void specificToJSON(JSONObject json) throws Exception;

   /**
    * Creates the JSON representation for the Blueprint
    *
    * @return Return the JSON Representation
    * @throws Exception               If anything cannot be extracted
    */
   public JSONObject toJSON() throws Exception {
      JSONObject json = new JSONObject();
      json.put("blueprintType", this.blueprintType);
      json.put("version", this.version);
      json.put("prune", this.prune);
      json.put("duration", this.duration);
      // lastActionId is persisted so that ids handed out after a reload continue past the existing
      // ones.
      json.put("lastActionId", this.lastActionId);
      json.put("timesThreadStarted", this.timesThreadStarted);
      json.put("stepsExecuted", this.stepsExecuted.get());
      json.put("visualHints", this.visualHints);
      json.put("selfHealing", this.selfHealing);
      json.put("interactive", this.interactive);
      json.put("threads", this.threads);
      json.put("delay", this.delaySeconds);
      json.put("setupJS", this.setupJS);
      json.put("dplType", this.dplType);
      json.put("validDomains", this.validBaseURLs);
      json.put("type", this.type);
      json.put("stLibraries", this.stLibraries);
      json.put("nwLibraries", this.nwLibraries);
      json.put("validationsWorkbench", this.validationsWorkbench);
      specificToJSON(json);

      //Add the DataSets
      JSONArray jsonDataSets = new JSONArray();
      json.put("dataSets", jsonDataSets);
      for (DataSet dataSet : this.dataSets.values()) {
         jsonDataSets.put(JSON_MANAGER.toJSON(dataSet));
      }

      //Add files details and filenames
      JSONArray jsonFiles = new JSONArray();
      json.put("files", jsonFiles);
      for (FileDetails fd : this.filemanager.values()) {
         jsonFiles.put(JSON_MANAGER.toJSON(fd));
      }

      //Add actions JSON, NavigationAction navAction
      JSONArray jsonActions = new JSONArray();
      json.put("actions", jsonActions);
      for (NavigationAction navAction : this.actions.values()) {
         jsonActions.put(navAction.toJSON());
      }

      //Add states JSON
      JSONArray jsonStates = new JSONArray();
      json.put("states", jsonStates);
      for (NavigationState navState : this.states.values()) {
         jsonStates.put(navState.toJSON());
      }

      // Add executions JSON
      JSONArray jsonExecutions = new JSONArray();
      json.put("executions", jsonExecutions);
      for (Execution exe : this.executions.values()) {
         jsonExecutions.put(exe.toJSON());
      }

      // Add requests JSON
      JSONObject jsonRequests = new JSONObject();
      json.put("requests", jsonRequests);
      for (Map.Entry<Integer, DS3Request> requestPair : this.requests.entrySet()) {
         DS3Request req = requestPair.getValue();
         JSONObject request = (JSONObject) req.payload;
         // This writes encodedURL into the stored payload object itself. fromJSON needs the key to
         // rebuild each DS3Request.
         request.put("encodedURL", req.nicePrint());
         jsonRequests.put(requestPair.getKey() + "", request);
      }

      // Add messages JSON
      JSONArray jsonMessages = new JSONArray();
      json.put("messages", jsonMessages);
      for (Map.Entry<Integer, String> messageEntry : this.messages.entrySet()) {
         JSONObject jsonMessage = new JSONObject();
         jsonMessage.put("key", messageEntry.getKey());
         jsonMessage.put("value", messageEntry.getValue());
         jsonMessages.put(jsonMessage);
      }
      // The root is saved by id, so rootAction must be set before serializing.
      json.put("root", this.rootAction.id);
      json.put("scale", this.scale);

      return json;
   }

   /**
    * Creates a file for the blueprint using a path.
    *
    * @param path - Path used to create the Blueprint file
    * @throws Exception If cannot be created
    */
   public void createBlueprintFile(String path) throws Exception {
      JSONObject json = toJSON();
      JSON_MANAGER.writeJSON(json.toString(4), path);
   }

   /**
    * @return The file extension for this blueprint type
    */
   public String getFileExtension() {
      String result = ".abp";
      if (this.blueprintType.equals(MOBILE)) {
         result = ".mbp";
      }
      return result;
   }

   protected abstract Execution executionFromJSON(JSONObject json) throws Exception;

   static void fromJSON(JSONObject json, BaseBlueprint base) throws Exception {
      if (!json.has("version")) {
         throw new Exception("Version not found.");
      }
      base.version = json.getInt("version");
      // Files with an older version are rejected. Equal or newer versions are loaded.
      if (base.version < CURRENT_VERSION) {
         throw new Exception("Different Blueprint version. Expecting " + CURRENT_VERSION + ". Got " + base.version);
      }
      // prune, duration, lastActionId, stepsExecuted, timesThreadStarted, visualHints and threads
      // are required, and a missing key throws. selfHealing and interactive stay false when
      // absent.
      base.prune = json.getBoolean("prune");
      base.duration = json.getLong("duration");
      base.lastActionId = json.getInt("lastActionId");
      base.stepsExecuted.set(json.getInt("stepsExecuted"));
      base.timesThreadStarted = json.getInt("timesThreadStarted");
      base.visualHints = json.getBoolean("visualHints");
      if (json.has("selfHealing")) {
         base.selfHealing = json.getBoolean("selfHealing");
      }
      if (json.has("interactive")) {
         base.interactive = json.getBoolean("interactive");
      }
      base.threads = json.getInt("threads");

      // delay defaults to 10, setupJS to empty and dplType to "HashDPL" when the keys are absent.
      base.delaySeconds = 10;
      if (json.has("delay")) {
         base.delaySeconds = json.getInt("delay");
      }
      String setupJS = "";
      if (json.has("setupJS")) {
         setupJS = json.getString("setupJS");
      }
      base.setupJS = setupJS;

      base.dplType = "HashDPL";
      if (json.has("dplType")) {
         base.dplType = json.getString("dplType");
      }

      JSONArray validJson = json.getJSONArray("validDomains");
      // Reading from the end leaves validBaseURLs in reverse file order. For type the order does
      // not matter, since it is a set.
      for (int i = validJson.length() - 1; i >= 0; i--) {
         base.validBaseURLs.add(validJson.getString(i));
      }

      JSONArray jsonType = json.getJSONArray("type");
      for (int i = jsonType.length() - 1; i >= 0; i--) {
         base.type.add(jsonType.getString(i));
      }

      JSONArray stLibrariesJson = json.getJSONArray("stLibraries");
      for (int i = 0; i < stLibrariesJson.length(); i++) {
         JSONObject jsonSmartTagsLibrary = stLibrariesJson.getJSONObject(i);
         // An entry that carries an "id" key is replaced by its nested "smartTagsLibrary" object
         // before being stored.
         if (jsonSmartTagsLibrary.has("id")) {
            jsonSmartTagsLibrary = jsonSmartTagsLibrary.getJSONObject("smartTagsLibrary");
         }
         base.stLibraries.add(jsonSmartTagsLibrary);
      }

      JSONArray nwLibrariesJson = json.getJSONArray("nwLibraries");
      for (int i = 0; i < nwLibrariesJson.length(); i++) {
         JSONObject jsonNetworkLibrary = nwLibrariesJson.getJSONObject(i);
         base.nwLibraries.add(jsonNetworkLibrary);
      }

      if (json.has("validationsWorkbench")) {
         JSONArray validationsWorkbenchJson = json.getJSONArray("validationsWorkbench");
         for (int i = 0; i < validationsWorkbenchJson.length(); i++) {
            JSONObject validationWorkbenchJson = validationsWorkbenchJson.getJSONObject(i);
            base.validationsWorkbench.add(validationWorkbenchJson);
         }
      }

      JSONArray jsonDataSets = json.getJSONArray("dataSets");
      // Datasets are inserted in reverse file order, so the map iterates them in that reversed
      // order. When two share a name, the one earlier in the file is put last and is kept.
      for (int i = jsonDataSets.length() - 1; i >= 0; i--) {
         DataSet dataSet = JSON_MANAGER.DataSet(jsonDataSets.getJSONObject(i));
         base.dataSets.put(dataSet.name, dataSet);
      }

      JSONArray jsonFiles = json.getJSONArray("files");
      for (int i = 0; i < jsonFiles.length(); i++) {
         FileDetails fd = JSON_MANAGER.FileDetails(jsonFiles.getJSONObject(i));
         base.filemanager.add(fd);
      }

      JSONArray jsonActions = json.getJSONArray("actions");
      for (int i = jsonActions.length() - 1; i >= 0; i--) {
         NavigationAction action = NavigationAction.fromJSON(jsonActions.getJSONObject(i));
         base.actions.put(action.id, action);

         String fullActionJS = action.actionJS;
         if (!action.presentSteps.isEmpty()) {
            String presentActionJS = NavigationAction.createActionJS(action.presentSteps);
            fullActionJS = presentActionJS + action.actionJS;
         }

         // Rebuilds the transient actionsNames index, which is not serialized. The action is
         // registered under each execution it has child states for.
         HashMap<Integer, ExpectedReactions> childStates = action.getChildStates();
         for (int executionId : childStates.keySet()) {
            ArrayList<Integer> actionIdsWithSameJS = base.getActionsPerExecution(executionId, fullActionJS);
            if (!actionIdsWithSameJS.contains(action.id)) {
               actionIdsWithSameJS.add(action.id);
            }
         }
      }

      JSONArray jsonExecutions = json.getJSONArray("executions");
      for (int i = jsonExecutions.length() - 1; i >= 0; i--) {
         Execution ex = base.executionFromJSON(jsonExecutions.getJSONObject(i));
         base.executions.put(ex.id, ex);
      }

      JSONArray jsonStates = json.getJSONArray("states");
      for (int i = jsonStates.length() - 1; i >= 0; i--) {
         NavigationState navState = NavigationState.fromJSON(jsonStates.getJSONObject(i), base);
         base.states.put(navState.id, navState);
      }

      JSONObject jsonRequests = json.getJSONObject("requests");
      for (Iterator<String> requestsKeys = jsonRequests.keys(); requestsKeys.hasNext();) {
         String key = requestsKeys.next();
         // Request keys were written as strings by toJSON and are parsed back to the original int
         // ids.
         int requestId = Integer.parseInt(key);
         JSONObject requestResponse = jsonRequests.getJSONObject(key);
         String method = requestResponse.getJSONObject("request").getString("method");
         String encodedURL = requestResponse.getString("encodedURL");
         String hint = "";
         // A hint is rebuilt only for POST requests, from the stored postData. It is capped at 50
         // characters by getHint.
         if (method.equals("POST")) {
            hint = getHint(requestResponse.getJSONObject("request"));
         }
         DS3Request req = new DS3Request(method, encodedURL, hint, base.config);
         // Forcing the stored id keeps request ids identical to those referenced by the actions.
         req.setHashId(requestId);
         req.payload = requestResponse;
         base.requests.put(requestId, req);
      }

      JSONArray jsonMessages = json.getJSONArray("messages");
      for (int i = jsonMessages.length() - 1; i >= 0; i--) {
         JSONObject jsonMessage = jsonMessages.getJSONObject(i);
         base.messages.put(jsonMessage.getInt("key"), jsonMessage.getString("value"));
      }

      // The root is restored by id. The blank state is always state 0, the id initialize gives it.
      base.rootAction = base.actions.get(json.getInt("root"));
      base.blankState = base.states.get(0);
      if (json.has("scale")) {
         base.scale = json.getDouble("scale");
      }
   }

   /**
    * Creates a new Blueprint object from a Blueprint file.
    *
    * @param path - Blueprint file path.
    * @return The generated Blueprint
    * @throws Exception If the file cannot be read
    */
   public static BaseBlueprint loadBlueprintFile(String path) throws Exception {
      BaseBlueprint base;
      JSONObject json = JSON_MANAGER.readJSON(path);

      String blueprintType;
      // A file without blueprintType is read as a web blueprint.
      if (json.has("blueprintType")) {
         blueprintType = json.getString("blueprintType");
      } else {
         blueprintType = WEB;
      }

      switch (blueprintType) {
         case WEB:
            base = WebBlueprint.fromJSON(json);
            break;
         case MOBILE:
            base = MobileBlueprint.fromJSON(json);
            break;
         default:
            throw new Exception("Invalid type");
      }

      // The graph is built after loading, so ecb works on the loaded actions.
      base.generateAppGraph();

      String baseFolder = removeExtension(path);
      base.blueprintPath = baseFolder;

      // Image paths are rewritten to the blueprint folder only when visual hints are on.
      if (base.visualHints) {
         base.canonicalizeAllImagePaths(baseFolder);
      }
      return base;
   }

   public String getBlueprintType() {
      return this.blueprintType;
   }

   public BlueprintFilemanager getFileManager() {
      return filemanager;
   }

   @Override
   public String toString() {
      // Returns null when serialization fails.
      String result = null;
      try {
         result = toJSON().toString(4);
      } catch (Exception e) {
         e.printStackTrace();
      }
      return result;
   }

// Builds the validations CSV for mobile elements
   public String getValidations() {

      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      // For each state with an anchor, one row is written per other mobile field, numbered from 1
      // per state, as in "Login-1" and "Login-2".
      ExcelCSVPrinter printer = new ExcelCSVPrinter(baos);
      printer.println(new String[]{"MATCH", "EXECUTE", "TYPE", "PROCESS", "DISABLED"});

      HashMap<Integer, NavigationState> baseStates = this.states;
      for (Integer key : baseStates.keySet()) {
         NavigationState navigationState = baseStates.get(key);
         List<SubAction> anchorActions = navigationState.fields;
         SubAction anchorAction = giveBestAnchor(key, anchorActions, baseStates);
         if (anchorAction != null) {
            int count = 0;
            for (int x = 0; x < anchorActions.size(); x++) {
               SubAction actionValidate = anchorActions.get(x);
               if (!actionValidate.name.equals(anchorAction.name)) {
                  if (actionValidate.elementType.equals(MOBILE)) {
                     count++;
                     printer.print("elem:" + anchorAction.name);
                     printer.print(navigationState.name + "-" + count);
                     printer.print("pass");
                     printer.print("elem:" + actionValidate.name);
                     printer.println("false");
                  }
               }
            }
         }
      }
      return baos.toString();
   }

   // Only field names are compared. Returns null when the state has no fields or there are no
   // other states.
   private SubAction giveBestAnchor(Integer stateId, List<SubAction> subActions, HashMap<Integer, NavigationState> states) {
      SubAction result = null;
      boolean exist = false;
      for (SubAction subAction : subActions) {
         for (Integer key : states.keySet()) {
            if (!Objects.equals(stateId, key)) {
               NavigationState navigationState = states.get(key);
               List<SubAction> anchorSubActions = navigationState.fields;
               for (SubAction anchorSubAction : anchorSubActions) {
                  if (!anchorSubAction.name.equals(subAction.name)) {
                     if (result == null) {
                        result = subAction;
                     }
                  } else {
                     if (result == null || result.name.equals(anchorSubAction.name)) {
                        result = null;
                        exist = true;
                        break;
                     }
                  }
               }
               if (exist) {
                  exist = false;
                  break;
               }
            }
         }
      }
      return result;
   }
}
