package app.model;

import org.json.JSONObject;

public class FanSpeedCapability extends FeatureConfig {

    public FanSpeedCapability(String name, JSONObject config) {
        super(name, config);
    }
}
