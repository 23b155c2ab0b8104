/*
 * Models one thing as public mutable fields, filled either from a server JSON object or field by
 * field through setters, with many getters returning the same field under a second name. Static
 * helpers turn model names into numeric types, and numeric types into labels, icon names and sets
 * of compatible types. Config and user config are kept as JSON text and parsed again on every
 * read, so the returned objects are copies and changes must go back through the setters. The power
 * helpers look for power features in the config and compare their values in a settings object.
 */
package com.galvoza.db.dbModels;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import app.model.FeatureConfig;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Several getters read the same field: getUdid and getThingId; getFirmware and getFirmwareVersion;
 * getCcVersion, getProtocolVersion and getCategory; getType and getModelCode; getInternetSsid and
 * getWifiSsid; getConfig and getSettings. Changing the field changes every one of these.
 */
public class Device {

    /**
     * getCompatibleTypes returns this very array for every light type it lists, including 101.
     */
    public static final int[] LED_TYPES = new int[]{1, 8, 9, 19, 101};
    /**
     * getCompatibleTypes returns this very array for types 10, 16 and 17.
     */
    public static final int[] SWITCH_TYPES = new int[]{10, 16, 17};
    /**
     * Maps a model name to a numeric type by case-insensitive substring match. The first check
     * that matches wins, so the order of the checks is part of the mapping. A null name or no
     * match returns -1.
     */
    public static int identifyType(String modelName) {
        if (modelName == null) {
            return -1;
        }
        // Lowercasing once lets every check below use lowercase literals; e.g. "Smart-FAN" becomes
        // "smart-fan" and gives 5.
        modelName = modelName.toLowerCase();
        // "ledstrip" is tested before "led" because every strip name also contains "led". Swapping
        // the two would report strips as 1. For example, "RGB-LEDStrip" gives 19.
        if (modelName.contains("ledstrip")) {
            return 19;
        }
        if (modelName.contains("led")) {
            return 1;
        }
        if (modelName.contains("cooler")) {
            return 2;
        }
        // "ac" is a bare substring test too, so any name that reaches it with those two letters
        // gives 4, e.g. "Smart-AC".
        if (modelName.contains("ac")) {
            return 4;
        }
        if (modelName.contains("fan")) {
            return 5;
        }
        if (modelName.contains("plug")) {
            return 6;
        }
        if (modelName.contains("downlight")) {
            return 8;
        }
        if (modelName.contains("tubelight") || modelName.contains("batten")) {
            return 9;
        }
        // Any name containing "switch" gives 10 here, so the checks below never see it.
        if (modelName.contains("switchset") || modelName.contains("switch set") || modelName.contains("switch")) {
            return 10;
        }
        if (modelName.contains("powerstrip")) {
            return 12;
        }
        if (modelName.contains("chimney")) {
            return 11;
        }
        if (modelName.contains("battery")) {
            return 15;
        }
        if (modelName.contains("geyser") || modelName.contains("gysr")) {
            return 13;
        }
        // "doorlock" and "doorbell" are tested before "door" for the same reason: a lock or bell
        // name also contains "door" and would otherwise give 18.
        if (modelName.contains("doorlock")) {
            return 23;
        }
        if (modelName.contains("doorbell")) {
            return 25;
        }
        if (modelName.contains("door")) {
            return 18;
        }
        if (modelName.contains("curtain")) {
            return 20;
        }

        if (modelName.contains("magic") || modelName.contains("mgc")) {
            return 101;
        }
        if (modelName.contains("heater")) {
            return 21;
        }
        // Dimmer names get the same type, 10, as switches.
        if (modelName.contains("dim")) {
            return 10;
        }
        if (modelName.contains("blaster")) {
            return 99;
        }
        // "ro" is a bare substring test, so any name containing those two letters that reaches
        // this point gives 24.
        if (modelName.contains("water") || modelName.contains("ro") || modelName.startsWith("uc")) {
            return 24;
        }
        if (modelName.contains("scene")) {
            return 26;
        }
        // Example: "APM-01" contains none of the earlier words and gives 7.
        if (modelName.contains("air") || modelName.contains("apm") || modelName.contains("apure")) {
            return 7;
        }
        if (modelName.contains("frz")) {
            return 27;
        }
        // Example: "INV-3KVA" reaches this point and gives 3.
        if (modelName.contains("inverter") || modelName.contains("inv")) {
            return 3;
        }
        // Example: "Sensor-01" matches no check and gives -1.
        return -1;
    }

