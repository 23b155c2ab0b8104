/*
 * Holds a mode feature's name and JSON entry without extending FeatureConfig. getName, getKey and
 * getModeKey all return the same name, and getConfig and getOptions both return the entry's "data"
 * object, throwing JSONException when it is missing.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A "mode" feature of a thing's config: its "values" and their "labels".
 */
public class ModeSetting {
    String name;
    JSONObject config;

    public ModeSetting(String name, JSONObject config) {
        this.name = name;
        this.config = config;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return name;
    }

    public String getModeKey() {
        return name;
    }

    /** The "values" and their "labels", under data. */
    public JSONObject getConfig() throws JSONException {
        return config.getJSONObject("data");
    }

    public JSONObject getOptions() throws JSONException {
        return config.getJSONObject("data");
    }
}
