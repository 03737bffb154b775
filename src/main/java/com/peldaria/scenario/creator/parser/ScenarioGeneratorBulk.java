/*
 * Builds a bulk scenario DOM from the WebBlueprint.template resource beside this class, with one
 * fixed test case whose run covers the scripts folder using a pattern for the configured
 * language's extension. startScenarioCreation parses the template and lets the script generator
 * create its blueprint elements. It then fills the templates, basics, execution, testnodes,
 * options, datasources and resources sections in turn and stores the result in template. Shared
 * names tie the parts together: TESTCASE_ATTRIBUTE_NAME links the template to the execution,
 * "Iteration1" links the iteration to the controller, and DPL_ATTRIBUTE_NAME links the run
 * argument to the data source. Any exception is printed and turned into a false return.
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

public class ScenarioGeneratorBulk extends Scenario {

	public ScenarioGeneratorBulk() {
		this.scenarioProcessRunning = true;
		this.scenarioExists = false;
	}

	/**
	 * Each section is found by tag name and only its first match is used. The template must
	 * therefore contain templates, basics, execution, testnodes, options with a nested options,
	 * datasources and resources. If one is missing, a NullPointerException occurs, and the catch
	 * below turns it into false.
	 */
	@Override
	public boolean startScenarioCreation() {
		try {

			// The relative name resolves against this class's package. A missing resource yields
			// null, parse then throws, and the method returns false.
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
			// Lets the script generator do its own setup before the template is filled; the same
			// generator later supplies the data source type.
			this.scriptGenerator.createBlueprintElements();
			Element controller = createIterations(doc);
			// The controller is appended before the test case, so it comes first among the
			// templates children.
			templatesNode.appendChild(controller);
			// The method reads only the first entry of testcases, so an empty list throws
			// IndexOutOfBoundsException and creation returns false.
			addTestcase(doc, (Element) templatesNode, this.testcases);

			Element basicsName = doc.createElement("name");
			Element defaultdirectory = doc.createElement("defaultdirectory");
			Element basicName = doc.createElement("basicName");
			Element creator = doc.createElement("creator");
			Element versions = doc.createElement("versions");
			Element categorization = doc.createElement("categorization");
			Element links = doc.createElement("links");

			// The scenario name plus ".scenario" is the only basics child given text; the other
			// six are appended empty.
			basicsName.setTextContent(this.globalSettings.scenarioSettings.scenarioName + ".scenario");
			basics.item(0).appendChild(basicsName);
			basics.item(0).appendChild(defaultdirectory);
			basics.item(0).appendChild(basicName);
			basics.item(0).appendChild(creator);
			basics.item(0).appendChild(versions);
			basics.item(0).appendChild(categorization);
			basics.item(0).appendChild(links);

			nodeexecutions.setAttribute("type", "functionaltest");
			// The subtype is the scenario type's text in lower case.
			nodeexecutions.setAttribute("subtype", this.globalSettings.scenarioSettings.scenarioType.toString().toLowerCase());

			addIteration(doc, nodeexecutions, this.testcases);

			Node testNodesNode = testnodes.item(0);
			addTestNode(doc, (Element) testNodesNode);

			Element options = (Element) doc.getElementsByTagName("options").item(0);
			// The opt entries go into the first "options" element nested inside the first one, so
			// the template needs that nesting.
			Element apc = (Element) options.getElementsByTagName("options").item(0);
			addOptions(doc, apc);

			Node dataSourceNode = datasources.item(0);
			resourcesNode = resources.item(0);
			setDataSource(doc, (Element) dataSourceNode);
			setBulkResource(doc, (Element) resourcesNode);

			this.template = doc;
			return true;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

	}

	/**
	 * Controller "Iteration1" runs one round of one iteration with one user in total; addIteration
	 * points at it by that same name.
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
	 * Appends six opt entries in this order: global concurrent users 0, per-test-node users from
	 * maxParallelVirtualUsers, 100 percent of logs kept, and save-on-failure from saveFailureLogs.
	 * The last two are RampUpUsers and then RampUpSeconds, both 1. Their order follows the
	 * appendChild calls, not the order in which the attributes are set.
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
	 * Adds a single test case reference named TESTCASE_ATTRIBUTE_NAME with one user and one
	 * execution, grouped under the "Iteration1" iteration.
	 */
	private void addIteration(Document doc, Element execution, ArrayList<String> testCases) throws Exception {

		Element iteration = doc.createElement("iteration");
		iteration.setAttribute("controller", "Iteration1");
		iteration.setAttribute("name", "Iteration1");

		Element testcase = doc.createElement("testcase");
		testcase.setAttribute("name", Scenario.TESTCASE_ATTRIBUTE_NAME);
		execution.appendChild(testcase);

		testcase.setAttribute("users", "1");
		testcase.setAttribute("totalexecutions", "1");
		// appendChild moves a node that already has a parent, so the test case ends up only under
		// iteration and not directly under execution.
		iteration.appendChild(testcase);

		execution.appendChild(iteration);

	}

	/**
	 * Builds the one test case template. Its run uses langtype "bulkds3", the scripts folder as
	 * resource and a pattern such as "*.js" for the configured language. It also carries an
	 * argument that pulls rows from the data source through getNextData.
	 */
	private void addTestcase(Document doc, Element templates, ArrayList<String> listTestcase) throws Exception {

		File scripting = new File(listTestcase.get(0));
		String scriptName = scripting.getName();

		Element elementTestcase = doc.createElement("testcase");
		Element elementTest = doc.createElement("test");
		Element elementRun = doc.createElement("run");

		elementTestcase.setAttribute("name", Scenario.TESTCASE_ATTRIBUTE_NAME);
		elementRun.setAttribute("name", Scenario.TESTCASE_ATTRIBUTE_NAME);
		elementRun.setAttribute("langtype", "bulkds3");
		// For an output folder "C:/out/run1" this gives "run1/scripts/".
		elementRun.setAttribute("resource", this.getScriptsDir());
		elementRun.setAttribute("regex", "*."+this.globalSettings.scriptSettings.languageType.toString().toLowerCase());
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

	/**
	 * Declares the CSV data source named DPL_ATTRIBUTE_NAME, with its type taken from the script
	 * generator. Its file is fetched through the Resources getResourceByName argument and points
	 * at dpl.csv under the resources folder, for example "run1/resources/dpl.csv".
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

		Element node = doc.createElement("argument");
		node.setAttribute("name", "file");
		node.setAttribute("value", this.getResourcesDir()+"dpl.csv");

		nodeargument.appendChild(node);
		nodedpl.appendChild(nodeargument);

		datasources.appendChild(nodedpl);
	}
	
	/**
	 * Adds one folder resource named "output" whose path is the "{scenario}/" placeholder, then
	 * returns the same element it was given.
	 */
	private Element setBulkResource(Document doc, Element testCase) throws Exception {
		Element noderesource = doc.createElement("resource");
			testCase.appendChild(noderesource);
			noderesource.setAttribute("name", "output");
			noderesource.setAttribute("type", "folder");
			noderesource.setAttribute("path", "{scenario}/");
		return testCase;
	}
}
