/*
 * Runs one scenario build. ScriptsCreator turns logs and a blueprint into script files, and their
 * names become test case file names. A Scenario parser picked by scenario type then builds the
 * document, whose text is written as the scenario name plus ".scenario". getStatus merges this
 * class's flags into the creator's status JSON.
 */
package com.peldaria.scenario.creator;

import com.peldaria.scenario.configuration.GeneralSettings;
import com.peldaria.scenario.configuration.GlobalSettings;
import com.peldaria.scenario.configuration.ScenarioSettings;
import com.peldaria.scenario.configuration.ScriptSettings;
import com.peldaria.scenario.creator.parser.Scenario;
import com.peldaria.scenario.scripts.ScriptDetails;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * <p>
 * Scenario Generator
 * </p>
 * 
 */
public class ScenarioGenerator {
	public static final String SCRIPTS_FOLDER = "scripts/";
	public static final String RESOURCES_FOLDER = "resources/";

	private final GlobalSettings globalSettings;
	private final ScriptSettings scriptSettings;
	private final GeneralSettings generalSettings;
	private final ScenarioSettings scenarioSettings;
	private boolean scenarioProcessRunning;
	private boolean scenarioExists;
	public String linkToScenario;
	public ScriptsCreator scriptGenerator;
	private ArrayList<String> testcases;

	/**
	 * Create a scenario generator
	 * 
	 * @param settings Global settings
	 */
	public ScenarioGenerator(GlobalSettings settings) {
		// Backslashes become forward slashes in the shared settings object itself, before
		// ScriptsCreator is built from it, so every later path concatenation uses one separator.
		settings.scenarioSettings.outputDirectory = settings.scenarioSettings.outputDirectory.replace("\\", "/");
		settings.generalSettings.outputFolder = settings.generalSettings.outputFolder.replace("\\", "/");
		this.globalSettings = settings;
		this.scenarioSettings = settings.scenarioSettings;
		this.scriptSettings = settings.scriptSettings;
		this.generalSettings = settings.generalSettings;

		this.scriptGenerator = new ScriptsCreator(settings);
		this.testcases = new ArrayList<String>();
		this.scenarioProcessRunning = true;
		this.scenarioExists = false;
	}

	/**
	 * Appends one file name per script: the name, a dot and the lowercased language type, so
	 * "Script - 3" with JS gives "Script - 3.js". The list is a field, so repeated calls keep
	 * earlier entries.
	 */
	private void getTestCases(ArrayList<String> scripts) {
		int scriptCount = scripts.size();
		for (int idxScript = 0; idxScript < scriptCount; idxScript++)
			testcases.add(scripts.get(idxScript).concat(".")
					.concat(scriptSettings.languageType.toString().toLowerCase()));
	}

	public void createScenario(){
		try{
		ScriptDetails scriptDetails = scriptGenerator.createScripts();
		// A null result means the blueprint could not be read, so nothing is built and
		// scenarioExists keeps its value.
		if (scriptDetails != null){
		getTestCases(scriptDetails.scripts);

		Scenario scenarioElement = Scenario.getParser(globalSettings.scenarioSettings.scenarioType);
		scenarioElement.setSettings(globalSettings);
		scenarioElement.setScriptGenerator(scriptGenerator);
		scenarioElement.addTestCases(testcases);

		boolean created = scenarioElement.startScenarioCreation();
		if (created) {
			// The link uses scenarioSettings.outputDirectory, while the file itself is written
			// under generalSettings.outputFolder.
			linkToScenario = scenarioSettings.outputDirectory + globalSettings.scenarioSettings.scenarioName
					+ ".scenario";

			String absoluteString = generalSettings.outputFolder + globalSettings.scenarioSettings.scenarioName
					+ ".scenario";
			try (FileOutputStream fos = new FileOutputStream(absoluteString)){
				fos.write(scenarioElement.getStringFromDocument().getBytes());
			}
			this.scenarioExists = new File(absoluteString).exists();
		} else {
			this.scenarioExists = false;
		}
	}
		}catch (Exception e){
			e.printStackTrace();
		}finally {
			// Runs after success, after a false result and after a swallowed exception alike, so
			// the status ends as not running and the creator is stopped.
			this.scenarioProcessRunning = false;
			stop();
		}
	}

	public JSONObject getStatus() throws Exception {
		JSONObject response = scriptGenerator.getStatus();

		response.put("link", this.linkToScenario);
		response.put("scenarioProcessRunning", this.scenarioProcessRunning);
		response.put("scenarioExists", this.scenarioExists);
		return response;
	}

	public void stop() {
		scriptGenerator.stop();
	}
}
