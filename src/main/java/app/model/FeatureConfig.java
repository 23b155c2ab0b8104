package app.model;

import org.json.JSONArray;
import java.util.ArrayList;
import java.util.List;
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

    /** The state key this feature is reported and set under: its name in the config. */
    public String getKey() {
        return name;
    }

    public JSONObject getConfig() {
        return config;
    }

    public JSONObject getData() {
        return config.optJSONObject("data");
    }

    /** The "min"/"max" object under data.values. */
    public JSONObject getRange() {
        return getData().optJSONObject("values");
    }

    /** The listed setting values, or null when the config lists none. */
    public List<Integer> getValues() {
        JSONArray values = config.optJSONArray("values");
        if (values == null) return null;
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < values.length(); i++) list.add(values.optInt(i));
        return list;
    }
}
