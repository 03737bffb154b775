/*
 * Drives one mobile test session for the generator: it configures a MobileClient from a
 * capabilities map, wraps it in a MobileXMLClient that evaluates action strings, and asks the
 * local ds history service to start recording traffic. Actions, variable puts and validations go
 * through the XML client, while snapshots, page hashes, titles and element scans are read straight
 * from the mobile client. One of the enable methods must run before getAllElements, since they set
 * the scanType that it reads. Recorded traffic is read back as HAR entries with headers stripped,
 * and close clears that history and ends the session.
 */
package com.peldaria.aitestgen.engine;

import com.peldaria.ds.client.smarttags.SmartTagValidationResult;
import com.peldaria.ds.file.FileManager;
import com.peldaria.mobile.client.MobileClient;
import com.peldaria.mobile.xml.MobileXMLClient;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class MobileManager implements Manageable{
	public static final String NoTitle = "No Title";
	
	private final MobileClient mClient;
	private final MobileXMLClient jsClient;
	
	private String scanType;
	
	/**
	 * The platformName option selects the client type, and the whole options map is also passed on
	 * as capabilities.
	 */
	public MobileManager(URL serverURL, HashMap<String, String> options, FileManager fs) throws Exception {
		mClient= new MobileClient(fs);
		mClient.setServerURL(serverURL);
		String type = options.get("platformName");
		mClient.setClientType(type);
		mClient.setCapabilities(options);
		jsClient= new MobileXMLClient(mClient);
		
		// Validation failures do not stop a run; the results are gathered on demand through
		// getValidationResults.
		mClient.setFailOnValidations(false); 
		jsClient.setRealtimeValidations(false);

		//start recording traffic on the ds server
		URL locator= new URL("http://localhost:9090/ds/dyn/history/startRecording");
		HttpURLConnection huc= null;
		try {
			// Opening the input stream sends the GET request. Any exception is swallowed, so
			// construction goes on even when the ds service cannot be reached.
			huc=(HttpURLConnection) locator.openConnection();
			InputStream in= huc.getInputStream();
		}
		catch(Exception e) {
		}
		finally {
			if (huc!=null) {
				huc.disconnect();
			}
		}
		
	}

	@Override
	public void ping() throws Exception {
		// Fetching the page source acts as a liveness probe, and any failure propagates to the
		// caller.
		mClient.getSource();
	}
	
	public void addCapability(String key, String value){
		mClient.setCapability(key,value);
	}

	@Override
	public void evalAction(String action) throws Exception {
		// The bad action is logged before the original exception is rethrown unchanged.
		try {
			jsClient.evalString(action);
		} catch (Exception e) {
			System.out.println("Invalid action "+action);
			throw e;
		}
	}
	 
	@Override
	public Object evalActionAndUnwrap(String action) throws Exception {
		return jsClient.evalAndUnwrap(action);
	}
	
	public void addValidationsWorkbench(JSONObject workbench) throws Exception {
		jsClient.addValidationsWorkbench(workbench);
	}
	
	public ArrayList<SmartTagValidationResult> getValidationResults() throws Exception {
		// Validations are forced first so that pending ones are included in the results consumed
		// next.
		jsClient.forceValidations();
		
		return mClient.consumeSmartTagValidationResults();
	}

	@Override
	public void put(String key, String value) throws Exception {
		jsClient.put(key,value);
	}

	@Override
	public double getDevicePixelRatio() throws Exception {
		return mClient.getDevicePixelRatio();
	}

	@Override
	public BufferedImage getSnapshot() throws Exception {
		ByteArrayInputStream bis= new ByteArrayInputStream(mClient.takeSnapshot());
		// ImageIO.read returns null when no registered reader recognises the snapshot bytes.
		return ImageIO.read(bis);
	}

	public void enableTags() {
		scanType = "Tags"; 
		mClient.enableTags();
	}

	public void enableSmartTags(JSONObject stLibrary) throws Exception {
		scanType = "Smarttags";
		mClient.enableSmartTags();
		jsClient.addSmartTagsLibrary(stLibrary);
		mClient.setFailOnValidations(false);
	}
	
	/**
	 * Unlike enableSmartTags, this variant catches and prints any exception, and it adds the
	 * library before enabling the mode.
	 */
	public void enableSmartTagsTags(JSONObject stLibrary){
		try {
			scanType = "SmarttagsTags";
			jsClient.addSmartTagsLibrary(stLibrary);
			mClient.enableSmartTagsTags(); 
			mClient.setFailOnValidations(false);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public JSONArray getAllElements() throws Exception {
		// Each of the three scan types yields the same element list; any other scanType value
		// yields null.
		if(scanType.contains("SmarttagsTags")){
			return mClient.getAllElements(); 
		}
		
		else if(scanType.contains("Tags")){
			return mClient.getAllElements(); 
		}
		
		else if(scanType.contains("Smarttags")){
			return mClient.getAllElements(); 
		}
		
		return null;
	}

	@Override
	public int getPageHashCode() throws Exception {
		return mClient.pageHashCode();
	}

	@Override
	public String getWindowIdentifier() {
		// Falls back to NoTitle when reading the title throws.
		String title= NoTitle;
		try {
			title= mClient.getTitle();
		} catch(Exception e) {
		}
		return title;
	}
	
	@Override
	public JSONArray consumeHAR() throws Exception{
		// The whole response is read in 1024-byte chunks, decoded as UTF-8 and parsed as an array.
		// Each entry's request and response headers are then passed to DSManager.removeHeaders.
		JSONArray entries= null;
		String url="http://localhost:9090/ds/dyn/history/getHAREntries";
		URL locator= new URL(url);
		HttpURLConnection huc= null;
		try {
			huc=(HttpURLConnection) locator.openConnection();
			InputStream in= huc.getInputStream();
			ByteArrayOutputStream baos= new ByteArrayOutputStream();
			byte[] buffer= new byte[1024];
			int length;
			while((length= in.read(buffer))!=-1) {
				baos.write(buffer, 0, length);
			}
			String json=baos.toString("UTF-8");
			entries= new JSONArray(json);
			int entriesLength= entries.length();
			for(int i=0; i<entriesLength; i++) {
				JSONObject requestResponse= entries.getJSONObject(i);
				DSManager.removeHeaders(requestResponse.getJSONObject("request").getJSONArray("headers"));
				DSManager.removeHeaders(requestResponse.getJSONObject("response").getJSONArray("headers"));
			}
		}
		catch(Exception e) {
		}
		finally {
			if (huc!=null) {
				huc.disconnect();
			}			
		}
		// A failed request or parse leaves entries null, so callers always receive an array, which
		// may be empty.
		if(entries==null) {
			entries= new JSONArray();
		}
		return entries;
	}

	@Override
	public void close() throws Exception {
		//clear the history on the ds server
		String url="http://localhost:9090/ds/dyn/history/clear";
		URL locator= new URL(url);
		HttpURLConnection huc= null;
		// Unlike the other ds calls, a failure here propagates, after mClient.close() has
		// released the mobile session.
		try {
			huc=(HttpURLConnection) locator.openConnection();
			InputStream in= huc.getInputStream();
		}
		finally {
			if (huc!=null) {
				huc.disconnect();
			}
			mClient.close();
		}
	}

}
