/*
 * Keeps a named file's bytes in memory with its dates and delete flag, and gives callers that need
 * a real path an on-disk copy. getLocalPath and teardown are both synchronized on the instance, so
 * a copy is never written and deleted at the same time.
 */
package com.peldaria.blueprint.model;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

/**
 * A file kept inside the blueprint. getLocalPath writes the content to a temporary file once, and
 * teardown deletes that file.
 */
public class FileDetails {
	public String name;
	public String mimeType;
	public byte[] content;
	public long dateAdded;
	public long dateUpdated;
	public boolean enableDelete = true;
	private File localFile;

	public FileDetails(String name, byte[] content, String mimeType, long dateAdded, boolean enableDelete, long dateUpdated) {
		this.name = name;
		this.content = content;
		this.mimeType = mimeType;
		this.dateAdded = dateAdded;
		this.enableDelete = enableDelete;
		this.dateUpdated = dateUpdated;
	}

	/**
	 * Takes its arguments in a different order from the full constructor, stamps both dates with
	 * the current time and allows deletion.
	 */
	public FileDetails(String mimeType, byte[] content, String name) {
		this(name, content, mimeType, System.currentTimeMillis(), true, System.currentTimeMillis());
	}

	/**
	 * A listing entry for the UI, without the content.
	 */
	public JSONObject uiToJSON() {
		JSONObject json = new JSONObject();
		json.put("name", name);
		json.put("mimeType", mimeType);
		// The size is the byte length of the in-memory content, so content must be set before this
		// is called.
		json.put("size", content.length);
		json.put("dateAdded", dateAdded);
		json.put("dateUpdated", dateUpdated);
		json.put("enableDelete", enableDelete);
		return json;
	}

	public synchronized String getLocalPath() throws Exception {
		// A copy deleted from outside is written again, each time into a new temporary directory.
		if (localFile == null || !localFile.exists()) {
			File folder = java.nio.file.Files.createTempDirectory("bpfile").toFile();
			localFile = new File(folder, name);
			try (FileOutputStream fos = new FileOutputStream(localFile)) {
				fos.write(content);
			}
		}
		return localFile.getAbsolutePath();
	}

	public synchronized void teardown() {
		if (localFile != null) {
			File folder = localFile.getParentFile();
			// The file goes first because File.delete removes only empty directories, and clearing
			// localFile makes the next getLocalPath write a new copy.
			localFile.delete();
			folder.delete();
			localFile = null;
		}
	}
}
