/*
 * Keeps an in-memory map of FileDetails keyed by bare file name and serves it through virtual
 * paths of the form {ds}/name or {mds}/name. Both prefixes resolve to the same flat map, so there
 * are no subfolders. getFile and saveFile strip the prefix and reject any further path part, while
 * listings always report names under {ds}/. Entries come in through saveFile or add and leave only
 * through removeFile, which honours each entry's enableDelete flag.
 */
package com.peldaria.aitestgen;

import com.peldaria.blueprint.model.FileDetails;
import com.peldaria.ds.file.FileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class BlueprintFilemanager extends FileManager {

  /**
   * The key is FileDetails.name as given to add, so removeFile and getFD take that bare key, not a
   * {ds}/ path.
   */
  private final HashMap<String, FileDetails> files = new HashMap<>();

  public BlueprintFilemanager() {
    pushBaseFolder("{ds}");
  }

  /**
   * Calls teardown on every entry, but the entries stay registered afterwards.
   */
  public void teardown() {
    for (FileDetails fd : files.values()) {
      fd.teardown();
    }
  }

  public boolean requiresDS(String name) {
    throw new RuntimeException("Invalid Blueprint path " + name);
  }

  public String getFile(String filename) {
    if (!filename.startsWith("{ds}/") && !filename.startsWith("{mds}/")) {
      throw new RuntimeException("Filename should start with {ds} or {mds}" + filename);
    }
    // Cuts everything up to the first slash, so {ds}/a.txt becomes a.txt. Comparing with
    // File.getName then rejects nested paths: {ds}/x/a.txt leaves x/a.txt, whose name a.txt
    // differs, so the else branch throws.
    filename = filename.substring(filename.indexOf("/") + 1);
    File file = new File(filename);
    String name = file.getName();
    if (filename.equals(name)) {
      FileDetails fd = files.get(name);
      if (fd == null) {
        throw new RuntimeException("Filename " + name + " not found");
      }
      try {
        return fd.getLocalPath();
      } catch (Exception ex) {
        throw new RuntimeException(ex);
      }
    } else {
      throw new RuntimeException(
              "Filename should only be {ds}/ or {mds}/ plus name of file: " + filename);
    }
  }

  public Collection<String> getFiles(String filename) {
    if (!filename.equals("{mds}") && !filename.equals("{mds}/")
            && !filename.equals("{ds}") && !filename.equals("{ds}/")) {
      throw new RuntimeException("Only allowed directories are {mds} or {ds}.");
    }
    ArrayList<String> elements = new ArrayList<>();
    // The listing is prefixed with {ds}/ even when {mds} was asked for.
    for (String name : files.keySet()) {
      elements.add("{ds}/" + name);
    }
    return elements;
  }

  public HashMap<String, String> getFileDetails(String filename) {
    if (!filename.equals("{mds}") && !filename.equals("{mds}/")
            && !filename.equals("{ds}") && !filename.equals("{ds}/")) {
      throw new RuntimeException("Only allowed directories are {mds} or {ds}.");
    }
    HashMap<String, String> elements = new HashMap<>();
    for (String name : files.keySet()) {
      elements.put("{ds}/" + name, "File");
    }
    return elements;
  }

  public void saveFile(String filename, byte[] data) throws Exception {
    if (!filename.startsWith("{ds}/") && !filename.startsWith("{mds}/")) {
      throw new RuntimeException("Filename should start with {ds} or {mds}");
    }
    filename = filename.substring(filename.indexOf("/") + 1);
    File file = new File(filename);
    String name = file.getName();
    if (filename.equals(name)) {
      // HashMap.put replaces any entry of the same name, so saving again overwrites the earlier
      // data.
      add(new FileDetails("File", data, name));
    } else {
      throw new RuntimeException("Filename should only be {ds}/ or {mds}/ plus name of file.");
    }
  }

  public boolean removeFile(String filename) {
    boolean ret = false;
    FileDetails fd = files.get(filename);
    if (fd != null) {
      // A missing entry and an entry with enableDelete false both yield false and leave the map
      // unchanged.
      if (fd.enableDelete) {
        ret = files.remove(filename) != null;
      }
    }

    return ret;
  }

  public void add(FileDetails fd) {
    files.put(fd.name, fd);
  }

  public FileDetails getFD(String fileName) {
    return files.get(fileName);
  }

  /**
   * Returns the map's live values view, not a copy, so later adds and removes show through it.
   */
  public Collection<FileDetails> values() {
    return files.values();
  }

  public Set<Map.Entry<String, FileDetails>> entrySet() {
    return files.entrySet();
  }

}
