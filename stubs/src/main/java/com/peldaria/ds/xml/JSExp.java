// Stand-in for the maker's script model (outside code, not served by any registry): a JS
// expression held as source text.
package com.peldaria.ds.xml;

public class JSExp {
	public final String source;

	public JSExp(String source) {
		this.source = source;
	}

	@Override
	public String toString() {
		return source;
	}
}
