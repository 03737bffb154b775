/*
 * Builds test scripts from recorded log sessions in stages that createScripts drives in order. It
 * reads the blueprint, parses every configured log file into sessions, and analyses each session
 * on a thread pool. ScriptsManager keeps the best user flows found, and a language-specific
 * ScriptGenerator then writes them out as files. While this runs, message and the progress
 * counters are updated so that getStatus can report them as JSON. createBlueprintElements writes
 * the blueprint's supporting files, and it needs the blueprint reader that createScripts sets up.
 */
package com.peldaria.scenario.creator;

import com.peldaria.aitestgen.BaseBlueprint;
import com.peldaria.scenario.configuration.GeneralSettings;
import com.peldaria.scenario.configuration.GlobalSettings;
import com.peldaria.scenario.configuration.ScenarioSettings;
import com.peldaria.scenario.configuration.ScriptSettings;
import com.peldaria.scenario.scripts.APIScriptGenerator;
import com.peldaria.scenario.scripts.DesignerScriptGenerator;
import com.peldaria.scenario.scripts.JSScriptGenerator;
import com.peldaria.scenario.scripts.ScriptDetails;
import com.peldaria.scenario.scripts.ScriptGenerator;
import com.peldaria.scenario.scripts.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>
 * Scripts Creator
 * </p>
 * 
 */
public class ScriptsCreator {
    private final GlobalSettings globalSettings;
    private final ScriptSettings scriptSettings;
    private final GeneralSettings generalSettings;
    private static final String PELDARIA_SUPPORT = "Found an error, please comunicate with Peldaria Support Team";

    private String message;
    private final JSONObject logsProcessingDuration;
    private final JSONArray sessionLogs;
    private final JSONArray generatedScripts;
    /**
     * The progress metrics below are written by the worker tasks in processSession and read by
     * getStatus.
     */
    private double processingSessionsPercentage;
    private double avgValidScriptSize;
    private double avgScriptCreationDuration;
    private double completeness;
    private ScriptsManager sm;
    private long processingLogsInitTime;
    private int scriptProcessedCount;
    private BlueprintReader blueprintReader;
    /**
     * Counts consecutive sessions that added no new script, and is reset to zero whenever a
     * session does add one.
     */
    private int nothingFoundCount;
    private int userFlowsFound;
    private int duplicatesFound;
    /**
     * Set only by stop(). getStatus reports its negation as isRunning, and processSession skips
     * its work once it is set.
     */
    private boolean stop;

    /**
     * Create scripts creator
     */
    public ScriptsCreator(GlobalSettings theGlobalSettings) {
        this.globalSettings = theGlobalSettings;
        this.scriptSettings = this.globalSettings.scriptSettings;
        this.generalSettings = globalSettings.generalSettings;
        logsProcessingDuration = new JSONObject();
        sessionLogs = new JSONArray();
        generatedScripts = new JSONArray();
    }

    /**
     * Get status
     * 
     * @return Status
     */
    public JSONObject getStatus() throws Exception {
        // Builds a fresh snapshot on each call. expectedScripts reports the configured maxLogs,
        // which ScriptsManager also uses as the number of scripts it keeps.
        JSONObject status = new JSONObject();
        status.put("isRunning", !this.stop);
        status.put("message", message);
        status.put("logsProcessingDuration", logsProcessingDuration);
        status.put("sessionLogs", sessionLogs);
        status.put("sessionLogsCount", sessionLogs.length());
        status.put("completeness", completeness);
        status.put("generatedScripts", generatedScripts);
        status.put("generatedScriptsCount", generatedScripts.length());
        status.put("expectedScripts", this.generalSettings.maxLogs);
        status.put("processingSessionsPercentage", processingSessionsPercentage);
        status.put("avgScriptSize", avgValidScriptSize);
        status.put("avgScriptCreationDuration", avgScriptCreationDuration);
        status.put("userFlowsFound", userFlowsFound);
        status.put("duplicatesFound", duplicatesFound);
        return status;
    }

