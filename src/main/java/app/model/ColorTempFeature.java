/*
 * Keeps a colour-temperature feature's key, offered as the id too, and reads its data object only
 * when getSettings is called.
 */
package app.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A "colorTemp" feature of a thing's config: its key and its JSON entry, held as given and read
 * on each call. Its settings ("data") hold the device's "min" and "max" in Kelvin.
 */
public class ColorTempFeature {
    private final String key;
    private final JSONObject config;

    public ColorTempFeature(String key, JSONObject config) {
        this.key = key;
        this.config = config;
    }

    public String getKey() {
        return key;
    }

    public String getId() {
        return key;
    }

    /**
     * Throws JSONException when the entry has no "data" object.
     */
    public JSONObject getSettings() throws JSONException {
        return config.getJSONObject("data");
    }
}
