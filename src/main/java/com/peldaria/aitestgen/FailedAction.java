/*
 * Immutable record of a failure: data set name, position index, action id sequence and message id.
 * The id list is kept by reference.
 */
package com.peldaria.aitestgen;

import java.util.ArrayList;

public class FailedAction {
  public final String dataSetName;
  public final int index;
  public final ArrayList<Integer> actionIds;
  public final int messageId;

  public FailedAction(String dataSetName, int index, ArrayList<Integer> actionIds, int messageId) {
    this.dataSetName = dataSetName;
    this.index = index;
    this.actionIds = actionIds;
    this.messageId = messageId;
  }
}
