package app.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A "scenes" feature: the scene options and their labels of a thing's config: its key and its JSON entry, held as given and read on each call.
 */
public class ControllerComponent {
    private final String key;
    private final JSONObject config;

    public ControllerComponent(String key, JSONObject config) {
        this.key = key;
        this.config = config;
    }

    public String getLabel() throws JSONException {
        return config.getString("label");
    }

    public JSONArray getOptions() throws JSONException {
        return config.getJSONObject("data").getJSONArray("values");
    }

    public JSONObject getLabels() throws JSONException {
        return config.getJSONObject("data").getJSONObject("labels");
    }
}
