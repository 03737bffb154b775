// Stand-in for the maker's Appium client and its device (outside code, not served by any registry).
// A device is not rebuilt: this plays an app described by the JSON file that the "app" capability
// names, {"screens": [{"id", "title", "elements": [{"id", "type", "text", "target"?}]}]}, the first
// screen first. A Navigation element's target is the id of the screen it leads to. The server URL is
// kept and not contacted; snapshots are blank.
package com.peldaria.mobile.client;

import com.peldaria.ds.client.smarttags.SmartTagValidationResult;
import com.peldaria.ds.file.FileManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class MobileClient {
	private final FileManager fileManager;
	private final HashMap<String, String> capabilities = new HashMap<>();
	private final HashMap<String, String> values = new HashMap<>();
	private URL serverURL;
	private String clientType;
	private JSONObject app;
	private JSONObject screen;

	public MobileClient(FileManager fileManager) {
		this.fileManager = fileManager;
	}

	public void setServerURL(URL serverURL) {
		this.serverURL = serverURL;
	}

	public void setClientType(String clientType) {
		this.clientType = clientType;
	}

	public void setCapabilities(HashMap<String, String> options) {
		capabilities.putAll(options);
	}

	public void setCapability(String key, String value) {
		capabilities.put(key, value);
	}

	// Settings of the real client that the played app does not need.
	public void setFailOnValidations(boolean fail) {}
	public void enableTags() {}
	public void enableSmartTags() {}
	public void enableSmartTagsTags() {}

	/**
	 * Opens the session on the app's first screen.
	 */
	public synchronized void start() throws Exception {
		String path = capabilities.get("app");
		if (path == null) {
			throw new Exception("No app capability");
		}
		app = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
		screen = app.getJSONArray("screens").getJSONObject(0);
		values.clear();
	}

	private JSONObject screen() throws Exception {
		if (screen == null) {
			throw new Exception("No session on " + serverURL + " (" + clientType + ")");
		}
		return screen;
	}

	public synchronized JSONObject find(String id) throws Exception {
		JSONArray elements = screen().getJSONArray("elements");
		for (int i = 0; i < elements.length(); i++) {
			if (elements.getJSONObject(i).getString("id").equals(id)) {
				return elements.getJSONObject(i);
			}
		}
		throw new Exception("Element not found: " + id);
	}

	public synchronized void click(String id) throws Exception {
		JSONObject element = find(id);
		if (element.has("target")) {
			JSONArray screens = app.getJSONArray("screens");
			for (int i = 0; i < screens.length(); i++) {
				if (screens.getJSONObject(i).getString("id").equals(element.getString("target"))) {
					screen = screens.getJSONObject(i);
					return;
				}
			}
			throw new Exception("No screen " + element.getString("target"));
		}
	}

	public synchronized void setValue(String id, String value) throws Exception {
		find(id);
		values.put(screen.getString("id") + "/" + id, value);
	}

	public synchronized JSONArray getAllElements() throws Exception {
		JSONArray result = new JSONArray();
		JSONArray elements = screen().getJSONArray("elements");
		for (int i = 0; i < elements.length(); i++) {
			JSONObject element = elements.getJSONObject(i);
			result.put(new JSONObject().put("name", "id(\"" + element.getString("id") + "\")")
					.put("type", element.getString("type")).put("elementType", "mobile").put("oncePerApp", false)
					.put("x", 0).put("y", 60 * i).put("w", 300).put("h", 50));
		}
		return result;
	}

	public synchronized int pageHashCode() throws Exception {
		int hash = ("screen" + getAllElements()).hashCode();
		return hash == 0 ? 1 : hash;
	}

	public String getTitle() throws Exception {
		return screen().getString("title");
	}

	public byte[] takeSnapshot() throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(360, 640, BufferedImage.TYPE_INT_RGB), "png", baos);
		return baos.toByteArray();
	}

	public double getDevicePixelRatio() {
		return 1;
	}

	public String getSource() throws Exception {
		return screen().toString();
	}

	public ArrayList<SmartTagValidationResult> consumeSmartTagValidationResults() {
		return new ArrayList<>();
	}

	public String getFile(String name) {
		return fileManager.getFile(name);
	}

	public void close() {
		screen = null;
	}
}
