/*
 * Configures web scanning and scripting from a root URL, a browser, allowed base URLs and ignored
 * URL prefixes. Without a setup script, the base of the root URL becomes rootBase. It is seeded
 * into each new data set as baseURL, and the root navigation action and both script headers refer
 * to it as $baseURL. headerJS and headerDS emit the same setup calls, one as script text and one
 * as step objects. specificToJSON and fromJSON save and rebuild the web fields, and stopExecution
 * also stops the execution's batch on the proxy.
 */
package com.peldaria.aitestgen;

import com.peldaria.aitestgen.engine.DSManager;
import com.peldaria.aitestgen.execution.WebExecution;
import com.peldaria.aitestgen.thread.BaseExtractorThread;
import com.peldaria.aitestgen.thread.WebExtractorThread;
import com.peldaria.blueprint.model.DataSet;
import com.peldaria.blueprint.model.ScriptHeader;
import com.peldaria.ds.client.net.NetworkLibrary;
import com.peldaria.ds.client.smarttags.SmartTagsLibrary;
import com.peldaria.ds.client.validations.ValidationsWorkbench;
import com.peldaria.ds.util.URLUtils;
import com.peldaria.ds.xml.DSStep;
import com.peldaria.ds.xml.JSExp;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class for Web Blueprint
 */
public class WebBlueprint extends BaseBlueprint {
	public static final String BASEURL = "baseURL";
	public String rootURL;
	public String browser;
	public final ArrayList<String> ignoreURLs;
	public transient String rootBase; //base for main application
	
	private WebBlueprint()throws Exception{
		super(WEB);
		ignoreURLs = new ArrayList<>();
	}
	
	public WebBlueprint(BlueprintProperties bp)throws Exception {
		super(WEB);
		visualHints = bp.visualHints;
		selfHealing = bp.selfHealing;
		interactive = bp.interactive;
		threads = bp.threads;
		delaySeconds = bp.delaySeconds;
		setupJS = bp.setupJS;
		dplType = bp.dplType;
		// rootBase is computed from the properties before rootURL is assigned. validBaseURLs go
		// through the same getBaseURL, so the headers can compare them with rootBase by plain
		// equality.
		if (setupJS==null || setupJS.isEmpty())rootBase =  getBaseURL(bp.rootURL);
		rootURL = bp.rootURL;
		browser = bp.browser;
		for(String s: bp.validBaseURLs) validBaseURLs.add(getBaseURL(s));
		// Assigns the properties' own list, so a later change to either object's list is seen by
		// the other.
		ignoreURLs = bp.ignoreURLs;
		type.addAll(bp.type);
		initialize();
	}
	
	public static String cleanUpURL(String urlS)throws Exception{
		URL url = new URL(urlS.trim());
		StringBuilder sb = new StringBuilder();
		String path = url.getPath();
		sb.append(url.getProtocol()).append("://").append(url.getHost()).append((url.getPort()!=-1 && url.getPort()!=url.getDefaultPort())?(":"+url.getPort()):"").append(path);
		String query = url.getQuery();
		if (query!=null && !query.isEmpty()){
			Map<String,String> entries = URLUtils.splitQuery(query, "UTF-8");
			if (!entries.isEmpty())sb.append("?");
			ArrayList<String> keys = new ArrayList<>();
			keys.addAll(entries.keySet());
			Collections.sort(keys);
			for(String k:keys){
				sb.append(k).append("=").append(entries.get(k)).append("&");
			}
		}
		return sb.toString();
	}

	@Override
	public NavigationAction createRootAction(int id) {
		String navigate = "$"+BASEURL;
		String path = rootURL.replace(rootBase, "");
		if (!path.isEmpty() && !path.equals("/"))navigate += " + \""+path +"\"";
		return NavigationAction.createBaseAction(id, navigate, "navigateTo",null);
	}
	
	@Override
	public BaseExtractorThread createThread(ActionHolder holder){
		return new WebExtractorThread(this, extractor, holder);
	}

	@Override
	public BaseExtractorThread createThread() {
         return new WebExtractorThread(this, extractor);		
	}

