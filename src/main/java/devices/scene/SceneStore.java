/*
 * Builds a device's scene tables, runs a chosen scene through the API, and saves edits to a scene
 * on the server. The constructor fills sceneNames from the device config's "scene" values and
 * labels. It then overlays the user config, whose entries supply both the id that activateScene
 * passes to IaceApi.runRoutine and a name that replaces the default one. updateScene sends the
 * whole user scene object as a user preference and changes the in-memory maps and the stored
 * device only after the server reports success. The enabled and writable flags both come from
 * whether the current user is the device's primary user.
 */
package devices.scene;

import com.galvoza.IACEApp;
import com.galvoza.db.dbModels.Device;

import app.device.AppStore;

import app.rallelor.api.IaceApi;

import logging.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SceneStore {
    private final IACEApp app;
    private final Map<Integer, String> sceneIds, sceneNames;
    private final String deviceId;
    private final int endpointType;
    private boolean enabled, writable;
    private final boolean legacyFlag = false;


    public SceneStore(IACEApp app, String deviceId, int endpointType) {
        // Only endpoint types 0 and 1 are accepted, and any other value throws before a field is
        // set.
        if (endpointType != 1 && endpointType != 0) {
            throw new UnsupportedOperationException("No Support for endpoint type = " + endpointType);
        }
        this.app = app;
        this.deviceId = deviceId;
        this.endpointType = endpointType;
        Device thing = AppStore.getThingById(app, this.deviceId);
        JSONObject deviceConfig = thing.getConfig();
        JSONObject userConfig = thing.getUserConfigJson();
        String sceneId;
        JSONArray values;
        JSONObject labels;
        sceneNames = new HashMap<>();
        sceneIds = new HashMap<>();
        try {
            JSONObject map = deviceConfig.getJSONObject("scene");
            JSONObject data = map.getJSONObject("data");
            values = data.getJSONArray("values");
            labels = data.getJSONObject("labels");
            // Example: values [1, 2] with labels {"1": "Morning"} gives names {1: "Morning", 2:
            // "Scene 2"}. A JSONException stops the loop, so the names added before it stay and
            // later ones are not added.
            for (int i = 0; i < values.length(); i++) {
                sceneId = String.valueOf(values.getInt(i));
                sceneNames.put(values.getInt(i), labels.optString(sceneId, "Scene " + sceneId));
            }
        } catch (JSONException e) {
            Logger.logException(e);
        }
        // User entries are keyed by the scene number as a string. Values that are not objects are
        // skipped.
        JSONObject u = userConfig.optJSONObject("scene");
        if (u != null) {
            Iterator<String> keys = u.keys();
            String sKey;
            JSONObject sbjt;
            while (keys.hasNext()) {
                sKey = keys.next();
                sbjt = u.optJSONObject(sKey);
                if (sbjt == null) continue;
                try {
                    // The id is stored before the name is read, so an entry without "name" still
                    // gets its id and keeps the default name.
                    sceneIds.put(Integer.parseInt(sKey), sbjt.getString("id"));
                    sceneNames.put(Integer.parseInt(sKey), sbjt.getString("name"));
                } catch (JSONException e) {
                    Logger.logException(e);
                }
            }
        }
        // writable is never changed after construction, so it decides for good whether setEnabled
        // has any effect.
        writable = thing.isPrimaryUser();
        enabled = thing.isPrimaryUser();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public interface SuccessCallback {
        void onResult(boolean isSuccess);
    }

    /**
     * Reports false at once, without a request, when no id is stored for the scene or the id is
     * empty. Any response from runRoutine counts as success.
     */
    public void activateScene(int sceneId, SuccessCallback callback) {
        String sceneUrl = sceneIds.get(sceneId);
        if (sceneUrl != null && !sceneUrl.isEmpty()) {
            IaceApi.runRoutine(AppStore.getSessionId(app), sceneUrl,
                    response -> {
                        callback.onResult(true);
                    },
                    error -> {
                        Logger.recordException(error);
                        callback.onResult(false);
                    });
        } else {
            callback.onResult(false);
        }
    }

    /**
     * Returns the field itself, so a caller's changes to the map also change this store's table.
     */
    public Map<Integer, String> getSceneNames() {
        return sceneNames;
    }

    public Map<Integer, String> getSceneIds() {
        return sceneIds;
    }

    public void setEnabled(boolean enable) {
        if (writable) {
            this.enabled = enable;
        }
    }

    public interface UpdateCallback {
        void onResult(boolean isSuccess);
    }

    /**
     * Example: deviceSceneId 3, name "Evening" and value "abc" add {"3": {"id": "abc", "name":
     * "Evening"}} beside the existing entries. The request body then carries the device udid, key
     * "scene" and the full scene object.
     */
    public void updateScene(final int deviceSceneId, String sceneName, String sceneValue, final UpdateCallback callback) {
        final Device thing = AppStore.getThingById(app, deviceId);
        final JSONObject userConfig = thing.getUserConfigJson();
        JSONObject uc = userConfig.optJSONObject("scene");
        if (uc == null) {
            // A new object is linked into userConfig only on success, when it is stored under
            // "scene".
            uc = new JSONObject();
        }
        try {
            JSONObject entry = new JSONObject();
            entry.put("id", sceneValue);
            entry.put("name", sceneName);
            uc.put(String.valueOf(deviceSceneId), entry);
        } catch (JSONException e) {
            // On this early return the callback is not invoked.
            Logger.recordException(e);
            return;
        }

        JSONObject data = new JSONObject();
        try {
            data.put("udid", thing.getUdid());
            data.put("key", "scene");
            data.put("value", uc);
        } catch (JSONException e) {
            Logger.recordException(e);
            return;
        }
        // The lambda below needs an effectively final reference, and uc is reassigned above.
        final JSONObject finalUc = uc;
        IaceApi.updateUserPrefs(AppStore.getSessionId(app), data,
                responseUser -> {
                    try {
                        // local state is only updated when the server reports success
                        if (new JSONObject(responseUser).getString("status").equalsIgnoreCase("STATUS_SUCCESS")) {
                            sceneIds.put(deviceSceneId, sceneValue);
                            sceneNames.put(deviceSceneId, sceneName);
                            userConfig.put("scene", finalUc);
                            thing.setUserConfig(userConfig);
                            AppStore.updateThing(app, thing);
                            callback.onResult(true);
                        } else {
                            callback.onResult(false);
                        }
                    } catch (JSONException e) {
                        Logger.recordException(e);
                        callback.onResult(false);
                    }
                },
                error -> {
                    // On a network error the local maps and the stored device keep their earlier
                    // values.
                    Logger.recordException(error);
                    callback.onResult(false);
                });

    }

}
