package com.peldaria.scenario.configuration;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Settings for reading server logs and writing output, filled from the "ServerLogs", "MasterKey",
 * "Output" and "Settings" objects by GlobalSettings.fromJSON.
 */
public class GeneralSettings {

	public String					outputFolder;
	
    /***
     * Path to the blueprint file
     */
    public String                   blueprintFile;

    /***
     * Folder (or path) to logs to process for conversion
     */
    public String                   logsDirectory;

    public int                      maxLogs;

    public boolean                  skipErrors;

    /***
     * Global option for using failure logs only.
     */
    public boolean                  useFailuresOnly;

    public ArrayList<String> getLogFiles () throws IOException
    {
      return getFilesFromDirectory (logsDirectory);
    }
    
    
    /***
     * Returns the absolute paths of the non-hidden files in the provided directory.
     */
    public static ArrayList<String> getFilesFromDirectory (String directory) throws IOException
    {
      ArrayList<String> files = new ArrayList<>();

      File templateDir = new File(directory);
      // A missing path, or a path that is not a directory, gives an empty list rather than an
      // error.
      if (templateDir.exists() && templateDir.isDirectory()) {

        for (File log : templateDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
              // Skips dot-files; results follow listFiles order, which is not guaranteed.
              return !name.toLowerCase().startsWith(".");
            }
          } )) {
          files.add(log.getAbsolutePath());
        }
      }

      return files;
    }

}
