/*
 * Builds a plain script by concatenating text: a setup.js load, a setVariablesIfNeeded call on
 * {ds}/dpl.csv using the blueprint's dplType, the blueprint header, and then each scripted
 * action's stored script text in order. Library lookups for execution 0 and the Bulk ../resources/
 * prefixing match the step-list generator, but here no per-request processing is done.
 */
package com.peldaria.scenario.scripts;

import com.peldaria.aitestgen.BaseBlueprint;
import com.peldaria.aitestgen.NavigationAction;
import com.peldaria.blueprint.model.ScriptHeader;
import com.peldaria.scenario.configuration.GeneralSettings;
import com.peldaria.scenario.configuration.GlobalSettings;
import com.peldaria.scenario.configuration.ScenarioSettings;
import com.peldaria.scenario.configuration.ScenarioSettings.ScenarioType;
import com.peldaria.scenario.configuration.ScriptSettings;
import com.peldaria.scenario.creator.ActionScript;
import com.peldaria.scenario.creator.BlueprintReader;

public class JSScriptGenerator implements ScriptGenerator {

	private final GeneralSettings generalSettings;
	private final ScriptSettings scriptSettings;
	private final BlueprintReader blueprintReader;
	private final ScenarioSettings scenarioSettings;

	public JSScriptGenerator(GlobalSettings globalSettings, BlueprintReader theBlueprintReader) {
		this.generalSettings = globalSettings.generalSettings;
		this.scriptSettings = globalSettings.scriptSettings;
		this.scenarioSettings = globalSettings.scenarioSettings;
		this.blueprintReader = theBlueprintReader;
	}

	@Override
	public String createScriptContent(ActionScript script) throws Exception {
		BaseBlueprint base = blueprintReader.getBlueprint();
		int executionId = 0;
		ScriptHeader sh = new ScriptHeader();
		if (base.type.contains("Smarttags")) {
			sh.stLibrary = blueprintReader.getSTLibrary(executionId);
		}
		if (base.getExecution(executionId).hasNWLibrary()) {
			sh.nwLibrary = blueprintReader.getNWLibrary(executionId);
		}

		StringBuilder resultScript = new StringBuilder();
		String setupFile = "";
		// The prefixes are applied before headerJS so that the library paths it writes carry
		// ../resources/.
		if (this.scenarioSettings.scenarioType.equals(ScenarioType.Bulk)) {
			setupFile = "../resources/";
			if (sh.stLibrary != null) {
				sh.stLibrary.first = "../resources/" + sh.stLibrary.first;
			}
			if (sh.nwLibrary != null) {
				sh.nwLibrary.first = "../resources/" + sh.nwLibrary.first;
			}
		}
		setupFile = "processScript(\"{ds}/" + setupFile + "setup.js\",\"js\");\n";
		resultScript.append(setupFile);

		String dplType = base.dplType;
		// E.g. a dplType of HashDPL gives setVariablesIfNeeded('{ds}/dpl.csv', 'HashDPL', 0);
		// followed by a newline.
		String dplFile = "setVariablesIfNeeded('{ds}/dpl.csv', '" + dplType + "', 0);\n";
		resultScript.append(dplFile);
		base.headerJS(sh, resultScript);
		for (Integer key : script) {
			NavigationAction na = blueprintReader.getAction(key);
			// Action text is appended as stored, with no separator between actions.
			resultScript.append(na.actionJS);
		}
		return resultScript.toString();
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
