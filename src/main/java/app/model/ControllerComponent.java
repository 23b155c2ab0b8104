package app.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class ControllerComponent extends FeatureConfig {

    public ControllerComponent(String name, JSONObject config) {
        super(name, config);
    }

    /** The scenes the controller lists under data.values. */
    public JSONArray getScenes() {
        return getData().optJSONArray("values");
    }

    /** Scene key to label, under data.labels. */
    public JSONObject getSceneLabels() {
        return getData().optJSONObject("labels");
    }

    public JSONObject getSettings() {
        return getSceneLabels();
    }
}
