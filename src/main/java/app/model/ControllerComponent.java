package app.model;

import org.json.JSONObject;

public class ControllerComponent extends FeatureConfig {

    public ControllerComponent(String name, JSONObject config) {
        super(name, config);
    }
}
