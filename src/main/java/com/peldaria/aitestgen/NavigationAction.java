/*
 * Models one crawled user action as an ordered list of sub-steps plus an optional list of
 * present-condition steps, and records, per execution id, what happened when it ran: the path of
 * action ids leading to it, the states reached afterwards with weights, the ids of captured HTTP
 * requests (all and API-only) and a visit count. Each per-execution map is filled lazily by its
 * add method, and reads for an unknown execution id return null, false or zero depending on the
 * accessor. toJSON writes every map keyed by execution id, and fromJSON rebuilds an instance,
 * accepting alternate shapes for steps, paths and request lists. Hashing and equality come from
 * the concatenated actionJS strings, not from the id.
 */
package com.peldaria.aitestgen;

import com.peldaria.blueprint.model.ExpectedReactions;
import com.peldaria.ds.client.DS3Request;
import com.peldaria.ds.xml.DSStep;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * It represents an action crawled in the Blueprint which could consist of
 * single or more substeps
 */
public class NavigationAction {

  /**
   * The unique action id which is generated automatically when a new action is
   * discovered.
   */
  public int id;
  /**
   * A string representation of the action
   */
  public transient String actionJS;
  /**
   * If the action contain a present condition, then this field stores the
   * present condition attached to the action. If the list is empty, then there
   * is no present condition attached to the action.
   */
  public final ArrayList<SubAction> presentSteps = new ArrayList<>();

  /**
   * List of substeps of this action
   */
  public final ArrayList<SubAction> steps = new ArrayList<>();

  /**
   * Codified paths from root to action (Id). Map
   * EXECUTION_ID -> CODIFIED_FULL_PATH_TO_ACTION
   */
  private final HashMap<Integer, ArrayList<Integer>> paths = new HashMap<>();

  /**
   * Last states visited after this action is used. Map
   * SingleExecution -> States
   */
  private final HashMap<Integer, ExpectedReactions> childStates = new HashMap<>();

  /**
   * Request generated after the action is executed
   */
  protected final HashMap<Integer, HashSet<Integer>> requestList = new HashMap<>();
  /**
   * Per-execution subset of request ids that were recorded with the api flag; addRequestIfRequired
   * also puts each of these ids into requestList for the same execution.
   */
  private final HashMap<Integer, HashSet<Integer>> apiRequestList = new HashMap<>();

  /**
   * Accumulated visit count per execution id; absent keys read as zero.
   */
  private final HashMap<Integer, Integer> timesVisited = new HashMap<>();

  private NavigationAction() {
  }

  /**
   * Builds a single-step action whose actionJS is that step's own string, the same value
   * createActionJS would give for a one-element list.
   */
  private NavigationAction(int actionId, SubAction sa) {
    this();

    this.id = actionId;
    this.steps.add(sa);
    this.actionJS = sa.actionJS();
  }

  /**
   * actionJS is stored as given, not recomputed from steps, so callers must pass a string that
   * matches the steps, because hashCode and equals rely on it; fromJSON passes
   * createActionJS(steps).
   */
  public NavigationAction(int actionId, ArrayList<SubAction> steps, String actionJS) {
    this();
    this.id = actionId;
    this.steps.addAll(steps);
    this.actionJS = actionJS;
  }

  /**
   * Concatenates each step's actionJS in list order with no separator; an empty list gives an
   * empty string.
   */
  public static String createActionJS(ArrayList<SubAction> steps) {
    StringBuilder sb = new StringBuilder();
    for (SubAction sa : steps) {
      sb.append(sa.actionJS());
    }
    return sb.toString();
  }

  /**
   * The comparison with "Custom" is null-guarded and case-sensitive, so only exactly "Custom" sets
   * elementType to "custom".
   */
  public static NavigationAction createBaseAction(int actionId, String locator, String event,
          String type) {
    SubAction sa = new SubAction(locator, event);
    sa.type = type;
    if (type != null && type.equals("Custom")) {
      sa.elementType = "custom";
    }

    return new NavigationAction(actionId, sa);
  }

