/*
 * Holds the settings of a cloud location and converts them to and from JSON; fromJSON reads the
 * same seven keys that toJSON writes, so these values survive a round trip.
 */
package com.peldaria.scenario.locations;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ex for cloud object in config
 */
public class Cloud extends Location{

    public String port;
    public String cloudConfigFile;
    public String name;
    public int nodeInstances;
    public String reboot;
    public String endStatus;
    public String instantiationPolicy;
    public String type;

    /**
     * A missing key, or a nodeInstances value that is not a number, makes the org.json getters
     * throw JSONException, which passes to the caller.
     */
    public static Cloud fromJSON(JSONObject json) throws JSONException {
        Cloud cloud = new Cloud();
        cloud.port = json.getString("port");
        cloud.name = json.getString("name");
        cloud.instantiationPolicy = json.getString("instantiationPolicy");
        cloud.endStatus = json.getString("endStatus");
        cloud.reboot = json.getString("reboot");
        cloud.nodeInstances = json.getInt("nodeInstances");
        cloud.cloudConfigFile = json.getString("cloudConfigFile");
        return cloud;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        // A failing put is printed and the object built so far is returned instead.
        try {
            json.put("name", name);
            json.put("port", port);
            json.put("instantiationPolicy", instantiationPolicy);
            json.put("endStatus", endStatus);
            json.put("reboot", reboot);
            json.put("nodeInstances", nodeInstances);
            json.put("cloudConfigFile", cloudConfigFile);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return json;
    }
}