    /**
     * Needs both the type and the sub-type to match, and the sub-type comparison ignores case.
     * Types without variants are declared with "" as their sub-type, so callers must pass "" for
     * them. A null sub-type matches nothing and gives "Device".
     */
    public static String labelFor(int type, String subType) {
        // Scans the enum in declaration order and returns the first match. Example: (1, "CCT")
        // gives "CCT Bulb", (5, "") gives "Fan", and (5, "std") gives "Device", because FAN's
        // sub-type is "".
        for (DeviceType dt : DeviceType.values()) {
            if (dt.getType() == type && dt.getSubType().equalsIgnoreCase(subType)) {
                return dt.getLabel();
            }
        }
        return "Device";
    }

    /**
     * Lists the types that can be handled together with the given one. Light types share LED_TYPES
     * and switch types share SWITCH_TYPES. Those shared arrays are returned as they are, so a
     * caller that writes into the result changes them for every later call. Unknown types give
     * null, so callers must check for it.
     */
    public static int[] getCompatibleTypes(int type) {
        switch (type) {
            case 4:
                // Single-type results are new arrays on every call, so writing into them affects
                // nothing else.
                return new int[]{4};
            case 9:
            case 1:
            case 8:
            case 19:
            case 101:
                return LED_TYPES;
            case 6:
                return new int[]{6};
            case 2:
                return new int[]{2};
            case 5:
                return new int[]{5};

            case 24:
                return new int[]{24};

            case 7:
                return new int[]{7};
            case 16:
            case 17:
            case 10:
                return SWITCH_TYPES;
            case 12:
                return new int[]{12};
            case 14:
                return new int[]{14};
            case 15:
                return new int[]{15};
            case 13:
                return new int[]{13};
            case 11:
                return new int[]{11};
            case 18:
                return new int[]{18};
            case 23:
                return new int[]{23};
            case 25:
                return new int[]{25};
            case 99:
                return new int[]{99};
            case 26:
                return new int[]{26};
            case 21:
                return new int[]{21};
            case 20:
                return new int[]{20};
            // This covers -1 from identifyType and the types 3 and 27, which have no case here.
            default:
                return null;
        }
    }

    /**
     * Keeps the enum declaration order.
     */
    public static List<DeviceType> getSupportedTypes() {
        // A new list on every call. As declared, every DeviceType is supported, so the list holds
        // all of them.
        List<DeviceType> deviceTypes = new ArrayList<>();
        for (DeviceType dt : DeviceType.values()) {
            if (dt.isSupported()) {
                deviceTypes.add(dt);
            }
        }
        return deviceTypes;
    }

    /**
     * Builds a resource name from the type alone, e.g. type 5 gives "ic_thing_dark_5".
     */
    public static String iconFor(int type) {
        // Gives the same string as getIconName on a device of that type.
        return "ic_thing_dark_" + type;
    }

    /**
     * The only final field. It identifies the thing, is returned by getUdid and getThingId, and is
     * what MeshIdComparator parses.
     */
    public final String udid;

