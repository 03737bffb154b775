/*
 * Builds a step-list script for a scripted run of blueprint actions and returns it as XML text
 * from DSWriter. createScriptContent collects the optional libraries for execution 0 into a
 * ScriptHeader and adds a first js step that loads setup.js. The blueprint then adds its header
 * steps, and each action appends its own steps in script order. The script names {ds}/dpl.csv with
 * type HashDPL.
 */
package com.peldaria.scenario.scripts;

import com.peldaria.aitestgen.BaseBlueprint;
import com.peldaria.aitestgen.NavigationAction;
import com.peldaria.blueprint.model.ScriptHeader;
import com.peldaria.ds.xml.DSScript;
import com.peldaria.ds.xml.DSStep;
import com.peldaria.ds.xml.DSWriter;
import com.peldaria.ds.xml.JSExp;
import com.peldaria.scenario.configuration.GeneralSettings;
import com.peldaria.scenario.configuration.GlobalSettings;
import com.peldaria.scenario.configuration.ScenarioSettings;
import com.peldaria.scenario.configuration.ScenarioSettings.ScenarioType;
import com.peldaria.scenario.configuration.ScriptSettings;
import com.peldaria.scenario.creator.ActionScript;
import com.peldaria.scenario.creator.BlueprintReader;

import java.util.ArrayList;

public class DesignerScriptGenerator implements ScriptGenerator {

	private final GeneralSettings generalSettings;
	private final ScriptSettings scriptSettings;
	private final BlueprintReader blueprintReader;
	private final ScenarioSettings scenarioSettings;

	public DesignerScriptGenerator(GlobalSettings globalSettings, BlueprintReader theBlueprintReader) {
		this.generalSettings = globalSettings.generalSettings;
		this.scriptSettings = globalSettings.scriptSettings;
		this.scenarioSettings = globalSettings.scenarioSettings;
		this.blueprintReader = theBlueprintReader;
	}

	@Override
	public String createScriptContent(ActionScript script) throws Exception {
		BaseBlueprint base = blueprintReader.getBlueprint();
		// Only execution 0 is used for both library lookups.
		int executionId = 0;
		ScriptHeader sh = new ScriptHeader();
		// The library is looked up only when the blueprint type contains the text Smarttags.
		if (base.type.contains("Smarttags")) {
			sh.stLibrary = blueprintReader.getSTLibrary(executionId);
		}
		if (base.getExecution(executionId).hasNWLibrary()) {
			sh.nwLibrary = blueprintReader.getNWLibrary(executionId);
		}

		ArrayList<DSStep> steps = new ArrayList<DSStep>();
		String setupFile = "";
		// For Bulk scenarios setup.js and both library paths gain the ../resources/ prefix; this
		// must happen before configFile is built and before headerDS reads the header.
		if (this.scenarioSettings.scenarioType.equals(ScenarioType.Bulk)) {
			setupFile = "../resources/";
			if (sh.stLibrary != null) {
				sh.stLibrary.first = "../resources/" + sh.stLibrary.first;
			}
			if (sh.nwLibrary != null) {
				sh.nwLibrary.first = "../resources/" + sh.nwLibrary.first;
			}
		}

		DSStep configFile = new DSStep();
		configFile.value = new JSExp("processScript('{ds}/" + setupFile + "setup.js','js');");
		configFile.action = "js";
		configFile.target = new JSExp("");
		configFile.isCommented = false;
		steps.add(configFile);

		// Header steps are added after the setup step, so setup.js is always the first step.
		base.headerDS(sh, steps);
		for (Integer key : script) {
			NavigationAction na = blueprintReader.getAction(key);
			na.actionDS(steps, false);
		}
		DSScript dsScript = new DSScript();
		DSWriter writer = new DSWriter();
		dsScript.dplName = "{ds}/dpl.csv";
		dsScript.steps = steps;
		dsScript.dplType = "HashDPL";
		return writer.getActionsXML(dsScript);
	}

	@Override
	public ScriptDetails getScriptDetails() {
		ScriptDetails sd = new ScriptDetails();
		sd.extension = "." + scriptSettings.languageType.toString().toLowerCase();
		sd.langType = "ds3";
		sd.method = scenarioSettings.browser;
		return sd;
	}

}
