// Stand-in for the maker's request registry (outside code, not served by any registry).
package com.peldaria.ds.client;

import java.util.HashMap;

public class DS3ReqManager {
	private final DS3RequestConfig config;
	private final HashMap<Integer, DS3Request> requests = new HashMap<>();

	public DS3ReqManager(DS3RequestConfig config) {
		this.config = config;
	}

	public synchronized DS3Request addRequest(String method, String url) {
		DS3Request request = new DS3Request(method, url, "", config);
		DS3Request found = requests.putIfAbsent(request.hashId(), request);
		return found == null ? request : found;
	}

	public synchronized DS3Request getRequest(String method, String url, String hint) {
		return requests.get(new DS3Request(method, url, hint, config).hashId());
	}
}
