/*
 * Models an LED scene read from JSON, holding a flash mode, a speed, a label and a list of
 * SceneState steps, and writes it back with toJson. Speed is kept raw but edited as a percentage,
 * and steps that serialise to an empty object are left out of the output.
 */
package app.model;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LedScene {
    private int flash;
    private String label;
    private List<SceneState> states;
    private int speed;
    private String value;

    public LedScene(String value, String defaultLabel, JSONObject json) {
        this.value = value;
        this.flash = json.optInt("flash", 0);
        this.speed = json.optInt("speed", 1000);
        this.label = json.optString("label", defaultLabel);
        this.states = new ArrayList<>();
        // If "states" is absent, optJSONArray returns null and the list stays empty.
        JSONArray statesArray = json.optJSONArray("states");
        for (int i = 0; statesArray != null && i < statesArray.length(); i++) {
            // Adding is allowed while the size is still 8, so at most nine steps are kept; a step
            // that fails to parse is logged and skipped.
            if (this.states.size() <= 8) {
                try {
                    this.states.add(new SceneState(statesArray.getJSONObject(i)));
                } catch (JSONException e) {
                    Log.w("LEDScene", e.toString());
                }
            }
        }
    }

    public int getFlash() {
        return this.flash;
    }

    public int getSpeed() {
        return this.speed;
    }

    public int getSpeedPercent() {
        // Maps speed 500 to 0 and 5000 to 100 with integer division; the default 1000 gives 50000
        // / 4500 = 11.
        return ((this.speed - 500) * 100) / 4500;
    }

    public String getLabel() {
        return this.label;
    }

    public List<SceneState> getStates() {
        return this.states;
    }

    public String getValue() {
        return this.value;
    }

    public void setFlash(int i) {
        this.flash = i;
    }

    public void setSpeedPercent(int i) {
        // Inverse of getSpeedPercent but not exact: 11 gives 495 + 500 = 995, not the original
        // 1000.
        this.speed = (((i * 4500) / 100) + 500);
    }

    public void setLabel(String str) {
        this.label = str;
    }

    public void setStates(List<SceneState> list) {
        this.states = list;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("flash", this.flash);
            json.put("value", this.value);
            // Speed is written only when flash is nonzero.
            if (this.flash != 0) {
                json.put("speed", this.speed);
            }
            JSONArray statesArray = new JSONArray();
            for (SceneState sceneState : this.states) {
                // Skips steps whose toJson is empty, meaning no colour temperature and an RGB of 0
                // or -1.
                if (!sceneState.toJson().toString().equalsIgnoreCase("{}")) {
                    statesArray.put(sceneState.toJson());
                }
            }
            json.put("states", statesArray);
            json.put("label", this.label);
        } catch (JSONException e) {
            Log.d("LEDScene", e.toString());
        }
        return json;
    }
}
