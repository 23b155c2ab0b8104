/*
 * Wraps an advanced setting's JSON entry. The name serves as name, key and id. The typed getters
 * read the entry on each call, falling back to an empty string, or to the name for the label.
 */
package app.model;

import org.json.JSONObject;

/**
 * A setting of a thing's config marked with the advanced level ("level": "A"): its key and its
 * JSON entry ("type", "label", "code", "default", "values" with "min"/"max").
 */
public class AdvanceSetting {
    String name;
    JSONObject config;

    public AdvanceSetting(String name, JSONObject config) {
        this.name = name;
        this.config = config;
    }

    public String getName() {
        return name;
    }

    /** The key its value is saved under. */
    public String getKey() {
        return name;
    }

    public String getId() {
        return name;
    }

    public JSONObject getConfig() {
        return config;
    }

    public String getType() {
        return config.optString("type", "");
    }

    public String getLabel() {
        return config.optString("label", name);
    }

    public String getCode() {
        return config.optString("code", "");
    }

    /** The "min"/"max" object. */
    public JSONObject getValues() {
        // Null when the entry has no "values" object.
        return config.optJSONObject("values");
    }
}
