// Stand-in for the maker's file utility (outside code, not served by any registry).
package com.peldaria.ds.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {
	public static String readFile(String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	public static void copyFolder(File src, File dest) throws IOException {
		if (src.isDirectory()) {
			dest.mkdirs();
			String[] names = src.list();
			if (names != null) {
				for (String name : names) {
					copyFolder(new File(src, name), new File(dest, name));
				}
			}
		} else {
			Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	public static boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		return file.delete();
	}
}
