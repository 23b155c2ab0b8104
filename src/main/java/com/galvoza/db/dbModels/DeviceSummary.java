/*
 * Holds a summary of one device parsed from a JSON object: id, name, numeric type, optional model,
 * room and mesh ids, and a config object kept as a string. getConfig parses that string on demand,
 * and hasPowerComponent scans the parsed config for a component whose FeatureConfig type is power.
 */
package com.galvoza.db.dbModels;

import java.util.Iterator;

import app.model.FeatureConfig;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSummary {
    private String deviceId;

    private int type;

    private String name;

    private String roomId;

    private String modelId;

    /**
     * Serialized config. It is "" when the source had no config object, which getConfig treats as
     * empty.
     */
    private String configJson;

    private String meshId;

    public DeviceSummary() {

    }
    /**
     * id and name use optString, so a missing key gives "" rather than null.
     */
    public DeviceSummary(JSONObject data) {
        deviceId = data.optString("id");
        name = data.optString("name");
        type = data.optInt("type");
        // isNull is true for a missing key or a JSON null, so these ids stay null instead of
        // taking optString's fallback text.
        if (!data.isNull("model_id")) {
            modelId = data.optString("model_id");
        }
        if (!data.isNull("room_id")) {
            roomId = data.optString("room_id");
        }
        JSONObject config = data.optJSONObject("config");
        if (config != null) {
            configJson = config.toString();
        } else {
            configJson = "";
        }

        if (!data.isNull("mesh_id")) {
            meshId = data.optString("mesh_id");
        }
    }

    public String getConfigJson() {
        return configJson;
    }

    /**
     * Never returns null: unset, empty or malformed config all give a new empty object. Each call
     * parses a fresh copy.
     */
    public JSONObject getConfig() {
        if (configJson != null && !configJson.isEmpty()) {
            try {
                return new JSONObject(configJson);
            } catch (JSONException e) {
                return new JSONObject();
            }
        }
        return new JSONObject();
    }

    public String getId() {
        return deviceId;
    }

    public String getMeshId() {
        return meshId;
    }

    public String getModelId() {
        return modelId;
    }

    public String getName() {
        return name;
    }

    public String getRoomId() {
        return roomId;
    }

    public int getType() {
        return type;
    }

    /**
     * Appends the numeric type, e.g. type 3 gives "ic_thing_dark_3".
     */
    public String getIconName() {
        return "ic_thing_dark_" + type;
    }

    /**
     * Same scan as in Device. The first top-level value that is not an object ends the scan with
     * false.
     */
    public boolean hasPowerComponent() {
        JSONObject config = getConfig();
        if (config == null) {
            return false;
        }
        // Each top-level key names a component whose value must be an object. Keys come in the
        // JSONObject's iteration order, so whether a non-object value stops the scan before a
        // power component is reached depends on that order.
        Iterator<String> componentNames = config.keys();
        while(componentNames.hasNext()) {
            String componentName = componentNames.next();
            try {
                FeatureConfig componentFeatureConfig = new FeatureConfig(componentName, config.getJSONObject(componentName));
                // Matches "power" in any letter case, so "Power" also counts.
                if (componentFeatureConfig.getType().equalsIgnoreCase("power")) {
                    return true;
                }
            } catch (JSONException e) {
                return false;
            }
        }
        return false;
    }

    public void setConfigJson(String configJson) {
        this.configJson = configJson;
    }

    public void setId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setMeshId(String meshId) {
        this.meshId = meshId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public void setType(int type) {
        this.type = type;
    }
}
