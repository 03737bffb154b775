/*
 * Plain mutable carrier for one run: a device configuration, an action id sequence with its
 * execution id and position, a client, and the previous state id.
 */
package com.peldaria.aitestgen;

import com.peldaria.aitestgen.engine.Manageable;
import com.peldaria.blueprint.model.MobileConfiguration;

import java.util.ArrayList;

public class ActionHolder<T extends Manageable> {

  public MobileConfiguration mobileConfiguration;

  public ArrayList<Integer> actionIds;
  public int executionId;
  public int actionIndex;
  public T client;

  public int previousStateId;

}
