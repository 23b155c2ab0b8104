package app.model;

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

    public JSONObject getConfig() {
        return config;
    }
}