  /**
   * Modifies the list in place. It inserts a selectWindow step for the quoted URL at index 0 and
   * appends a selectWindow step with an empty quoted target at the end. An empty URL leaves the
   * list unchanged, and a null URL throws on isEmpty.
   */
  public static void addSelectWindowStep(String selectWindowURL, ArrayList<SubAction> subActions) {
    if (!selectWindowURL.isEmpty()) {
      SubAction saSelect = new SubAction("\"" + selectWindowURL + "\"", "selectWindow");
      subActions.add(0, saSelect);

      SubAction saDeselect = new SubAction("\"\"", "selectWindow");
      subActions.add(saDeselect);
    }
  }

  /**
   * Appends one DSStep per step, in order, to the caller's script; presentSteps are not emitted
   * here.
   */
  public void actionDS(ArrayList<DSStep> script, boolean tech) {
    for (SubAction sa : steps) {
      script.add(sa.actionDS(tech));
    }
  }

  /**
   * The first path recorded for an execution id wins, and later calls for that id are ignored. The
   * list is stored by reference.
   */
  public void addPath(int executionId, ArrayList<Integer> path) {
    if (!paths.containsKey(executionId)) {
      paths.put(executionId, path);
    }
  }

  /**
   * Returns the stored path followed by this action's id: a stored path [1, 4] with id 7 gives [1,
   * 4, 7]. For id 1 or below no lookup happens and the result is just [id]. For any higher id,
   * addPath must already have run for that execution id, because addAll is otherwise given null.
   */
  public ArrayList<Integer> getShortestPath(int executionId) {
    ArrayList<Integer> result = new ArrayList<>();

    if (id > 1) {
      result.addAll(paths.get(executionId));
    }

    result.add(id);

    return result;
  }

  /**
   * Creates the ExpectedReactions for the execution on first use, then records the state with
   * weight 1.0.
   */
  public void addChildState(int executionId, int childStateId) {
    ExpectedReactions er = childStates.get(executionId);
    if (er == null) {
      er = new ExpectedReactions();
      childStates.put(executionId, er);
    }

    er.addReaction(childStateId, 1.0);
  }

  /**
   * Unlike hasChildStateId, this read inserts an empty ExpectedReactions for an unknown execution
   * id, which then shows up in getChildStates() and toJSON.
   */
  public ExpectedReactions getChildStates(int executionId) {
    ExpectedReactions er = childStates.get(executionId);
    if (er == null) {
      er = new ExpectedReactions();
      childStates.put(executionId, er);
    }

    return er;
  }

  /**
   * Read-only check: an unknown execution id gives false and creates no entry.
   */
  public boolean hasChildStateId(int executionId, int stateId) {
    boolean result = false;

    ExpectedReactions er = childStates.get(executionId);
    if (er != null) {
      result = er.states.containsKey(stateId);
    }

    return result;
  }

  /**
   * Requests whose URL fails base.allowDomain return null and change nothing. For a POST a hint
   * comes from BaseBlueprint.getHint, and other verbs get an empty hint. The verb is lowercased
   * and the whole request/response object becomes the payload. The request is registered with
   * base, then its hashId is stored under the execution id in requestList, and also in
   * apiRequestList when api is true. requestResponse needs a "request" object with "url" and
   * "method", or a JSONException is thrown.
   */
  public synchronized DS3Request addRequestIfRequired(BaseBlueprint base, int executionId, 
          boolean api, JSONObject requestResponse) throws Exception {
    DS3Request req = null;

    JSONObject request = requestResponse.getJSONObject("request");
    String url = request.getString("url");
    boolean allowedDomain = base.allowDomain(url);
    if (allowedDomain) {
      String verb = request.getString("method");
      String actionHint = "";
      if (verb.equals("POST")) {
        actionHint = BaseBlueprint.getHint(request);
      }
      req = new DS3Request(verb.toLowerCase(), url, actionHint, base.config);
      req.payload = requestResponse;
      base.addRequest(req);

      int requestId = req.hashId();

      HashSet<Integer> requests = requestList.get(executionId);
      if (requests == null) {
        requests = new HashSet<>();
        requestList.put(executionId, requests);
      }
      requests.add(requestId);

      if (api) {
        HashSet<Integer> apiRequests = apiRequestList.get(executionId);
        if (apiRequests == null) {
          apiRequests = new HashSet<>();
          apiRequestList.put(executionId, apiRequests);
        }
        apiRequests.add(requestId);
      }
    }

    return req;
  }

