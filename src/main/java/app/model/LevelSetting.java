/*
 * A FeatureConfig whose getCapability is getRange under another name.
 */
package app.model;

import org.json.JSONObject;

public class LevelSetting extends FeatureConfig {

    public LevelSetting(String name, JSONObject config) {
        super(name, config);
    }

    /** The "min"/"max" the device accepts. */
    public JSONObject getCapability() {
        return getRange();
    }
}
