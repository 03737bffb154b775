/*
 * Holds a test node's name, monitor port, login and url, and converts them to and from JSON using
 * the same keys both ways, so the values survive a round trip.
 */
package com.peldaria.scenario.locations;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ex for testNode object in config file
 */
public class TestNode extends Location {

    public String name;
    public int monitorPort;
    public String userName;
    public String password;
    public String url;

    /**
     * A missing key, or a monitorPort that is not a number, makes the org.json getters throw
     * JSONException to the caller.
     */
    public static TestNode fromJSON(JSONObject json) throws JSONException {
        TestNode testNode = new TestNode();

        testNode.name = json.getString("name");
        testNode.monitorPort = json.getInt("monitorPort");
        // The JSON key is username in lower case while the field is userName; toJSON writes the
        // same key back.
        testNode.userName = json.getString("username");
        testNode.password = json.getString("password");
        testNode.url = json.getString("url");

        return testNode;
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        // A failing put is printed and the partially filled object is returned.
        try {
            json.put("name", name);
            json.put("monitorPort", monitorPort);
            json.put("username", userName);
            json.put("password", password);
            json.put("url", url);

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return json;
    }

}