  /**
   * An unknown execution id returns false instead of failing.
   */
  public boolean containsRequest(int executionId, Integer requestId) throws Exception {
    boolean result = false;

    HashSet<Integer> requests = requestList.get(executionId);
    if (requests != null) {
      result = requests.contains(requestId);
    }

    return result;
  }

  /**
   * Adds times to the stored count (zero when absent) and returns the new total: 2 stored plus 3
   * gives 5. Synchronized, so concurrent increments on this action are not lost.
   */
  public synchronized int addTimesVisited(int executionId, int times) {
    Integer n = timesVisited.get(executionId);
    if (n == null) {
      n = 0;
    }

    n += times;
    timesVisited.put(executionId, n);

    return n;
  }

  public int getTimesVisited(int executionId) {
    Integer n = timesVisited.get(executionId);
    if (n == null) {
      n = 0;
    }

    return n;
  }

  /**
   * actionJS is not written; fromJSON rebuilds it from steps. Paths, request lists and visit
   * counts become arrays of objects that carry an executionId, while children is an object keyed
   * by the execution id as a string, e.g. {"3": [{"stateId": 12, "weight": 1.0}]}. Entry order
   * follows HashMap iteration.
   */
  public JSONObject toJSON() throws JSONException {
    JSONObject json = new JSONObject();
    json.put("id", id);

    JSONArray jsonPresentSteps = new JSONArray();
    for (SubAction sa : presentSteps) {
      jsonPresentSteps.put(sa.toJSON());
    }
    json.put("presentSteps", jsonPresentSteps);

    JSONArray jsonSteps = new JSONArray();
    for (SubAction sa : steps) {
      jsonSteps.put(sa.toJSON());
    }
    json.put("steps", jsonSteps);

    JSONArray jsonPaths = new JSONArray();
    for (Integer executionId : paths.keySet()) {
      JSONObject jsonExecutionPath = new JSONObject();
      jsonExecutionPath.put("executionId", executionId);
      jsonExecutionPath.put("actionIds", paths.get(executionId));
      jsonPaths.put(jsonExecutionPath);
    }
    json.put("paths", jsonPaths);

    JSONObject childrenJson = new JSONObject();
    for (Integer executionId : childStates.keySet()) {
      ExpectedReactions er = childStates.get(executionId);

      JSONArray childStatesJson = new JSONArray();
      for (Integer stateId : er.states.keySet()) {
        JSONObject stateWeight = new JSONObject();
        stateWeight.put("stateId", stateId);
        stateWeight.put("weight", er.states.get(stateId));
        childStatesJson.put(stateWeight);
      }
      // The integer key becomes a string object key, which fromJSON turns back into an int with
      // Integer.parseInt.
      childrenJson.put(executionId + "", childStatesJson);
    }
    json.put("children", childrenJson);

    JSONArray jsonRequestList = new JSONArray();
    for (Integer executionId : requestList.keySet()) {
      JSONObject jsonExecutionRequests = new JSONObject();
      jsonExecutionRequests.put("executionId", executionId);

      JSONArray jsonRequests = new JSONArray();
      for (Integer requestId : requestList.get(executionId)) {
        jsonRequests.put(requestId);
      }
      jsonExecutionRequests.put("requests", jsonRequests);

      jsonRequestList.put(jsonExecutionRequests);
    }
    json.put("requestList", jsonRequestList);

    JSONArray jsonApiRequestList = new JSONArray();
    for (Integer executionId : apiRequestList.keySet()) {
      JSONObject jsonExecutionRequests = new JSONObject();
      jsonExecutionRequests.put("executionId", executionId);

      JSONArray jsonRequests = new JSONArray();
      for (Integer requestId : apiRequestList.get(executionId)) {
        jsonRequests.put(requestId);
      }
      jsonExecutionRequests.put("requests", jsonRequests);

      jsonApiRequestList.put(jsonExecutionRequests);
    }
    json.put("apiRequestList", jsonApiRequestList);

    JSONArray jsonTimesVisited = new JSONArray();
    for (Integer executionId : timesVisited.keySet()) {
      JSONObject jsonExecutionTimes = new JSONObject();
      jsonExecutionTimes.put("executionId", executionId);
      jsonExecutionTimes.put("times", timesVisited.get(executionId));
      jsonTimesVisited.put(jsonExecutionTimes);
    }
    json.put("timesVisited", jsonTimesVisited);

    return json;
  }

