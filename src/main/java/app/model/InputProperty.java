/*
 * Holds an input feature's key and its JSON entry; getLabel and getConfig throw JSONException when
 * "label" or "data" is missing rather than returning a default.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An "input" feature of a thing's config: its key and its JSON entry, held as given and read on each call.
 */
public class InputProperty {
    private final String key;
    private final JSONObject config;

    public InputProperty(String key, JSONObject config) {
        this.key = key;
        this.config = config;
    }

    public String getName() {
        return key;
    }

    public String getLabel() throws JSONException {
        return config.getString("label");
    }

    /** The input's settings: its "values" and their "labels". */
    public JSONObject getConfig() throws JSONException {
        return config.getJSONObject("data");
    }
}
