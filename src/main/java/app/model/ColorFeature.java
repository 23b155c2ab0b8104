package app.model;

import org.json.JSONObject;

public class ColorFeature extends FeatureConfig {

    public ColorFeature(String name, JSONObject config) {
        super(name, config);
    }
}
