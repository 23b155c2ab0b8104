package app.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A "metric" feature (a reading the device reports) of a thing's config: its key and its JSON entry, held as given and read on each call.
 */
public class MetricAttribute {
    private final String key;
    private final JSONObject config;

    public MetricAttribute(String key, JSONObject config) {
        this.key = key;
        this.config = config;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return key;
    }

    public String getLabel() throws JSONException {
        return config.getString("label");
    }

    public String getType() {
        return config.optString("type", "");
    }

    public JSONObject getConfig() {
        return config;
    }

    public JSONObject getRange() throws JSONException {
        return config.getJSONObject("data").getJSONObject("range");
    }

    /** The range the device type has when its config gives none of its own. */
    public JSONObject getDefaultRange() throws JSONException {
        return config.getJSONObject("data").getJSONObject("default_range");
    }
}
