// Stand-in for the maker's script file manager (outside code, not served by any registry):
// resolves script paths against a stack of base folders on the local disk. BlueprintFilemanager
// overrides it to serve {ds}/name paths from the blueprint's own files.
package com.peldaria.ds.file;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

public class FileManager {
	private final LinkedList<String> baseFolders = new LinkedList<>();

	public void pushBaseFolder(String folder) {
		baseFolders.push(folder);
	}

	public boolean requiresDS(String name) {
		return name.startsWith("{ds}");
	}

	public String getFile(String filename) {
		if (baseFolders.isEmpty() || new File(filename).isAbsolute()) {
			return filename;
		}
		return new File(baseFolders.peek(), filename).getPath();
	}

	public Collection<String> getFiles(String folder) {
		ArrayList<String> result = new ArrayList<>();
		String[] names = new File(getFile(folder)).list();
		if (names != null) {
			for (String name : names) {
				result.add(folder + "/" + name);
			}
		}
		return result;
	}

	public HashMap<String, String> getFileDetails(String folder) {
		HashMap<String, String> result = new HashMap<>();
		for (String name : getFiles(folder)) {
			result.put(name, new File(getFile(name)).isDirectory() ? "Folder" : "File");
		}
		return result;
	}

	public void saveFile(String filename, byte[] data) throws Exception {
		try (FileOutputStream fos = new FileOutputStream(getFile(filename))) {
			fos.write(data);
		}
	}

	public boolean removeFile(String filename) {
		return new File(getFile(filename)).delete();
	}
}
