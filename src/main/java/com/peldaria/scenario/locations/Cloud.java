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
     * getString and getInt throw JSONException when a key is missing, so all seven keys are
     * required; type is neither read nor written.
     */
    public static Cloud fromJSON(JSONObject json) throws JSONException {
        Cloud ex = new Cloud();
        ex.port = json.getString("port");
        ex.name = json.getString("name");
        ex.instantiationPolicy = json.getString("instantiationPolicy");
        ex.endStatus = json.getString("endStatus");
        ex.reboot = json.getString("reboot");
        ex.nodeInstances = json.getInt("nodeInstances");
        ex.cloudConfigFile = json.getString("cloudConfigFile");
        return ex;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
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
