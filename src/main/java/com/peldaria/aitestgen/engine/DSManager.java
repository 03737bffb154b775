/*
 * Drives one browser session through a proxy's HTTP endpoint. The constructor opens the session in
 * a batch, prepares each valid domain and sets scan defaults, then wraps the client in a script
 * client that evaluates actions. scanType, built by the enable methods, selects which elements are
 * scanned and feeds the page hash. Frames count only when their origin belongs to a valid domain.
 * Recorded traffic comes back with ignored headers removed, close ends the session, and closeBatch
 * stops a whole batch through a fresh client.
 */
package com.peldaria.aitestgen.engine;

import com.peldaria.aitestgen.BlueprintProperties;
import com.peldaria.ds.client.BrowserObject;
import com.peldaria.ds.client.DSClient;
import com.peldaria.ds.client.FrameInfo;
import com.peldaria.ds.client.net.NeworkValidationResult;
import com.peldaria.ds.client.smarttags.SmartTagValidationResult;
import com.peldaria.ds.file.FileManager;
import com.peldaria.ds.js.JSClient;
import com.peldaria.ds.xml.XMLClient;

import java.awt.image.BufferedImage;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.NativeJavaObject;

/**
 * Wrapper class to proxy communication. Internally connects and converse with inside browser from
 * manager-proxy machine
 */
public class DSManager implements Manageable {
	public static final String BaseURL = "http://localhost:9090/ds/dyn/";
	public static final String NoURL = "No URL";
	public static final String NoTitle = "No Title";
	private final String proxyURL;
	private final DSClient dsClient;
	private final JSClient jsClient;
	/**
	 * Holds tokens appended by the enable methods and read with contains; for example,
	 * enableSmartTags then enableTags gives 'SmarttagsTags'.
	 */
	public String scanType;
	/**List of valid domains, to avoid 3rd party contents*/
	private final ArrayList<String> validDomains;
	

	
	/**Constructor for proxy connections*/
	public DSManager(String proxy, int port, String browser, ArrayList<String> validDomains, int delay, int batch) throws Exception{
		proxyURL = "http://"+proxy+":"+port+"/ds/dyn/";
		scanType = "";
		dsClient = new DSClient(proxyURL);
		dsClient.setBatch(batch);
		dsClient.startSession(browser);
		dsClient.makePlaybackSession();
		// The full domain string is prepared, while caching is turned off by host only.
		for(String validDomain:validDomains) {
			String cleanpath = getHostFrom(validDomain);
			dsClient.prepareDomain(validDomain);
			dsClient.setNoCache(cleanpath);
		}
		//Activate HAR recordings
		dsClient.setRecordingReqRes(true);
		dsClient.setFindOnlyVisible(true);
		dsClient.setFindOnlyEnabled(true);
		dsClient.setXPathSearch(true);
		dsClient.setFailOnValidations(false);
		jsClient = new XMLClient(dsClient);
		jsClient.setRealtimeValidations(false);
		this.validDomains = validDomains;
	}
	
	public void setFileManager(FileManager fileManager) {
		dsClient.setFileManager(fileManager);
	}
	
	/**
	 * Returns the host of a parseable URL; otherwise it strips everything up to '//' and
	 * everything from the first ':' by hand. 'host.com:8443' is rejected by URL for its unknown
	 * protocol and becomes 'host.com'.
	 */
	private static String getHostFrom(String validDomain) {
		try {
			URL uri = new URL(validDomain);
			return uri.getHost();
		}catch(MalformedURLException ex) {
			//Not a parseable URL: strip protocol and port by hand
			int index = validDomain.indexOf("//");
			if (index > 0) {
				validDomain = validDomain.substring(index+2);
			}
			index = validDomain.indexOf(":");
			if (index > 0) {
				validDomain = validDomain.substring(0, index);
			}
			return validDomain;
		}
	}

	@Override
	public void ping() {}

	@Override
	public void evalAction(String action) throws Exception {
		try {
		  jsClient.evalString(action);
		}catch(Exception e) {
			// Logs the failing script text, then rethrows so callers still see the error.
			System.out.println("Invalid action "+action);
			throw e;
		}
	}
	
	@Override
	public Object evalActionAndUnwrap(String action) throws Exception {
		return jsClient.evalAndUnwrap(action);
	}

	public ArrayList<SmartTagValidationResult> getValidationResults()throws Exception{
		jsClient.forceValidations();
		return dsClient.consumeSmartTagValidationResults();
	}
	
	
	public ArrayList<NeworkValidationResult> getNetworkValidationResults(){
		return dsClient.consumeNetworkValidationResults();
	}

