/*
 * Runs one worker thread that takes batches of action ids from the shared blueprint and hands each
 * batch to the subclass's process(). After each batch it asks the blueprint for more, and stops
 * when none remain or, in interactive mode, when a wait for new actions runs out. Subclasses
 * supply setup, teardown, process and element extraction around a client. This base adds helpers
 * that report a mismatch between the found state and the expected child states, capture and save
 * snapshots, turn element JSON into name-sorted fields, and queue new actions. On exit it runs
 * teardown, returns its data set when the execution uses one, and tells the manager so that a
 * thread slot frees up.
 */
package com.peldaria.aitestgen.thread;

import com.peldaria.aitestgen.ActionHolder;
import com.peldaria.aitestgen.BaseBlueprint;
import com.peldaria.aitestgen.NavigationAction;
import com.peldaria.aitestgen.NavigationState;
import com.peldaria.aitestgen.SubAction;
import com.peldaria.aitestgen.engine.Manageable;
import com.peldaria.aitestgen.execution.Execution;
import com.peldaria.blueprint.model.BasicField;
import com.peldaria.blueprint.model.ExpectedReactions;
import com.peldaria.enterprise.util.Pair;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The execution is looked up by id and cast to U unchecked, so the blueprint must hold executions
 * of the subclass's type.
 */
