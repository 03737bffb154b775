/*
 * Holds the scenario options that GlobalSettings.fromJSON fills in. Fields it does not set keep
 * their Java defaults, and the locations and clouds lists start empty, so they are never null on a
 * new instance.
 */
package com.peldaria.scenario.configuration;

import com.peldaria.scenario.locations.Cloud;
import com.peldaria.scenario.locations.TestNode;

import java.util.ArrayList;

public class ScenarioSettings
{
    /**
     * fromJSON matches these names case-insensitively.
     */
    public enum ScenarioType { Functional, Performance, Load, AppPen, Bulk }

    public boolean					assertResponseCode;
    public boolean					assertContentType;
    public boolean					removeDuplicates;
    public ScenarioType				scenarioType;
    public String 					scenarioName;
    public int						maxParallelVirtualUsers;
    public int						globalTestRampUp;
    public int						duration;
    public int						concurrentUsersPerTestCase;
    public boolean					saveFailureLogs;
    public String					outputDirectory;

    public ArrayList<TestNode>		locations						= new ArrayList<>();
    public ArrayList<Cloud>			clouds							= new ArrayList<>();

    public String					browser;
    public String					setupFile;
}