	public String getText(String smartTagCall)throws Exception{
		// The script must yield a wrapped browser element; anything else fails the casts with a
		// ClassCastException. The three methods below share this pattern.
		Object o = jsClient.evalString(smartTagCall);
		BrowserObject bo = (BrowserObject)((NativeJavaObject)o).unwrap();
		return dsClient.getText(bo);
	}
	
	public String getAttribute(String smartTagCall, String attName)throws Exception{
		Object o = jsClient.evalString(smartTagCall);
		BrowserObject bo = (BrowserObject)((NativeJavaObject)o).unwrap();
		return dsClient.getAttribute(bo, attName);
	}

	public String getXPath(String smartTagCall, String xPath)throws Exception{
		Object o = jsClient.evalString(smartTagCall);
		BrowserObject bo = (BrowserObject)((NativeJavaObject)o).unwrap();
		return dsClient.getXpathAttribute(bo, xPath);
	}
	
	public boolean highlight(String smartTagCall, String color)throws Exception{
		Object o = jsClient.evalString(smartTagCall);
		BrowserObject bo = (BrowserObject)((NativeJavaObject)o).unwrap();
		return dsClient.highlight(bo, color);
	}

	@Override
	public void put(String varName, String varVal)throws Exception {
		jsClient.put(varName, varVal);
	}

	@Override
	public double getDevicePixelRatio()throws Exception {
		return dsClient.getDevicePixelRatio();
	}

	@Override
	public BufferedImage getSnapshot() throws Exception {
		// Tries a plain snapshot first. On any failure it retries once with foreign-object
		// rendering, and it switches that mode off again even if the retry throws, in which case
		// the error propagates.
		BufferedImage img = null;
		try {
			img = dsClient.getImageSnapshot();
		}catch(Exception e) {
			System.out.println("GET SNAPSHOT WITH FOREIGN OBJECT");
		    try {
		    	dsClient.setForeignObjectRendering(true);
		    	img = dsClient.getImageSnapshot();
		    }finally {
		      dsClient.setForeignObjectRendering(false);
		    }
		}
		return img;
	}

	public void enableTags() {
		scanType += "Tags";
	}
	
	public void enableInputs() {
		scanType += "Inputs";
	}
	
	/**
	 * Besides loading the library, defines two script functions per tag name that call back into
	 * _dsClient. For a tag 'row', row(value, accessor) and its alias _row search for one match,
	 * defaulting value to 0 and accessor to null, while rows(accessor) and _rows return all
	 * matches.
	 */
	public void enableSmartTags(JSONObject stLibrary)throws Exception{
		scanType += "Smarttags";
		dsClient.addSmartTagsLibrary(stLibrary);
		dsClient.setFailOnValidations(false);
		
		ArrayList<String> names = dsClient.getSmartTagsNames();
		for(String name:names) {
			String singular = "_"+name+ " = " +name + " = function (value, relationAccessor) {\n"+
			          "return _dsClient.searchSmartTag(\""+name+"\",typeof value === \"undefined\" ? 0:value, typeof relationAccessor === \"undefined\" ? null : relationAccessor);\n"+ 
					"};";
			jsClient.evalString(singular);
			String plural = "_"+name+"s" + " = " +name + "s" + " = function (relationAccessor) {\n"+
			        "return _dsClient.searchSmartTags(\""+name+"\", typeof relationAccessor === \"undefined\" ? null : relationAccessor);\n"+ 
			        "};";
			jsClient.evalString(plural);
		}
	}


	public void addNetworkLibrary(JSONObject json)throws Exception{
		dsClient.addNetworkLibrary(json);
	}

	public void addValidationsWorkbench(JSONObject json)throws Exception{
		dsClient.addValidationsWorkbench(json);
	}

	@Override
	public JSONArray getAllElements() throws Exception {
		// The checks are ordered, so Smarttags with Tags wins even if Inputs is also set. Matching
		// is case-sensitive, so 'Smarttags' alone never counts as 'Tags'. Inputs without
		// Smarttags, or an empty scanType, returns null.
		if (scanType.contains("Smarttags") && scanType.contains("Tags")) return dsClient.getTagsSmartTags();
		if (scanType.contains("Smarttags") && scanType.contains("Inputs")) return dsClient.getInputsSmartTags();
		if (scanType.contains("Smarttags")) return dsClient.getSmartTags();
		if (scanType.contains("Tags")) return dsClient.getAllTags();
		return null;
	}
	
	private boolean validFrame(FrameInfo frame){
		try{
		URL fURL = new URL(frame.pageURL);
		String url = fURL.getProtocol()+"://"+fURL.getHost();
		for(String validDomain:validDomains){
			if (validDomain.contains(url))return true;
		}		
		}catch(Exception e){}
		return false;
	}