	@Override
	public void stopExecution(int executionId){
		super.stopExecution(executionId);
		// Looks the execution up by id and stops its batch on the local proxy at port 9090. A
		// failure there is printed and not rethrown, so the base stop above still stands.
		WebExecution we = (WebExecution)executions.get(executionId);
		try {
			DSManager.closeBatch("localhost", 9090, we.batch);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
	/**Add new dataset to script*/
	@Override
	public DataSet addDataSet(String dataSetName) {
		DataSet ds = super.addDataSet(dataSetName);
		// Seeds the variable that the root action and the header's prepareDomain read as $baseURL;
		// with a setup script nothing is put.
		if (setupJS==null || setupJS.isEmpty())ds.put(BASEURL, rootBase);
		return ds;
	}
	
	@Override
	public WebExecution addExecution(String executionName, boolean usePreviousBindings, 
			int bindingExecution, ArrayList<String> dataSetNames, boolean useOneDataSet,SmartTagsLibrary stL, NetworkLibrary nwL, ValidationsWorkbench vW) throws Exception {
		WebExecution we = new WebExecution(this, executions.size(),executionName, usePreviousBindings, bindingExecution, dataSetNames, useOneDataSet);
		addExecution(we, stL, nwL, vW);
		return we;
	}

	@Override
	public WebExecution getExecution(int executionId) {
		return (WebExecution)executions.get(executionId);
	}
	
	@Override
	public void specificScanParameters(JSONObject parameters)throws Exception{
		parameters.put("url", rootURL);
		int ignoreSize = ignoreURLs.size();
		StringBuilder sbIgnore = new StringBuilder();
		// Ignore prefixes are joined with a trailing comma, so ['a','b'] becomes 'a,b,' and an
		// empty list gives ''.
		for(int i=0; i<ignoreSize; i++)sbIgnore.append(ignoreURLs.get(i)).append(",");
		parameters.put("ignoreURLs", sbIgnore.toString());
		parameters.put("browser", browser);
		parameters.put("maxBrowsers", threads);
		parameters.put("delay", delaySeconds);	
	}
	
	@Override
	public void headerJS(ScriptHeader stHeader, StringBuilder sb) {
		if (stHeader.stLibrary!=null && !stHeader.stLibrary.first.isEmpty()) sb.append("addSmartTagsLibrary(\"").append("{ds}/").append(stHeader.stLibrary.first).append("\");\n");
		if (stHeader.nwLibrary!=null && !stHeader.nwLibrary.first.isEmpty()) sb.append("addNetworkLibrary(\"").append("{ds}/").append(stHeader.nwLibrary.first).append("\");\n");	
		if (stHeader.validations!=null && !stHeader.validations.first.isEmpty()) sb.append("addValidationsWorkbench(\"").append("{ds}/").append(stHeader.validations.first).append("\");\n");	
		sb.append("setFailOnValidations(").append(stHeader.failOnValidations).append(");\n");
		if (setupJS==null || setupJS.isEmpty())sb.append("prepareDomain($").append(BASEURL).append(");\n");
		// rootBase is skipped because $baseURL already prepared it; when rootBase is null, every
		// valid base URL is prepared here.
		for(String validBaseURL: validBaseURLs){
			if (!validBaseURL.equals(rootBase))sb.append("prepareDomain(\"").append(validBaseURL).append("\");\n");
		}
		sb.append("setFindOnlyVisible(true);\n");
		sb.append("setFindOnlyEnabled(true);\n");
		sb.append("selectMainFrame();\n");
	}
	
	@Override
	public void headerDS(ScriptHeader stHeader, ArrayList steps) {
		// Each header call becomes a step with an empty target and its argument as a script
		// expression; string arguments are wrapped in double quotes inside that expression.
		if (stHeader.stLibrary!=null && !stHeader.stLibrary.first.isEmpty()) {
			DSStep ds = new DSStep();
			ds.value = new JSExp("\"{ds}/"+stHeader.stLibrary.first+"\"");
			ds.action = "addSmartTagsLibrary";
			ds.target = new JSExp("");
			steps.add(ds);
		}
		if (stHeader.nwLibrary!=null && !stHeader.nwLibrary.first.isEmpty()){
			DSStep ds = new DSStep();
			ds.value = new JSExp("\"{ds}/"+stHeader.nwLibrary.first+"\"");
			ds.action = "addNetworkLibrary";
			ds.target = new JSExp("");
			steps.add(ds);
		}
		if (stHeader.validations!=null && !stHeader.validations.first.isEmpty()){
			DSStep ds = new DSStep();
			ds.value = new JSExp("\"{ds}/"+stHeader.validations.first+"\"");
			ds.action = "addValidationsWorkbench";
			ds.target = new JSExp("");
			steps.add(ds);
		}
		DSStep val = new DSStep();
		val.value = new JSExp(stHeader.failOnValidations+"");
		val.action = "setFailOnValidations";
		val.target = new JSExp("");
		steps.add(val);
		if (setupJS==null || setupJS.isEmpty()) {//With a setup script the base URL is not prepared here
		    DSStep ds = new DSStep();
		    ds.value = new JSExp("$"+BASEURL);
		    ds.action = "prepareDomain";
		    ds.target = new JSExp("");
		    steps.add(ds);
		}
		for(String validBaseURL: validBaseURLs){
			if (!validBaseURL.equals(rootBase)) {
				DSStep valid = new DSStep();
				valid.value = new JSExp("\""+validBaseURL+"\"");
				valid.action = "prepareDomain";
				valid.target = new JSExp("");
				steps.add(valid);
			}
		}
		DSStep visible = new DSStep();
		visible.value = new JSExp("true");
		visible.action = "setFindOnlyVisible";
		visible.target = new JSExp("");
		steps.add(visible);
		
		DSStep enabled = new DSStep();
		enabled.value = new JSExp("true");
		enabled.action = "setFindOnlyEnabled";
		enabled.target = new JSExp("");
		steps.add(enabled);
		
		DSStep frame = new DSStep();
		frame.value = new JSExp("");
		frame.action = "selectMainFrame";
		frame.target = new JSExp("");
		steps.add(frame);
	}
	
	public boolean allowURL(String url){
		boolean ret = true;
		for(String ignoreURL: ignoreURLs){
			if (url.startsWith(ignoreURL)){
				ret = false;
				break;
			}
		}
		return ret;
	}
	
	@Override
	protected void specificGetTemplateJSON(JSONObject obj)throws Exception{
		// The template carries baseURL and the thread count, which specificToJSON does not store.
		if (setupJS==null || setupJS.isEmpty()) obj.put(BASEURL, rootBase);
		obj.put("url", rootURL);
		obj.put("ignoreURLs", ignoreURLs);
		obj.put("browser", browser);
		obj.put("maxBrowsers", threads);
	}
	
	@Override
	protected void specificToJSON(JSONObject obj)throws Exception {
		obj.put("rootURL", rootURL);
		obj.put("browser", browser);
		obj.put("ignoreURLs", ignoreURLs);
	}
	
	@Override
	protected WebExecution executionFromJSON(JSONObject exec)throws Exception{
		return WebExecution.fromJSON(exec, this);
	}
	
	
	protected static WebBlueprint fromJSON(JSONObject json)throws Exception{
		WebBlueprint wb = new WebBlueprint();
		// The setupJS check below runs after this call, so it sees whatever the shared loading
		// set.
		fromJSON(json, wb);
		String rooturl = json.getString("rootURL");
		wb.rootURL = rooturl;
		if (wb.setupJS==null || wb.setupJS.isEmpty()) wb.rootBase = getBaseURL(rooturl);
		wb.browser = json.getString("browser");
		JSONArray jsonIgnoreURLs = json.getJSONArray("ignoreURLs");
	    // Reads from the last index down, so ignoreURLs ends up in reverse of the stored order.
	    // allowURL is unaffected, but the comma-joined scan parameter comes out reversed.
	    for(int i=jsonIgnoreURLs.length()-1; i>=0; i--)wb.ignoreURLs.add(jsonIgnoreURLs.getString(i));
	    return wb;
	}
}
