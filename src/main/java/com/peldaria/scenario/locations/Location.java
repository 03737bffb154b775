/*
 * Turns a location JSON object into a TestNode when it has a url key, and into a Cloud otherwise.
 */
package com.peldaria.scenario.locations;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Location {

    abstract public JSONObject toJSON();

    public static Location fromJSON(JSONObject obj) throws JSONException {
        if (obj.has("url"))
            return TestNode.fromJSON(obj);
        else return Cloud.fromJSON(obj);
    }
}