	public ArrayList<FrameInfo> getValidIframesInfo()throws Exception {
		ArrayList<FrameInfo> ret = new ArrayList<>();
		ArrayList<FrameInfo> frames = dsClient.getIframesInfo();
		for(FrameInfo ff:frames){
			boolean valid = validFrame(ff);
			System.out.println(" FRAMES "+valid+" "+ff.pageURL+" FRAME "+ff.path);
			if (valid)ret.add(ff);
		}
		return ret;
	}

	public JSONArray getAllLinks()throws Exception {
		return dsClient.getAllLinks();
	}
	
	public ArrayList<JSONObject> getWindowsData()throws Exception {
		return dsClient.getWindowsData(validDomains);
	}

	@Override
	public int getPageHashCode() throws Exception {
		// A result of 1 marks a page whose hashes summed to zero, which is taken as still loading.
		// The page is sampled at most three times, ten seconds apart, and the third value is
		// returned even if it is still 1.
		int initial = pageHashCodeAux();
		if (initial==1) {//cargando, esperar a que termine
			Thread.sleep(10000);
			initial = pageHashCodeAux();
			if (initial==1) {//tercera vez
				Thread.sleep(10000);
				return pageHashCodeAux();
			}else {
			 return initial;
			}
		}else {
		 return initial;	
		}	    
	}
	
	/**
	 * Adds the main page hash and each valid frame's hash with int arithmetic, which wraps on
	 * overflow. A zero total is replaced by 1, so a real total of 1 looks the same as an empty
	 * one.
	 */
	private int pageHashCodeAux()throws Exception{
		int hashCode = 0;
        hashCode += dsClient.pageHashCode(scanType);
        ArrayList<FrameInfo> frames = getValidIframesInfo();
        for(FrameInfo frame: frames){
        	hashCode += dsClient.frame(frame).pageHashCode(scanType);
        }
        if (hashCode==0)hashCode = 1;
    	return hashCode;
	}

	public boolean selectWindow(String windowName)throws Exception {
		return dsClient.selectWindow(windowName);
	}

	public boolean selectMainFrame()throws Exception {
		try {
			 return dsClient.selectMainFrame();
		}catch(Exception e) {
			System.out.println("RETRY SELECT MAIN FRAME");
			return dsClient.selectMainFrame();
		}
	}

	public boolean selectFrame(FrameInfo frame)throws Exception{
		return dsClient.selectFrame(frame);
	}

	@Override
	public String getWindowIdentifier() {
		// Never throws: a failing lookup returns the NoURL placeholder, as getTitle does with
		// NoTitle.
		String url = NoURL;
		try{	
		 url = dsClient.getBrowserURL();
		}catch(Exception e){}
		return url;
	}

	public String getTitle(){
		String title = NoTitle;
		try{	
		 title = dsClient.getTitle();
		}catch(Exception e){}
		return title;
	}

	@Override
	public JSONArray consumeHAR() throws Exception {
		// Edits the entries in place, removing ignored headers from each request and response. A
		// missing log, entries, request, response or headers key makes org.json throw.
		JSONArray har = dsClient.consumeHAR().getJSONObject("log").getJSONArray("entries");
		int harLength = har.length();
		for(int i=0; i<harLength; i++){
			JSONObject rr = har.getJSONObject(i);
			JSONObject request = rr.getJSONObject("request");
			removeHeaders(request.getJSONArray("headers"));
			JSONObject response = rr.getJSONObject("response");
			removeHeaders(response.getJSONArray("headers"));
		}
		return har;
	}
	
	static void removeHeaders(JSONArray array)throws Exception{
		// Walks from the end so that removing an entry does not shift the ones still to visit.
		int valLengthRequest = array.length()-1;
		for(int j=valLengthRequest;j>=0; j--){
			JSONObject nv = array.getJSONObject(j);
			if (BlueprintProperties.shouldIgnoreHeader(nv.getString("name"))) {
				array.remove(j);
			}
		}
	}
	
	/**
	 * Opens a separate client to the proxy, so a batch can be stopped without holding a session;
	 * WebBlueprint.stopExecution uses it.
	 */
	public static void closeBatch(String proxy, int port, int batch) throws Exception{
		String url = "http://"+proxy+":"+port+"/ds/dyn/";
		DSClient dsMasterClient = new DSClient(url);  
       	dsMasterClient.stopBatch(batch);
	}


	@Override
	public void close() throws Exception {
		jsClient.stopSession();
	}
}
