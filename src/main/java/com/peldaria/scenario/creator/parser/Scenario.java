/*
 * Base for the scenario generators, which build an XML scenario DOM and turn it into text. A
 * caller gets a subclass from getParser and then supplies settings with setSettings, a
 * ScriptsCreator with setScriptGenerator and script paths with addTestCases. It then calls
 * startScenarioCreation, which in the subclasses stores the built document in template, and
 * getStringFromDocument renders that document as indented text. The shared helpers all read
 * globalSettings, so setSettings must come first. They add test node and cloud elements, derive
 * resource names and types, and build folder paths from the last segment of the output folder.
 */
package com.peldaria.scenario.creator.parser;

import com.peldaria.scenario.configuration.GeneralSettings;
import com.peldaria.scenario.configuration.GlobalSettings;
import com.peldaria.scenario.configuration.ScenarioSettings;
import com.peldaria.scenario.configuration.ScriptSettings;
import com.peldaria.scenario.creator.ScriptsCreator;
import com.peldaria.scenario.locations.Cloud;
import com.peldaria.scenario.locations.TestNode;

import java.io.StringWriter;
import java.util.ArrayList;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Scenario {

	/**
	 * Suffixes appended to the output folder's last segment by getScriptsDir and getResourcesDir;
	 * the trailing slash lets callers add a file name directly.
	 */
	protected static final String SCRIPTS_FOLDER = "scripts/";
	protected static final String RESOURCES_FOLDER = "resources/";
	/**
	 * Used both as the data source's name and in each run argument, so the argument finds that
	 * data source by name.
	 */
	protected static final String DPL_ATTRIBUTE_NAME = "dplName";
	/**
	 * Name of the bulk generator's single test case, written both in the templates section and in
	 * the execution so the two match.
	 */
	protected static final String TESTCASE_ATTRIBUTE_NAME = "TestCase1";

	/**
	 * Assigned only by setSettings, and every helper below dereferences it. The three settings
	 * fields after it are only ever set to null here; the code reaches settings through
	 * globalSettings instead.
	 */
	protected GlobalSettings globalSettings = null;
	protected ScriptSettings scriptSettings = null;
	protected GeneralSettings generalSettings = null;
	protected ScenarioSettings scenarioSettings = null;
	protected boolean scenarioProcessRunning;
	protected boolean scenarioExists;
	/**
	 * Holds the DOM built by a subclass's startScenarioCreation; it stays null until that call
	 * succeeds.
	 */
	protected Document template;
	protected String linkToScenario;
	protected ScriptsCreator scriptGenerator = null;
	/**
	 * Script file paths; addTestCases replaces this list with the caller's own list rather than
	 * appending to it.
	 */
	protected ArrayList<String> testcases = null;

	public Scenario() {
	this.globalSettings = null;
	this.scriptSettings = null;
	this.generalSettings = null;
	this.scenarioSettings = null;
	this.testcases = new ArrayList<String>();
	this.template = null;
	}
	public void setSettings(GlobalSettings _globalSettings) {
		// Backslashes become forward slashes in both paths, so getDirName can split on "/" alone;
		// for example "C:\out\run1" becomes "C:/out/run1". The settings object passed in is itself
		// modified.
		_globalSettings.scenarioSettings.outputDirectory = _globalSettings.scenarioSettings.outputDirectory.replace("\\","/");
		_globalSettings.generalSettings.outputFolder = _globalSettings.generalSettings.outputFolder.replace("\\","/");
		
		this.globalSettings = _globalSettings;
	}

	public void setScriptGenerator(ScriptsCreator _scriptGenerator) {
		this.scriptGenerator = _scriptGenerator;
	}
	
	public void addTestCases(ArrayList<String> _testcases) {
		this.testcases = _testcases;
	}

	/**
	 * A null type gives null instead of an exception, and a type without a case here throws
	 * IllegalArgumentException.
	 */
	public static Scenario getParser(ScenarioSettings.ScenarioType scenarioType) {

		Scenario parser = null;
		if (scenarioType == null)
			return parser;
		switch (scenarioType) {
		case Bulk:
			parser = new ScenarioGeneratorBulk();
			break;
		case Functional:
			parser = new ScenarioGeneratorFunctional();
			break;
		case Performance:
			parser = new ScenarioGeneratorPerformance();
			break;
		default:
			throw new IllegalArgumentException("The Scenario type "+scenarioType+" is not yet implemented: ");
			
		}
		return parser;
	}

	/**
	 * The base version builds nothing and reports failure; the subclasses override it to fill
	 * template and return true.
	 */
	public boolean startScenarioCreation() throws Exception{
		return false;
	}
	/**
	 * Appends one "node" element per configured location and then one "cloud" element per cloud,
	 * copying their fields into attributes and writing numbers and booleans with String.valueOf.
	 */
	protected void addTestNode(Document doc, Element testnode) throws JSONException {

		int countLocations = this.globalSettings.scenarioSettings.locations.size();
		for (int i = 0; i < countLocations; i++) {
			Element testN = doc.createElement("node");
			TestNode loc = this.globalSettings.scenarioSettings.locations.get(i);
			testN.setAttribute("name", loc.name);
			testN.setAttribute("location", loc.url);
			testN.setAttribute("monitor", String.valueOf(loc.monitorPort));
			testN.setAttribute("username", loc.userName);
			testN.setAttribute("password", loc.password);
			testnode.appendChild(testN);
		}

		int countClouds = this.globalSettings.scenarioSettings.clouds.size();
		for (int i = 0; i < countClouds; i++) {
			Element testC = doc.createElement("cloud");
			Cloud cloud = this.globalSettings.scenarioSettings.clouds.get(i);
			testC.setAttribute("name", cloud.name);
			testC.setAttribute("type", cloud.type);
			testC.setAttribute("instantiate", cloud.instantiationPolicy);
			testC.setAttribute("terminate", cloud.endStatus);
			testC.setAttribute("reboot", String.valueOf(cloud.reboot));
			testC.setAttribute("amount", String.valueOf(cloud.nodeInstances));
			testC.setAttribute("config", cloud.cloudConfigFile);
			testC.setAttribute("monitor", String.valueOf(cloud.port));
			testnode.appendChild(testC);
		}

	}

	/**
	 * Serializes template with an identity transformer; the Apache indent-amount property sets
	 * two-space indentation, which INDENT alone does not fix.
	 */
	public String getStringFromDocument() throws TransformerException {

		DOMSource domSource = new DOMSource(template);
		StringWriter writer = new StringWriter();
		StreamResult result = new StreamResult(writer);

		// creation du transformer
		TransformerFactory tf = TransformerFactory.newInstance();
		Transformer transformer;
		
			transformer = tf.newTransformer();

			transformer.setOutputProperty(
					"{http://xml.apache.org/xslt}indent-amount", "2");

			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(domSource, result);

			return writer.toString();
		
	}

	/**
	 * The test is a plain suffix check on the lower-cased DS or JS text, not an extension check,
	 * so a name like "cards" also ends in "ds" and is returned unchanged. Any other name gets "."
	 * plus the configured language type in lower case.
	 */
	protected String fixTestCaseResourceName(String name) {
		if (!name.endsWith(ScriptSettings.LanguageType.DS.toString().toLowerCase())
				&& !name.endsWith(ScriptSettings.LanguageType.JS.toString().toLowerCase()))
			return name.concat(".").concat(this.globalSettings.scriptSettings.languageType.toString().toLowerCase());

		return name;
	}

	/**
	 * Uses the same suffix test as fixTestCaseResourceName: a matching name is typed with the
	 * configured language, and every other name is typed "properties".
	 */
	protected String getTypeOfResource(String name) {
		if (!name.endsWith(ScriptSettings.LanguageType.DS.toString().toLowerCase())
				&& !name.endsWith(ScriptSettings.LanguageType.JS.toString().toLowerCase()))
			return "properties";

		return this.globalSettings.scriptSettings.languageType.toString().toLowerCase();
	}

	/**
	 * Splitting on "/" alone relies on setSettings having normalized the separators.
	 */
	protected String[] getDirName() {
		return this.globalSettings.generalSettings.outputFolder.split("/");
	}

	/**
	 * Only the last path segment is kept: "C:/out/run1" gives "run1/resources/". A trailing slash
	 * does no harm, because split drops trailing empty strings.
	 */
	protected String getResourcesDir() {
		String paths[] = this.getDirName();
		String folderName = paths[paths.length - 1];
		return new StringBuilder().append(folderName).append("/").append(RESOURCES_FOLDER).toString();
	}
	/**
	 * Same derivation with SCRIPTS_FOLDER, so "C:/out/run1" gives "run1/scripts/".
	 */
	protected String getScriptsDir() {
		String paths[] = this.getDirName();
		String folderName = paths[paths.length - 1];
		return new StringBuilder().append(folderName).append("/").append(SCRIPTS_FOLDER).toString();
	}
	

}