    public String name;
    public String uat;
    /**
     * The text of the user_config object, or "" when the JSON constructor found none;
     * getUserConfigJson reads it back.
     */
    public String userConfigJson;
    /**
     * The JSON constructor sets 0; only setTimestamp changes it afterwards.
     */
    public long timestamp;
    public String meshId;
    public String roomId;
    public String hardwareId;
    public int type;
    public String ssid;
    public String password;
    public String firmware;
    public String firmwareLibVersion;
    public String ccVersion;
    public String modelId;
    public String modelName;
    /**
     * The text of the config object, or "" when it is absent; getConfig parses it on every call.
     */
    public String configJson;
    public String configVersion;
    /**
     * Not read from JSON: it stays null until setState, and isCloudConnected treats null as not
     * connected.
     */
    public DeviceState state;
    /**
     * isOta and isUpdateAvailable both return this.
     */
    public boolean ota;
    /**
     * isPrimaryUser and isOwner both return this.
     */
    public boolean primaryUser;
    /**
     * isAdmin and hasAdminAccess both return this.
     */
    public boolean admin;
    public boolean virtual;
    /**
     * null for a real device without internet_info and "" when internet_info has no ssid;
     * hasInternetInfo counts neither.
     */
    public String internetSsid;
    public boolean bridge;
    public boolean meshSupported;
    /**
     * isApHidden and isHiddenNetwork both return this.
     */
    public boolean apHidden;
    public boolean groupUdpBroadcastSupported;
    public boolean groupTopicSupported;
    /**
     * Set only through setOwner; neither constructor touches it.
     */
    public String owner;

    /**
     * Every other field keeps its Java default. Unlike with the JSON constructor, apHidden is
     * false here, and strings such as name, ssid and configJson are null.
     */
    public Device(String udid) {
        this.udid = udid;
    }
    /**
     * Throws JSONException unchecked if udid, hardware_id, type, password or f_lib_ver is missing,
     * or if neither firmware nor f_ver is present. All other keys fall back to defaults.
     */
    public Device(JSONObject data) {
        try {
            // Required keys are read with get and throw when missing; optional keys use opt with a
            // default.
            udid = data.getString("udid");
            userConfigJson = "";
            hardwareId = data.getString("hardware_id");
            type = data.getInt("type");
            // A missing ssid gives "". getModelName cannot split that, so it falls back to the
            // type's default label.
            ssid = data.optString("ssid","");
            password = data.getString("password");
            // "firmware" takes precedence when both firmware keys are present.
            if (data.has("firmware")) {
                firmware = data.getString("firmware");
            } else {
                firmware = data.getString("f_ver");
            }
            firmwareLibVersion = data.getString("f_lib_ver");
            // ccVersion, which getCategory also returns, defaults to "0" when f_cc_ver is absent.
            ccVersion = data.optString("f_cc_ver","0");
            modelId = data.optString("model_id","");
            modelName = data.optString("model","");
            // isNull is true both for an absent key and for a JSON null, so either case leaves
            // meshId null.
            if (data.isNull("mesh_id")) {
                meshId = null;
            } else {
                meshId = data.getString("mesh_id");
            }
            // Name and uat come from user_config when it is an object, otherwise from the top
            // level. In the second case userConfigJson stays "".
            JSONObject userConfig = data.optJSONObject("user_config");
            if (userConfig != null) {
                name = userConfig.optString("name","");
                uat = userConfig.optString("uat","");
                // The whole object is kept as text, so keys other than name and uat stay available
                // through getUserConfigJson.
                userConfigJson = userConfig.toString();
            } else {
                name = data.optString("name","");
                uat = data.optString("uat","");
            }
            JSONObject config = data.optJSONObject("config");
            if (config != null) {
                // A config that is present but not an object, such as a string, is treated like a
                // missing one and gives "".
                configJson = config.toString();
            } else {
                configJson = "";
            }
            configVersion = data.optString("config_ver","0");
            ota = data.optBoolean("ota",false);
            // With no default given, a missing key reads as false.
            primaryUser = data.optBoolean("is_primary_user");
            admin = data.optBoolean("is_admin");
            virtual = data.optBoolean("is_virtual", false);
            // Read from the camel-case key "roomId", unlike the snake-case keys around it.
            roomId = data.optString("roomId", "");
            groupTopicSupported = data.optBoolean("group_topic_supported", false);
            groupUdpBroadcastSupported = data.optBoolean("group_udp_broadcast_supported", false);
            // Virtual devices always get a fixed SSID. Real devices without internet_info keep
            // internetSsid null, so hasInternetInfo returns false for them.
            if (virtual) {
                internetSsid = "the_matrix";
            } else if (data.has("internet_info")) {
                // An internet_info that is not an object throws here, and the whole constructor
                // fails.
                JSONObject inetInfo = data.getJSONObject("internet_info");
                internetSsid = inetInfo.optString("ssid","");
            }
            bridge = data.optBoolean("is_bridge", false);
            meshSupported = data.optBoolean("mesh_supported", false);
            // Unlike the other flags, apHidden defaults to true when the key is absent.
            apHidden = data.optBoolean("is_ap_hidden", true);
            timestamp = 0;
        } catch (JSONException e) {
            // Writing throw before the call tells the compiler this path ends, so the final udid
            // counts as assigned; sneakyThrow throws before it could return.
            throw sneakyThrow(e);
        }
    }

