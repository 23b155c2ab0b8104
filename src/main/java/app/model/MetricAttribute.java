/*
 * A FeatureConfig that adds getDefaultRange; both its getters throw JSONException when "label",
 * "data" or data.default_range is missing.
 */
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

    /** The range the device type has when its config gives none of its own. */
    public JSONObject getDefaultRange() throws JSONException {
        return config.getJSONObject("data").getJSONObject("default_range");
    }
}
