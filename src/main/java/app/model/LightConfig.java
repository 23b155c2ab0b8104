/*
 * Pairs a light component's key with its JSON entry; getLabel gives an empty string when the entry
 * has no "label".
 */
package app.model;

import org.json.JSONObject;

/**
 * A light component of a thing's config: its key and its JSON entry, held as given and read on each call.
 */
public class LightConfig {
    private final String key;
    private final JSONObject config;

    public LightConfig(String key, JSONObject config) {
        this.key = key;
        this.config = config;
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return config.optString("label", "");
    }
}
