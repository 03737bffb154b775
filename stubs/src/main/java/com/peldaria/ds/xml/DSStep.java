// Stand-in for the maker's script model (outside code, not served by any registry): one step.
package com.peldaria.ds.xml;

public class DSStep {
	public JSExp value;
	public JSExp target;
	public String action;
	public boolean isCommented;
}
