/*
 * Keeps the live state of one exploration run over a blueprint graph held in base. That state
 * covers a queue of action-id paths that named workers take and return, the discovered states
 * split by whether custom actions were added, custom action templates and data set rotation. It
 * also holds extractor, validator, network and smart tag statistics. Methods that touch the shared
 * queue or statistics are synchronized on the instance, so workers can call them concurrently. A
 * run is created stopped, so startExecution must come before the state and prefix lookups hand out
 * work, and removeProcessingAction must follow each finished path before isCompleted can report
 * true. The same state yields JS or DS scripts with their CSV data file, and it round-trips
 * through toJSON and fromJSON.
 */
package com.peldaria.aitestgen.execution;

import com.peldaria.aitestgen.BaseBlueprint;
import com.peldaria.aitestgen.CustomActionOrder;
import com.peldaria.aitestgen.MobileBlueprint;
import com.peldaria.aitestgen.NavigationAction;
import com.peldaria.aitestgen.NavigationState;
import com.peldaria.aitestgen.SubAction;
import com.peldaria.blueprint.model.DataSet;
import com.peldaria.blueprint.model.ExecutionDetails;
import com.peldaria.blueprint.model.FileDetails;
import com.peldaria.blueprint.model.ScriptHeader;
import com.peldaria.blueprint.model.SmartTagStatistics;
import com.peldaria.blueprint.model.ValidationStatistics;
import com.peldaria.ds.client.smarttags.SmartTagElement;
import com.peldaria.ds.client.smarttags.SmartTagsLibrary;
import com.peldaria.ds.client.smarttags.SubActionType;
import com.peldaria.ds.xml.DSScript;
import com.peldaria.ds.xml.DSWriter;
import com.peldaria.enterprise.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply retries, failure counts, script generation for action lists and their own JSON
 * fields; queue, template and statistics bookkeeping is shared here.
 */
public abstract class Execution<R extends BaseBlueprint> {
	/**
	 * Page size for getBindings and maxBindingPages: 23 states give ceil(23 / 10) = 3 pages, the
	 * last holding 3.
	 */
	public static final int MaxBindingPerPage = 10;
	/**
	 * Name of the CSV data file added beside generated scripts; scripts point at it under the {ds}
	 * folder.
	 */
	public static final String DPL = "dpl.csv";

	/**
	 * Blueprint graph holding the states, actions, messages, libraries and files; every state and
	 * action id kept in this class is resolved through it.
	 */
	protected final transient R base;
	public int id;
	public String name;

	/**
	 * When true, toJSON also writes bindingExecution; otherwise that id is left out.
	 */
	public boolean usePreviousBindings;
	public int bindingExecution;
	/**
	 * Data set names as configured; runTimeDatasets is the working copy that nextDataSet rotates
	 * or consumes.
	 */
	public final ArrayList<String> dataSetNames;
	public final transient ArrayList<String> runTimeDatasets;
	public boolean useOneDataSet;
	public long duration;
	/**
	 * Counts paths queued through addUnprocessedAction or addUnprocessedActionToStart;
	 * reAddUnprocessedAction does not count, so a requeued path is not counted twice.
	 */
	protected int actionsFound;

	/**
	 * Ids of discovered states in discovery order, without repeats; the default view of
	 * getBindings pages through it.
	 */
	protected final ArrayList<Integer> statesFound;

	public long start;
	public long lastResume;
	public long stop;

	/**
	 * Action ids already handled; toJSON writes them under the key processedStates.
	 */
	private final HashSet<Integer> processedActions;
	/**
	 * Work queue, each entry a path of action ids. The head is index 0; the state and prefix
	 * searches scan from the tail.
	 */
	protected final ArrayList<ArrayList<Integer>> unprocessedActions;
	/**
	 * addState puts each new state here and setCustomActionAdded moves it to
	 * bindingsWithCustomActions; getBindings pages either list.
	 */
	protected final ArrayList<Integer> bindingsWithoutCustomActions;
	protected final ArrayList<Integer> bindingsWithCustomActions;

	/**
	 * Starts true, so the state and prefix lookups hand out nothing until startExecution; toJSON
	 * does not write it.
	 */
	protected transient boolean stopExecution;
	/**
	 * Paths currently held by workers, keyed by worker name. One entry per name, so taking a
	 * second path under the same name replaces the first until removeProcessingAction clears it.
	 */
	protected final transient HashMap<String, ArrayList<Integer>> processingActions;

	/**
	 * Every custom action order known to this run, by id; templates refers to orders only through
	 * these ids.
	 */
	protected final HashMap<Integer, CustomActionOrder> customActionOrders;
	/**
	 * Trails read back by templatesFromJSON: per order id, each path as the JS text of its
	 * actions. getTemplates compares them with the current path when no global template exists.
	 */
	protected final transient HashMap<Integer, ArrayList<ArrayList<String>>> customActionPaths;
	/**
	 * State id to the ids of orders templated for it; key -1 holds global templates. Keys are only
	 * added or given new sets, so templates.get(-1) always returns a set.
	 */
	protected final HashMap<Integer, HashSet<Integer>> templates;

	public int stLibraryId;
	/**
	 * Parsed smart tags library, set only when the blueprint has self-healing on; toJSON writes it
	 * under selfHealedSTL.
	 */
	public SmartTagsLibrary selfHealedSTL;

	public int nwLibraryId;
	/**
	 * Set by setNWLibraryId; decides whether createActions adds the network library and whether
	 * toJSON writes its id.
	 */
	protected transient boolean hasNWLibrary;

	public int validationsWorkbenchId;
	/**
	 * Set by setValidationsWorkbenchId; gates the validations file in scripts and the id in
	 * toJSON.
	 */
	protected transient boolean hasValidationsWorkbench;

	/**
	 * Statistics by URL, then by validation id. The validation methods fill extractors and
	 * validators, the network methods fill networkValidations.
	 */
	public final HashMap<String, HashMap<Integer, ValidationStatistics>> extractors;
	public final HashMap<String, HashMap<Integer, ValidationStatistics>> validators;
	public final HashMap<String, HashMap<Integer, ValidationStatistics>> networkValidations;
	/**
	 * Statistics per smart tag name, created by setSTLibraryId or fromJSON; the counter methods
	 * only update existing entries.
	 */
	public final HashMap<String, SmartTagStatistics> smartTags;

	/**
	 * Turns a DSScript into XML text for the ds output of createActions.
	 */
	protected final transient DSWriter writer;

	/**
	 * Builds the empty containers for every public constructor; the LinkedHashMaps keep insertion
	 * order, so JSON output lists entries in the order they were added.
	 */
	private Execution(R bb) {
		this.base = bb;
		this.stopExecution = true;
		this.dataSetNames = new ArrayList<>();
		this.runTimeDatasets = new ArrayList<>();
		this.statesFound = new ArrayList<>();
		this.unprocessedActions = new ArrayList<>();
		this.processingActions = new HashMap<>();
		this.processedActions = new HashSet<>();
		this.bindingsWithoutCustomActions = new ArrayList<>();
		this.bindingsWithCustomActions = new ArrayList<>();

		this.customActionOrders = new LinkedHashMap<>();
		this.customActionPaths = new LinkedHashMap<>();
		this.templates = new LinkedHashMap<>();
		// Global templates live under -1; moveCustomAction, getTemplates and isCustomActionGlobal
		// read this set without a null check.
		this.templates.put(-1, new HashSet<>());

		this.extractors = new LinkedHashMap<>();
		this.validators = new LinkedHashMap<>();
		this.networkValidations = new LinkedHashMap<>();
		this.smartTags = new LinkedHashMap<>();

		this.writer = new DSWriter();
	}

