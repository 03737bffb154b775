/*
 * Immutable record of an inconsistency: the state id that was found, the data set name, a position
 * index, the action id sequence and a message id. The id list is kept by reference, not copied.
 */
package com.peldaria.aitestgen;

import java.util.ArrayList;

public class InconsistentAction {
  public final int foundStateId;
  public final String dataSetName;
  public final int index;
  public final ArrayList<Integer> actionIds;
  public final int messageId;

  public InconsistentAction(int foundStateId, String dataSetName, int index, ArrayList<Integer> actionIds, int messageId) {
    this.foundStateId = foundStateId;
    this.dataSetName = dataSetName;
    this.index = index;
    this.actionIds = actionIds;
    this.messageId = messageId;
  }
}
