package app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps one named feature entry of a thing's config; the JSON object is held as given, not copied.
 */
public class FeatureConfig {
    String name;
    JSONObject config;

    public FeatureConfig(String name, JSONObject config) {
        this.name = name;
        this.config = config;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return config.optString("type", "");
    }

    public String getSubType() {
        return config.optString("sub_type", "");
    }

    public String getLabel() throws JSONException {
        return config.getString("label");
    }

    /** How the feature acts on the thing, e.g. "master" for a power that drives the whole thing. */
    public String getModifier() {
        return config.optString("modifier", "");
    }

    /** The numbers listed under "values" (e.g. the speeds a fan takes), empty when there are none. */
    public List<Integer> getValues() {
        List<Integer> values = new ArrayList<>();
        JSONArray array = config.optJSONArray("values");
        for (int i = 0; array != null && i < array.length(); i++) {
            values.add(array.optInt(i));
        }
        return values;
    }
}
