/*
 * Builds a load-test scenario document by parsing the WebBlueprint.template resource into a DOM
 * and filling its sections in place. startScenarioCreation drives the whole run: it gathers
 * resource names from the script generator and the inherited test case list, then calls the
 * private helpers to add the iteration controller, test case definitions, basic metadata,
 * execution plan, test node, options, data source and resources, and finally stores the document
 * in template. The helpers tie their parts together by shared strings: the controller and
 * iteration both use Iteration1, and each test case run and the data source both use dplName.
 * Every setting is read from globalSettings.scenarioSettings at the step that needs it.
 */
package com.peldaria.scenario.creator.parser;

import com.peldaria.scenario.configuration.ScenarioSettings.ScenarioType;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ScenarioGeneratorPerformance extends Scenario {

	/**
	 * Marks the scenario process as running and the scenario as not yet existing; both flags are
	 * inherited.
	 */
	public ScenarioGeneratorPerformance() {
		scenarioProcessRunning = true;
		scenarioExists = false;
	}

	@Override
	public boolean startScenarioCreation() {
		try {

			// The template is looked up relative to this class's package; if it is absent the
			// stream is null, parse throws, and the catch below turns that into a false result.
			InputStream intemplateScenario = this.getClass().getResourceAsStream("WebBlueprint.template");

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();

			Document doc = dBuilder.parse(intemplateScenario);

			// Each lookup takes the first matching element in document order; if the template
			// lacks one of these tags, item(0) is null and the later appendChild or setAttribute
			// call throws.
			NodeList templates = doc.getElementsByTagName("templates");
			NodeList testnodes = doc.getElementsByTagName("testnodes");
			NodeList basics = doc.getElementsByTagName("basics");
			Element nodeexecutions = (Element) doc.getElementsByTagName("execution").item(0);
			Node templatesNode = templates.item(0);
			NodeList resources = doc.getElementsByTagName("resources");
			NodeList datasources = doc.getElementsByTagName("datasources");
			ArrayList<String> resourceList = new ArrayList<String>();

			// Starts from the generator's blueprint elements, then the loop below adds each test
			// case path not already in the list, so a path that appears in both becomes one
			// resource.
			resourceList.addAll(scriptGenerator.createBlueprintElements());

			// The controller is named Iteration1, the same name that the iteration built by
			// addIteration refers to.
			Element controller = createIterations(doc, 0);
			templatesNode.appendChild(controller);
			addTestcase(doc, (Element) templatesNode, testcases);

			for (String file : testcases) {
				if (!resourceList.contains(file)) {
					resourceList.add(file);
				}
			}
			Element basicsName = doc.createElement("name");
			Element defaultdirectory = doc.createElement("defaultdirectory");
			Element basicName = doc.createElement("basicName");
			Element creator = doc.createElement("creator");
			Element versions = doc.createElement("versions");
			Element categorization = doc.createElement("categorization");
			Element links = doc.createElement("links");
			basicsName.setTextContent(globalSettings.scenarioSettings.scenarioName + ".scenario");
			basics.item(0).appendChild(basicsName);
			basics.item(0).appendChild(defaultdirectory);
			basics.item(0).appendChild(basicName);
			basics.item(0).appendChild(creator);
			basics.item(0).appendChild(versions);
			basics.item(0).appendChild(categorization);
			basics.item(0).appendChild(links);

			// The subtype is the scenario type in lower case, for example Performance becomes
			// performance.
			nodeexecutions.setAttribute("type", "loadtest");
			nodeexecutions.setAttribute("subtype",
					globalSettings.scenarioSettings.scenarioType.toString().toLowerCase());
			addIteration(doc, nodeexecutions, testcases);

			Node testNodesNode = testnodes.item(0);
			addTestNode(doc, (Element) testNodesNode);
			// The first options element in document order is the outer one; the option entries go
			// into the options element nested inside it.
			Element options = (Element) doc.getElementsByTagName("options").item(0);
			Element apc = (Element) options.getElementsByTagName("options").item(0);

			addOptions(doc, apc);

			Node dataSourceNode = datasources.item(0);
			Node resourcesNode = resources.item(0);
			setDataSource(doc, (Element) dataSourceNode);
			setResources(doc, (Element) resourcesNode, resourceList);
			this.template = doc;

			return true;
		} catch (Exception e) {
			e.printStackTrace();

		}
		return false;
	}

	/**
	 * Wraps one round in a controller named Iteration1. Performance and Load scenarios get a timed
	 * round, so a duration of 30 gives name "30 Minutes" and time "30"; every other type gets a
	 * single iteration for a single user.
	 */
	private Element createIterations(Document doc, int count) {

		Element round = doc.createElement("round");
		Element controller = doc.createElement("controller");
		controller.setAttribute("name", "Iteration1");

		if (globalSettings.scenarioSettings.scenarioType.equals(ScenarioType.Performance)
				|| globalSettings.scenarioSettings.scenarioType.equals(ScenarioType.Load)) {
			round.setAttribute("name", String.valueOf(globalSettings.scenarioSettings.duration) + " Minutes");
			round.setAttribute("time", String.valueOf(globalSettings.scenarioSettings.duration));
		} else {
			round.setAttribute("iterations", "1");
			round.setAttribute("totalusers", "1");
		}
		controller.appendChild(round);

		return controller;
	}

	/**
	 * Appends option entries to the given element, ending with a ramp-up that lasts the scenario
	 * duration and adds a share of the total users per step.
	 */
	private void addOptions(Document doc, Element apcelement) {

		Element apc = doc.createElement("opt");
		apcelement.appendChild(apc);
		apc.setAttribute("name", "global_concurrent_users");
		apc.setAttribute("value", "0");

		Element apctConcurrentUsers = doc.createElement("opt");
		apcelement.appendChild(apctConcurrentUsers);
		apctConcurrentUsers.setAttribute("name", "testnode_concurrent_users");
		apctConcurrentUsers.setAttribute("value", "0");

		Element apctPercentageLogsSaved = doc.createElement("opt");
		apcelement.appendChild(apctPercentageLogsSaved);
		apctPercentageLogsSaved.setAttribute("name", "PercentageLogsSaved");
		apctPercentageLogsSaved.setAttribute("value", "5");
		apctPercentageLogsSaved.setAttribute("name", "PercentageLogsSaved");
		apctPercentageLogsSaved.setAttribute("value", "2");

		Element apcConcurrent = doc.createElement("opt");
		Element apcRamUp = doc.createElement("opt");
		apcelement.appendChild(apcConcurrent);
		apcelement.appendChild(apcRamUp);

		// Total users are the concurrent users per test case times the number of test cases; for
		// example 10 users, 3 test cases and a duration of 4 give 30 / 4 = 7 RampUpUsers, the
		// remainder dropped by integer division, and a duration of 0 throws ArithmeticException,
		// which startScenarioCreation catches.
		int calculatedUsers = globalSettings.scenarioSettings.concurrentUsersPerTestCase * testcases.size();

		int calculatedUsersPerDuration =1;
		
		calculatedUsersPerDuration = calculatedUsers/ globalSettings.scenarioSettings.duration;
		apcRamUp.setAttribute("name", "RampUpSeconds");
		apcRamUp.setAttribute("value", String.valueOf(globalSettings.scenarioSettings.duration));
		apcConcurrent.setAttribute("name", "RampUpUsers");
		apcConcurrent.setAttribute("value",String.valueOf ( calculatedUsersPerDuration) );
	}

	/**
	 * This method add the iteration element to scenario template
	 * 
	 * @param doc
	 * @param execution
	 * @param testCases
	 * @throws Exception
	 */
	private void addIteration(Document doc, Element execution, ArrayList<String> testCases) throws Exception {

		// Only Performance marks the iteration as duration-bound and gives each test case the
		// configured maximum of parallel virtual users; every other type, Load included, runs each
		// test case once with one user.
		Element iteration = doc.createElement("iteration");
		if (globalSettings.scenarioSettings.scenarioType.equals(ScenarioType.Performance)) {
			iteration.setAttribute("completiontype", "duration");
		}
		iteration.setAttribute("controller", "Iteration1");
		iteration.setAttribute("name", "Iteration1");

		for (String scriptFile : testCases) {

			Element testcase = doc.createElement("testcase");
			// Named like the test case addTestcase defines: the file name without directories.
			testcase.setAttribute("name", new File(scriptFile).getName());
			// appendChild moves a node that already has a parent, so after the append below each
			// testcase sits only under the iteration.
			execution.appendChild(testcase);
			if (globalSettings.scenarioSettings.scenarioType.equals(ScenarioType.Performance)) {
				testcase.setAttribute("users", String.valueOf(globalSettings.scenarioSettings.maxParallelVirtualUsers));
			} else {
				testcase.setAttribute("users", "1");
				testcase.setAttribute("totalexecutions", "1");

			}
			iteration.appendChild(testcase);
		}
		execution.appendChild(iteration);
	}

	/**
	 * This method add the testcases to scenario template.
	 * 
	 * @param doc
	 * @param templates
	 * @param listTestcase
	 * @throws Exception
	 */
	private void addTestcase(Document doc, Element templates, ArrayList<String> listTestcase) throws Exception {
		// Each script path becomes one testcase definition named by its file name, whose run
		// argument points at the data source dplName that setDataSource creates.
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
			elementRun.setAttribute("resource", fixTestCaseResourceName(scriptName));
			// The browser setting fills testclass, and the script language type, lower-cased,
			// fills method.
			elementRun.setAttribute("testclass", globalSettings.scenarioSettings.browser);
			elementRun.setAttribute("method", globalSettings.scriptSettings.languageType.toString().toLowerCase());
			Element argument = doc.createElement("argument");
			argument.setAttribute("method", "getNextData");
			elementRun.appendChild(argument);
			argument.setAttribute("dpl", "dplName");
			argument.setAttribute("name", "dplName");
			elementTest.appendChild(elementRun);
			elementTestcase.appendChild(elementTest);
			templates.appendChild(elementTestcase);
		}

	}

	/**
	 * This method add datasource element to the blueprint creating on the fly.
	 * 
	 * @param doc
	 * @param datasources
	 * @throws Exception
	 */
	private void setDataSource(Document doc, Element datasources) throws Exception {

		// The single data source is named dplName to match the argument each test case run passes,
		// and reads its rows from the dpl.csv resource through the nested arguments.
		Element nodedpl = doc.createElement("dpl");
		nodedpl.setAttribute("name", "dplName");
		nodedpl.setAttribute("method", "setup");
		nodedpl.setAttribute("type", scriptGenerator.getDplType());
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
	 * This method add resources element (scripting and data source) to the
	 * blueprint creating on the fly.
	 * 
	 * @param doc
	 * @param testCase
	 * @param resources
	 * @return the resources element
	 * @throws Exception
	 */
	private Element setResources(Document doc, Element testCase, ArrayList<String> resources) throws Exception {
		// Each non-empty entry becomes a resource whose name is the part after the last slash and
		// whose path is the file name under {scenario}/scripts/, with the type taken from
		// getTypeOfResource on that path; for example a/b/login.js gives name login.js and path
		// {scenario}/scripts/login.js. Empty entries add nothing.
		for (String name : resources) {
			String filename = name;
			if (filename.contains("/")) {
				int spliter = filename.lastIndexOf("/") + 1;
				filename = filename.substring(spliter);
			}
			if (!name.isEmpty()) {
				File fn = new File(name);
				name = fn.getName();
				name = "{scenario}/scripts/" + name;
				Element noderesource = doc.createElement("resource");
				noderesource.setAttribute("name", filename);
				String resourceType = getTypeOfResource(name);
				noderesource.setAttribute("type", resourceType);
				noderesource.setAttribute("path", name);
				testCase.appendChild(noderesource);
			}
		}
		return testCase;
	}

}