	protected Execution(R bb, int theId, String theName, boolean shouldUsePreviousBindings, int theBindingId,
			ArrayList<String> theDataSetNames, boolean shouldUseOneDataSet) {
		this(bb);
		this.stopExecution = true;
		this.id = theId;
		this.name = theName;

		this.usePreviousBindings = shouldUsePreviousBindings;
		this.bindingExecution = theBindingId;
		this.dataSetNames.addAll(theDataSetNames);
		// A separate copy, so nextDataSet can remove and rotate names without altering the
		// configured dataSetNames.
		this.runTimeDatasets.addAll(theDataSetNames);
		this.useOneDataSet = shouldUseOneDataSet;

		// Start time in epoch milliseconds; fromJSON overwrites it when a run is reloaded.
		this.start = System.currentTimeMillis();
	}

	public boolean isRunning() {
		return !stopExecution;
	}

	public void stopExecution() {
		stopExecution = true;
	}

	public void startExecution() {
		stopExecution = false;
	}

	public abstract void retryFailedActions();

	public abstract void retryInconsistentActions();

	public abstract int getFailedActionsCount();

	public abstract int getInconsistentActionsCount();

	/**
	 * Appends to the tail and counts the path in actionsFound.
	 */
	public synchronized void addUnprocessedAction(ArrayList<Integer> actions) {
		unprocessedActions.add(actions);
		actionsFound++;
	}

	/**
	 * Puts the path at the head, so getUnprocessedAction(String) hands it out next, and counts it
	 * as new.
	 */
	public synchronized void addUnprocessedActionToStart(ArrayList<Integer> actions) {
		unprocessedActions.add(0, actions);
		actionsFound++;
	}

	/**
	 * Puts a returned path back at the head without counting it again.
	 */
	public synchronized void reAddUnprocessedAction(ArrayList<Integer> actions) {
		unprocessedActions.add(0, actions);
	}

	/**
	 * FIFO take: removes the head and records it as the worker's current path. Returns null on an
	 * empty queue; unlike the other overloads it does not check stopExecution.
	 */
	public synchronized ArrayList<Integer> getUnprocessedAction(String name) {
		if (unprocessedActions.isEmpty()) {
			return null;
		}
		ArrayList<Integer> actions = unprocessedActions.remove(0);
		processingActions.put(name, actions);
		return actions;
	}

