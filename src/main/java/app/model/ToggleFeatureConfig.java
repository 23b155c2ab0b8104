/*
 * Wraps a named toggle feature's JSON config and exposes its name, its label and a string form for
 * logging that includes the whole config.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ToggleFeatureConfig {
    String name;
    JSONObject config;

    public ToggleFeatureConfig(String name, JSONObject config) {
        this.name = name;
        this.config = config;
    }

    public String getLabel() throws JSONException {
        try {
            // A missing "label" makes getString throw JSONException, which reaches the caller
            // unchanged through sneakyThrow.
            return config.getString("label");
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "FeatureConfigToggle{name='" + this.name + "', config=" + this.config.toString() + "}";
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
