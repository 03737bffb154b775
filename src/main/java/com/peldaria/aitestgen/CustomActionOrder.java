/*
 * Immutable custom action order together with its start flag and an id.
 */
package com.peldaria.aitestgen;

import org.json.JSONArray;

public class CustomActionOrder {
  public final int id;
  public final JSONArray order;
  public final boolean start;

  public CustomActionOrder(int id, JSONArray order, boolean start) {
    this.id = id;
    this.order = order;
    this.start = start;
  }

  /**
   * Hashes the JSON text with the flag appended: [1,2] with true hashes the string "[1,2]true", so
   * equal inputs always give equal ids.
   */
  public static int generateId(JSONArray order, boolean start) {
    return (order.toString() + start).hashCode();
  }

}
