/*
 * Holds a function's name, a display label and a JSON array of states read from a config object,
 * and writes the label and states back out with toJson.
 */
package app.ac.dashboard;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FunctionInfo {
    private String name;
    private String label;
    private JSONArray states;

    private static final String TAG = "y";

    /**
     * The label comes from the JSON "label" key, falling back to the argument. A missing or
     * non-array "states" becomes an empty array.
     */
    public FunctionInfo(String name, String label, JSONObject json) {
        this.name = name;

        this.label = json.optString("label", label);

        states = json.optJSONArray("states");
        if (states==null) {
            states = new JSONArray();
        }
    }

    public String getLabel() {
        return label;
    }

    public JSONArray getStates() {
        return states;
    }

    public String getName() {
        return name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setStates(JSONArray states) {
        this.states = states;
    }

    /**
     * Leaves the name out; only "states" and "label" are written.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("states", states);
            json.put("label", label);
        } catch (JSONException e) {
            Log.d(TAG, e.toString());
        }
        return json;
    }
}
