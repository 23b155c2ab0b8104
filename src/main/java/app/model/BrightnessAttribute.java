package app.model;

import org.json.JSONObject;

/**
 * A "brightness" feature of a thing's config: its key and its JSON entry, held as given and read on each call.
 */
public class BrightnessAttribute {
    private final String key;
    private final JSONObject config;

    public BrightnessAttribute(String key, JSONObject config) {
        this.key = key;
        this.config = config;
    }

    public String getKey() {
        return key;
    }

    public String getId() {
        return key;
    }
}