    public String getUat() {
        return uat;
    }

    /**
     * A userConfigJson that is empty or unparsable yields an empty object rather than an
     * exception.
     */
    public JSONObject getUserConfigJson() {
        try {
            // Parsed afresh on every call, so edits to the returned object are lost unless they
            // are passed back through setUserConfig.
            return new JSONObject(userConfigJson);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public String getInternetSsid() {
        return internetSsid;
    }

    /**
     * Scans the top-level config keys for a feature of type "power". The first key whose value is
     * not an object ends the scan with false, even if a later key would match.
     */
    public boolean hasPowerComponent() {
        JSONObject config = getConfig();
        if (config == null) {
            return false;
        }
        Iterator<String> componentNames = config.keys();
        while(componentNames.hasNext()) {
            String componentName = componentNames.next();
            try {
                FeatureConfig componentFeatureConfig = new FeatureConfig(componentName, config.getJSONObject(componentName));
                if (componentFeatureConfig.getType().equalsIgnoreCase("power")) {
                    return true;
                }
            } catch (JSONException e) {
                return false;
            }
        }
        return false;
    }

    public boolean hasInternetInfo() {
        if (virtual) {
            // A virtual device counts as having internet info even if internetSsid was later
            // cleared through setInternetSsid.
            return true;
        }
        return internetSsid != null && !internetSsid.isEmpty();
    }

    public boolean isAdmin() {
        return admin;
    }

    public boolean isApHidden() {
        return apHidden;
    }

    public boolean isBridge() {
        return bridge;
    }

    public boolean isGroupUdpBroadcastSupported() {
        return groupUdpBroadcastSupported;
    }

    public boolean isGroupTopicSupported() {
        return groupTopicSupported;
    }

    /**
     * Only the first power feature found decides the result, and org.json does not guarantee key
     * order. The result is true only if that feature's sub-type is "master".
     */
    public boolean hasMasterPower() {
        JSONObject config = getConfig();
        if (config == null) {
            return false;
        }
        Iterator<String> componentNames = config.keys();
        while(componentNames.hasNext()) {
            String componentName = componentNames.next();
            try {
                FeatureConfig componentFeatureConfig = new FeatureConfig(componentName, config.getJSONObject(componentName));
                if (componentFeatureConfig.getType().equalsIgnoreCase("power")) {
                    return componentFeatureConfig.getSubType().equalsIgnoreCase("master");
                }
            } catch (JSONException e) {
                return false;
            }
        }
        return false;
    }

    public boolean isMeshSupported() {
        return meshSupported;
    }

    public boolean isOta() {
        return ota;
    }

    /**
     * Requires the mesh flag as well as a non-empty id, so a stored id alone does not count.
     */
    public boolean hasMeshId() {
        // Example: meshId "5" with meshSupported false gives false.
        return meshSupported && meshId != null && !meshId.isEmpty();
    }

    public boolean isPrimaryUser() {
        return primaryUser;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setFirmware(String firmware) {
        this.firmware = firmware;
    }

    public void setGroupUdpBroadcastSupported(boolean groupUdpBroadcastSupported) {
        this.groupUdpBroadcastSupported = groupUdpBroadcastSupported;
    }

    public void setGroupTopicSupported(boolean groupTopicSupported) {
        this.groupTopicSupported = groupTopicSupported;
    }

    public void setMeshId(String meshId) {
        this.meshId = meshId;
    }

    public void setModelId(String modelId) {
        this.modelId = modelId;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setOta(boolean ota) {
        this.ota = ota;
    }

    /**
     * These types are excluded from scheduling; every other type, including unknown ones, is
     * schedulable.
     */
    public boolean isSchedulable() {
        // Compared with isControllable: 25 is schedulable but not controllable, while 99, 13, 11
        // and 20 are controllable but not schedulable.
        return !(type == 99 || type == 18 || type == 13 || type == 11 || type == 24 || type == 26 || type == 7 || type == 27 || type == 20 || type == 3);
    }

    public void setPrimaryUser(boolean primaryUser) {
        this.primaryUser = primaryUser;
    }

    /**
     * These types are read-only; every other type, including unknown ones, is controllable.
     */
    public boolean isControllable() {
        return !(type == 18 || type == 24 || type == 26 || type == 25 || type == 7 || type == 27 || type == 3);
    }

    public void setRoomId(String roomId) {
        this.roomId = roomId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setState(DeviceState state) {
        this.state = state;
    }

    public void setConfigJson(String configJson) {
        this.configJson = configJson;
    }

    /**
     * A null config is ignored and keeps the previous JSON.
     */
    public void setConfig(JSONObject config) {
        if (config != null) {
            setConfigJson(config.toString());
        }
    }

    /**
     * Falls back to the model name plus the first four udid characters, e.g. "Fan-ab12"; a udid
     * shorter than four characters is used whole.
     */
    public String getDisplayName() {
        if (name == null || name.isEmpty()) {
            // The model part comes from getModelName. With no model name and an SSID without a
            // dash, a type 5 device with udid "ab12cd" therefore shows "Fan-ab12".
            return getModelName() + "-" + udid.substring(0, Math.min(4, udid.length()));
        }
        return name;
    }

    public String getCcVersion() {
        return ccVersion;
    }

    public void setConfigVersion(String configVersion) {
        this.configVersion = configVersion;
    }

    public String getFirmwareLibVersion() {
        return firmwareLibVersion;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getFirmware() {
        return firmware;
    }

    public void setUat(String uat) {
        this.uat = uat;
    }

    public String getHardwareId() {
        return hardwareId;
    }

    public void setUserConfigJson(String userConfigJson) {
        this.userConfigJson = userConfigJson;
    }

    // Returns the power value shared by all components, or -1 if they differ or cannot be read.
    public int getPowerValue(JSONObject settings) {
        // hasMasterPower scans the top-level config keys, while the loop below reads a
        // "components" array, so a result other than -1 needs both. A config without "components"
        // ends in the catch with -1.
        if (!hasMasterPower()) {
            return -1;
        }
        try {
            // Expected shape: {"components":[{"name":"c1","config":{"pw":{"type":"power"}}}]}. A
            // component without name or config throws and gives -1.
            JSONArray config = getConfig().getJSONArray("components");
            int master = -1;
            for (int i = 0; i < config.length(); i++) {
                String componentName = config.getJSONObject(i).getString("name");
                JSONObject componentConfig = config.getJSONObject(i).getJSONObject("config");
                String powerFeature = null;
                // Only the first power feature of each component is compared. Components without
                // one are skipped, and if no component has one, the result stays -1.
                for (Iterator<String> it = componentConfig.keys(); it.hasNext(); ) {
                    String featureName = it.next();
                    if (componentConfig.getJSONObject(featureName).optString("type","").equalsIgnoreCase("power")) {
                        powerFeature = featureName;
                        break;
                    }
                }
                if (powerFeature != null) {
                    int value;
                    // A bridge keeps its settings flat under "component.feature", e.g. "c1.pw";
                    // other devices nest them, e.g. {"c1":{"pw":1}}.
                    if (bridge) {
                        value = settings.getInt(componentName + "." + powerFeature);
                    } else {
                        value = settings.getJSONObject(componentName).getInt(powerFeature);
                    }
                    // -1 marks "no value yet", so a stored value of -1 cannot be told apart from
                    // it.
                    if (master == -1) {
                        master = value;
                    } else {
                        if (master != value) {
                            return -1;
                        }
                    }
                }
            }
            // Example: two components both at 1 give 1; values 1 and 0 return -1 inside the loop.
            return master;
        } catch (JSONException e) {
            return -1;
        }
    }

    public void setUserConfig(JSONObject userConfig) {
        // Stores the serialised text, so later edits to the passed object are not kept; a null
        // argument throws NullPointerException.
        setUserConfigJson(userConfig.toString());
    }

    public void setInternetSsid(String internetSsid) {
        this.internetSsid = internetSsid;
    }

    public String getMeshId() {
        return meshId;
    }

    public String getModelId() {
        return modelId;
    }

    /**
     * With no model name, uses the second dash-separated part of the SSID, e.g. "X-Fan-01" gives
     * "Fan". An SSID without a dash falls back to the type's default label.
     */
    public String getModelName() {
        if (modelName == null || modelName.isEmpty()) {
            try {
                return ssid.split("-")[1];
            } catch (IndexOutOfBoundsException e) {
                return getDefaultLabel(type);
            }
        }
        return modelName;
    }

    public String getPassword() {
        return password;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getSsid() {
        return ssid;
    }

    public DeviceState getState() {
        return state;
    }

    /**
     * Never returns null: an empty, null or unparsable configJson gives an empty object.
     */
    public JSONObject getConfig() {
        try {
            if (configJson != null && !configJson.isEmpty()) {
                // Parsed afresh on every call, so edits to the result are kept only if they are
                // passed to setConfig.
                return new JSONObject(configJson);
            }
            return new JSONObject();
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public String getConfigVersion() {
        return configVersion;
    }

    public int getType() {
        return type;
    }

    public String getIconName() {
        // Gives the same string as iconFor(type).
        return "ic_thing_dark_" + type;
    }

    public String getUdid() {
        return udid;
    }

    public String getName() {
        return name;
    }

    public String getThingId() {
        return udid;
    }

    public String getIcon() {
        return getIconName();
    }

    public String getFirmwareVersion() {
        return firmware;
    }

    public String getProtocolVersion() {
        return ccVersion;
    }

    public String getWifiSsid() {
        return internetSsid;
    }

    public boolean isOwner() {
        return primaryUser;
    }

    public boolean hasAdminAccess() {
        return admin;
    }

    public boolean isHiddenNetwork() {
        return apHidden;
    }

    public boolean isUpdateAvailable() {
        return ota;
    }

    public boolean isCloudConnected() {
        return state != null && state.isConnected();
    }

    /** Grouping needs a way to reach the group at once: its MQTT group topic or a LAN broadcast. */
    public boolean isGroupingSupported() {
        return groupTopicSupported || groupUdpBroadcastSupported;
    }

    /** A mesh member is grouped through its mesh. */
    public boolean isGroupingDisabled() {
        return hasMeshId();
    }

    /** The config protocol version; grouping needs "2". */
    public String getCategory() {
        return ccVersion;
    }

    public int getModelCode() {
        return type;
    }

    /** A virtual thing has no Wi-Fi of its own to edit. */
    public boolean isWifiEditRestricted() {
        return virtual;
    }

    /** A mesh member reaches the network through its mesh. */
    public boolean isWifiEditUnsupported() {
        return hasMeshId();
    }

    /** The thing's settings: its config entries, each with a "level". */
    public JSONObject getSettings() {
        return getConfig();
    }

    /**
     * A type number and sub-type together select a label. Light types appear twice, once with
     * "rgb" and once with "cct".
     */
    public enum DeviceType {
        /**
         * Order matters: labelFor returns the first match, and getSupportedTypes lists entries in
         * this order. Types 14, 15, 17, 26 and 99 have no entry, so labelFor gives "Device" for
         * them while getDefaultLabel names all but 17. For example, type 99 gives "Device" from
         * one and "IR Remote" from the other.
         */
        RGB_LED(1, "rgb", "RGB Bulb", true),
        CCT_LED(1, "cct", "CCT Bulb", true),
        RGB_STRIP(19, "rgb", "RGB Strip", true),
        CCT_STRIP(19, "cct", "CCT Strip", true),
        RGB_DOWNLIGHT(8, "rgb", "RGB Downlight", true),
        CCT_DOWNLIGHT(8, "cct", "CCT Downlight", true),
        RGB_TUBELIGHT(9, "rgb", "RGB Batten", true),
        CCT_TUBELIGHT(9, "cct", "CCT Batten", true),
        FAN(5, "", "Fan", true),
        PLUG(6, "", "Plug", true),
        SWITCHES(10, "", "Switches", true),
        TOUCH_SWITCHES(16, "", "Touch Switches", true),
        WATER_PURIFIER(24, "", "Water Purifier", true),
        AIR_PURIFIER(7, "", "Air Purifier", true),
        AIR_CONDITIONER(4, "", "Air Conditioner", true),
        POWER_STRIP(12, "", "Powerstrip", true),
        HEATER(21, "", "Room Heater", true),
        GEYSER(13, "", "Geyser", true),
        CURTAIN(20, "", "Curtain", true),
        COOLER(2, "", "Cooler", true),
        CONTACT_SENSOR(18, "", "Contact Sensor", true),
        CHIMNEY(11, "", "Chimney", true),
        DOOR_LOCK(23, "", "Door Lock", true),
        DOOR_BELL(25, "", "Door Bell", true),
        FREEZER(27, "", "Freezer", true),
        INVERTER(3, "", "Inverter", true),
        MAGIC_BOARD(101, "", "Magic Board", true);

        private final int type;

        private final String subType;

        private final String label;

        private final boolean supported;

        DeviceType(int type, String subType, String label, boolean supported) {
            this.type = type;
            this.subType = subType;
            this.label = label;
            this.supported = supported;
        }

        public String getLabel() {
            return label;
        }

        public String getSubType() {
            return subType;
        }

        public int getType() {
            return type;
        }

        public boolean isSupported() {
            return supported;
        }
    }

    /**
     * Unknown types get "Device", the same fallback labelFor uses.
     */
    public static String getDefaultLabel(int type) {
        // Checks the number alone, with no sub-type, so each light type gets one generic name;
        // e.g. 1 gives "LED" rather than a bulb label. Types 17 and 27 are not listed and give
        // "Device", although DeviceType labels 27 "Freezer".
        if (type == 1) {
            return "LED";
        }
        if (type == 2) {
            return "Cooler";
        }
        if (type == 4) {
            return "Air Conditioner";
        }
        if (type == 5) {
            return "Fan";
        }
        if (type == 6) {
            return "Plug";
        }
        if (type == 8) {
            return "Downlight";
        }
        if (type == 9) {
            return "Batten";
        }
        if (type == 10) {
            return "Switch Set";
        }
        if (type == 12) {
            return "Power Strip";
        }
        if (type == 14) {
            return "UVC LED";
        }
        if (type == 11) {
            return "Chimney";
        }
        if (type == 13) {
            return "Geyser";
        }
        if (type == 15) {
            return "Battery";
        }
        if (type == 16) {
            return "Touch Switch";
        }
        if (type == 19) {
            return "LED Strip";
        }
        if (type == 18) {
            return "Door Sensor";
        }
        if (type == 99) {
            return "IR Remote";
        }
        if (type == 101) {
            return "Magic Board";
        }
        if (type == 20) {
            return "Curtain";
        }
        if (type == 21) {
            return "Room Heater";
        }
        if (type == 23) {
            return "Door Lock";
        }
        if (type == 25) {
            return "Door Bell";
        }
        if (type == 24) {
            return "Water Purifier";
        }
        if (type == 26) {
            return "Scene Controller";
        }
        if (type == 7) {
            return "Air Purifier";
        }
        if (type == 3) {
            return "Inverter";
        }
        return "Device";
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call, T is inferred as RuntimeException, and the cast is erased at run time. The
        // original exception therefore leaves unchanged with no throws clause needed, and the
        // method never returns normally.
        throw (T) thrown;
    }

    /**
     * Orders by udid parsed as an int. A udid that is not a decimal int, or is out of int range,
     * throws NumberFormatException.
     */
    public static class MeshIdComparator implements Comparator<Device> {
        @Override
        public int compare(Device o1, Device o2) {
            // Example: udids "9" and "10" sort as 9 then 10, where string order would put "10"
            // first.
            int udid1 = Integer.parseInt(o1.getUdid());
            int udid2 = Integer.parseInt(o2.getUdid());
            return Integer.compare(udid1,udid2);
        }
    }
}
