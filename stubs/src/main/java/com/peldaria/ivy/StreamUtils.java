// Stand-in for the maker's stream utility (outside code, not served by any registry).
package com.peldaria.ivy;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class StreamUtils {
	public static String readStream(InputStream is) throws IOException {
		if (is == null) {
			throw new IOException("No stream to read");
		}
		try (InputStream in = is) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
