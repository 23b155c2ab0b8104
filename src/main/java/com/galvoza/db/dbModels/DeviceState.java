package com.galvoza.db.dbModels;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceState {

    public String deviceUdid;

    public String settingsJson;

    public String dataJson;

    public String alertsJson;

    public String raw;

    public String timestamp;

    public boolean connected;

    public String connectionTimestamp;

    public DeviceState() {

    }
    /**
     * Parts missing from state leave their fields null. Timestamps are stored as strings, and a
     * missing ts becomes "0".
     */
    public DeviceState(String u,JSONObject state,JSONObject connection) {
        deviceUdid = u;
        if (state != null) {
            JSONObject settings = state.optJSONObject("settings");
            if (settings != null) {
                settingsJson = settings.toString();
            }
            JSONObject data = state.optJSONObject("data");
            if (data != null) {
                dataJson = data.toString();
            }
            JSONArray alerts = state.optJSONArray("alerts");
            if (alerts != null) {
                alertsJson = alerts.toString();
            }
            raw = state.optString("raw","");
            timestamp = String.valueOf(state.optLong("ts", 0));
        }
        // A null connection leaves connected false and connectionTimestamp null.
        if (connection != null) {
            connected = connection.optBoolean("connected", false);
            connectionTimestamp = String.valueOf(connection.optLong("ts", 0));
        }
    }

    /**
     * Empty objects give timestamps of "0", a disconnected state and an empty raw.
     */
    public static DeviceState create(String u) throws JSONException {
        return new DeviceState(u,new JSONObject(),new JSONObject());
    }

    public String getAlertsJson() {
        return alertsJson;
    }

    /**
     * A null dataJson yields an empty object. Malformed JSON is rethrown unchecked.
     */
    public JSONObject getDataJson() {
        try {
            if (dataJson != null) {
                return new JSONObject(dataJson);
            }
            return new JSONObject();
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * A non-numeric stored value throws NumberFormatException.
     */
    public long getConnectionTimestamp() {
        if (connectionTimestamp != null && !connectionTimestamp.isEmpty()) {
            return Long.parseLong(connectionTimestamp);
        }
        return 0;
    }

    public long getTimestamp() {
        if (timestamp == null || timestamp.isEmpty()) {
            return 0;
        }
        return Long.parseLong(timestamp);
    }

    public String getRaw() {
        return raw;
    }

    public JSONObject getSettingsJson() {
        try {
            if (settingsJson != null) {
                return new JSONObject(settingsJson);
            }
            return new JSONObject();
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }

    }

    /**
     * The reported settings, or null when none are stored. Unlike getSettingsJson, this throws
     * nothing checked; malformed JSON is rethrown unchecked.
     */
    public JSONObject getState() {
        try {
            return settingsJson != null ? new JSONObject(settingsJson) : null;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Produces {"state": {...}, "connection": {...}}, with empty objects or arrays for missing
     * parts. Both ts values are written as strings. A null connectionTimestamp makes org.json drop
     * the "ts" key.
     */
    public JSONObject toJson() {
        try {
            JSONObject result = new JSONObject();
            if (settingsJson != null && !settingsJson.isEmpty()) {
                result.put("settings", new JSONObject(settingsJson));
            } else {
                result.put("settings", new JSONObject());
            }

            if (dataJson != null && !dataJson.isEmpty()) {
                result.put("data", new JSONObject(dataJson));
            } else {
                result.put("data", new JSONObject());
            }

            if (alertsJson != null && !alertsJson.isEmpty()) {
                result.put("alerts", new JSONArray(alertsJson));
            } else {
                result.put("alerts", new JSONArray());
            }

            if (raw != null) {
                result.put("raw", raw);
            } else {
                result.put("raw","");
            }
            result.put("ts", timestamp);
            JSONObject connectionJson = new JSONObject();
            connectionJson.put("connected", connected);
            connectionJson.put("ts", connectionTimestamp);

            JSONObject stateJson = new JSONObject();
            stateJson.put("state", result);
            stateJson.put("connection",connectionJson);
            return stateJson;
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    public void setConnectionFromJson(JSONObject connection) {
        // Unlike the constructor, a missing "connected" key here counts as connected.
        connected = connection.optBoolean("connected", true);
        connectionTimestamp = String.valueOf(connection.optLong("ts", 0));
    }

    /**
     * Merges only one level deep. When both sides hold an object under the same key, its inner
     * keys are copied over the current ones; any other value replaces the current one whole. For
     * example, {"a":{"x":1,"y":2}} merged with {"a":{"y":3}} gives {"a":{"x":1,"y":3}}. The
     * timestamp is set to ts only if the merge succeeds.
     */
    public void mergeSettings(JSONObject mergedSettings, long ts) throws JSONException {
        try {
            JSONObject settings = getSettingsJson();

            for (Iterator<String> keys = mergedSettings.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = mergedSettings.get(key);
                Object currentValue = null;
                if (settings.has(key)) {
                    currentValue = settings.get(key);
                }
                if (currentValue instanceof JSONObject && value instanceof JSONObject) {
                    for (Iterator<String> objectKeys = ((JSONObject) value).keys(); objectKeys.hasNext(); ) {
                        String objectKey = objectKeys.next();
                        ((JSONObject) currentValue).put(objectKey, ((JSONObject)value).get(objectKey));
                    }
                    settings.put(key,currentValue);
                } else {
                    settings.put(key,value);
                }

            }

            settingsJson = settings.toString();
            timestamp = String.valueOf(ts);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }

    }

    /**
     * Replaces only the settings, data and alerts that are present. raw and ts are always
     * overwritten, so an update without them resets them to "" and "0".
     */
    public void updateFromJson(JSONObject stateJson) {
        if (stateJson != null) {
            JSONObject settings = stateJson.optJSONObject("settings");
            if (settings != null) {
                settingsJson = settings.toString();
            }
            JSONObject data = stateJson.optJSONObject("data");
            if (data != null) {
                dataJson = data.toString();
            }
            JSONArray alerts = stateJson.optJSONArray("alerts");
            if (alerts != null) {
                alertsJson = alerts.toString();
            }
            raw = stateJson.optString("raw","");
            timestamp = String.valueOf(stateJson.optLong("ts", 0));
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