public abstract class BaseExtractorThread<R extends BaseBlueprint, U extends Execution, T extends Manageable>
		extends Thread {

	protected final R base;
	protected final ExtractorThreadManager extractor;
	protected T client;
	protected final String name;
	protected final int executionId;
	protected final U execution;
	protected String dataSetName;
	protected ArrayList<Integer> actionIds;
	protected int actionIndex;
	protected int previousStateId;
	protected int stateId = 0;
	protected int subActionIndex;

	/**
	 * Fetches this thread's first batch from the blueprint under the thread's name. When no batch
	 * is available, executionId is 0 and execution and actionIds are null.
	 */
	public BaseExtractorThread(R bb, ExtractorThreadManager theExtractor) {
		base = bb;
		extractor = theExtractor;
		name = this.getName();

		Pair<Integer, ArrayList<Integer>> action = bb.getNextAction(name);

		if (action != null) {
			executionId = action.first;
			execution = (U) bb.getExecution(executionId);
			actionIds = action.second;

		} else {
			executionId = 0;
			execution = null;
			actionIds = null;
		}
	}

	public abstract void setup() throws Exception;

	public abstract void teardown() throws Exception;

	/**
	 * Resumes work carried in an ActionHolder, reusing its client, batch and position instead of
	 * fetching a new batch.
	 */
	public BaseExtractorThread(R bb, ExtractorThreadManager theExtractor, ActionHolder<T> ac) {
		base = bb;
		extractor = theExtractor;
		client = ac.client;
		name = this.getName();
		executionId = ac.executionId;
		execution = (U) bb.getExecution(executionId);
		actionIds = ac.actionIds;
		actionIndex = ac.actionIndex;
		previousStateId = ac.previousStateId;
	}

	@Override
	public void run() {
		try {

			setup();
			// process() returns true to go on. The next ids are then asked for from the current
			// batch, and a null answer falls back to polling by stateId.
			while (process()) {
				actionIds = base.getNextAction(executionId, name, actionIds);

				if (actionIds == null) {
					long initTime = System.currentTimeMillis();
					Pair<Integer, ArrayList<Integer>> actions = null;

					// In interactive mode, wait up to 30 minutes for new actions
					while (actions == null) {
						actions = base.getNextAction(executionId, name, stateId);
						int minutes = (int) (((System.currentTimeMillis() - initTime) / 1000) / 60);

						// Minutes come from integer division, so 1,859,999 ms gives 30 and the
						// wait goes on. Only a result of 31 or more ends it.
						if (base.getUnprocessedActionsCount() != 0 || actions != null || minutes > 30
								|| !base.interactive) {
							System.out.println(
									"base.isCompleted() " + (base.getUnprocessedActionsCount() != 0));
							System.out.println("actions!= null" + (actions != null));
							System.out.println("minutes >30 " + (minutes > 30));
							System.out.println("!base.interactive" + !(base.interactive));
							break;
						}
						client.ping(); // keep session alive

						Thread.sleep(5000);
					}
					// A null here means the wait ended without a batch, which ends the thread.
					if (actions == null) {
						break;
					}
					actionIndex = actions.first;
					actionIds = actions.second;
				}
			}
		} catch (ThreadDeath e) {
			// ThreadDeath comes from the manager's stopExecution, which calls Thread.stop. The
			// unfinished batch goes back to the execution as unprocessed.
			e.printStackTrace();
			execution.addUnprocessedAction(actionIds);

		} catch (Exception e) {
			e.printStackTrace();

		}

		try {

			// Teardown runs whether processing ended normally or through an exception.
			teardown();
		} catch (Exception e) {
			e.printStackTrace();

		}

		if (execution != null && execution.useOneDataSet) {
			// Hands the data set back so that a later thread can take it.
			execution.reAddDataSet(dataSetName);
		}

		// Removes this thread from the manager's live set, which frees a slot for checkAvailable.
		extractor.threadComplete(this);
	}

	/**
	 * Prints the full stack trace into an in-memory stream and decodes it with the platform
	 * default charset.
	 */
	public static String getFailureMessage(Throwable e) {
		final ByteArrayOutputStream bos = new ByteArrayOutputStream();
		e.printStackTrace(new PrintStream(bos));
		return new String(bos.toByteArray());
	}

	/**
	 * Returns null when stateId is a probable reaction to na. Otherwise it lists the fields found
	 * on the current screen, then the fields of each expected child state. One found field prints
	 * "1 field:", and none prints "0 fields.".
	 */
	protected String createInconsistencyMessage(NavigationAction na, int executionId, int stateId) throws Exception {
		String message = null;
		ExpectedReactions er = na.getChildStates(executionId);
		if (!er.isProbableReaction(stateId)) {
			ArrayList<BasicField> foundElements = getFields(getAllElements());

			StringBuilder sb = new StringBuilder();
			sb.append("Invalid State: ").append(stateId).append(" which has ");
			int foundSize = foundElements.size();
			sb.append(foundSize);
			if (foundSize > 0) {
				if (foundSize == 1) {
					sb.append(" field:");
				} else {
					sb.append(" fields:");
				}
				for (int i = 0; i < foundSize; i++) {
					BasicField found = foundElements.get(i);
					sb.append("\n\t- ").append(found.name).append(" : ").append(found.type);
				}
				sb.append("\n");
			} else {
				sb.append(" fields.\n");
			}
			sb.append("\n");
			sb.append("Valid States are:\n");
			NavigationState ns;
			ArrayList<SubAction> expectedFields;
			int expectedSize;
			for (Integer childStateId : er.states.keySet()) {
				ns = base.getState(childStateId);
				expectedFields = ns.fields;
				sb.append("Expected State: ").append(childStateId).append(" which has ");
				expectedSize = expectedFields.size();
				sb.append(expectedSize);
				if (expectedSize > 0) {
					if (expectedSize == 1) {
						sb.append(" field:");
					} else {
						sb.append(" fields:");
					}
					for (SubAction in : expectedFields) {
						sb.append("\n\t- ").append(in.name).append(" : ").append(in.type);
					}
					sb.append("\n");
				} else {
					sb.append(" fields.\n");
				}
			}
			message = sb.toString();
		}
		return message;
	}

	/**
	 * Takes height before width, while getScaledInstance takes width first. The result is
	 * TYPE_INT_RGB, so any alpha channel is dropped.
	 */
	public static BufferedImage resize(BufferedImage img, int height, int width) throws Exception {
		Image tmp = img.getScaledInstance(width, height, Image.SCALE_SMOOTH);
		BufferedImage resized = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2d = resized.createGraphics();
		g2d.drawImage(tmp, 0, 0, null);
		g2d.dispose();
		return resized;
	}

	protected BufferedImage getSnapshot() throws Exception {
		BufferedImage image = client.getSnapshot();
		final int width = image.getWidth();
		final int height = image.getHeight();

		// Scales to the snapshot's own size, which copies it into an RGB image of the same
		// dimensions.
		return resize(image, height, width);

	}

	public String saveSnapshot(String imageName) throws Exception {
		File resizedPath = new File(base.blueprintPath, imageName);

		ImageIO.write(getSnapshot(), "png", resizedPath);

		// The PNG is written under the blueprint path, and the returned path is canonical.
		return resizedPath.getCanonicalPath();
	}

	protected JSONArray getAllElements() throws Exception {
		return client.getAllElements();
	}

	/**
	 * Builds a list sorted by name using insertion: it walks the JSON from last to first and
	 * places each field after the last entry whose name is not greater. For example, inserting b
	 * into [a, c] compares b with c, then with a, and lands at index 1. Equal names end up in
	 * reverse JSON order.
	 */
	protected ArrayList<BasicField> getFields(JSONArray elementsJson) throws JSONException {
		ArrayList<BasicField> data = new ArrayList<BasicField>();
		int count = elementsJson.length() - 1;
		JSONObject obj;
		String fieldType;
		for (int i = count; i >= 0; i--) {
			obj = elementsJson.getJSONObject(i);
			// A missing type is read outside the try, so its JSONException always propagates.
			fieldType = obj.getString("type");
			try {
				String fieldName = obj.getString("name");
				BasicField field = new BasicField(fieldName, fieldType);
				int size = data.size() - 1;
				int place = 0;
				int j;
				for (j = size; j >= 0; j--) {
					place = fieldName.compareTo((data.get(j).name));
					if (place >= 0) {
						data.add(j + 1, field);
						break;
					}
				}
				if (j == -1) {
					// A j of -1 means the name sorts before every entry, so the field goes first.
					data.add(0, field);
				}
			} catch (JSONException e) {
				// Radio elements without a name are removed from the caller's array. Walking
				// backward keeps the indices still to be visited valid. Other nameless types
				// rethrow.
				if (fieldType.equals("Radio")) {
					elementsJson.remove(i);
				} else {
					throw e;
				}
			}
		}
		return data;
	}

	protected abstract boolean process() throws Exception;

	protected abstract void extractElements(String selectWindowName, NavigationState state) throws Exception;

	/**
	 * Without a onePerPageVariable, the step becomes one action together with its window-selection
	 * step. Otherwise one action is queued per sampled value: index 0, then index 1 for two
	 * values, or the middle and last index otherwise. Five values give indices 0, 2 and 4.
	 */
	protected void addAction(String selectWindowName, SubAction step, int state) throws Exception {

		if (step.onePerPageVariable == null) {

			ArrayList<SubAction> steps = new ArrayList<SubAction>();
			steps.add(step);

			NavigationAction.addSelectWindowStep(selectWindowName, steps);
			base.addAction(executionId, state, null, steps, actionIds, false);
		} else {
			addAction(selectWindowName, state, step, 0);

			int size = step.values.size();

			if (size == 2) {
				addAction(selectWindowName, state, step, 1);

			} else {
				int middle = size / 2;
				addAction(selectWindowName, state, step, middle);
				addAction(selectWindowName, state, step, (size - 1));
			}
		}
	}

	private void addAction(String selectWindowName, int stateId, SubAction step, int valueIndex) throws Exception {

		ArrayList<SubAction> steps = new ArrayList<SubAction>();
		// Rebuilds the step from its JSON so that the values trimmed below belong to the rebuilt
		// object.
		SubAction first = SubAction.fromJSON(step.toJSON());
		steps.add(first);

		NavigationAction.addSelectWindowStep(selectWindowName, steps);
		String value = first.values.get(valueIndex);
		first.values.clear();
		first.values.add(value);
		base.addAction(executionId, stateId, null, steps, actionIds, false);
	}
}
