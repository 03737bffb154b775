package com.peldaria.scenario;

import com.peldaria.ds.util.FileUtils;
import com.peldaria.scenario.configuration.GlobalSettings;
import com.peldaria.scenario.creator.ScenarioGenerator;

import org.json.JSONObject;

public class ProcessScenario {
	 /**
	  * Reads the settings file in args[0] (the JSON that GlobalSettings.fromJSON reads), writes the
	  * scripts and the scenario file into its output folder and prints the final status.
	  */
	 public static void main(String args[]) throws Exception {
	 	GlobalSettings settings = GlobalSettings.fromJSON(new JSONObject(FileUtils.readFile(args[0])));
	 	ScenarioGenerator generator = new ScenarioGenerator(settings);
	 	generator.createScenario();
	 	System.out.println(generator.getStatus().toString(1));
	 }
}