    /**
     * Create scripts
     * 
     * @return created scripts
     * @throws Exception if something was wrong
     */
    public ScriptDetails createScripts() throws Exception {
        // read blueprint
        try {
            this.message = "Reading Blueprint";
            // A failed read stops the creator and returns null, which ScenarioGenerator treats as
            // nothing to build. blueprintReader is assigned only here, so getDplType and
            // createBlueprintElements depend on this step having run.
            this.blueprintReader = new BlueprintReader(this.generalSettings.blueprintFile);
        } catch (Exception e) {
            e.printStackTrace();
            this.message = "Error reading Blueprint";
            stop();
            return null;
        }
        this.message = "Starting";
        LogsProcessor logsProcessor = new LogsProcessor(this.generalSettings.maxLogs,
                this.generalSettings.useFailuresOnly);
        ArrayList<String> logFiles = this.generalSettings.getLogFiles();
        for (String logFile : logFiles) {
            this.message = "Processing " + new File(logFile).getName();
            // Each log file's result is stored under its bare file name, so two files with the
            // same name in different folders share one key and the later one wins.
            this.logsProcessingDuration.put(new File(logFile).getName(), logsProcessor.processFile(logFile).toJSON());
        }
        // get logs
        ArrayList<LogSession> sessionLog = logsProcessor.getContainedLogs();
        for (LogSession session : sessionLog) {
            this.sessionLogs.put(session.toJSON());
        }

        this.scriptProcessedCount = 0;
        // The total session count is kept as a double and captured once for the percentage math in
        // every task.
        final double size = sessionLog.size();
        // The manager keeps at most maxLogs scripts, and its duplicate setting comes from the
        // scenario settings.
        sm = new ScriptsManager(this.generalSettings.maxLogs);
        sm.setRemoveDuplicates(globalSettings.scenarioSettings.removeDuplicates);

        // Start time for avgScriptCreationDuration, taken before any task is submitted.
        processingLogsInitTime = System.currentTimeMillis();

        // process logs
        this.message = "Processing Sessions";
        // Each session is analysed in its own task on a work-stealing pool. Exceptions are printed
        // inside the task, so one bad session does not end the others.
        ExecutorService executor = Executors.newWorkStealingPool();
        for (final LogSession session : sessionLog) {
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        processSession(size, session);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        executor.shutdown();

        // shutdown() lets the queued tasks finish. The loop waits in one-minute slices until every
        // task is done, because the list taken below must include every script added.
        boolean processed = false;
        while (!processed) {
            processed = executor.awaitTermination(1, TimeUnit.MINUTES);
        }

        ArrayList<ActionScript> finalScripts = sm.getScripts();
        // Longest scripts come first, so sizes 3, 7 and 5 come out as 7, 5 and 3.
        Collections.sort(finalScripts, new Comparator<ActionScript>() {
            @Override
            public int compare(ActionScript o1, ActionScript o2) {
                return o2.size() - o1.size();
            }
        });

        for (ActionScript script : finalScripts) {
            this.generatedScripts.put(script.toJSON());
        }

        // process scripts
        this.message = "Creating Scripts";
        ScriptDetails response = createScripts(finalScripts);
        this.message = "All Scripts were created";
        return response;
    }

    private void processSession(double size, LogSession session) throws Exception {
        // stop once too many sessions in a row added no new user flow, or when stopped
        if (!((this.nothingFoundCount <= 25) && !this.stop)) {
            return;
        }

        // get blueprint
        BaseBlueprint base = this.blueprintReader.getBlueprint();

        // get scripts according to blueprint
        this.message = "Creating User Flows";
        ArrayList<ActionScript> ecbs = base.ecb(session.logs);

        boolean added = false;
        for (ActionScript as : ecbs) {
            // Scripts are numbered in the order flows are found, across all threads; the count
            // and the name are taken together, so no two flows share a number.
            synchronized (this) {
                userFlowsFound++;
                as.name = "Script - " + userFlowsFound;
            }
            // A false result means the manager refused the flow, either as a matching prefix or
            // because it is full and no kept flow is shorter. Both cases are counted as duplicates
            // here.
            if (sm.addScript(as)) {
                added = true;
            } else {
                synchronized (this) {
                    duplicatesFound++;
                }
            }
        }
        // The counters are shared by the sessions processed at the same time.
        synchronized (this) {
            // A session that adds at least one script resets the streak; any other session moves
            // it toward the cutoff of 25.
            if (!added) {
                this.nothingFoundCount++;
            } else {
                this.nothingFoundCount = 0;
            }

            this.scriptProcessedCount++;
        }
        double scriptCount = sm.scriptCount();
        // Average seconds per user flow, once a flow was found. Elapsed milliseconds are divided
        // as integers first, e.g. 12000 ms over 4 flows gives 3000, then 3.0.
        if (userFlowsFound > 0) {
            this.avgScriptCreationDuration = ((System.currentTimeMillis() - processingLogsInitTime) / userFlowsFound)
                    / 1000.0;
        }
        // Average steps per kept script, because sm.steps totals the steps over all kept scripts:
        // 30 steps in 6 scripts gives 5.0.
        this.avgValidScriptSize = (sm.steps / scriptCount);
        // The mean of two fractions, sessions processed and cap filled. For example, 10 of 40
        // sessions (0.25) and 50 of a maxLogs of 100 (0.5) give 0.375, reported as completeness
        // 37.5.
        this.processingSessionsPercentage = (((double) this.scriptProcessedCount / size)
                + (scriptCount / this.generalSettings.maxLogs)) / 2.0;
        this.completeness = this.processingSessionsPercentage * 100.0;
    }

    private ScriptDetails createScripts(ArrayList<ActionScript> scripts) throws Exception {
        ScriptGenerator sg = null;
        // API scripts use one generator whatever the language, while UX scripts pick theirs by
        // language, DS or JS.
        switch (this.scriptSettings.scriptType) {
        case API:
            sg = new APIScriptGenerator(this.globalSettings, this.blueprintReader);
            break;
        case UX:
            switch (this.scriptSettings.languageType) {
            case DS:
                sg = new DesignerScriptGenerator(this.globalSettings, this.blueprintReader);
                break;
            case JS:
                sg = new JSScriptGenerator(this.globalSettings, this.blueprintReader);
                break;
			default:
				break;
            }
            break;
		default:
			sg = null;
			break;
        }

        ScriptDetails sd = sg.getScriptDetails();
        try {
            Utils.createDirIfNotExist(globalSettings.scenarioSettings.outputDirectory);
            for (ActionScript script : scripts) {
                // Names already listed in the generator's ScriptDetails are skipped. Each new name
                // is recorded there, so the returned details hold both the old and the new names.
                if (!sd.scripts.contains(script.name)) {
                    this.message = "Writing " + script.name + " to "
                            + globalSettings.scenarioSettings.outputDirectory + ScenarioGenerator.SCRIPTS_FOLDER;
                    sd.scripts.add(script.name);
                    String content = sg.createScriptContent(script);
                    // Files go under outputFolder plus scripts/, with the lowercased language type
                    // passed as the extension. This matches the test case names that
                    // ScenarioGenerator builds.
                    sg.save(script.name, content,
                    globalSettings.generalSettings.outputFolder+ScenarioGenerator.SCRIPTS_FOLDER,
                            globalSettings.scriptSettings.languageType.toString().toLowerCase());
                }
            }
        } catch (Exception e) {
            // Any failure stops the creator and is rethrown as a plain Exception that carries only
            // the original message.
            this.message = PELDARIA_SUPPORT;
            stop();
            e.printStackTrace();
            throw new Exception(e.getMessage());
        }
        return sd;
    }

    /**
     * Get Blueprint type
     * 
     * @return blueprints type
     */
    public String getDplType() {
        return this.blueprintReader.getDplType();
    }

    /**
     * Create the necessary Blueprint Elements
     * 
     * @return files created
     * @throws Exception if something was wrong
     */
    public ArrayList<String> createBlueprintElements() throws Exception {
        ArrayList<String> response = new ArrayList<>();
        String smartTagLibrary = "";
        String networkLibrary = "";
        String dpl = "";
        String setup = "";

        try {
            String scriptPath = "";
            // Bulk scenarios put these files under resources/, and all other types put them under
            // scripts/.
            if (globalSettings.scenarioSettings.scenarioType.equals(ScenarioSettings.ScenarioType.Bulk)) {
                scriptPath = this.globalSettings.generalSettings.outputFolder.concat(ScenarioGenerator.RESOURCES_FOLDER);
            } else {

                scriptPath = this.globalSettings.generalSettings.outputFolder.concat(ScenarioGenerator.SCRIPTS_FOLDER);

            }
            // create output folder
            Utils.createDirIfNotExist(this.globalSettings.generalSettings.outputFolder);
            Utils.createDirIfNotExist(scriptPath);

            // create a smart tag file
            if (this.blueprintReader.getBlueprint().type.contains("Smarttags")
                    && this.globalSettings.scriptSettings.scriptType.equals(ScriptSettings.ScriptType.UX)) {
                smartTagLibrary = this.createSmartTagFile(scriptPath);
                // Each helper returns the path it wrote, and an empty string means nothing was
                // created, so only non-empty paths are reported.
                if (!smartTagLibrary.isEmpty())
                    response.add(smartTagLibrary);
            }
            // create a network library
            networkLibrary = this.createNetworkFile(scriptPath);
            if (!networkLibrary.isEmpty())
                response.add(networkLibrary);
            // create dpl file
            dpl = this.createDPL(scriptPath);
            if (!dpl.isEmpty())
                response.add(dpl);
            // create setup file
            setup = this.createSetup(scriptPath);
            if (!setup.isEmpty()) {
                // The created setup path replaces the configured setupFile that createSetup read,
                // so later readers of the scenario settings see the written file.
                this.globalSettings.scenarioSettings.setupFile = setup;
                response.add(setup);
            }
            // save other files
            response.addAll(this.blueprintReader.getBlueprint().writeFilesContents(scriptPath));

            return response;
        } catch (Exception e) {
            this.message = PELDARIA_SUPPORT;
            e.printStackTrace();
            throw new Exception(e.getMessage());
        }
    }

    /**
     * Create a smart tag file
     * 
     * @param outputPath directory
     * @return path to a file got from Blueprint
     * @throws Exception if something was wrong
     */
    private String createSmartTagFile(String outputPath) throws Exception {
        return this.blueprintReader.createSmartTagFile(outputPath);
    }

    /**
     * Create a network file
     * 
     * @param outputPath directory
     * @return path to a file got from Blueprint
     * @throws Exception if something was wrong
     */
    private String createNetworkFile(String outputPath) throws Exception {
        return this.blueprintReader.createNetworkFile(outputPath);
    }

    /**
     * Create dpl file
     * 
     * @param outputPath directory
     * @return path to a file got from Blueprint
     * @throws Exception if something was wrong
     */
    private String createDPL(String outputPath) throws Exception {
        return this.blueprintReader.createDPL(outputPath);
    }

    /**
     * Create setup file
     * 
     * @param outputPath directory
     * @return path to a file got from Blueprint
     * @throws Exception if something was wrong
     */
    private String createSetup(String outputPath) throws Exception {
        // The currently configured setup file is passed in together with the target folder.
        return this.blueprintReader.createSetupFile(globalSettings.scenarioSettings.setupFile, outputPath);
    }

    /**
     * Stop script creation
     */
    public void stop() {
        // Only raises the flag. Tasks that are already running finish their work, and later ones
        // return early in processSession.
        this.stop = true;
    }
}
