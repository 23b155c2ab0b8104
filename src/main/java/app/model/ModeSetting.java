package app.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A "mode" feature of a thing's config: its key and its JSON entry, held as given and read on each call.
 */
public class ModeSetting {
    private final String key;
    private final JSONObject config;

    public ModeSetting(String key, JSONObject config) {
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

    public JSONObject getOptions() throws JSONException {
        return config.getJSONObject("data");
    }
}
