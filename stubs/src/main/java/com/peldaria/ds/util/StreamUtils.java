// Stand-in for the maker's classpath reader (outside code, not served by any registry).
package com.peldaria.ds.util;

import java.io.IOException;

public class StreamUtils {
	public static String readStream(String classpathResource) throws IOException {
		return com.peldaria.ivy.StreamUtils.readStream(
				StreamUtils.class.getClassLoader().getResourceAsStream(classpathResource));
	}
}
