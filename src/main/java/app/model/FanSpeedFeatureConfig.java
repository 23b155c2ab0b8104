/*
 * Wraps a named fan-speed feature's JSON config and exposes its data object and the min/max object
 * under data.values, either returning null or throwing when keys are missing.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

public class FanSpeedFeatureConfig {
    String name;
    JSONObject config;

    public FanSpeedFeatureConfig(String name, JSONObject config) {
        this.name = name;
        this.config = config;
    }

    public JSONObject getData() {
        // Returns null rather than throwing when the config has no "data" object.
        return config.optJSONObject("data");
    }

    /** The "min"/"max" object under data.values. */
    public JSONObject getRange() throws JSONException {
        return config.getJSONObject("data").getJSONObject("values");
    }

    public String getName() {
        return name;
    }

    /**
     * Same lookup as getRange, but a JSONException for a missing key is rethrown unchecked, so
     * callers need no try block.
     */
    public JSONObject getValues() {
        try {
            return config.getJSONObject("data").getJSONObject("values");
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public String toString() {
        return "FeatureConfigFanSpeed{name='" + this.name + "', config=" + this.config.toString() + "}";
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Returns the same name as getName.
     */
    public String getKey() {
        return name;
    }

    /** The data object, which holds the "default" value. */
    public JSONObject getDefaults() {
        return getData();
    }
}
