package app.model;

import org.json.JSONObject;

public class LevelSetting2 extends FeatureConfig {

    public LevelSetting2(String name, JSONObject config) {
        super(name, config);
    }

    /** The "min"/"max" the device accepts. */
    public JSONObject getCapability() {
        return getRange();
    }
}
