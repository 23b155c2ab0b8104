/*
 * Holds the settings of one mesh network and its set of bridge ids. The bridges are kept both as a
 * comma-joined string, bridgesJson, and as the set parsed from it. setBridgesJson and the
 * constructors rebuild the set, while addBridge and removeBridge change only the set, so
 * joinBridges is how the current list is turned back into text.
 */
package com.galvoza.db.dbModels;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeshConfig {
    @Nullable
    private String ssid;

    @NonNull
    private String meshId;

    @NonNull
    private String password;

    @NonNull
    private String address;

    @NonNull
    private String name;

    @NonNull
    private Set<String> bridges;

    /**
     * Comma-joined bridge ids, the only source parseBridges reads; addBridge and removeBridge
     * leave it unchanged.
     */
    private String bridgesJson;

    /**
     * Calls parseBridges so that bridges starts as an empty set rather than null; the other fields
     * stay null until set.
     */
    public MeshConfig() {
        parseBridges();
    }

    /**
     * Rebuilds the set from bridgesJson (bridge ids joined by commas, as joinBridges writes them)
     * and drops any bridges added with addBridge. An empty or null string gives an empty set.
     */
    private void parseBridges() {
        bridges = new HashSet<>();
        if (bridgesJson == null || bridgesJson.isEmpty()) return;
        Collections.addAll(bridges, bridgesJson.split(","));
    }

    public void addBridge(String bridge) {
        bridges.add(bridge);
    }

    /**
     * Appends a comma after each id and cuts the last one, so {"b1", "b2"} gives "b1,b2" in the
     * set's iteration order, which HashSet does not fix. An empty set gives "".
     */
    public String joinBridges() {
        if (bridges.size() == 0)
            return "";
        final StringBuilder stringBuilder = new StringBuilder();
        for (String bridge: bridges) {
            stringBuilder.append(bridge).append(",");
        }
        String str = stringBuilder.toString();
        return str.substring(0, str.length() - 1);
    }

    /**
     * Returns the live set, so changes made through it change this config.
     */
    @NonNull
    public Set<String> getBridges() {
        return bridges;
    }

    @Nullable
    public String getSsid() {
        return ssid;
    }

    @NonNull
    public String getMeshId() {
        return meshId;
    }

    @NonNull
    public String getName() {
        return name;
    }

    @NonNull
    public String getPassword() {
        return password;
    }

    @NonNull
    public String getAddress() {
        return address;
    }

    public void removeBridge(String bridge) {
        bridges.remove(bridge);
    }

    public void setBridgesJson(String json) {
        bridgesJson = json;
        parseBridges();
    }

    public void setSsid(@Nullable String ssid) {
        this.ssid = ssid;
    }

    public void setMeshId(@NonNull String meshId) {
        this.meshId = meshId;
    }

    public void setName(@NonNull String name) {
        this.name = name;
    }

    public void setPassword(@NonNull String password) {
        this.password = password;
    }

    public void setAddress(@NonNull String address) {
        this.address  = address;
    }

    /**
     * mesh_id, password and name are required, and a missing one throws JSONException unchecked;
     * ssid and address are not read. An array such as ["b1","b2"] is joined to "b1,b2" and parsed
     * back, so duplicates collapse and an id containing a comma becomes two entries.
     */
    public MeshConfig(JSONObject config) {
        try {
            this.meshId = config.getString("mesh_id");
            this.password = config.getString("password");
            this.name = config.getString("name");
            JSONArray bridges = config.optJSONArray("bridges");
            if (bridges != null && bridges.length() != 0) {
                StringBuilder joined = new StringBuilder();
                for (int i = 0; i < bridges.length(); i++) {
                    if (i > 0) joined.append(",");
                    joined.append(bridges.getString(i));
                }
                this.bridgesJson = joined.toString();
            }
            else
                this.bridgesJson = "";

            parseBridges();
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
