// Stand-in for the maker's browser-driving proxy client (outside code, not served by any registry).
// It is a plain in-process headless browser: it loads pages over HTTP itself (the proxy URL is kept,
// not contacted), parses them with jsoup, records each request as a HAR entry, and renders nothing
// (no frames, a blank snapshot). Elements are named elem("css selector") for the JS scope.
package com.peldaria.ds.client;

import com.peldaria.ds.client.net.NetworkLibrary;
import com.peldaria.ds.client.net.NeworkValidationResult;
import com.peldaria.ds.client.smarttags.SmartTagElement;
import com.peldaria.ds.client.smarttags.SmartTagValidationResult;
import com.peldaria.ds.client.smarttags.SmartTagsLibrary;
import com.peldaria.ds.client.smarttags.SubActionType;
import com.peldaria.ds.file.FileManager;

import java.awt.image.BufferedImage;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class DSClient {
	private final String proxyURL;
	private final HttpClient http;
	private Document page;
	private String url;
	private JSONArray har = new JSONArray();
	private JSONArray sinceNetworkCheck = new JSONArray();
	private SmartTagsLibrary smartTags;
	private NetworkLibrary networkLibrary;
	private JSONObject workbench;
	private final ArrayList<SmartTagValidationResult> validationResults = new ArrayList<>();
	private FileManager fileManager;

	public DSClient(String proxyURL) {
		this.proxyURL = proxyURL;
		this.http = HttpClient.newBuilder().cookieHandler(new CookieManager())
				.followRedirects(HttpClient.Redirect.NORMAL).connectTimeout(Duration.ofSeconds(10)).build();
	}

	// Session settings of the proxy: nothing to do for an in-process browser.
	public void setBatch(int batch) {}
	public void startSession(String browser) {}
	public void makePlaybackSession() {}
	public void stopBatch(int batch) {}
	public void prepareDomain(String domain) {}
	public void setNoCache(String host) {}
	public void setRecordingReqRes(boolean record) {}
	public void setFindOnlyVisible(boolean visible) {}
	public void setFindOnlyEnabled(boolean enabled) {}
	public void setXPathSearch(boolean xpath) {}
	public void setFailOnValidations(boolean fail) {}
	public void setForeignObjectRendering(boolean foreign) {}

	public void setFileManager(FileManager fileManager) {
		this.fileManager = fileManager;
	}

	// ---- navigation ----

	public synchronized void navigateTo(String target) throws Exception {
		load("GET", target, null);
	}

	private void load(String method, String target, String form) throws Exception {
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(target)).timeout(Duration.ofSeconds(30))
				.header("User-Agent", "DSClient").header("Accept", "text/html,*/*");
		if (form != null) {
			builder.header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString(form));
		} else {
			builder.GET();
		}
		HttpRequest request = builder.build();
		long start = System.currentTimeMillis();
		HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
		int time = (int) (System.currentTimeMillis() - start);

		JSONObject jsonRequest = new JSONObject().put("method", method).put("url", target)
				.put("headers", headers(request.headers().map()));
		if (form != null) {
			jsonRequest.put("postData", new JSONObject().put("mimeType", "application/x-www-form-urlencoded").put("text", form));
		}
		JSONObject jsonResponse = new JSONObject().put("status", response.statusCode())
				.put("headers", headers(response.headers().map()));
		JSONObject entry = new JSONObject().put("request", jsonRequest).put("response", jsonResponse).put("time", time);
		har.put(entry);
		sinceNetworkCheck.put(entry);

		url = response.uri().toString();
		page = Jsoup.parse(response.body(), url);
	}

	private static JSONArray headers(Map<String, List<String>> map) {
		JSONArray result = new JSONArray();
		for (Map.Entry<String, List<String>> header : map.entrySet()) {
			for (String value : header.getValue()) {
				result.put(new JSONObject().put("name", header.getKey()).put("value", value));
			}
		}
		return result;
	}

	public synchronized JSONObject consumeHAR() {
		JSONObject result = new JSONObject().put("log", new JSONObject().put("entries", har));
		har = new JSONArray();
		return result;
	}

	public String getBrowserURL() throws Exception {
		if (url == null) {
			throw new Exception("No page loaded");
		}
		return url;
	}

	public String getTitle() throws Exception {
		if (page == null) {
			throw new Exception("No page loaded");
		}
		return page.title();
	}

	// ---- steps, called from the JS scope ----

	public BrowserObject find(String selector) throws Exception {
		Element element = page == null ? null : page.selectFirst(selector);
		if (element == null) {
			throw new Exception("Element not found: " + selector);
		}
		return new BrowserObject(element);
	}

	public synchronized void click(BrowserObject bo) throws Exception {
		Element e = bo.element;
		if (e.tagName().equals("a") && e.hasAttr("href")) {
			navigateTo(e.absUrl("href"));
		} else if (e.attr("type").equalsIgnoreCase("radio") || e.attr("type").equalsIgnoreCase("checkbox")) {
			setChecked(bo, !e.hasAttr("checked") || e.attr("type").equalsIgnoreCase("radio"));
		} else if (isSubmit(e) && e.closest("form") != null) {
			submit(e.closest("form"));
		}
	}

	private static boolean isSubmit(Element e) {
		String type = e.attr("type").toLowerCase();
		return (e.tagName().equals("button") && (type.isEmpty() || type.equals("submit")))
				|| (e.tagName().equals("input") && (type.equals("submit") || type.equals("image")));
	}

	public synchronized void formSubmit(BrowserObject bo) throws Exception {
		Element form = bo.element.tagName().equals("form") ? bo.element : bo.element.closest("form");
		if (form == null) {
			throw new Exception("No form to submit");
		}
		submit(form);
	}

	private void submit(Element form) throws Exception {
		StringBuilder query = new StringBuilder();
		for (Element field : form.select("input[name], select[name], textarea[name]")) {
			String type = field.attr("type").toLowerCase();
			String value;
			if (field.tagName().equals("select")) {
				Element option = field.selectFirst("option[selected]");
				if (option == null) {
					option = field.selectFirst("option");
				}
				if (option == null) {
					continue;
				}
				value = option.hasAttr("value") ? option.attr("value") : option.text();
			} else if (field.tagName().equals("textarea")) {
				value = field.text();
			} else if (type.equals("submit") || type.equals("button") || type.equals("image") || type.equals("file")
					|| ((type.equals("checkbox") || type.equals("radio")) && !field.hasAttr("checked"))) {
				continue;
			} else {
				value = field.hasAttr("value") || !type.equals("checkbox") ? field.attr("value") : "on";
			}
			if (query.length() > 0) {
				query.append('&');
			}
			query.append(URLEncoder.encode(field.attr("name"), StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(value, StandardCharsets.UTF_8));
		}
		String action = form.hasAttr("action") ? form.absUrl("action") : url;
		if (form.attr("method").equalsIgnoreCase("post")) {
			load("POST", action, query.toString());
		} else {
			int q = action.indexOf('?');
			load("GET", (q == -1 ? action : action.substring(0, q)) + "?" + query, null);
		}
	}

	public synchronized void setValue(BrowserObject bo, String value) {
		if (bo.element.tagName().equals("textarea")) {
			bo.element.text(value);
		} else {
			bo.element.attr("value", value);
		}
	}

	public synchronized void setSelected(BrowserObject bo, String value) throws Exception {
		Element chosen = null;
		for (Element option : bo.element.select("option")) {
			option.removeAttr("selected");
			if (chosen == null && (option.attr("value").equals(value) || option.text().equals(value))) {
				chosen = option;
			}
		}
		if (chosen == null) {
			throw new Exception("No option " + value);
		}
		chosen.attr("selected", true);
	}

	public synchronized void setChecked(BrowserObject bo, boolean checked) {
		Element e = bo.element;
		if (checked && e.attr("type").equalsIgnoreCase("radio")) {
			Element scope = e.closest("form") != null ? e.closest("form") : page;
			for (Element other : scope.select("input[type=radio]")) {
				if (other.attr("name").equals(e.attr("name"))) {
					other.removeAttr("checked");
				}
			}
		}
		e.attr("checked", checked);
	}

	public String getFile(String name) {
		return fileManager == null ? name : fileManager.getFile(name);
	}

	// ---- page reading ----

	public String getText(BrowserObject bo) {
		return bo.element.text();
	}

	public String getAttribute(BrowserObject bo, String name) {
		return bo.element.attr(name);
	}

	public String getXpathAttribute(BrowserObject bo, String xPath) {
		Elements found = bo.element.selectXpath(xPath);
		return found.isEmpty() ? null : found.first().text();
	}

	public boolean highlight(BrowserObject bo, String color) {
		return bo.element != null;
	}

	public JSONArray getAllLinks() {
		JSONArray links = new JSONArray();
		if (page != null) {
			for (Element a : page.select("a[href]")) {
				links.put(a.absUrl("href"));
			}
		}
		return links;
	}

	public ArrayList<FrameInfo> getIframesInfo() {
		return new ArrayList<>();
	}

	public DSClient frame(FrameInfo frame) {
		return this;
	}

	public boolean selectFrame(FrameInfo frame) {
		return false;
	}

	public boolean selectMainFrame() {
		return true;
	}

	public boolean selectWindow(String windowName) {
		// One window only: "" names it as the main window, otherwise it is named by its URL.
		return windowName.isEmpty() || windowName.equals(url);
	}

	public ArrayList<JSONObject> getWindowsData(ArrayList<String> validDomains) {
		ArrayList<JSONObject> windows = new ArrayList<>();
		if (url != null) {
			windows.add(new JSONObject().put("href", url).put("date", System.currentTimeMillis()));
		}
		return windows;
	}

	public double getDevicePixelRatio() {
		return 1;
	}

	public BufferedImage getImageSnapshot() {
		return new BufferedImage(1024, 768, BufferedImage.TYPE_INT_RGB);
	}

	// ---- element scans ----

	private static String name(Element e) {
		return "elem(\"" + e.cssSelector().replace("\\", "\\\\").replace("\"", "\\\"") + "\")";
	}

	private static JSONObject element(String name, String type, int index) {
		return new JSONObject().put("name", name).put("type", type).put("elementType", "web").put("oncePerApp", false)
				.put("x", 0).put("y", 20 * index).put("w", 200).put("h", 20);
	}

	private static String jsString(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	public synchronized JSONArray getAllTags() {
		JSONArray result = new JSONArray();
		if (page == null) {
			return result;
		}
		ArrayList<String> radioGroups = new ArrayList<>();
		for (Element e : page.select("a[href], button, input, select, textarea")) {
			String type = e.attr("type").toLowerCase();
			JSONObject json = null;
			if (e.tagName().equals("a")) {
				String href = e.absUrl("href");
				if (href.startsWith("http")) {
					json = element(name(e), "Navigation", result.length()).put("href", href);
				}
			} else if (e.tagName().equals("button") || type.equals("submit") || type.equals("button") || type.equals("image")) {
				json = element(name(e), "Action", result.length());
			} else if (e.tagName().equals("select")) {
				JSONArray values = new JSONArray();
				for (Element option : e.select("option")) {
					values.put(jsString(option.hasAttr("value") ? option.attr("value") : option.text()));
				}
				json = element(name(e), "Select", result.length()).put("values", values);
			} else if (type.equals("checkbox")) {
				json = element(name(e), "Check", result.length());
			} else if (type.equals("radio")) {
				if (!radioGroups.contains(e.attr("name"))) {
					radioGroups.add(e.attr("name"));
					JSONArray values = new JSONArray();
					for (Element radio : page.select("input[type=radio]")) {
						if (radio.attr("name").equals(e.attr("name"))) {
							values.put(name(radio));
						}
					}
					json = element(null, "Radio", result.length()).put("values", values);
					json.remove("name");
				}
			} else if (!type.equals("hidden") && !type.equals("file")) {
				json = element(name(e), "Text", result.length());
			}
			if (json != null) {
				result.put(json);
			}
		}
		return result;
	}

	/**
	 * A hash of the elements of the scan, so the same page gives the same value; 0 with no page.
	 */
	public synchronized int pageHashCode(String scanType) {
		if (page == null) {
			return 0;
		}
		JSONArray elements = scanType.contains("Smarttags") ? getSmartTags() : new JSONArray();
		if (scanType.contains("Tags") || scanType.contains("Inputs") || !scanType.contains("Smarttags")) {
			elements.putAll(getAllTags());
		}
		StringBuilder sb = new StringBuilder("page");
		for (int i = 0; i < elements.length(); i++) {
			JSONObject e = elements.getJSONObject(i);
			sb.append('|').append(e.optString("type")).append(' ').append(e.optString("name")).append(' ').append(e.optString("href"));
		}
		int hash = sb.toString().hashCode();
		return hash == 0 || hash == 1 ? 2 : hash;
	}

	// ---- smart tags, validations and network checks ----

	public synchronized void addSmartTagsLibrary(JSONObject json) {
		smartTags = SmartTagsLibrary.fromJSON(json);
	}

	public ArrayList<String> getSmartTagsNames() {
		return smartTags == null ? new ArrayList<>() : new ArrayList<>(smartTags.smartTags.keySet());
	}

	/**
	 * The elements of the tag, with the rules that found each one, in page order.
	 */
	private LinkedHashMap<Element, JSONArray> matches(SmartTagElement tag) {
		LinkedHashMap<Element, JSONArray> found = new LinkedHashMap<>();
		if (page == null || tag.disabled) {
			return found;
		}
		IdentityHashMap<Element, JSONArray> matched = new IdentityHashMap<>();
		for (int i = 0; i < tag.rules.length(); i++) {
			JSONObject rule = tag.rules.getJSONObject(i);
			String value = rule.getString("value");
			Elements elements;
			switch (rule.getString("type")) {
				case "text":
					elements = page.getElementsMatchingOwnText("^" + Pattern.quote(value) + "$");
					break;
				case "xpath":
					elements = page.selectXpath(value);
					break;
				default:
					elements = page.select(value);
			}
			for (Element e : elements) {
				matched.computeIfAbsent(e, k -> new JSONArray()).put(new JSONObject().put("type", rule.getString("type"))
						.put("value", value).put("weight", rule.optDouble("weight", 1)));
			}
		}
		for (Element e : page.getAllElements()) {
			if (matched.containsKey(e)) {
				found.put(e, matched.get(e));
			}
		}
		return found;
	}

	public synchronized JSONArray getSmartTags() {
		JSONArray result = new JSONArray();
		if (smartTags == null) {
			return result;
		}
		for (SmartTagElement tag : smartTags.smartTags.values()) {
			int i = 0;
			for (Map.Entry<Element, JSONArray> match : matches(tag).entrySet()) {
				Element e = match.getKey();
				JSONObject json = element(tag.name + "(" + i++ + ")", tag.type.toString(), result.length())
						.put("smartTagName", tag.name).put("rules", match.getValue());
				if (e.hasAttr("href")) {
					json.put("href", e.absUrl("href"));
				}
				result.put(json);
			}
		}
		return result;
	}

	public synchronized JSONArray getTagsSmartTags() {
		JSONArray result = getSmartTags();
		result.putAll(getAllTags());
		return result;
	}

	public synchronized JSONArray getInputsSmartTags() {
		JSONArray result = getSmartTags();
		JSONArray tags = getAllTags();
		for (int i = 0; i < tags.length(); i++) {
			String type = tags.getJSONObject(i).getString("type");
			if (!type.equals("Navigation") && !type.equals("Action")) {
				result.put(tags.getJSONObject(i));
			}
		}
		return result;
	}

	/**
	 * value is the index of the match (a number) or its text.
	 */
	public synchronized BrowserObject searchSmartTag(String name, Object value, Object relation) throws Exception {
		ArrayList<Element> found = new ArrayList<>(matches(smartTags.smartTags.get(name)).keySet());
		if (value instanceof Number) {
			int index = ((Number) value).intValue();
			if (index < found.size()) {
				return new BrowserObject(found.get(index));
			}
		} else {
			for (Element e : found) {
				if (e.text().equals(String.valueOf(value))) {
					return new BrowserObject(e);
				}
			}
		}
		throw new Exception("Smart tag not found: " + name + "(" + value + ")");
	}

	public synchronized ArrayList<BrowserObject> searchSmartTags(String name, Object relation) {
		ArrayList<BrowserObject> result = new ArrayList<>();
		for (Element e : matches(smartTags.smartTags.get(name)).keySet()) {
			result.add(new BrowserObject(e));
		}
		return result;
	}

	public synchronized void addValidationsWorkbench(JSONObject json) {
		workbench = json;
	}

	/**
	 * Runs the workbench's validations of the current page.
	 */
	public synchronized void runValidations() {
		if (workbench == null || page == null) {
			return;
		}
		JSONArray validations = workbench.optJSONArray("validations", new JSONArray());
		for (int i = 0; i < validations.length(); i++) {
			JSONObject v = validations.getJSONObject(i);
			if (v.has("page") && !Pattern.compile(v.getString("page")).matcher(url).find()) {
				continue;
			}
			SmartTagValidationResult result = new SmartTagValidationResult();
			result.validationName = v.getString("name");
			result.smartTagName = v.getString("smartTagName");
			result.type = SubActionType.valueOf(v.optString("type", "Validator"));
			SmartTagElement tag = smartTags == null ? null : smartTags.smartTags.get(result.smartTagName);
			LinkedHashMap<Element, JSONArray> found = tag == null ? new LinkedHashMap<>() : matches(tag);
			if (found.isEmpty()) {
				result.error = "Smart tag " + result.smartTagName + " not found on " + url;
			} else if (result.type == SubActionType.Extractor && found.keySet().iterator().next().text().isEmpty()) {
				result.error = "Smart tag " + result.smartTagName + " has no text on " + url;
			}
			validationResults.add(result);
		}
	}

	public synchronized ArrayList<SmartTagValidationResult> consumeSmartTagValidationResults() {
		ArrayList<SmartTagValidationResult> result = new ArrayList<>(validationResults);
		validationResults.clear();
		return result;
	}

	public synchronized void addNetworkLibrary(JSONObject json) {
		networkLibrary = new NetworkLibrary(json);
	}

	public synchronized ArrayList<NeworkValidationResult> consumeNetworkValidationResults() {
		JSONArray entries = sinceNetworkCheck;
		sinceNetworkCheck = new JSONArray();
		return networkLibrary == null ? new ArrayList<>() : networkLibrary.check(entries);
	}

	public void stopSession() {
		page = null;
		url = null;
	}
}
