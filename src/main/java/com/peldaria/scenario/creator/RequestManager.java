/*
 * Counts how often each request id appears and scores an id as 1 minus its count over the highest
 * count seen, a divisor that never drops below 50.
 */
package com.peldaria.scenario.creator;

import java.util.HashMap;

public class RequestManager
{
  private final HashMap<Integer, Integer> requests	= new HashMap<>();

  private int										maxRequest			= 50;


  public void addRequest (int requestId)
  {
    if (!requests.containsKey (requestId))
      requests.put (requestId, 0);
    int	requestCount	= requests.get (requestId) + 1;
    requests.put (requestId, requestCount);
    maxRequest = Integer.max (maxRequest, requestCount);
  }


  /**
   * For example, an id seen 10 times while no id exceeds 50 scores 1 - 10/50 = 0.8.
   */
  public double getRequestValue (int requestId)
  {
    return (1.0 - ((double) requests.get (requestId) / maxRequest) );
  }
}
