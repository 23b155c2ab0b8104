package app.model;

import org.json.JSONObject;

public class FanSpeedCapability extends FeatureConfig {

    public FanSpeedCapability(String name, JSONObject config) {
        super(name, config);
    }

    /** The "min"/"max" the device accepts. */
    public JSONObject getCapability() {
        return getRange();
    }
}
