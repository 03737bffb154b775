/*
 * The result of one LogsProcessor.processFile call: the detected log type (or "Unknown format"),
 * the time taken in whole seconds and the number of entries converted. toJSON exposes all three.
 */
package com.peldaria.scenario.creator;

import org.json.JSONObject;

public class ProcessedFileDetails
{
  public String			parserType;
  public int			duration;

  public int			requestCount;


  public ProcessedFileDetails (String theParserType, int theDuration, int theRequestCount)
  {
    parserType		= theParserType;
    duration		= theDuration;
    requestCount	= theRequestCount;
  }


  public JSONObject toJSON () throws Exception
  {
    JSONObject obj = new JSONObject();
    obj.put ("parserType",		parserType);
    obj.put ("duration",		duration);
    obj.put ("requestCount",	requestCount);
    return obj;
  }
}
