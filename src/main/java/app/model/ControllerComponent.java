/*
 * Reads a scene controller entry on demand. getItems, getScenes and getOptions return the same
 * data.values array. getValues, getLabels, getSceneLabels and getSettings all return the same
 * data.labels object.
 */
package app.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A scene controller feature ("scenes", "scene-controller") of a thing's config: the scenes under
 * data.values and their labels under data.labels.
 */
public class ControllerComponent {
    String name;
    JSONObject config;

    public ControllerComponent(String name, JSONObject config) {
        this.name = name;
        this.config = config;
    }

    /**
     * Throws JSONException when the entry has no "label".
     */
    public String getLabel() throws JSONException {
        return config.getString("label");
    }

    /** The scenes, under data.values. */
    public JSONArray getItems() {
        // Without "data", optJSONObject returns null and this call throws NullPointerException.
        // With "data" present but no array, it returns null.
        return config.optJSONObject("data").optJSONArray("values");
    }

    public JSONArray getScenes() {
        return getItems();
    }

    public JSONArray getOptions() {
        return getItems();
    }

    /** Scene key to label, under data.labels. */
    public JSONObject getValues() {
        return config.optJSONObject("data").optJSONObject("labels");
    }

    public JSONObject getLabels() {
        return getValues();
    }

    public JSONObject getSceneLabels() {
        return getValues();
    }

    public JSONObject getSettings() {
        return getValues();
    }
}
