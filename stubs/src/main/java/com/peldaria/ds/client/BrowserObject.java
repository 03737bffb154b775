// Stand-in for the maker's browser element handle (outside code, not served by any registry): one
// element of the page that the in-process browser (DSClient) holds.
package com.peldaria.ds.client;

import org.jsoup.nodes.Element;

public class BrowserObject {
	public final Element element;

	public BrowserObject(Element element) {
		this.element = element;
	}
}
