package app.model;

import org.json.JSONObject;

public class DimmerConfig extends FeatureConfig {

    public DimmerConfig(String name, JSONObject config) {
        super(name, config);
    }
}
