package com.peldaria.scenario.configuration;

import com.peldaria.scenario.locations.Cloud;
import com.peldaria.scenario.locations.TestNode;

import java.util.ArrayList;

/**
 * Scenario options built by GlobalSettings.fromJSON; fields left unset there keep Java defaults
 * (false, 0 or null).
 */
public class ScenarioSettings
{
    public enum ScenarioType { Functional, Performance, Load, AppPen, Bulk }

    public boolean					AssertResponseCode;
    public boolean					AssertContentType;
    public boolean					RemoveDuplicates;
    /**
     * The field shares its name with the enum type, so the enum must be referenced by its class.
     */
    public ScenarioType				ScenarioType;
    public String 					scenarioName;
    public int						maxParallelVirtualUsers;
    public int						globalTestRampUp;
    public int						duration;
    public int						concurrentUsersPerTestCase;
    public boolean					saveFailureLogs;
    public String					outputDirectory;

    /**
     * Initialised empty, so these lists are non-null until reassigned.
     */
    public ArrayList<TestNode>		Locations						= new ArrayList<>();
    public ArrayList<Cloud>			Clouds							= new ArrayList<>();

    public String					browser;
    public String					setupFile;
}
