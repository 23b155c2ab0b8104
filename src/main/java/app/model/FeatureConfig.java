package app.model;

import org.json.JSONObject;

/**
 * Wraps one named feature entry of a thing's config; the JSON object is held as given, not copied.
 */
public class FeatureConfig {
    String name;
    JSONObject config;

    public FeatureConfig(String name, JSONObject config) {
        this.name = name;
        this.config = config;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return config.optString("type", "");
    }

    public String getSubType() {
        return config.optString("sub_type", "");
    }
}
