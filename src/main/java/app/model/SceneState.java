/*
 * Holds one colour step of a scene, with an RGB colour, a colour temperature and a brightness read
 * from JSON with defaults 0, 0 and 100. It serialises two ways, toJson with full key names and
 * toCompactJson with short keys, and both leave out an RGB of 0 or -1.
 */
package app.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class SceneState {
    private int brightness;
    private int colorRGB;
    private int colorTemp;

    public SceneState(JSONObject json) {
        this.colorRGB = json.optInt("colorRGB", 0);
        this.colorTemp = json.optInt("colorTemp", 0);
        this.brightness = json.optInt("brightness", 100);
    }

    public int getBrightness() {
        return this.brightness;
    }

    public int getColorRGB() {
        return this.colorRGB;
    }

    public JSONObject toCompactJson() {
        JSONObject json = new JSONObject();
        try {
            if (this.colorTemp != 0) {
                json.put("colorTemp", this.colorTemp);
            }
            // An RGB of 0 or -1 counts as no colour and is omitted.
            if (!(this.colorRGB == 0 || this.colorRGB == -1)) {
                json.put("color", this.colorRGB);
            }
            // Unlike toJson, brightness here depends only on itself being nonzero and goes under
            // the short key "i".
            if (this.brightness != 0) {
                json.put("i", this.brightness);
            }
        } catch (JSONException e) {
            Log.d("SceneState", e.toString());
        }
        return json;
    }

    public int getColorTemp() {
        return this.colorTemp;
    }

    public void setBrightness(int i) {
        this.brightness = i;
    }

    public void setColorRGB(int i) {
        this.colorRGB = i;
    }

    public void setColorTemp(int i) {
        this.colorTemp = i;
    }


    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            if (this.colorTemp != 0) {
                json.put("colorTemp", this.colorTemp);
            }
            if (!(this.colorRGB == 0 || this.colorRGB == -1)) {
                json.put("colorRGB", this.colorRGB);
            }
            int i = this.colorTemp;
            // With neither a temperature nor a colour set, it returns before brightness, so such a
            // step serialises to {} and LedScene.toJson drops it.
            if (i == 0) {
                int rgb = this.colorRGB;
                if (rgb == 0 || rgb == -1) {
                    return json;
                }
            }
            json.put("brightness", this.brightness);
        } catch (JSONException e) {
            Log.d("SceneState", e.toString());
        }
        return json;
    }
}
