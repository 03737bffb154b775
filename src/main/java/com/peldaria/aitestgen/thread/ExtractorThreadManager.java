/*
 * Schedules extractor threads for a blueprint, keeping the number of live threads below
 * base.threads. Each pass of start() first launches threads for queued holders that resume work
 * with an existing client, then starts a fresh thread for pending unprocessed actions. Every
 * launched thread is given a data set from its execution. Executions with no live thread and no
 * pending actions are stopped. Threads leave the live set through threadComplete, and when the
 * loop ends, running executions are stopped, queued holders go back as unprocessed, and a summary
 * is printed.
 */
package com.peldaria.aitestgen.thread;

import com.peldaria.aitestgen.ActionHolder;
import com.peldaria.aitestgen.BaseBlueprint;
import com.peldaria.aitestgen.engine.Manageable;
import com.peldaria.aitestgen.execution.Execution;
import com.peldaria.blueprint.model.ExecutionDetails;
import com.peldaria.blueprint.model.MobileConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ExtractorThreadManager {

	private final BaseBlueprint base;
	/**
	 * A concurrent set, because threads remove themselves from their own thread while start()
	 * iterates over it.
	 */
	public final Set<BaseExtractorThread> currentThreads;
	private boolean stop = true;
	/**
	 * A plain list, filled by the addActionWithSameClient methods and drained by start().
	 */
	private final ArrayList<ActionHolder> actionHolder;

	public ExtractorThreadManager(BaseBlueprint bb) {
		base = bb;
		currentThreads = ConcurrentHashMap.newKeySet();
		stop = false;
		actionHolder = new ArrayList<ActionHolder>();
	}

	/**
	 * Blocks until fewer threads are live than base.threads, polling every 5 seconds and ignoring
	 * interruptions.
	 */
	private void checkAvailable() {
		while (base.threads <= currentThreads.size()) {
			try {
				Thread.sleep(5000);
			} catch (Exception e) {
			}
		}
	}

	public void start() {
		while (!stop) {
			try {
				boolean found = false;
				// The head holder is removed once its thread starts. If no data set is available,
				// the same holder is retried. A holder whose execution has stopped goes back as
				// unprocessed, as on exit, and the next holder is tried.
				while (!actionHolder.isEmpty()) {
					checkAvailable();
					found = true;
					ActionHolder action = actionHolder.get(0);
					if (base.getExecution(action.executionId).isRunning()) {
						String dataSet = base.getExecution(action.executionId).nextDataSet();
						if (dataSet != null) {
							BaseExtractorThread process = base.createThread(action);
							process.dataSetName = dataSet;
							currentThreads.add(process);
							base.timesThreadStarted++;
							process.start();
							actionHolder.remove(0);
						}
					} else {
						actionHolder.remove(0);
						base.getExecution(action.executionId).reAddUnprocessedAction(action.actionIds);
						if (base.areThereRunningExecutions()) {
							continue;
						}
						// Breaking with no running execution leaves any remaining holders for the
						// exit code to hand back.
						break;
					}
				}
				checkAvailable();
				if (actionHolder.isEmpty()) {
					if (base.areThereUnprocessedActions()) {
						found = true;
						// Builds a thread that fetches its own batch. If its execution is not
						// running or has no free data set, the batch is returned as unprocessed.
						BaseExtractorThread process = base.createThread();
						if (base.getExecution(process.executionId).isRunning()) {
							String dataSet = base.getExecution(process.executionId).nextDataSet();
							if (dataSet != null) {
								process.dataSetName = dataSet;
								currentThreads.add(process);
								base.timesThreadStarted++;
								process.start();
							} else {
								base.getExecution(process.executionId).reAddUnprocessedAction(process.actionIds);
							}
						} else {
							base.getExecution(process.executionId).reAddUnprocessedAction(process.actionIds);
						}
					}
					// Do tests for complete all executions
					boolean finish;
					// An execution counts as finished when no live thread belongs to it, it is
					// still running and it has no unprocessed actions.
					for (Integer executionId : base.getExecutionIds()) {
						finish = true;
						for (BaseExtractorThread thread : currentThreads) {
							if (thread.executionId == executionId) {
								finish = false;
								break;
							}
						}
						if (finish) {
							Execution ex = base.getExecution(executionId);
							if (ex.isRunning() && ex.unprocessedActionsEmpty()) {
								base.stopExecution(executionId);
							}
						}
					}

					// found stays false only when no holder was queued and no unprocessed action
					// existed. The loop then waits and exits once nothing runs or nothing is left.
					if (!found) {
						try {
							Thread.sleep(5000);
						} catch (Exception e) {
						}
						if (!base.areThereRunningExecutions() || (currentThreads.isEmpty()
								&& !base.areThereUnprocessedActions() && actionHolder.isEmpty())) {
							break;
						}
					}
				}
			} catch (Exception e) {
				// Exceptions are logged and the scheduling loop keeps going.
				e.printStackTrace();
			}
		}
		stop = true;
		Execution ex;
		for (Integer executionId : base.getExecutionIds()) {
			ex = base.getExecution(executionId);
			if (ex.isRunning()) {
				base.stopExecution(executionId);
			}
		}
		for (int i = actionHolder.size(); i > 0; i--) {
			ActionHolder unprocessed = actionHolder.get(i - 1);
			base.getExecution(unprocessed.executionId).reAddUnprocessedAction(unprocessed.actionIds);
		}
		currentThreads.clear();
		// A count of zero means every action was processed, which is reported as a completed scan.
		int numberActions = base.getUnprocessedActionsCount();
		if (numberActions == 0) {
			System.out.println("SCAN COMPLETED");
			System.out.println("STATES: " + base.getStatesCount() + " - ACTIONS: " + base.getActionsCount());
			System.out.println("");
		} else {
			System.out.println("SCAN STOPPED");
			System.out.println("");
		}

	}

	/**
	 * Queues work that a new thread will continue with the same client. start() launches it on a
	 * later pass.
	 */
	public void addActionWithSameClient(Manageable client, int executionId, ArrayList<Integer> actionIds,
			int actionIndex, int previousStateId) {
		ActionHolder ac = new ActionHolder();
		ac.client = client;
		ac.executionId = executionId;
		ac.actionIds = actionIds;
		ac.actionIndex = actionIndex;
		ac.previousStateId = previousStateId;
		actionHolder.add(ac);
	}

	public void addActionWithSameClient(Manageable client, int executionId, ArrayList<Integer> actionIds,
			MobileConfiguration mc, int actionIndex, int previousStateId) {
		ActionHolder ac = new ActionHolder();
		ac.client = client;
		ac.executionId = executionId;
		ac.actionIds = actionIds;
		ac.mobileConfiguration = mc;
		ac.actionIndex = actionIndex;
		ac.previousStateId = previousStateId;
		actionHolder.add(ac);
	}

	/**
	 * Counts queued holders as well as live threads.
	 */
	public int runningThreads() {
		return currentThreads.size() + actionHolder.size();
	}

	public synchronized void threadComplete(BaseExtractorThread process) {
		currentThreads.remove(process);
	}

	/**
	 * Thread.stop raises ThreadDeath in each matching thread's run(), which returns its batch as
	 * unprocessed.
	 */
	public synchronized void stopExecution(int executionId) {
		for (BaseExtractorThread thread : currentThreads) {
			if (thread.executionId == executionId) {
				thread.stop();
			}
		}
	}

	/**
	 * Adds one to activeThreads for each live thread whose execution has an entry. Executions
	 * missing from the map are skipped.
	 */
	public void getURLThreadsExecutionDetails(HashMap<Integer, ExecutionDetails> details) {
		for (BaseExtractorThread process : currentThreads) {
			ExecutionDetails ed = details.get(process.executionId);
			if (ed != null) {
				ed.activeThreads++;
			}
		}
	}

	public boolean isStop() {
		return stop;
	}
}
