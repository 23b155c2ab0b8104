package app.model;

import org.json.JSONException;
import org.json.JSONObject;

public class MetricAttribute extends FeatureConfig {

    public MetricAttribute(String name, JSONObject config) {
        super(name, config);
    }

    public String getLabel() throws JSONException {
        return config.getString("label");
    }
}
