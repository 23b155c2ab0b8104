package app.model;

import org.json.JSONObject;

public class PowerAttribute extends FeatureConfig {

    public PowerAttribute(String name, JSONObject config) {
        super(name, config);
    }
}
