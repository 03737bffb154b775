/*
 * Defines what execution code needs from a browser-driving client: evaluating script actions,
 * setting variables, snapshots, element lists, a page hash, a window identifier and recorded
 * traffic. Being AutoCloseable, it fits try-with-resources.
 */
package com.peldaria.aitestgen.engine;

import java.awt.image.BufferedImage;

import org.json.JSONArray;

/**Interface for generic execution of any client*/
public interface Manageable extends AutoCloseable {
	public void evalAction(String action)throws Exception;
	public Object evalActionAndUnwrap(String action)throws Exception;
	public void put(String varName, String varVal)throws Exception;
	public double getDevicePixelRatio()throws Exception;
	public BufferedImage getSnapshot()throws Exception;
	public JSONArray getAllElements()throws Exception;
	public int getPageHashCode()throws Exception;
	public void ping()throws Exception;
	public String getWindowIdentifier();
	public JSONArray consumeHAR()throws Exception;
}
