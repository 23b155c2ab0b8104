package app.model;

import org.json.JSONObject;

public class ModeSetting extends FeatureConfig {

    public ModeSetting(String name, JSONObject config) {
        super(name, config);
    }
}
