/*
 * Reads a dimmer's label and range from its entry each time they are asked for. getKey and getName
 * both return the key, and the strict getters throw JSONException when a key is missing.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A dimmer component of a thing's config: its key and its JSON entry, held as given and read on each call.
 */
public class DimmerConfig {
    private final String key;
    private final JSONObject config;

    public DimmerConfig(String key, JSONObject config) {
        this.key = key;
        this.config = config;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return key;
    }

    /** The component's own label, used when the user has not named it. */
    public String getDefaultLabel() throws JSONException {
        return config.getString("label");
    }

    /** The component's whole entry, with its sub-features under "config". */
    public JSONObject getFeatureJson() {
        return config;
    }

    /** The "min"/"max" object under data.values. */
    public JSONObject getRange() throws JSONException {
        // For example, data {"values": {"min": 0, "max": 100}} returns that inner object. A
        // missing "data" or "values" throws.
        return config.getJSONObject("data").getJSONObject("values");
    }
}