  /**
   * Needs "id", "children", "requestList" and either "steps" or "subActions"; any of these missing
   * throws JSONException. The other sections are optional.
   */
  public static NavigationAction fromJSON(JSONObject json) throws JSONException {
    int id = json.getInt("id");

    ArrayList<SubAction> presentSteps = new ArrayList<>();
    if (json.has("presentSteps")) {
      JSONArray jsonPresentSteps = json.getJSONArray("presentSteps");
      int presentStepsLength = jsonPresentSteps.length();
      for (int i = 0; i < presentStepsLength; i++) {
        JSONObject jsonSa = jsonPresentSteps.getJSONObject(i);
        SubAction sa = SubAction.fromJSON(jsonSa);
        presentSteps.add(sa);
      }
    }

    ArrayList<SubAction> steps = new ArrayList<>();
    JSONArray jsonSteps;
    if (json.has("steps")) {
      jsonSteps = json.getJSONArray("steps");
    } else {
      // older format stored the steps under "subActions"
      jsonSteps = json.getJSONArray("subActions");
    }
    int stepsLength = jsonSteps.length();
    for (int i = 0; i < stepsLength; i++) {
      JSONObject jsonSa = jsonSteps.getJSONObject(i);
      SubAction sa = SubAction.fromJSON(jsonSa);
      steps.add(sa);
    }

    // presentSteps are added after construction and are not part of the recomputed actionJS.
    NavigationAction na = new NavigationAction(id, steps, createActionJS(steps));
    na.presentSteps.addAll(presentSteps);

    // A top-level "shortestPath" array is stored under execution id 0. The "paths" entries are
    // applied after it, so a "paths" entry for execution 0 replaces it.
    if (json.has("shortestPath")) {
      ArrayList<Integer> path = new ArrayList<>();
      JSONArray jsonShortestPath = json.getJSONArray("shortestPath");
      int pathLength = jsonShortestPath.length();
      for (int i = 0; i < pathLength; i++) {
        path.add(jsonShortestPath.getInt(i));
      }
      na.paths.put(0, path);
    }

    if (json.has("paths")) {
      JSONArray jsonPaths = json.getJSONArray("paths");
      int pathsLength = jsonPaths.length();
      for (int i = 0; i < pathsLength; i++) {
        JSONObject jsonExecutionPath = jsonPaths.getJSONObject(i);
        int executionId = jsonExecutionPath.getInt("executionId");

        ArrayList<Integer> path = new ArrayList<>();
        JSONArray jsonActions = jsonExecutionPath.getJSONArray("actionIds");
        int actionsLength = jsonActions.length();
        for (int j = 0; j < actionsLength; j++) {
          path.add(jsonActions.getInt(j));
        }
        na.paths.put(executionId, path);
      }
    }

    // Weights are restored as stored, rather than the fixed 1.0 that addChildState uses.
    JSONObject childrenJson = json.getJSONObject("children");
    Iterator<String> executionIds = childrenJson.keys();
    while (executionIds.hasNext()) {
      String executionId = executionIds.next();

      ExpectedReactions er = new ExpectedReactions();
      JSONArray childStatesJson = childrenJson.getJSONArray(executionId);
      int childrenLength = childStatesJson.length();
      for (int i = 0; i < childrenLength; i++) {
        JSONObject stateWeight = childStatesJson.getJSONObject(i);

        int stateId = stateWeight.getInt("stateId");
        double weight = stateWeight.getDouble("weight");
        er.addReaction(stateId, weight);
      }

      na.childStates.put(Integer.parseInt(executionId), er);
    }

    // The presence of "apiRequestList" selects how "requestList" is read. With it, "requestList"
    // holds per-execution objects as toJSON writes them. Without it, "requestList" holds objects
    // with requestId and times.
    if (json.has("apiRequestList")) {
      JSONArray jsonRequestList = json.getJSONArray("requestList");
      int lengthRL = jsonRequestList.length();
      HashSet<Integer> requests = new HashSet<>();
      for (int i = 0; i < lengthRL; i++) {
        // An element that is not an executionId object lands in the catch and is read as a bare
        // integer request id; all such ids are grouped under execution id 0. An element that is
        // neither throws JSONException out of fromJSON.
        try {
          JSONObject jsonExecutionRequests = jsonRequestList.getJSONObject(i);
          int executionId = jsonExecutionRequests.getInt("executionId");

          JSONArray jsonRequests = jsonExecutionRequests.getJSONArray("requests");
          int lengthR = jsonRequests.length();
          HashSet<Integer> requestList = new HashSet<>();
          for (int j = 0; j < lengthR; j++) {
            requestList.add(jsonRequests.getInt(j));
          }

          na.requestList.put(executionId, requestList);
        } catch (Exception ex) {
          requests.add(jsonRequestList.getInt(i));
        }
      }
      if (!requests.isEmpty()) {
        na.requestList.put(0, requests);
      }

      JSONArray jsonApiRequestList = json.getJSONArray("apiRequestList");
      int lengthARL = jsonApiRequestList.length();
      for (int i = 0; i < lengthARL; i++) {
        JSONObject jsonExecutionRequests = jsonApiRequestList.getJSONObject(i);
        int executionId = jsonExecutionRequests.getInt("executionId");

        JSONArray jsonRequests = jsonExecutionRequests.getJSONArray("requests");
        int lengthR = jsonRequests.length();
        HashSet<Integer> apiRequestList = new HashSet<>();
        for (int j = 0; j < lengthR; j++) {
          apiRequestList.add(jsonRequests.getInt(j));
        }

        na.apiRequestList.put(executionId, apiRequestList);
      }
    } else {
      // Only ids whose times is exactly 1 are kept, and only as API requests under execution id 0;
      // requestList stays empty. E.g. [{requestId: 5, times: 1}, {requestId: 9, times: 2}] gives
      // apiRequestList {0: {5}}.
      JSONArray jsonRequestList = json.getJSONArray("requestList");
      HashSet<Integer> apiRequestList = new HashSet<>();
      for (int i = 0; i < jsonRequestList.length(); i++) {
        JSONObject requestJson = jsonRequestList.getJSONObject(i);
        int requestId = requestJson.getInt("requestId");
        int times = requestJson.getInt("times");
        if (times == 1) {
          apiRequestList.add(requestId);
        }
      }

      na.apiRequestList.put(0, apiRequestList);
    }

    // Visit counts are optional. A missing "timesVisited" key or a malformed entry ends reading
    // quietly, and entries parsed before the failure are kept.
    try {
      JSONArray jsonTimesVisited = json.getJSONArray("timesVisited");
      int lengthTV = jsonTimesVisited.length();
      for (int i = 0; i < lengthTV; i++) {
        JSONObject executionTimes = jsonTimesVisited.getJSONObject(i);
        int executionId = executionTimes.getInt("executionId");
        int times = executionTimes.getInt("times");
        na.timesVisited.put(executionId, times);
      }
    } catch (Exception ex) {
    }

    return na;
  }

