// Stand-in for the maker's .ds script writer (outside code, not served by any registry): writes a
// DSScript as XML, naming the data file and type, then one element per step.
package com.peldaria.ds.xml;

import org.apache.commons.lang.StringEscapeUtils;

public class DSWriter {
	public String getActionsXML(DSScript script) {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<script dpl=\"").append(escape(script.dplName)).append("\" dplType=\"")
				.append(escape(script.dplType)).append("\">\n");
		for (DSStep step : script.steps) {
			sb.append("  <step action=\"").append(escape(step.action)).append("\" commented=\"")
					.append(step.isCommented).append("\">\n");
			sb.append("    <target>").append(escape(step.target == null ? "" : step.target.source)).append("</target>\n");
			sb.append("    <value>").append(escape(step.value == null ? "" : step.value.source)).append("</value>\n");
			sb.append("  </step>\n");
		}
		sb.append("</script>\n");
		return sb.toString();
	}

	private static String escape(String text) {
		return text == null ? "" : StringEscapeUtils.escapeXml(text);
	}
}
