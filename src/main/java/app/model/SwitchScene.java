/*
 * Holds a named switch scene with a label, which falls back to a given default, and a JSON state
 * object, and writes both back with toJson.
 */
package app.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SwitchScene {
    private String label;

    private String name;
    private JSONObject state;

    public SwitchScene(String name, String defaultLabel, JSONObject json) {
        this.name = name;
        this.label = json.optString("label", defaultLabel);
        this.state = json.optJSONObject("state");
        // A missing or non-object "state" becomes an empty object, so getState returns non-null
        // right after construction.
        if (this.state == null) {
            this.state = new JSONObject();
        }
    }

    public String getLabel() {
        return this.label;
    }

    public JSONObject getState() {
        return this.state;
    }

    public String getName() {
        return this.name;
    }

    public void setLabel(String str) {
        this.label = str;
    }

    public void setState(JSONObject state) {
        this.state = state;
    }


    /**
     * The name is not written; only state and label go into the output.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("state", this.state);
            json.put("label", this.label);
        } catch (JSONException e) {
            Log.d("SwitchScene", e.toString());
        }
        return json;
    }
}
