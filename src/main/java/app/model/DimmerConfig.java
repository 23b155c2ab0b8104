package app.model;

import org.json.JSONException;
import org.json.JSONObject;

public class DimmerConfig extends FeatureConfig {

    public DimmerConfig(String name, JSONObject config) {
        super(name, config);
    }

    /** The component's own label, used when the user has not named it. */
    public String getDefaultLabel() throws JSONException {
        return config.getString("label");
    }

    /** The component's whole entry, with its sub-features under "config". */
    public JSONObject getFeatureJson() {
        return config;
    }
}
