/*
 * Pairs a numeric slot id with a server URL, a proxy string and a map of capability options.
 */
package com.peldaria.blueprint.model;

import java.net.URL;
import java.util.HashMap;

/**
 * A device slot: an Appium server URL and its capabilities.
 */
public class MobileConfiguration {
	public int id;
	public URL serverURL;
	public String proxyURL;
	public final HashMap<String, String> options = new HashMap<>();
	public boolean available = true;

	public MobileConfiguration(int id, URL serverURL, String proxyURL) {
		this.id = id;
		this.serverURL = serverURL;
		this.proxyURL = proxyURL;
	}

	/**
	 * A key added twice keeps only its last value.
	 */
	public void addCapability(String key, String value) {
		options.put(key, value);
	}
}
