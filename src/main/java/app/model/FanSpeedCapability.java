package app.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A "fanSpeed" feature of a thing's config: its key and its JSON entry, held as given and read on each call.
 */
public class FanSpeedCapability {
    private final String key;
    private final JSONObject config;

    public FanSpeedCapability(String key, JSONObject config) {
        this.key = key;
        this.config = config;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return key;
    }

    public JSONObject getConfig() {
        return config;
    }

    public JSONObject getData() throws JSONException {
        return config.getJSONObject("data");
    }

    public JSONObject getRange() throws JSONException {
        return config.getJSONObject("data").getJSONObject("range");
    }

    public JSONObject getValues() throws JSONException {
        return config.getJSONObject("data").getJSONObject("values");
    }

    public JSONObject getOptions() throws JSONException {
        return config.getJSONObject("data");
    }
}