  /**
   * Returns the live map, so caller changes affect this action.
   */
  public HashMap<Integer, ExpectedReactions> getChildStates() {
    return this.childStates;
  }

  /**
   * Null for an execution with no recorded API requests, otherwise the live set.
   */
  public HashSet<Integer> getApiRequestList(int executionId) {
    return this.apiRequestList.get(executionId);
  }

  /**
   * Hashes the present-step JS followed by actionJS: present "a" and action "b" hash as "ab".
   */
  @Override
  public int hashCode() {
    String fullActionJS;
    if (!presentSteps.isEmpty()) {
      String presentActionJS = NavigationAction.createActionJS(presentSteps);
      fullActionJS = presentActionJS + actionJS;
    } else {
      fullActionJS = actionJS;
    }

    return fullActionJS.hashCode();
  }

  /**
   * Equal when actionJS and the concatenated present-step JS both match. The id and all
   * per-execution data are ignored, which keeps this in line with hashCode.
   */
  @Override
  public boolean equals(Object o) {
    NavigationAction na = (NavigationAction) o;

    // The present condition counts here too, as in hashCode.
    return this.actionJS.equals(na.actionJS)
        && NavigationAction.createActionJS(presentSteps).equals(NavigationAction.createActionJS(na.presentSteps));
  }

  /**
   * Shows only actionJS; the id and present steps are left out.
   */
  @Override
  public String toString() {
    return this.actionJS;
  }
}
