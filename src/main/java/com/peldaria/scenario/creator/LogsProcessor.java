/*
 * Reads log files line by line and groups the parsed requests into a bounded set of sessions.
 * Sessions, per-session offsets and the shared RequestManager carry over between processFile
 * calls, so several files can be fed into one instance. getContainedLogs then returns the
 * surviving sessions in comparer order. A session is split after MaxRequestsPerId requests, and
 * when the session count passes maxCountLogs the set is cut to minCountLogs.
 */
package com.peldaria.scenario.creator;

import com.peldaria.log.parser.ParserLogFile;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;

public class LogsProcessor
{
  private static final int					MinSessionCounter	= 2;

  private static final int					MaxSessionCounter	= 3;

  private static final int					MaxRequestsPerId	= 120;

  private final int							maxLogs;

  private final int							maxCountLogs;

  private final int							minCountLogs;

  private final boolean						useFailure;

  private final RequestManager				requestManager;

  private final SessionComparer				comparer;

  private final HashMap<Integer, LogSession>	container;

  private final HashMap<Integer, Integer>		sessionOffset;


  public LogsProcessor (int theMaxLog, boolean shouldUseFailures)
  {
    maxLogs					= theMaxLog;
    useFailure				= shouldUseFailures;
    requestManager			= new RequestManager();
    // With maxLogs 10, up to 30 sessions are held and a prune keeps 15. With maxLogs 0 both limits
    // are 0, so each prune leaves the container empty.
    maxCountLogs			= maxLogs * MaxSessionCounter;
    minCountLogs			= maxCountLogs / MinSessionCounter;
    comparer				= new SessionComparer(useFailure);
    container				= new HashMap<Integer, LogSession>();
    sessionOffset			= new HashMap<Integer, Integer>();
  }


  public ArrayList<LogSession> getContainedLogs ()
  {
    ArrayList<LogSession>	sessionList	= new ArrayList<>();
    // With the failure option, only sessions that saw at least one failing entry are returned; the
    // container itself is left unchanged.
    if (useFailure)
    {
      for (LogSession entry : container.values())
        if (entry.failure)
          sessionList.add (entry);
    } else
    {
      for (LogSession entry : container.values())
        sessionList.add (entry);
    }
    Collections.sort (sessionList, comparer);
    return sessionList;
  }


  /**
   * Called only when the container holds more than maxCountLogs sessions, which is at least
   * minCountLogs, so get(i) stays in range. sessionOffset entries are kept, so a later request
   * from a dropped session starts a new LogSession under the same id.
   */
  private void prune ()
  {
    ArrayList<LogSession>	groupCounter	= new ArrayList<>();
    for (LogSession entry : container.values())
      groupCounter.add (entry);
    Collections.sort (groupCounter, comparer);
    container.clear ();
    for (int i = 0; i < minCountLogs; ++i)
    {
      LogSession	session	= groupCounter.get (i);
      container.put (session.id, session);
    }
  }


  public ProcessedFileDetails processFile (String pathFileToConvert)
  {
    long	initTime	= System.currentTimeMillis ();

    try
    {
      File fileToConvert = new File(pathFileToConvert);

      FileReader fr = new FileReader(fileToConvert);
      BufferedReader br = new BufferedReader(fr);

      // Get the first logs line and automatically determine the type of logs
      String name = fileToConvert.getName();
      String line = br.readLine();
      String logType = ParserLogFile.setTypeLog(line);

      ParserLogFile parser = ParserLogFile.getParser(logType);
      // The first line is also passed to the parser, but its entry is neither stored nor counted
      // in lineCount.
      parser.convertLine(line);

      int lineCount = 0;
      while ((line = br.readLine()) != null)
      {
        if (line.isEmpty())
          continue;

        LogEntry userLogObject = parser.convertLine(line);
        if (userLogObject == null)
          continue;

        lineCount++;

        // Each request id is counted before it joins a session, so every id in a session is known
        // to RequestManager when the session is scored.
        requestManager.addRequest(userLogObject.entry.requestId);
        int sessionId = userLogObject.sessionId;
        if (!sessionOffset.containsKey(sessionId))
          sessionOffset.put(sessionId, 0);
        int offsetSize = sessionOffset.get(sessionId);
        // Offset 0 keeps the raw id. After each split, the offset rises by one, so later requests
        // go to an id hashed from the raw id and the offset, not to a neighbouring raw id.
        int finalSessionId = offsetSize == 0 ? sessionId : Objects.hash(sessionId, offsetSize);
        if (!container.containsKey(finalSessionId))
          container.put(finalSessionId, new LogSession(finalSessionId, name, requestManager));
        LogSession logSession = container.get(finalSessionId);
        logSession.logs.add(userLogObject.entry);
        // A session stays marked as failed once any of its entries has failed.
        logSession.failure |= userLogObject.failure;
        if (container.size() > maxCountLogs)
          prune();
        // Once a session is full, further requests of that id go to a new session
        if (logSession.logs.size() >= MaxRequestsPerId)
          sessionOffset.put(sessionId, offsetSize + 1);
      }

      br.close();
      fr.close();

      // The cast binds before the division, so the elapsed milliseconds are truncated to whole
      // seconds: 2500 ms gives 2.
      return new ProcessedFileDetails(logType, (int) (System.currentTimeMillis() - initTime) / 1000, lineCount);
    } catch (Exception ex)
    {
      ex.printStackTrace();
    }

    // On any exception the stack trace is printed and zero requests are reported, but sessions and
    // counts added before the failure stay in place.
    return new ProcessedFileDetails("Unknown format", (int) (System.currentTimeMillis() - initTime) / 1000, 0);
  }

}
