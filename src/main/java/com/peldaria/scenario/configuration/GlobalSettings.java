/*
 * Builds a GlobalSettings from one JSON configuration document by reading four required sections
 * (ServerLogs, Settings, MasterKey and Output) and filling new ScriptSettings, GeneralSettings and
 * ScenarioSettings objects from them. Required keys are read with org.json getters, which throw
 * JSONException when a key is missing. Optional keys are checked with has() and given defaults.
 * Two private helpers turn the Output.location arrays into TestNode and Cloud lists. The three
 * objects are then attached to a new GlobalSettings, replacing the empty ones its field
 * initialisers create.
 */
package com.peldaria.scenario.configuration;

import com.peldaria.scenario.locations.Cloud;
import com.peldaria.scenario.locations.TestNode;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GlobalSettings
{
    /**
     * These defaults apply only to an instance made with new; fromJSON replaces all three.
     */
    public ScriptSettings       scriptSettings      = new ScriptSettings ();
    public GeneralSettings		generalSettings		= new GeneralSettings ();
    public ScenarioSettings		scenarioSettings	= new ScenarioSettings ();

    public static GlobalSettings fromJSON (JSONObject obj) throws JSONException
    {
        
        // All four sections are required; a missing one makes getJSONObject throw before any
        // settings are built.
        JSONObject serverData = obj.getJSONObject("ServerLogs");
        JSONObject settingsData = obj.getJSONObject("Settings");
        JSONObject masterData = obj.getJSONObject ("MasterKey");
        JSONObject outputData = obj.getJSONObject ("Output");

        //ScriptSettings
        ScriptSettings scriptSettings = new ScriptSettings();
        // Both script values come from the nested km object when MasterKey has one, otherwise
        // straight from MasterKey, and are upper-cased so that "js" or "api" match the constants
        // JS and API.
        String dsOutputType = "";
        if (masterData.has("km")){
            dsOutputType = masterData.getJSONObject("km").getString("dsOutputType").toUpperCase();
        }
        else{
            dsOutputType = masterData.getString("dsOutputType").toUpperCase();
        }
        String ds3ExecutionType = "";
        if (masterData.has("km")){
            ds3ExecutionType = masterData.getJSONObject("km").getString("ds3ExecutionType").toUpperCase();
        }
        else{
            ds3ExecutionType = masterData.getString("ds3ExecutionType").toUpperCase();
        }
        // valueOf throws IllegalArgumentException for a name other than JS, DS, UX or API.
        scriptSettings.languageType = ScriptSettings.LanguageType.valueOf(dsOutputType);
        scriptSettings.scriptType   = ScriptSettings.ScriptType.valueOf(ds3ExecutionType);

        //general Setting
        GeneralSettings generalSettings = new GeneralSettings();
        generalSettings.blueprintFile  = masterData.getString("Path");
        generalSettings.logsDirectory = serverData.getString("Path");
        generalSettings.maxLogs = serverData.getInt("MaxLogs");
        generalSettings.outputFolder = outputData.getString ("outputDir").replace ("\\", "//");
        // The optional flags below default to false when their key is absent; useFailuresOnly is
        // read from ServerLogs, not from Settings.
        if (settingsData.has("skipErrors")){
            generalSettings.skipErrors = settingsData.getBoolean("skipErrors");
        }
        else{
            generalSettings.skipErrors = false;
        }
        if (serverData.has("UseErrorLogsOnly")){
            generalSettings.useFailuresOnly = serverData.getBoolean("UseErrorLogsOnly");
        }
        else{
            generalSettings.useFailuresOnly = false;
        }
        //scenario Setting
        ScenarioSettings scenarioSettings = new ScenarioSettings();
        if (settingsData.has("assertContent")){
            scenarioSettings.assertContentType = settingsData.getBoolean("assertContent");
        }
        else{
            scenarioSettings.assertContentType = false;
        }
        if (settingsData.has("assertCode")){
            scenarioSettings.assertResponseCode = settingsData.getBoolean("assertCode");
        }
        else{
            scenarioSettings.assertResponseCode = false;
        }
        if (settingsData.has("removeDuplicates")){
            scenarioSettings.removeDuplicates = settingsData.getBoolean("removeDuplicates");
        }
        else{
            scenarioSettings.removeDuplicates = false;
        }

        // A missing setupFile or browser becomes an empty string rather than null.
        if (settingsData.has("setupFile")){
            scenarioSettings.setupFile = settingsData.getString("setupFile");
        }
        else{
            scenarioSettings.setupFile = "";            
        }

        // Output.location must hold both a testnode and a cloud array, even if they are empty.
        JSONObject jsLocation = outputData.getJSONObject("location");
        scenarioSettings.locations = getTestNodeLocation (jsLocation.getJSONArray("testnode"));
        scenarioSettings.clouds = getCloudLocation (jsLocation.getJSONArray("cloud"));


        if (settingsData.has("browser")){
            scenarioSettings.browser = settingsData.getString("browser");
        }
        else{
            scenarioSettings.browser = "";
        }

        JSONObject jsScenario = outputData.getJSONObject ("scenario");
        String type = jsScenario.getString("type");
        // Matches the constant whatever the case, so "LOAD" or "load" becomes "Load" and "apppen"
        // becomes "AppPen"; a type that matches none makes valueOf throw.
        for (ScenarioSettings.ScenarioType constant : ScenarioSettings.ScenarioType.values()) {
            if (constant.name().equalsIgnoreCase(type)) {
                type = constant.name();
            }
        }
        scenarioSettings.scenarioType = ScenarioSettings.ScenarioType.valueOf(type);
        // The single maxUsers value fills both maxParallelVirtualUsers and
        // concurrentUsersPerTestCase. When maxUsers, rampUp, duration or AlwaysSaveLogOnFailure is
        // absent, the field keeps its Java default of 0 or false.
        if (jsScenario.has("maxUsers"))
        {
            scenarioSettings.maxParallelVirtualUsers = jsScenario.getInt("maxUsers");
        }
        if (jsScenario.has("maxUsers"))
        {
            scenarioSettings.concurrentUsersPerTestCase = jsScenario.getInt("maxUsers");
        }
        if (jsScenario.has("rampUp"))
        {
            scenarioSettings.globalTestRampUp = jsScenario.getInt("rampUp");
        }
        if (jsScenario.has("duration"))
        {
            scenarioSettings.duration = jsScenario.getInt("duration");
        }

        if (jsScenario.has("AlwaysSaveLogOnFailure"))
        {
            scenarioSettings.saveFailureLogs = jsScenario.getBoolean("AlwaysSaveLogOnFailure");
        }
    
        // The scenario name and the output directory are required keys.
        scenarioSettings.scenarioName = jsScenario.getString ("name");
        scenarioSettings.outputDirectory = outputData.getString ("outputDir").replace ("\\", "//");
        GlobalSettings gSettings = new GlobalSettings();
        gSettings.scriptSettings  = scriptSettings;
        gSettings.generalSettings = generalSettings;
        gSettings.scenarioSettings = scenarioSettings;
        return gSettings;
    }

    /**
     * Builds one TestNode per array element; name, username, password, url and port must all be
     * present. The port is first read as a string. An empty string gives the default 8080, and any
     * other value is read with getInt, so "9090" becomes 9090.
     */
    private static ArrayList<TestNode> getTestNodeLocation (JSONArray testNodes) throws JSONException
    {
        
        ArrayList<TestNode> locations = new ArrayList<>();
        int countLocation = testNodes.length();
        for (int i = 0; i < countLocation; ++i)
        {
            TestNode loc = new TestNode();
            if(! testNodes.getJSONObject(i).getString("port").equals(""))
            {
                loc.monitorPort = testNodes.getJSONObject(i).getInt("port");
            }
            else
            {
                loc.monitorPort = 8080;
            }
            loc.name = testNodes.getJSONObject(i).getString("name");
            loc.userName = testNodes.getJSONObject(i).getString("username");
            loc.password = testNodes.getJSONObject(i).getString("password");
            loc.url = testNodes.getJSONObject(i).getString("url");
            locations.add(loc);
        }
        return locations;
    }

    /**
     * Builds one Cloud per array element, mapping begin to instantiationPolicy, end to endStatus
     * and amount to nodeInstances. Every key is required; amount must be numeric, while port is
     * kept as a string.
     */
    private static ArrayList<Cloud> getCloudLocation (JSONArray arrayClouds) throws JSONException
    {
        ArrayList<Cloud> clouds = new ArrayList<>();
        int countCloud = arrayClouds.length ();
        for (int i = 0; i < countCloud; ++i)
        {
            Cloud cloud = new Cloud();
            cloud.name = arrayClouds.getJSONObject(i).getString("name");
            cloud.type  = arrayClouds.getJSONObject(i).getString("type");
            cloud.instantiationPolicy  = arrayClouds.getJSONObject(i).getString("begin");
            cloud.endStatus   =  arrayClouds.getJSONObject(i).getString("end");
            cloud.reboot   =  arrayClouds.getJSONObject(i).getString("reboot");
            cloud.nodeInstances   = arrayClouds.getJSONObject(i).getInt("amount");
            cloud.port   = arrayClouds.getJSONObject(i).getString("port");
            cloud.cloudConfigFile = arrayClouds.getJSONObject(i).getString("configFile");

            clouds.add (cloud)  ;
        }
        return clouds;
    }
}
