/*
 * Holds one thing's settings as a JSON string, plus a timestamp kept as text, built from a device
 * settings object with "settings" and "ts" keys. toJson and toJsonWithValue rebuild JSON in two
 * shapes, and mergeSettings overlays new keys onto the stored settings.
 */
package com.galvoza.db.dbModels;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsRecord {
    public String thingId;

    private String settingsJson;
    private String timestampText;

    public SettingsRecord() {
    }

    /**
     * A null input is treated as empty and leaves both fields null. For example,
     * {"settings":{"on":true},"ts":42} stores settingsJson {"on":true} and timestampText "42". A
     * "ts" that is not a number becomes "0" through optLong's default.
     */
    public SettingsRecord(String thingId, JSONObject deviceSettings) {
        this.thingId = thingId;
        if (deviceSettings == null)
            deviceSettings = new JSONObject();
        JSONObject settingsObject = deviceSettings.optJSONObject("settings");
        if (settingsObject != null)
            settingsJson = settingsObject.toString();
        if (deviceSettings.has("ts"))
            this.timestampText = String.valueOf(deviceSettings.optLong("ts", 0L));

    }

    public String getSettingsJson() {
        return settingsJson;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject jsonRequest = new JSONObject();
        // The settings key is always written, as an empty object when none is stored, and ts is 0
        // when no timestamp is stored.
        if (settingsJson != null) {
            jsonRequest.put("settings", new JSONObject(settingsJson));
        } else {
            jsonRequest.put("settings", new JSONObject());
        }
        jsonRequest.put("ts", getTimestamp());

        return jsonRequest;
    }

    public long getTimestamp() {
        if (this.timestampText != null && !this.timestampText.isEmpty())
            return Long.parseLong(this.timestampText);
        else
            return 0L;
    }

    public String getTimestampText() {
        return timestampText;
    }

    public void setSettingsJson(String settingsJson) {
        this.settingsJson = settingsJson;
    }

    public void setTimestampText(String timestampText) {
        this.timestampText = timestampText;
    }

    /**
     * Produces {"settings":{"value":{...},"ts":n}}. With no stored settings the result is
     * {"settings":{}}, with no timestamp at all.
     */
    public JSONObject toJsonWithValue() throws JSONException {
        JSONObject jsonRequest = new JSONObject();
        if (settingsJson != null) {
            JSONObject valueObject = new JSONObject();
            valueObject.put("value", new JSONObject(settingsJson));
            valueObject.put("ts", getTimestamp());
            jsonRequest.put("settings", valueObject);
        } else {
            jsonRequest.put("settings", new JSONObject());
        }

        return jsonRequest;
    }

    // Copies the given keys over the stored settings and updates the timestamp
    public void mergeSettings(JSONObject settings, long timestamp) throws JSONException {
        JSONObject deviceSettingsObject = null;
        if (settingsJson != null)
            deviceSettingsObject = new JSONObject(settingsJson);
        if (deviceSettingsObject == null)
            deviceSettingsObject = new JSONObject();
        // Only top-level keys are overlaid, so a nested object is replaced whole. For example,
        // stored {"a":1,"b":2} merged with {"b":3,"c":4} gives {"a":1,"b":3,"c":4}.
        Iterator<String> iterator = settings.keys();
        while (iterator.hasNext()) {
            String keyStr = iterator.next();
            deviceSettingsObject.put(keyStr, settings.get(keyStr));
        }
        this.setSettingsJson(deviceSettingsObject.toString());
        // The timestamp is taken as given, with no comparison against the stored one.
        this.timestampText = String.valueOf(timestamp);
    }
}
