/*
 * A list of integers with two resource counters and a name. toJSON reports only the list size
 * under "actions", plus both counters, and leaves out the elements and the name.
 */
package com.peldaria.scenario.creator;

import java.util.ArrayList;

import org.json.JSONObject;

public class ActionScript extends ArrayList<Integer>
{
  public int						resourcesCount;

  public int						ignoreResourcesCount;
  
  public String                 name;

  
  public JSONObject toJSON () throws Exception
  {
    JSONObject obj = new JSONObject();
    obj.put ("actions",              size());
    obj.put ("ignoreResourcesCount", ignoreResourcesCount);
    obj.put ("resourcesCount",       resourcesCount);
    return obj;
  }
}
