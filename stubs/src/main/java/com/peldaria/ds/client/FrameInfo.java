// Stand-in for the maker's frame description (outside code, not served by any registry). The
// in-process browser renders no frames, so it never lists one.
package com.peldaria.ds.client;

public class FrameInfo {
	public String pageURL;
	public String path;
	public String title;
}
