/*
 * Registers each entry of a HAR-style JSON object with a DS3ReqManager and indexes the resulting
 * DS3Request objects by hashId for lookup by id, while lookup by method, URL and hint goes to the
 * manager. The config is handed to the manager at construction and gains an ignore-query regex of
 * three or more digits on each addRequestIfRequired call.
 */
package com.peldaria.log.parser;

import com.peldaria.ds.client.DS3ReqManager;
import com.peldaria.ds.client.DS3Request;
import com.peldaria.ds.client.DS3RequestConfig;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class TemplateFromHAR {


	private final ArrayList<String> excludeList;
	private final ArrayList<String> processedUrls;
	private transient DS3ReqManager requestManager;
	private HashMap<Integer, DS3Request> harRequests;
	DS3RequestConfig config = new DS3RequestConfig();


	public TemplateFromHAR() {
		excludeList = new ArrayList<String>();
		excludeList.add("User-Agent");
		excludeList.add("Cookie");
		excludeList.add("cookie");
		excludeList.add("Set-Cookie");
		excludeList.add("Accept");
		excludeList.add("Host");
		excludeList.add("File");
		excludeList.add("Accept-Encoding");
		excludeList.add("Connection");
		excludeList.add("Accept-Language");
		excludeList.add("Origin");
		excludeList.add("Referer");
		excludeList.add("Proxy-Connection");
		processedUrls = new ArrayList<String>();
		requestManager = new DS3ReqManager(config);
		harRequests = new HashMap<>();
	}
	public ArrayList<String> getProcessedUrls() {
		return processedUrls;
	}	


	/**
	 * processedUrls is cleared first and lists only this call's URLs, while harRequests
	 * accumulates across calls, and a request with an existing hashId replaces the earlier one.
	 */
	public void addRequestIfRequired(JSONObject requestResponse) throws Exception  {
		config.addIgnoreQueryRegex("[0-9]{3,}+");

		JSONArray arrayEntries = requestResponse.getJSONArray("entries");
		processedUrls.clear();
		for (int i = 0; i < arrayEntries.length(); i++) {
			JSONObject messages = arrayEntries.getJSONObject(i);
			JSONObject harrequest = messages.getJSONObject("request");
			String url = harrequest.getString("url") ;
			processedUrls.add(url);			
			String method = harrequest.getString("method").toUpperCase();

			DS3Request reqFound = requestManager.addRequest(method, url);
			// The whole HAR entry, response included, is kept as payload.
			reqFound.payload = arrayEntries.getJSONObject(i);
			harRequests.put(reqFound.hashId(), reqFound);
		}
	}

	public DS3Request getRequest(String url, String method, String hint) throws Exception {
		return requestManager.getRequest(method, url, hint);
	}	

	public DS3Request getRequest(Integer id) {
		return harRequests.get(id);
	}

}
