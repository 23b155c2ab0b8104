/*
 * Reads a fan speed entry on demand. getData and getOptions return the same data object, and
 * getRange and getCapability return the same data.values object. getValues instead lists numbers
 * from a top-level "values" array.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A "fanSpeed" feature of a thing's config: its key and its JSON entry, held as given and read on each call.
 */
public class FanSpeedCapability {
    private final String key;
    private final JSONObject config;

    public FanSpeedCapability(String key, JSONObject config) {
        this.key = key;
        this.config = config;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return key;
    }

    public JSONObject getConfig() {
        return config;
    }

    /**
     * Throws JSONException when the entry has no "data" object.
     */
    public JSONObject getData() throws JSONException {
        return config.getJSONObject("data");
    }

    /** The "min"/"max" object under data.values. */
    public JSONObject getRange() throws JSONException {
        return config.getJSONObject("data").getJSONObject("values");
    }

    /** The "min"/"max" the device accepts. */
    public JSONObject getCapability() throws JSONException {
        return getRange();
    }

    public JSONObject getOptions() throws JSONException {
        return config.getJSONObject("data");
    }

    /** The numbers listed under "values" (e.g. the speeds a fan takes), empty when there are none. */
    public List<Integer> getValues() {
        List<Integer> values = new ArrayList<>();
        // A missing key, or one that is not an array, leaves array null, and the list is returned
        // empty.
        JSONArray array = config.optJSONArray("values");
        for (int i = 0; array != null && i < array.length(); i++) {
            values.add(array.optInt(i));
        }
        return values;
    }
}
