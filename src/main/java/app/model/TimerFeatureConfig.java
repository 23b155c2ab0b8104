/*
 * Wraps a named timer feature's JSON config and gives its label, its optional data object and its
 * name, which getTimerKey also returns.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

public class TimerFeatureConfig {
    String name;
    JSONObject config;

    public TimerFeatureConfig(String name, JSONObject config) {
        this.name = name;
        this.config = config;
    }

    public String getLabel() throws JSONException {
        try {
            // A missing "label" makes getString throw JSONException, which sneakyThrow passes on
            // as is.
            return config.getString("label");
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public String getName() {
        return name;
    }

    public JSONObject getData() throws JSONException {
        // Returns null when "data" is absent or not an object.
        return config.optJSONObject("data");
    }

    @Override
    public String toString() {
        return "FeatureConfigTimer{name='" + this.name + "', config=" + this.config.toString() + "}";
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public String getTimerKey() {
        return name;
    }
}
