package app.model;

import org.json.JSONObject;

public class AdvanceSetting extends FeatureConfig {

    public AdvanceSetting(String name, JSONObject config) {
        super(name, config);
    }

    /** The key its value is saved under. */
    public String getId() {
        return name;
    }
}
