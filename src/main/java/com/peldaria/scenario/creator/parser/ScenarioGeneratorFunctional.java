/*
 * Builds a functional scenario DOM from the WebBlueprint.template resource, with one test case per
 * script path, each fed by the shared CSV data source. The script generator's resource names plus
 * every script path are listed as resources. startScenarioCreation parses the template, collects
 * resource names without exact duplicates, and fills the templates, basics, execution, testnodes,
 * options, datasources and resources sections in that order before storing the document in
 * template. Test case templates and execution entries are matched by the script's file name, and
 * the iteration points at the "Iteration1" controller. Any exception is printed and reported as a
 * false return.
 */
package com.peldaria.scenario.creator.parser;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ScenarioGeneratorFunctional extends Scenario {

	public ScenarioGeneratorFunctional() {
		this.scenarioProcessRunning = true;
		this.scenarioExists = false;

	}

	/**
	 * Each section is taken as the first element with its tag, so the template must contain all of
	 * them, including an options element nested in options. A missing one throws inside the try,
	 * and the method returns false.
	 */
	@Override
	public boolean startScenarioCreation() throws Exception {
		try {
			InputStream intemplateScenario = getClass().getResourceAsStream("WebBlueprint.template");
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(intemplateScenario);
			NodeList templates = doc.getElementsByTagName("templates");
			NodeList testnodes = doc.getElementsByTagName("testnodes");
			NodeList basics = doc.getElementsByTagName("basics");
			Element nodeexecutions = ((Element) doc.getElementsByTagName("execution").item(0));

			Node templatesNode = templates.item(0);
			Node resourcesNode;
			NodeList resources = doc.getElementsByTagName("resources");
			NodeList datasources = doc.getElementsByTagName("datasources");
			ArrayList<String> resourceList = new ArrayList<String>();
			// The generator's returned names are copied into a new list, so the script paths added
			// below do not touch the generator's own collection.
			resourceList.addAll(this.scriptGenerator.createBlueprintElements());
			Element controller = createIterations(doc);
			templatesNode.appendChild(controller);

			addTestcase(doc, (Element) templatesNode, this.testcases);
			// Duplicates are compared as whole strings, so "a/x.js" and "b/x.js" both stay, even
			// though setResources later gives both the name "x.js".
			for (String file : this.testcases) {
				if (!resourceList.contains(file))
					resourceList.add(file);
			}
			Element basicsName = doc.createElement("name");
			Element defaultdirectory = doc.createElement("defaultdirectory");
			Element basicName = doc.createElement("basicName");
			Element creator = doc.createElement("creator");
			Element versions = doc.createElement("versions");
			Element categorization = doc.createElement("categorization");
			Element links = doc.createElement("links");

			// Only the name element gets text; the other six basics children are appended empty.
			basicsName.setTextContent(this.globalSettings.scenarioSettings.scenarioName + ".scenario");
			basics.item(0).appendChild(basicsName);
			basics.item(0).appendChild(defaultdirectory);
			basics.item(0).appendChild(basicName);
			basics.item(0).appendChild(creator);
			basics.item(0).appendChild(versions);
			basics.item(0).appendChild(categorization);
			basics.item(0).appendChild(links);

			nodeexecutions.setAttribute("type", "functionaltest");
			nodeexecutions.setAttribute("subtype", this.globalSettings.scenarioSettings.scenarioType.toString().toLowerCase());

			// Must match the names addTestcase gave the templates, which both take from
			// File.getName.
			addIteration(doc, nodeexecutions, this.testcases);

			Node testNodesNode = testnodes.item(0);
			addTestNode(doc, (Element) testNodesNode);

			Element options = (Element) doc.getElementsByTagName("options").item(0);
			// The opt entries go into the options element nested inside the first options element.
			Element apc = (Element) options.getElementsByTagName("options").item(0);
			addOptions(doc, apc);

			Node dataSourceNode = datasources.item(0);
			resourcesNode = resources.item(0);
			setDataSource(doc, (Element) dataSourceNode);
			setResources(doc, (Element) resourcesNode, resourceList);
			this.template = doc;
			return true;

		} catch (Exception e) {

			e.printStackTrace();
			return false;
		}

	}


	/**
	 * Controller "Iteration1" with one round of one iteration and one user in total;
	 * addIteration's iteration points at this name.
	 */
	private Element createIterations(Document doc) {
		Element round = doc.createElement("round");
		Element controller = doc.createElement("controller");
		controller.setAttribute("name", "Iteration1");
		round.setAttribute("iterations", "1");
		round.setAttribute("totalusers", "1");
		controller.appendChild(round);
		return controller;
	}

	/**
	 * Appends the same six opt entries as the bulk generator: global users 0, per-node users from
	 * maxParallelVirtualUsers, 100 percent of logs kept, save-on-failure from saveFailureLogs,
	 * then RampUpUsers and RampUpSeconds, both 1.
	 */
	private void addOptions(Document doc, Element apcelement) {

		Element apc = doc.createElement("opt");
		apcelement.appendChild(apc);
		apc.setAttribute("name", "global_concurrent_users");
		apc.setAttribute("value", "0");
		Element apctConcurrentUsers = doc.createElement("opt");
		apcelement.appendChild(apctConcurrentUsers);
		apctConcurrentUsers.setAttribute("name", "testnode_concurrent_users");
		apctConcurrentUsers.setAttribute("value", String.valueOf(this.globalSettings.scenarioSettings.maxParallelVirtualUsers));

		Element apctPercentageLogsSaved = doc.createElement("opt");
		apcelement.appendChild(apctPercentageLogsSaved);
		apctPercentageLogsSaved.setAttribute("name", "PercentageLogsSaved");
		apctPercentageLogsSaved.setAttribute("value", "100");

		Element apcAlwaysSaveLogOnFailure = doc.createElement("opt");
		apcelement.appendChild(apcAlwaysSaveLogOnFailure);
		apcAlwaysSaveLogOnFailure.setAttribute("name", "AlwaysSaveLogOnFailure");
		apcAlwaysSaveLogOnFailure.setAttribute("value", String.valueOf(this.globalSettings.scenarioSettings.saveFailureLogs));

		Element apcConcurrent = doc.createElement("opt");
		Element apcRamUp = doc.createElement("opt");
		apcelement.appendChild(apcConcurrent);
		apcelement.appendChild(apcRamUp);

		apcRamUp.setAttribute("name", "RampUpSeconds");
		apcRamUp.setAttribute("value", "1");

		apcConcurrent.setAttribute("name", "RampUpUsers");
		apcConcurrent.setAttribute("value", "1");

	}

	/**
	 * Adds one entry per script, in list order, each with one user and one execution. An empty
	 * list leaves an iteration with no test cases.
	 */
	private void addIteration(Document doc, Element execution, ArrayList<String> testCases) throws Exception {

		Element iteration = doc.createElement("iteration");
		iteration.setAttribute("controller", "Iteration1");
		iteration.setAttribute("name", "Iteration1");
		for (String scriptFile : testCases) {
			Element testcase = doc.createElement("testcase");
			// Named like the test case addTestcase defines: the file name without directories.
			testcase.setAttribute("name", new File(scriptFile).getName());
			execution.appendChild(testcase);

			testcase.setAttribute("users", "1");
			testcase.setAttribute("totalexecutions", "1");
			// This second appendChild moves the test case from execution into iteration, where it
			// stays.
			iteration.appendChild(testcase);
		}

		execution.appendChild(iteration);

	}

	/**
	 * Creates one template per path, named by the file name without directories. Two paths with
	 * the same file name therefore give two templates with the same name. The run resource is that
	 * name passed through fixTestCaseResourceName, so "login" gains "." plus the language type,
	 * while "login.js" is kept as is.
	 */
	private void addTestcase(Document doc, Element templates, ArrayList<String> listTestcase) throws Exception {

		for (String scriptFile : listTestcase) {
			File scripting = new File(scriptFile);
			String scriptName = scripting.getName();

			Element elementTestcase = doc.createElement("testcase");
			Element elementTest = doc.createElement("test");
			Element elementRun = doc.createElement("run");

			elementTestcase.setAttribute("importance", "normal");
			elementTestcase.setAttribute("name", scriptName);
			elementRun.setAttribute("name", scriptName);
			elementRun.setAttribute("langtype", "ds3");
			elementRun.setAttribute("resource", this.fixTestCaseResourceName(scriptName));
			elementRun.setAttribute("testclass", this.globalSettings.scenarioSettings.browser);
			elementRun.setAttribute("method", this.globalSettings.scriptSettings.languageType.toString().toLowerCase());

			Element argument = doc.createElement("argument");
			argument.setAttribute("method", "getNextData");
			elementRun.appendChild(argument);

			argument.setAttribute("dpl", Scenario.DPL_ATTRIBUTE_NAME);
			argument.setAttribute("name", Scenario.DPL_ATTRIBUTE_NAME);

			elementTest.appendChild(elementRun);
			elementTestcase.appendChild(elementTest);
			templates.appendChild(elementTestcase);
		}
	}

	/**
	 * Declares the same CSV data source as the bulk generator, except that the file argument is
	 * the bare "dpl.csv" with no folder in front.
	 */
	private void setDataSource(Document doc, Element datasources) throws Exception {

		Element nodedpl = doc.createElement("dpl");
		nodedpl.setAttribute("name", Scenario.DPL_ATTRIBUTE_NAME);
		nodedpl.setAttribute("method", "setup");
		nodedpl.setAttribute("type", this.scriptGenerator.getDplType());
		nodedpl.setAttribute("langtype", "csv");

		Element nodeargument = doc.createElement("argument");
		nodeargument.setAttribute("dpl", "Resources");
		nodeargument.setAttribute("method", "getResourceByName");
		nodeargument.setAttribute("name", "resource");

		Element nodeargument2 = doc.createElement("argument");
		nodeargument2.setAttribute("name", "file");
		nodeargument2.setAttribute("value", "dpl.csv");

		nodeargument.appendChild(nodeargument2);
		nodedpl.appendChild(nodeargument);

		datasources.appendChild(nodedpl);
	}
	
	
	/**
	 * Writes one resource element per non-empty entry. Given "a/b/login.js", it sets the name
	 * "login.js" and the path "{scenario}/scripts/login.js". The type comes from
	 * getTypeOfResource, so it is the language type for names ending in the DS or JS text and
	 * "properties" otherwise.
	 */
	private Element setResources(Document doc, Element testCase, ArrayList<String> resources) throws Exception {
		for (String name : resources) {
			String filename = name;
			// The name attribute strips directories at "/" only, while the path below uses
			// File.getName, which splits on the platform separator.
			if (filename.contains("/")) {
				int spliter = filename.lastIndexOf("/") + 1;
				filename = filename.substring(spliter);
			}
			if (!name.isEmpty()) {
				
				File fn = new File(name);
				name = fn.getName();
				name = "{scenario}/" + Scenario.SCRIPTS_FOLDER +name;
				Element noderesource = doc.createElement("resource");
				noderesource.setAttribute("name", filename);
				// The type is judged on the full path, which ends with the file name, so the
				// result is the same as judging the file name alone.
				String resourceType = this.getTypeOfResource(name);
				noderesource.setAttribute("type", resourceType);
				noderesource.setAttribute("path", name);
				testCase.appendChild(noderesource);
			}
		}
		return testCase;
	}

}