	/**
	 * A stopped run counts as completed; otherwise it is complete only when nothing is queued and
	 * no worker holds a path.
	 */
	public boolean isCompleted() {
		if (stopExecution) {
			return true;
		} else if (unprocessedActions.isEmpty() && processingActions.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Finds queued work that continues from state stateId. For each child action of that state in
	 * this run, it scans the queue from the tail for a path containing the action, then returns
	 * the action's index in that path with the path taken. Example: child action 7 and queued path
	 * [3,7,9] give index 1. Returns null when stopped, on an empty queue or when nothing matches;
	 * child actions come from a HashSet, so their order is unspecified.
	 */
	public synchronized Pair<Integer, ArrayList<Integer>> getUnprocessedAction(String name, int stateId) {
		if (stopExecution || unprocessedActions.isEmpty()) {
			return null;
		}
		HashSet<Integer> listOfActions = base.getState(stateId).getChildActions(id);
		for (int possibleValidAction : listOfActions) {
			for (int i = unprocessedActions.size() - 1; i >= 0; --i) {
				ArrayList<Integer> prospectActions = unprocessedActions.get(i);
				for (int j = 0, size = prospectActions.size(); j < size; j++) {
					if (prospectActions.get(j) == possibleValidAction) {
						// Taking by prefix removes the last queued path that begins with the whole
						// of prospectActions, which is this path unless a later one equals or
						// extends it. The monitor is reentrant, so this nested synchronized call
						// does not block.
						return new Pair<>(j, getUnprocessedAction(name, prospectActions));
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns the last queued path whose first startsWith.size() ids equal startsWith and moves it
	 * to processingActions. Example: with queue [[1,2],[1,2,5],[3]] and startsWith [1,2], [3] is
	 * too short and [1,2,5] matches. An empty startsWith matches the tail entry; null comes back
	 * when stopped, empty or unmatched.
	 */
	public synchronized ArrayList<Integer> getUnprocessedAction(String name, ArrayList<Integer> startsWith) {
		if (stopExecution || unprocessedActions.isEmpty()) {
			return null;
		} else {
			int index = -1;
			int startSize = startsWith.size();
			for (int i = unprocessedActions.size() - 1; i >= 0; --i) {
				ArrayList<Integer> prospect = unprocessedActions.get(i);
				// Shorter paths cannot carry the prefix and are skipped.
				if (prospect.size() >= startSize) {
					boolean valid = true;
					for (int j = 0; j < startSize; j++) {
						int prospectAction = prospect.get(j);
						int executedAction = startsWith.get(j);
						// Both sides were unboxed to int, so this compares values rather than
						// Integer references.
						if (prospectAction != executedAction) {
							valid = false;
							break;
						}
					}
					if (valid) {
						index = i;
						break;
					}
				}
			}
			if (index == -1) {
				return null;
			} else {
				ArrayList<Integer> actions = unprocessedActions.remove(index);
				processingActions.put(name, actions);
				return actions;
			}
		}
	}

	/**
	 * Called when a worker finishes its path, so isCompleted can see an empty processing map.
	 */
	public synchronized void removeProcessingAction(String name) {
		processingActions.remove(name);
	}

	/**
	 * With useOneDataSet each name is handed out once, in order, and null comes back once all are
	 * used. Otherwise names rotate: [a,b,c] returns a and leaves [b,c,a], and a single name is
	 * returned without rotation. In rotation mode the list must not be empty, because remove(0)
	 * would throw IndexOutOfBoundsException.
	 */
	public synchronized String nextDataSet() {
		String result = null;

		if (useOneDataSet) {
			if (!runTimeDatasets.isEmpty()) {
				result = runTimeDatasets.remove(0);
			}
		} else {
			if (runTimeDatasets.size() == 1) {
				result = runTimeDatasets.get(0);
			} else {
				result = runTimeDatasets.remove(0);
				runTimeDatasets.add(result);
			}
		}
		return result;
	}

	/**
	 * Appends a name to the tail, making it available again in one-data-set mode.
	 */
	public synchronized void reAddDataSet(String dataSet) {
		runTimeDatasets.add(dataSet);
	}

	/**
	 * Registers a discovered state once; returns true only on the first sighting, when it also
	 * joins bindingsWithoutCustomActions. contains on a list makes each call linear in the number
	 * of states.
	 */
	public synchronized boolean addState(NavigationState ns) {
		int stateId = ns.id;

		if (!statesFound.contains(stateId)) {
			statesFound.add(stateId);
			bindingsWithoutCustomActions.add(stateId);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * type selects the list: withCustomActions, withoutCustomActions or, for any other string, all
	 * found states. total is a double so the division keeps its fraction before ceil: 0 states
	 * give 0 pages, 10 give 1 and 11 give 2.
	 */
	public int maxBindingPages(String type) {
		double total;
		switch (type) {
		case "withCustomActions":
			total = bindingsWithCustomActions.size();
			break;
		case "withoutCustomActions":
			total = bindingsWithoutCustomActions.size();
			break;
		default:
			total = statesFound.size();
			break;
		}
		return (int) Math.ceil(total / MaxBindingPerPage);
	}

	/**
	 * Zero-based page of up to MaxBindingPerPage states resolved through base. Page 2 of 23 states
	 * covers indices 20 to 22; a page past the end gives an empty list because startIndex is then
	 * at least endIndex.
	 */
	public ArrayList<NavigationState> getBindings(int page, String type) {
		int startIndex = page * MaxBindingPerPage;
		int total;
		switch (type) {
		case "withCustomActions":
			total = bindingsWithCustomActions.size();
			break;
		case "withoutCustomActions":
			total = bindingsWithoutCustomActions.size();
			break;
		default:
			total = statesFound.size();
			break;
		}
		int endIndex = Math.min(startIndex + MaxBindingPerPage, total);

		ArrayList<NavigationState> result = new ArrayList<>();

		for (int i = startIndex; i < endIndex; i++) {
			int stateId;
			switch (type) {
			case "withCustomActions":
				stateId = bindingsWithCustomActions.get(i);
				break;
			case "withoutCustomActions":
				stateId = bindingsWithoutCustomActions.get(i);
				break;
			default:
				stateId = statesFound.get(i);
				break;
			}
			NavigationState ns = base.getState(stateId);
			result.add(ns);
		}
		return result;
	}

	/**
	 * Moves a state to bindingsWithCustomActions the first time a custom action is added to it;
	 * later calls change nothing.
	 */
	public synchronized void setCustomActionAdded(int stateId) {
		int total = bindingsWithCustomActions.size();
		boolean exists = false;
		for (int i = 0; i < total; i++) {
			if (bindingsWithCustomActions.get(i) == stateId) {
				exists = true;
				break;
			}
		}
		if (!exists) {
			bindingsWithCustomActions.add(stateId);
			// The cast to Integer makes this remove by value; the int overload would remove by
			// index.
			bindingsWithoutCustomActions.remove((Integer) stateId);
		}
	}

	/**
	 * Registers the order by id, replacing an earlier order with the same id, and adds it to the
	 * state's template set, creating that set on first use; state -1 makes it global.
	 */
	public void addTemplate(int stateId, CustomActionOrder cao) {
		HashSet<Integer> orders = templates.get(stateId);
		if (orders == null) {
			orders = new HashSet<>();
			templates.put(stateId, orders);
		}
		int caoId = cao.id;
		customActionOrders.put(caoId, cao);
		orders.add(caoId);
	}

	/**
	 * Resolves the state's order ids to orders; a state without templates gives an empty list, and
	 * HashSet iteration leaves the order unspecified.
	 */
	public ArrayList<CustomActionOrder> getTemplates(int stateId) {
		ArrayList<CustomActionOrder> result = new ArrayList<>();

		HashSet<Integer> orders = templates.get(stateId);
		if (orders != null) {
			for (int caoId : orders) {
				CustomActionOrder cao = customActionOrders.get(caoId);
				result.add(cao);
			}
		}
		return result;

	}

	/**
	 * Starts from the state's own templates and adds candidate orders whose entries all fit the
	 * given fields; with null or empty fields only the state's templates come back.
	 */
	public ArrayList<CustomActionOrder> getTemplates(int stateId, ArrayList<SubAction> fields,
			ArrayList<Integer> currentPath) throws JSONException {
		ArrayList<CustomActionOrder> result = getTemplates(stateId);

		if (fields != null && !fields.isEmpty()) {
			HashSet<Integer> orders = new HashSet<>();
			// Candidates are the global templates; only when there are none does the search fall
			// back to orders with a saved trail of exactly the same action JS as currentPath.
			orders.addAll(templates.get(-1));
			if (orders.isEmpty()) {
				ArrayList<String> actions = new ArrayList<>();
				// Actions are compared by JS text rather than id, since saved trails hold only
				// text.
				for (int actionId : currentPath) {
					NavigationAction na = base.getAction(actionId);
					actions.add(na.actionJS);
				}
				int size = actions.size();
				for (int caoId : customActionPaths.keySet()) {
					ArrayList<ArrayList<String>> trails = customActionPaths.get(caoId);
					for (ArrayList<String> path : trails) {
						// Only trails of equal length can match, and one matching trail is enough
						// to add the order, hence the break.
						if (size == path.size()) {
							boolean same = true;
							for (int i = 0; i < size; i++) {
								if (!actions.get(i).equals(path.get(i))) {
									same = false;
									break;
								}
							}
							if (same) {
								System.out.println("ADDED " + caoId + " BECAUSE SAME ACTIONS");
								orders.add(caoId);
								break;
							}
						}
					}
				}
			}
			// An order fits when each entry is of type Custom or names a field of the same type.
			// Example: three entries, one Custom and two matching fields, end with count 3 and the
			// order is added.
			for (int caoId : orders) {
				CustomActionOrder cao = customActionOrders.get(caoId);
				JSONArray order = cao.order;
				int length = order.length();
				int count = 0;
				for (int j = 0; j < length; ++j) {
					JSONObject binding = order.getJSONObject(j);
					String type = binding.getString("type");
					if (type.equals("Custom")) {
						count++;
					} else {
						// Stored entry names are HTML-escaped, so they are unescaped before
						// comparing with field names.
						String elemName = StringEscapeUtils.unescapeHtml(binding.getString("name"));
						for (SubAction sa : fields) {
							if (elemName.equals(sa.name) && type.equals(sa.type)) {
								count++;
								break;
							}
						}
					}
					// count never exceeds j + 1, so it reaches length only at the last entry with
					// every entry matched, and each candidate is added at most once here.
					if (count == length) {
						result.add(cao);
					}
				}
			}
		}
		return result;
	}

	/**
	 * Moves an order between the global set and per-state sets and returns whether it moved; an
	 * unknown id returns false.
	 */
	public boolean moveCustomAction(int caoId, boolean global) {
		boolean result = false;

		if (customActionOrders.containsKey(caoId)) {
			// Global: strips the id from every set, -1 included, then adds it to -1; an id found
			// in no set stays out and false is returned.
			if (global) {
				boolean removed = false;
				for (HashSet<Integer> orders : templates.values()) {
					if (orders.remove(caoId)) {
						removed = true;
					}
				}
				if (removed) {
					templates.get(-1).add(caoId);
					result = true;
				}
			} else {
				// Per state: only a currently global id moves, to each state that records this
				// order for this run. If no state records it, false is returned and the id is then
				// in no set.
				if (templates.get(-1).remove(caoId)) {

					boolean added = false;

					for (int stateId : base.getStateIds()) {
						NavigationState ns = base.getState(stateId);
						if (ns.hasCustomActionOrderId(id, caoId)) {
							HashSet<Integer> orders = templates.get(stateId);
							if (orders == null) {
								orders = new HashSet<>();
								templates.put(stateId, orders);
							}
							orders.add(caoId);
							added = true;
						}
					}
					if (added) {
						result = true;
					}
				}
			}
		}

		return result;
	}

	/**
	 * True when the order is in the global set under -1.
	 */
	public boolean isCustomActionGlobal(int caoId) {
		HashSet<Integer> globalOrders = templates.get(-1);
		return globalOrders.contains(caoId);
	}

	/**
	 * Turns a stored custom action order into navigation actions on state ns for this execution.
	 * Entries with action "isPresent" become checks. "tryall" entries keep their index among the
	 * steps, the entries that are not checks, for later placement, and all others become set-only
	 * steps. Returns true when at least one action was created; a null from base.addAction adds
	 * nothing.
	 */
	public boolean createCustomActionsFromBinding(NavigationState ns, CustomActionOrder cao) throws Exception {
		boolean added = false;
		int caoId = cao.id;
		JSONArray order = cao.order;
		boolean start = cao.start;

		int orderLength = order.length();

		ArrayList<SubAction> setOnly = new ArrayList<>();
		ArrayList<Pair<Integer, SubAction>> tryAll = new ArrayList<>();
		ArrayList<SubAction> isPresent = new ArrayList<>();

		for (int j = 0; j < orderLength; j++) {
			JSONObject binding = order.getJSONObject(j);
			SubAction in = SubAction.fromJSON(binding);
			String action = binding.getString("action");
			if (!action.equals("tryall")) {
				if (action.equals("isPresent")) {
					isPresent.add(in);
				} else {
					setOnly.add(in);
				}
			} else {
				// Index among non-check entries so far, since setOnly and tryAll together count
				// the earlier ones. For order [set A, tryall B, set C], B gets 1.
				tryAll.add(new Pair<>(setOnly.size() + tryAll.size(), in));
			}
		}
		int soSize = setOnly.size();

		// The state's first path in this run is passed to every created action as the path that
		// precedes it.
		ArrayList<Integer> previousActionIds = ns.getFirstPath(base, id);

		if (!tryAll.isEmpty()) {

			// One action per combination of try-all values: B with values x and y gives two
			// actions, with steps [A,x,C] and [A,y,C].
			ArrayList<ArrayList<SubAction>> results = new ArrayList<>();
			ArrayList<SubAction> allSteps = new ArrayList<>();
			allSteps.addAll(setOnly);
			int tryAllSize = tryAll.size();

			for (int j = 0; j < tryAllSize; j++) {
				// Reserves a slot after the set-only steps for each try-all entry; combinations
				// fills them.
				allSteps.add(null);
			}

			combinations(tryAll, tryAll.size(), soSize, 0, allSteps, allSteps.size(), results);

			for (ArrayList<SubAction> stepsValues : results) {
				NavigationAction na = base.addAction(id, ns.id, isPresent, stepsValues, previousActionIds, start);
				if (na != null) {
					// The name prefix, TryAll- or SetValue-, plus the new action id labels the
					// custom action in the state.
					ns.addCustomAction(id, caoId, "TryAll-" + na.id, na.id);
					added = true;
				}
			}

		} else {
			NavigationAction na = base.addAction(id, ns.id, isPresent, setOnly, previousActionIds, start);
			if (na != null) {
				ns.addCustomAction(id, caoId, "SetValue-" + na.id, na.id);
				added = true;
			}
		}

		return added;
	}

	// Builds every combination of the try-all values, each placed back at its original step position
	private static void combinations(ArrayList<Pair<Integer, SubAction>> positionalSteps, int tryAllSize,
			int initialSize, int depth, ArrayList<SubAction> allSteps, int allSize,
			ArrayList<ArrayList<SubAction>> results) throws JSONException {

		// Each depth fixes one try-all entry, so the number of results is the product of their
		// value counts, and an entry with no values gives none.
		if (depth < tryAllSize) {
			Pair<Integer, SubAction> current = positionalSteps.get(depth);
			SubAction in = current.second;
			for (String data : in.values) {
				// The value is written into the object now in its tail slot; in is then cloned, so
				// the next value goes to a fresh copy and step lists already built keep theirs.
				in.value = data;
				allSteps.set(initialSize + depth, in);
				in = in.clone();
				combinations(positionalSteps, tryAllSize, initialSize, depth + 1, allSteps, allSize, results);
			}
		} else {
			// A full assignment: rebuild the steps in the original order.
			ArrayList<SubAction> steps = new ArrayList<>();
			for (int i = 0; i < allSize; i++) {
				steps.add(null);
			}
			// Each try-all step goes back to its index in the original order. It is picked from
			// the tail slots by its exact name.
			for (Pair<Integer, SubAction> in : positionalSteps) {
				for (int i = initialSize; i < allSize; i++) {
					SubAction bind = allSteps.get(i);
					if (bind.name.equals(in.second.name)) {
						steps.set(in.first, bind);
						break;
					}
				}
			}

			// Remaining empty slots take the set-only steps in order. For [set A, tryall B, set
			// C], B sits at index 1, and A and C fill indices 0 and 2.
			int position = 0;
			for (int i = 0; i < allSize; i++) {
				if (steps.get(i) == null) {
					steps.set(i, allSteps.get(position));
					position++;
				}
			}
			// Each combination is printed, numbered from 1, to standard output before it is
			// stored.
			System.out.print((results.size() + 1) + " - ");
			for (SubAction in : steps) {
				System.out.print(in.toJSON() + ", ");
			}
			System.out.println("");
			results.add(steps);
		}
	}

	/**
	 * Counts a success for an extractor or validator, keyed by URL and by the hash of URL, name
	 * and smart tag name. Any other type is ignored; missing maps and records are created on first
	 * use.
	 */
	public synchronized void addValidationSuccess(String url, String name, String smartTagName, SubActionType type) {

		int validationId = (url + name + smartTagName).hashCode();

		HashMap<String, HashMap<Integer, ValidationStatistics>> data = null;
		switch (type) {
		case Extractor:
			data = this.extractors;
			break;
		case Validator:
			data = this.validators;
			break;
		default:
			break;
		}

		if (data != null) {
			HashMap<Integer, ValidationStatistics> stats = data.get(url);

			if (stats == null) {
				stats = new HashMap<>();
				data.put(url, stats);
			}

			ValidationStatistics s = stats.get(validationId);

			if (s == null) {
				s = new ValidationStatistics(validationId, name, smartTagName);
				stats.put(s.id, s);
			}
			s.addSuccess();
		}
	}

	/**
	 * Like addValidationSuccess, but stores the message in base and records its id with the data
	 * set, index and action path. A null mcId records a web failure, any other value a mobile
	 * failure.
	 */
	public synchronized void addValidationFailure(String url, String name, String smartTagName, String dataSetName,
			int index, ArrayList<Integer> actionIds, String message, Integer mcId, SubActionType type) {

		int validationId = (url + name + smartTagName).hashCode();

		HashMap<String, HashMap<Integer, ValidationStatistics>> data = null;
		switch (type) {
		case Extractor:
			data = this.extractors;
			break;
		case Validator:
			data = this.validators;
			break;
		default:
			break;
		}

		if (data != null) {
			HashMap<Integer, ValidationStatistics> stats = data.get(url);

			if (stats == null) {
				stats = new HashMap<>();
				data.put(url, stats);
			}

			ValidationStatistics s = stats.get(validationId);

			if (s == null) {
				s = new ValidationStatistics(validationId, name, smartTagName);
				stats.put(s.id, s);
			}

			int messageId = base.addMessage(message);
			if (mcId == null) {
				s.addWebFailure(dataSetName, index, actionIds, messageId);
			} else {
				s.addMobileFailure(dataSetName, index, actionIds, messageId, mcId);
			}
		}
	}

	/**
	 * Network validations are keyed by URL and by the hash of name and JS only, so the same check
	 * on two URLs gets the same id in separate maps.
	 */
	public synchronized void addNetworkValidationSuccess(String url, String name, String js) {

		int networkValidationId = (name + js).hashCode();

		HashMap<Integer, ValidationStatistics> stats = this.networkValidations.get(url);

		if (stats == null) {
			stats = new HashMap<>();
			this.networkValidations.put(url, stats);
		}
		ValidationStatistics s = stats.get(networkValidationId);

		if (s == null) {
			s = new ValidationStatistics(networkValidationId, name, js);
			stats.put(s.id, s);
		}
		s.addSuccess();
	}

	/**
	 * An mcId of -1 records a web failure; any other value records a mobile failure with that id.
	 */
	public synchronized void addNetworkValidationFailure(String url, String name, String js, String dataSetName,
			int index, ArrayList<Integer> actionIds, String message, int mcId) {

		int networkValidationId = (name + js).hashCode();

		HashMap<Integer, ValidationStatistics> stats = this.networkValidations.get(url);

		if (stats == null) {
			stats = new HashMap<>();
			this.networkValidations.put(url, stats);
		}

		ValidationStatistics s = stats.get(networkValidationId);

		if (s == null) {
			s = new ValidationStatistics(networkValidationId, name, js);
			stats.put(s.id, s);
		}

		int messageId = base.addMessage(message);
		if (mcId == -1) {
			s.addWebFailure(dataSetName, index, actionIds, messageId);
		} else {
			s.addMobileFailure(dataSetName, index, actionIds, messageId, mcId);
		}
	}

	/**
	 * Requires name to be registered already, by setSTLibraryId or fromJSON; adds the URL to the
	 * tag and updates its stored rules.
	 */
	public synchronized void addSmartTagStatistics(String name, String url, JSONArray rules) throws Exception {

		SmartTagStatistics s = this.smartTags.get(name);
		s.addURL(url);
		s.updateRules(rules);
	}

	/**
	 * Unknown names are ignored here and by the two counters below.
	 */
	public synchronized void addSmartTagActionCreated(String name) {
		SmartTagStatistics s = this.smartTags.get(name);
		if (s != null) {
			s.addActionCreated();
		}
	}

	public synchronized void addSmartTagInconsistency(String name, String windowName) {
		SmartTagStatistics s = this.smartTags.get(name);
		if (s != null) {
			s.addInconsistency(windowName);
		}
	}

	public synchronized void addSmartTagFailure(String name, String windowName) {
		SmartTagStatistics s = this.smartTags.get(name);

		if (s != null) {
			s.addFailure(windowName);
		}
	}

	/**
	 * Raw library JSON picked by stLibraryId from base.
	 */
	public JSONObject getSTLibraryJSON() {
		return base.stLibraries.get(this.stLibraryId);
	}

	/**
	 * Returns the library as a file name and text: the run's name plus .stags, indented four
	 * spaces, or compact JSON if indenting throws.
	 */
	public Pair<String, String> getSTLibrary() {
		JSONObject jsonSmartTagsLibrary = base.stLibraries.get(this.stLibraryId);
		String smartTagsLibrary;
		try {
			smartTagsLibrary = jsonSmartTagsLibrary.toString(4);
		} catch (JSONException e) {
			smartTagsLibrary = jsonSmartTagsLibrary.toString();
		}
		return new Pair<>(this.name + ".stags", smartTagsLibrary);
	}

	public JSONObject getNWLibraryJSON() {
		return base.nwLibraries.get(this.nwLibraryId);
	}

	/**
	 * Same as getSTLibrary for the network library, named with .netx.
	 */
	public Pair<String, String> getNWLibrary() {
		JSONObject jsonNetworkLibrary = base.nwLibraries.get(this.nwLibraryId);
		String networkLibrary;
		try {
			networkLibrary = jsonNetworkLibrary.toString(4);
		} catch (JSONException e) {
			networkLibrary = jsonNetworkLibrary.toString();
		}
		return new Pair<>(this.name + ".netx", networkLibrary);
	}

	/**
	 * True once setNWLibraryId has run, directly or through fromJSON.
	 */
	public boolean hasNWLibrary() {
		return this.hasNWLibrary;
	}

	public JSONObject getValidationsJSON() {
		return base.validationsWorkbench.get(this.validationsWorkbenchId);
	}

	/**
	 * Same as getSTLibrary for the validations workbench, named with .valid.
	 */
	public Pair<String, String> getValidations() {
		JSONObject jsonValidations = base.validationsWorkbench.get(this.validationsWorkbenchId);
		String validations;
		try {
			validations = jsonValidations.toString(4);
		} catch (JSONException e) {
			validations = jsonValidations.toString();
		}
		return new Pair<>(this.name + ".valid", validations);
	}

	public boolean hasValidations() {
		return this.hasValidationsWorkbench;
	}

	/**
	 * Replaces the contents of actions. Id 0 yields only the root action and id 1 yields just na.
	 * Higher ids get their shortest path for this execution, which ends with na.
	 */
	protected void getShortestPath(NavigationAction na, ArrayList<NavigationAction> actions) {
		actions.clear();
		if (na.id == 0) {
			actions.add(base.rootAction);
		} else {
			if (na.id > 1) {
				ArrayList<Integer> path = na.getShortestPath(id);
				for (int actionId : path) {
					NavigationAction pathAction = base.getAction(actionId);
					actions.add(pathAction);
				}
			} else {
				actions.add(na);
			}
		}
	}

	/**
	 * Adds every file in base's file manager as its name and content bytes.
	 */
	protected void addResources(ArrayList<Pair<String, byte[]>> result) {
		for (Map.Entry<String, FileDetails> fd : base.getFileManager().entrySet()) {
			result.add(new Pair<>(fd.getKey(), fd.getValue().content));
		}
	}

	/**
	 * Builds the DPL CSV for one script when both builders are given, then adds the library files
	 * carried by sh and base's files.
	 */
	protected void addResources(ArrayList<Pair<String, byte[]>> result, StringBuilder variables, StringBuilder values,
			DataSet ds, ScriptHeader sh) {
		if (variables == null || values == null) {
			// Do nothing
		} else {
			// The builders hold one-per-page columns gathered from the path; they are saved and
			// cleared so data set columns come first: data set a,b and one-per-page v give a,b,v,.
			String onePerPageVariables = variables.toString();
			String onePerPageValues = values.toString();
			variables.setLength(0);
			values.setLength(0);
			addAllVariablesDPL(variables, values, ds);
			variables.append(onePerPageVariables);
			values.append(onePerPageValues);

			// Mobile blueprints append their own columns after the rest.
			if (base.getBlueprintType().equals(BaseBlueprint.MOBILE)) {
				MobileBlueprint mb = (MobileBlueprint) base;
				mb.addMobileVariables(variables);
				mb.addMobileValues(values);
			}

			BaseBlueprint.addNewLineAtEnd(variables);
			BaseBlueprint.addNewLineAtEnd(values);
			// The file is the header text followed by the values text, encoded with the platform
			// default charset.
			result.add(new Pair<>(DPL, (variables.toString() + values.toString()).getBytes()));
		}
		// Library files are added only when the header carries them.
		if (sh.stLibrary != null) {
			result.add(new Pair<>(sh.stLibrary.first, sh.stLibrary.second.getBytes()));
		}
		if (sh.nwLibrary != null) {
			result.add(new Pair<>(sh.nwLibrary.first, sh.nwLibrary.second.getBytes()));
		}
		if (sh.validations != null) {
			result.add(new Pair<>(sh.validations.first, sh.validations.second.getBytes()));
		}
		for (Map.Entry<String, FileDetails> fd : base.getFileManager().entrySet()) {
			result.add(new Pair<>(fd.getKey(), fd.getValue().content));
		}
	}

	/**
	 * For JsDPL only, it trims the value, strips one surrounding pair of single quotes, and
	 * evaluates a value starting with "=" through base.jsDPL without the "=". value must not be
	 * null.
	 */
	protected String fixValueFromDPL(String value) {
		String response = value;

		if (base.dplType.equals("JsDPL")) {
			// Only the quote check uses the trimmed text; an unquoted value keeps its spaces, so '
			// =x' is returned unchanged while '=x' in quotes is evaluated as x.
			String dplValue = response.trim();

			if (dplValue.startsWith("'") && dplValue.endsWith("'")) {
				response = dplValue.substring(1, dplValue.length() - 1);
			}

			if (response.startsWith("=")) {
				dplValue = response.substring(1);
				response = base.jsDPL.execute(dplValue);
			}
		}
		return response;
	}

	/**
	 * Writes one JS variable per data set entry after DPL evaluation: key user with value bob
	 * gives var $user = "bob";.
	 */
	protected void addAllVariablesJS(StringBuilder sb, DataSet ds) {
		for (String key : ds.keySet()) {
			String valueVariable = ds.get(key);
			valueVariable = fixValueFromDPL(valueVariable);
			sb.append("var $").append(key).append(" = \"").append(valueVariable).append("\";\n");
		}
	}

	/**
	 * Both lines keep a trailing comma, and columns follow ds.keySet() order. A value containing a
	 * comma is wrapped in double quotes unless it already starts or ends with one, so it stays one
	 * CSV field: a,b becomes "a,b".
	 */
	protected void addAllVariablesDPL(StringBuilder variables, StringBuilder values, DataSet ds) {
		for (String key : ds.keySet()) {
			variables.append(key).append(",");
			String valueVariable = ds.get(key);

			// Values pass through fixValueFromDPL before the CSV quoting check.
			valueVariable = fixValueFromDPL(valueVariable);
			if (valueVariable.contains(",")) {
				if (!valueVariable.startsWith("\"") && !valueVariable.endsWith("\"")) {
					valueVariable = "\"" + valueVariable + "\"";
				}
			}
			values.append(valueVariable).append(",");
		}
	}

	/**
	 * Declares each step's one-per-page variable with the placeholder [0]; used carries names
	 * across calls, so each is declared once per script.
	 */
	protected void addOnePerPageVariablesJS(StringBuilder sb, NavigationAction na, ArrayList<String> used) {
		for (SubAction in : na.steps) {
			String variable = in.onePerPageVariable;
			if (variable != null && !used.contains(variable)) {
				sb.append("var $").append(variable).append(" = \"[0]\";\n");
				used.add(variable);
			}
		}
	}

	/**
	 * Adds a column with value "[0]" for every step with a one-per-page variable; repeats are not
	 * filtered, so a variable on two path actions gives two columns.
	 */
	protected void addOnePerPageVariablesDPL(StringBuilder variables, StringBuilder values, NavigationAction na) {
		for (SubAction in : na.steps) {
			String variable = in.onePerPageVariable;
			if (variable != null) {
				variables.append(variable).append(",");
				values.append("\"[0]\",");
			}
		}
	}

	public abstract ArrayList<Pair<String, byte[]>> createFailedActionsJS();

	public abstract ArrayList<Pair<String, byte[]>> createInconsistentActionsJS();

	/**
	 * Fills sb with one action's script: the data-file loader line, the blueprint header, then the
	 * JS of each action on its shortest path. Returns the script name: action 12 in run named run
	 * gives 12-run.js, or 12-run-users.js with data set users.
	 */
	protected String createActionsJS(StringBuilder sb, ScriptHeader sh, NavigationAction na,
			ArrayList<NavigationAction> path, String dataSetName, StringBuilder variables, StringBuilder values) {
		sb.setLength(0);

		sb.append("setVariablesIfNeeded(\"").append("{ds}/").append(DPL).append("\", \"").append(base.dplType)
				.append("\", 0);\n");

		base.headerJS(sh, sb);

		// Refills path, so callers can reuse one list across actions.
		getShortestPath(na, path);

		for (NavigationAction pathAction : path) {
			sb.append(pathAction.actionJS);
			// One-per-page columns are gathered only when both builders are given; createActions
			// passes null.
			if (variables != null && values != null) {
				addOnePerPageVariablesDPL(variables, values, pathAction);
			}
		}

		String scriptName;
		if (dataSetName == null || dataSetName.isEmpty()) {
			scriptName = na.id + "-" + name + ".js";
		} else {
			scriptName = na.id + "-" + name + "-" + dataSetName + ".js";
		}
		return scriptName;
	}

	public abstract ArrayList<Pair<String, byte[]>> createCustomActionsJS(
			HashMap<Integer, HashMap<String, Integer>> customActionsByState);

	public abstract ArrayList<Pair<String, byte[]>> createActionsJS(ArrayList<Integer> actionIds, boolean report);

	public abstract ArrayList<Pair<String, byte[]>> createActionsJS(ValidationStatistics validation, boolean report);

	/**
	 * DS counterpart of createActionsJS: same header, path and naming with the .ds suffix, with
	 * steps written into script and the data file recorded as its dplName and dplType.
	 */
	protected String createActionsDS(DSScript script, ScriptHeader sh, NavigationAction na,
			ArrayList<NavigationAction> path, String dataSetName, StringBuilder variables, StringBuilder values) {
		script.steps.clear();
		script.dplName = "{ds}/" + DPL;
		script.dplType = base.dplType;

		base.headerDS(sh, script.steps);

		getShortestPath(na, path);

		for (NavigationAction pathAction : path) {
			pathAction.actionDS(script.steps, false);
			if (variables != null && values != null) {
				addOnePerPageVariablesDPL(variables, values, pathAction);
			}
		}

		String scriptName;
		if (dataSetName == null || dataSetName.isEmpty()) {
			scriptName = na.id + "-" + name + ".ds";
		} else {
			scriptName = na.id + "-" + name + "-" + dataSetName + ".ds";
		}
		return scriptName;
	}

	public abstract ArrayList<Pair<String, byte[]>> createCustomActionsDS(
			HashMap<Integer, HashMap<String, Integer>> customActionsByState) throws Exception;

	public abstract ArrayList<Pair<String, byte[]>> createActionsDS(ArrayList<Integer> actionIds) throws Exception;

	public abstract ArrayList<Pair<String, byte[]>> createActionsDS(ValidationStatistics validation) throws Exception;

	/**
	 * Builds one script per action with id above 0, as DS XML when fileType is ds and as JS
	 * otherwise; sb, script and path are reused, each call clearing them. A failing action is
	 * logged and skipped. When any script was made, the blueprint's DPL content and the shared
	 * resources follow, and null builders keep addResources from writing a second DPL.
	 */
	public ArrayList<Pair<String, byte[]>> createActions(Collection<NavigationAction> elements, String fileType) {

		ArrayList<Pair<String, byte[]>> result = new ArrayList<>();

		StringBuilder sb = new StringBuilder();
		DSScript script = new DSScript();
		script.steps = new ArrayList<>();
		ScriptHeader sh = new ScriptHeader();

		// The smart tag library is added only for blueprint types whose name contains Smarttags.
		if (base.type.contains("Smarttags")) {
			sh.stLibrary = getSTLibrary();
		}
		if (this.hasNWLibrary) {
			sh.nwLibrary = getNWLibrary();
		}
		if (this.hasValidationsWorkbench) {
			sh.validations = getValidations();
		}

		ArrayList<NavigationAction> actions = new ArrayList<>();

		for (NavigationAction na : elements) {
			if (na.id > 0) {
				try {
					String scriptName;
					String steps;
					if (fileType.equals("ds")) {

						scriptName = createActionsDS(script, sh, na, actions, null, null, null);
						steps = this.writer.getActionsXML(script);

					} else {

						scriptName = createActionsJS(sb, sh, na, actions, null, null, null);
						steps = sb.toString();

					}

					result.add(new Pair<>(scriptName, steps.getBytes()));

				} catch (Exception e) {
					System.out.println("CANNOT CREATE SCRIPT");
				}
			}
		}
		if (!result.isEmpty()) {
			String dplContent = base.generateDPLContent();
			result.add(new Pair<>(DPL, dplContent.getBytes()));

			addResources(result, null, null, null, sh);
		}

		return result;
	}

	/**
	 * Snapshot for display: totalPages is the number of found states, running mirrors isRunning,
	 * and dataSetNames shares this run's list.
	 */
	public ExecutionDetails getExecutionDetails() {
		ExecutionDetails ed = new ExecutionDetails();

		ed.executionName = this.name;
		ed.totalPages = statesFound.size();
		ed.totalActions = actionsFound;
		ed.unprocessedActions = unprocessedActions.size();
		ed.failedActions = getFailedActionsCount();
		ed.inconsistentActions = getInconsistentActionsCount();
		ed.running = !stopExecution;
		ed.dataSetNames = this.dataSetNames;
		ed.duration = duration;
		ed.dplType = base.dplType;

		return ed;
	}

	public int getUnprocessedActionsCount() {
		return unprocessedActions.size();
	}

	/**
	 * A stopped run reports an empty queue, so callers see no more work once stopExecution is
	 * called.
	 */
	public boolean unprocessedActionsEmpty() {
		if (stopExecution) {
			return true;
		} else {
			return unprocessedActions.isEmpty();
		}
	}

	/**
	 * Adds success counts and failure-list sizes over every URL onto what numbers already holds,
	 * so several maps can be summed into one pair.
	 */
	private static void getValidationsCount(HashMap<String, HashMap<Integer, ValidationStatistics>> validations,
			Pair<Integer, Integer> numbers) {
		int successes = 0;
		int failures = 0;
		for (String url : validations.keySet()) {
			HashMap<Integer, ValidationStatistics> stats = validations.get(url);
			for (ValidationStatistics s : stats.values()) {
				successes += s.successes;
				failures += s.failures.size();
			}
		}
		numbers.first += successes;
		numbers.second += failures;
	}

	/**
	 * Validators plus network validations; extractors are counted only by getExtractorsCount.
	 */
	public Pair<Integer, Integer> getAllValidationsCount() {
		Pair<Integer, Integer> numbers = new Pair<>(0, 0);
		getValidationsCount(this.validators, numbers);
		getValidationsCount(this.networkValidations, numbers);
		return numbers;
	}

	public Pair<Integer, Integer> getExtractorsCount() {
		Pair<Integer, Integer> numbers = new Pair<>(0, 0);
		getValidationsCount(this.extractors, numbers);
		return numbers;
	}

	public Pair<Integer, Integer> getValidatorsCount() {
		Pair<Integer, Integer> numbers = new Pair<>(0, 0);
		getValidationsCount(this.validators, numbers);
		return numbers;
	}

	/**
	 * Counts enabled smart tags with no URL recorded; disabled tags count only in
	 * getDisabledSmartTagsCount.
	 */
	public int getUnusedSmartTagsCount() {

		int value = 0;
		for (SmartTagStatistics s : this.smartTags.values()) {
			if (!s.disabled) {
				if (s.urls.isEmpty()) {
					value++;
				}
			}
		}
		return value;
	}

	public int getDisabledSmartTagsCount() {
		int value = 0;
		for (SmartTagStatistics s : this.smartTags.values()) {
			if (s.disabled) {
				value++;
			}
		}
		return value;
	}

	/**
	 * Sum of failure counts over all tags, not the number of failing tags;
	 * getInconsistentSmartTagsCount sums the same way.
	 */
	public int getFailedSmartTagsCount() {
		int value = 0;
		for (SmartTagStatistics s : this.smartTags.values()) {
			value += s.failures;
		}
		return value;
	}

	public int getInconsistentSmartTagsCount() {
		int value = 0;
		for (SmartTagStatistics s : this.smartTags.values()) {
			value += s.inconsistencies;
		}
		return value;
	}

	/**
	 * One object per template key, -1 included, holding each order's id, entries and start flag.
	 * For states that base knows, each order also gets trails: the shortest path, as action JS
	 * text, of every action leading to that state in this run. templatesFromJSON loads these
	 * trails into customActionPaths.
	 */
	public JSONArray templatesToJSON() throws JSONException {
		JSONArray jsonTemplates = new JSONArray();

		for (int stateId : templates.keySet()) {
			JSONObject jsonBinding = new JSONObject();
			jsonBinding.put("stateId", stateId);

			HashSet<Integer> orders = templates.get(stateId);
			JSONArray jsonOrders = new JSONArray();
			for (int caoId : orders) {
				CustomActionOrder cao = customActionOrders.get(caoId);
				JSONObject jsonCustomActionOrder = new JSONObject();
				jsonCustomActionOrder.put("id", cao.id);
				jsonCustomActionOrder.put("order", cao.order);
				jsonCustomActionOrder.put("start", cao.start);
				NavigationState ns = this.base.getState(stateId);
				if (ns != null) {
					// Trails depend only on the state, so every order of one state gets the same
					// list.
					ArrayList<ArrayList<Integer>> trails = new ArrayList<>();
					for (int actionId : base.getActionIds()) {
						NavigationAction na = base.getAction(actionId);
						if (na.hasChildStateId(id, stateId)) {
							trails.add(na.getShortestPath(id));
						}
					}
					JSONArray jsonTrails = new JSONArray();
					for (ArrayList<Integer> path : trails) {
						JSONArray jsonPath = new JSONArray();
						for (int actionId : path) {
							NavigationAction na = base.getAction(actionId);
							jsonPath.put(na.actionJS);
						}
						jsonTrails.put(jsonPath);
					}
					jsonCustomActionOrder.put("trails", jsonTrails);
				}
				jsonOrders.put(jsonCustomActionOrder);
			}
			jsonBinding.put("orders", jsonOrders);
			jsonTemplates.put(jsonBinding);
		}
		return jsonTemplates;
	}

	/**
	 * Reads two layouts. Objects with stateId hold order objects whose id comes from id, then
	 * hashId, else is generated from the entries and start flag, with trails kept when present.
	 * Objects with bindingId hold bare entry arrays, each given a generated id with start false.
	 * Each state's set replaces any earlier one, and an order with a known id overwrites the
	 * registry entry.
	 */
	public void templatesFromJSON(JSONObject json) throws JSONException {
		int stateId;
		JSONArray jsonTemplates = json.getJSONArray("templates");
		int length = jsonTemplates.length();
		for (int i = 0; i < length; i++) {
			JSONObject jsonBinding = jsonTemplates.getJSONObject(i);
			if (jsonBinding.has("stateId")) {
				stateId = jsonBinding.getInt("stateId");
			} else {
				stateId = jsonBinding.getInt("bindingId");
			}
			JSONArray jsonOrders = jsonBinding.getJSONArray("orders");
			HashSet<Integer> orders = new HashSet<>();
			for (int j = 0, ordersLength = jsonOrders.length(); j < ordersLength; j++) {
				if (jsonBinding.has("stateId")) {
					JSONObject jsonCustomActionOrder = jsonOrders.getJSONObject(j);
					JSONArray jsonOrder = jsonCustomActionOrder.getJSONArray("order");
					boolean start = jsonCustomActionOrder.getBoolean("start");
					int caoId;
					if (jsonCustomActionOrder.has("id")) {
						caoId = jsonCustomActionOrder.getInt("id");
					} else if (jsonCustomActionOrder.has("hashId")) {
						caoId = jsonCustomActionOrder.getInt("hashId");
					} else {
						caoId = CustomActionOrder.generateId(jsonOrder, start);
					}
					CustomActionOrder cao = new CustomActionOrder(caoId, jsonOrder, start);
					customActionOrders.put(caoId, cao);
					orders.add(caoId);

					if (jsonCustomActionOrder.has("trails")) {
						JSONArray jsonTrails = jsonCustomActionOrder.getJSONArray("trails");
						ArrayList<ArrayList<String>> trails = new ArrayList<>();
						for (int ii = 0, trailsLength = jsonTrails.length(); ii < trailsLength; ii++) {
							JSONArray jsonPath = jsonTrails.getJSONArray(ii);
							ArrayList<String> path = new ArrayList<>();
							for (int jj = 0, pathLength = jsonPath.length(); jj < pathLength; jj++) {
								path.add(jsonPath.getString(jj));
							}
							trails.add(path);
						}
						customActionPaths.put(caoId, trails);
					}
				} else {
					JSONArray order = jsonOrders.getJSONArray(j);
					int caoId = CustomActionOrder.generateId(order, false);
					CustomActionOrder cao = new CustomActionOrder(caoId, order, false);
					customActionOrders.put(caoId, cao);
					orders.add(caoId);
				}
			}

			templates.put(stateId, orders);
		}
	}

	/**
	 * Per URL: an object with the url and its statistics serialized by the blueprint's JSON
	 * manager.
	 */
	private JSONArray validationsToJSON(HashMap<String, HashMap<Integer, ValidationStatistics>> data)
			throws JSONException {
		JSONArray json = new JSONArray();
		for (String url : data.keySet()) {
			JSONObject jsonState = new JSONObject();
			jsonState.put("url", url);

			JSONArray jsonStatistics = new JSONArray();
			for (ValidationStatistics s : data.get(url).values()) {
				jsonStatistics.put(BaseBlueprint.JSON_MANAGER.toJSON(s));
			}
			jsonState.put("statistics", jsonStatistics);

			json.put(jsonState);
		}
		return json;
	}

	/**
	 * Inverse of validationsToJSON; each URL's map is rebuilt and replaces any map already stored
	 * for it.
	 */
	private static void validationsFromJSON(JSONArray json,
			HashMap<String, HashMap<Integer, ValidationStatistics>> data) throws JSONException {
		for (int i = 0, length = json.length(); i < length; i++) {
			JSONObject jsonState = json.getJSONObject(i);
			String url = jsonState.getString("url");
			HashMap<Integer, ValidationStatistics> stats = new HashMap<>();
			JSONArray jsonStatistics = jsonState.getJSONArray("statistics");
			for (int j = 0, lengthS = jsonStatistics.length(); j < lengthS; j++) {
				JSONObject jsonValidation = jsonStatistics.getJSONObject(j);
				ValidationStatistics s = BaseBlueprint.JSON_MANAGER.ValidationStatistics(jsonValidation);
				stats.put(s.id, s);
			}
			data.put(url, stats);
		}
	}

	/**
	 * Called from toJSON after the common fields and before the queue, templates and statistics.
	 */
	protected abstract void specificToJSON(JSONObject json) throws Exception;

	/**
	 * stop is written as the current time, not the stop field. Paths held by workers are saved
	 * ahead of queued ones, so a reload puts them back at the front of the queue as ordinary work.
	 */
	public JSONObject toJSON() throws Exception {
		JSONObject json = new JSONObject();

		json.put("id", id);
		json.put("name", name);

		json.put("usePreviousBindings", usePreviousBindings);
		if (usePreviousBindings) {
			json.put("bindingExecution", bindingExecution);
		}
		json.put("dataSetNames", dataSetNames);
		json.put("useOneDataSet", useOneDataSet);

		json.put("duration", duration);

		json.put("actionsFound", actionsFound);
		json.put("start", start);
		json.put("lastResume", lastResume);
		json.put("stop", System.currentTimeMillis());

		json.put("statesFound", statesFound);

		specificToJSON(json);

		JSONArray jsonUnprocessedActionList = new JSONArray();

		for (ArrayList<Integer> actionIds : processingActions.values()) {
			jsonUnprocessedActionList.put(actionIds);
		}
		for (ArrayList<Integer> actionIds : unprocessedActions) {
			if (actionIds != null) {
				jsonUnprocessedActionList.put(actionIds);
			}
		}

		json.put("unprocessedActions", jsonUnprocessedActionList);

		json.put("bindingsWithCustomActions", bindingsWithCustomActions);
		json.put("bindingsWithoutCustomActions", bindingsWithoutCustomActions);
		// processedActions is stored under the key processedStates, which fromJSON reads back.
		json.put("processedStates", processedActions);

		json.put("templates", templatesToJSON());

		if (this.base.type.contains("Smarttags")) {
			json.put("stLibraryId", this.stLibraryId);
			// Written only for smart tag blueprints with self-healing on; selfHealedSTL must have
			// been set by setSTLibraryId by then.
			if (this.base.selfHealing) {
				json.put("selfHealedSTL", selfHealedSTL.toJSON());
			}
		}

		if (this.hasNWLibrary) {
			json.put("nwLibraryId", this.nwLibraryId);
		}

		if (this.hasValidationsWorkbench) {
			json.put("validationsWorkbenchId", this.validationsWorkbenchId);
		}

		json.put("extractors", validationsToJSON(this.extractors));
		json.put("validators", validationsToJSON(this.validators));
		json.put("networkValidations", validationsToJSON(this.networkValidations));

		JSONArray jsonSmartTags = new JSONArray();
		json.put("smartTags", jsonSmartTags);
		for (SmartTagStatistics s : this.smartTags.values()) {
			jsonSmartTags.put(BaseBlueprint.JSON_MANAGER.toJSON(s));
		}

		return json;
	}

	public void addProcessedAction(int actionId) {
		processedActions.add(actionId);
	}

	public boolean isProcessedAction(int actionId) {
		return processedActions.contains(actionId);
	}

	/**
	 * Restores the common fields onto an execution built by a subclass, appending to its lists.
	 * The queue, times, counters and the state and binding lists are required keys; templates,
	 * library ids, validation maps and smart tag statistics are read only when present.
	 */
	static void fromJSON(JSONObject json, Execution ex) throws Exception {
		JSONArray unprocessedJson = json.getJSONArray("unprocessedActions");
		int unprocessedLength = unprocessedJson.length();
		for (int i = 0; i < unprocessedLength; i++) {
			JSONArray actionIdsJson = unprocessedJson.getJSONArray(i);
			int actionIdsLength = actionIdsJson.length();
			ArrayList<Integer> actionIds = new ArrayList<>();
			for (int j = 0; j < actionIdsLength; j++) {
				actionIds.add(actionIdsJson.getInt(j));
			}
			ex.unprocessedActions.add(actionIds);
		}
		ex.duration = json.getLong("duration");
		ex.actionsFound = json.getInt("actionsFound");
		ex.start = json.getLong("start");
		ex.lastResume = json.getLong("lastResume");
		ex.stop = json.getLong("stop");

		JSONArray jsonStates = json.getJSONArray("statesFound");
		for (int i = 0; i < jsonStates.length(); i++) {
			ex.statesFound.add(jsonStates.getInt(i));
		}
		JSONArray jsonProcessedStates = json.getJSONArray("processedStates");
		for (int i = 0; i < jsonProcessedStates.length(); i++) {
			ex.processedActions.add(jsonProcessedStates.getInt(i));
		}
		JSONArray jsonPagesWithCustomAction = json.getJSONArray("bindingsWithCustomActions");
		for (int i = 0; i < jsonPagesWithCustomAction.length(); i++) {
			ex.bindingsWithCustomActions.add(jsonPagesWithCustomAction.getInt(i));
		}
		JSONArray jsonPagesWithoutCustomAction = json.getJSONArray("bindingsWithoutCustomActions");
		for (int i = 0; i < jsonPagesWithoutCustomAction.length(); i++) {
			ex.bindingsWithoutCustomActions.add(jsonPagesWithoutCustomAction.getInt(i));
		}
		if (json.has("templates")) {
			ex.templatesFromJSON(json);
		}

		// Going through the setters also raises the has flags, so later scripts and toJSON calls
		// include these libraries.
		if (json.has("validationsWorkbenchId")) {
			int validationsWorkbenchId = json.getInt("validationsWorkbenchId");
			ex.setValidationsWorkbenchId(validationsWorkbenchId);
		}
		if (json.has("nwLibraryId")) {
			int nwLibraryId = json.getInt("nwLibraryId");
			ex.setNWLibraryId(nwLibraryId);
		}
		if (json.has("extractors")) {
			JSONArray jsonExtractors = json.getJSONArray("extractors");
			validationsFromJSON(jsonExtractors, ex.extractors);
		}

		if (json.has("validators")) {
			JSONArray jsonValidators = json.getJSONArray("validators");
			validationsFromJSON(jsonValidators, ex.validators);
		}

		if (json.has("networkValidations")) {
			JSONArray jsonNetworkValidations = json.getJSONArray("networkValidations");
			validationsFromJSON(jsonNetworkValidations, ex.networkValidations);
		}

		if (json.has("smartTags")) {
			JSONArray jsonSmartTags = json.getJSONArray("smartTags");
			for (int i = 0, length = jsonSmartTags.length(); i < length; i++) {
				// Saved statistics replace any registered entry with the same name.
				SmartTagStatistics s = BaseBlueprint.JSON_MANAGER.SmartTagStatistics(jsonSmartTags.getJSONObject(i));
				ex.smartTags.put(s.name, s);
			}
		}
	}

	/**
	 * Parses the chosen library from base and registers fresh statistics for each smart tag,
	 * replacing entries with the same name; with self-healing on, the parsed library is also kept
	 * as selfHealedSTL.
	 */
	public void setSTLibraryId(int stLibraryId) throws Exception {
		this.stLibraryId = stLibraryId;
		SmartTagsLibrary stLibrary = SmartTagsLibrary.fromJSON(base.stLibraries.get(this.stLibraryId));

		for (SmartTagElement st : stLibrary.smartTags.values()) {
			SmartTagStatistics s = new SmartTagStatistics(st.name, st.type.toString(), st.disabled);
			smartTags.put(s.name, s);
		}
		if (base.selfHealing) {
			this.selfHealedSTL = stLibrary;
		}

	}

	/**
	 * Records the network library id and raises hasNWLibrary; setValidationsWorkbenchId does the
	 * same for the workbench.
	 */
	public void setNWLibraryId(int nwLibraryId) throws Exception {
		this.nwLibraryId = nwLibraryId;
		this.hasNWLibrary = true;
	}

	public void setValidationsWorkbenchId(int validationsWorkbenchId) throws Exception {
		this.validationsWorkbenchId = validationsWorkbenchId;
		this.hasValidationsWorkbench = true;
	}

}
