/*
 * Common contract for the generators: build script text from an ActionScript, describe the output,
 * and save text. save joins targetDirectory and file name by plain concatenation, so the directory
 * must end with a separator, e.g. out/ with login and js gives out/login.js; failures are printed,
 * not thrown.
 */
package com.peldaria.scenario.scripts;

import com.peldaria.scenario.creator.ActionScript;

import java.io.BufferedWriter;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

public interface ScriptGenerator {

	String createScriptContent(ActionScript script) throws Exception;

	ScriptDetails getScriptDetails();

	default void save(String scriptName, String scriptContent, String targetDirectory, String extension) {
		try {
			String jsTemplateFile = scriptName + "." + extension;

			File scriptFolderName = new File(targetDirectory);
			if (!scriptFolderName.exists()) {
				// mkdir creates only the last directory; if a parent is missing, the write fails
				// and is printed.
				scriptFolderName.mkdir();
			}

			try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(targetDirectory + jsTemplateFile))) {
				writer.write(scriptContent);

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
