/*
 * A group of requests from one session, named after the file it came from. Its score adds
 * RequestManager's value for each request id, so requests that are rarer across all logs raise the
 * score more. Every request id must already be known to the shared RequestManager.
 */
package com.peldaria.scenario.creator;

import com.peldaria.ecb.logs.LogRequest;

import java.util.ArrayList;

import org.json.JSONObject;

public class LogSession
{
  public int						id;

  public String					name;

  public ArrayList<LogRequest>	logs;

  public boolean					failure;

  public RequestManager			requestManager;


  public LogSession (int theId, String theName, RequestManager theRequestManager)
  {
    id						= theId;
    name					= theName;
    requestManager			= theRequestManager;
    logs					= new ArrayList<>();
  }


  public double getScore ()
  {
    double	score	= 0.0;
    for (LogRequest logRequest : logs)
      score	+= requestManager.getRequestValue (logRequest.requestId);
    return score;
  }


  public JSONObject toJSON () throws Exception
  {
    JSONObject obj = new JSONObject ();

    obj.put ("id",						id);
    obj.put ("name",					name);
    obj.put ("logsSize",				logs.size());
    obj.put ("failure",					failure);
    obj.put ("score",					getScore());

    return obj;
  }
}
