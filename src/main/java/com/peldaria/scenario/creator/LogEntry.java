/*
 * One parsed log line: a LogRequest built from url, method and hint, plus the session id and
 * failure flag that LogsProcessor groups it by.
 */
package com.peldaria.scenario.creator;

import com.peldaria.ecb.logs.LogRequest;

public class LogEntry
{
  public int				sessionId;

  public boolean			failure;

  public LogRequest		entry;


  public LogEntry (String url,String method,String hint, int theSessionId, boolean isFailing)
  {
    sessionId	= theSessionId;
    failure		= isFailing;
    entry		= new LogRequest(url,method,hint);
  }
  
}
