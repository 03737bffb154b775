// Stand-in for the maker's script model (outside code, not served by any registry): the steps of a
// .ds script with its data file and type.
package com.peldaria.ds.xml;

import java.util.ArrayList;

public class DSScript {
	public ArrayList<DSStep> steps = new ArrayList<>();
	public String dplName;
	public String dplType;
}
