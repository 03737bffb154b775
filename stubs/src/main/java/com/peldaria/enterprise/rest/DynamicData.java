// Stand-in for the maker's REST download holder (outside code, not served by any registry):
// a named stream.
package com.peldaria.enterprise.rest;

import java.io.InputStream;

public class DynamicData {
	public InputStream is;
	public String name;
}
