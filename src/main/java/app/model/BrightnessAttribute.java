package app.model;

import org.json.JSONObject;

public class BrightnessAttribute extends FeatureConfig {

    public BrightnessAttribute(String name, JSONObject config) {
        super(name, config);
    }
}
