/*
 * Holds one device record (id, name, icon key, favourite flag, schedule and named actions) and
 * converts it to and from a JSONObject. Actions exist only as serialized text in actionJson, which
 * setAction and removeAction parse, edit and write back. The schedule is kept both as raw text and
 * as a parsed RoutineSchedule, and setScheduleJson and the JSON constructor fill both. Equality
 * and hashing use only the id.
 */
package com.galvoza.db.dbModels;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import bratelor.model.RoutineSchedule;

import org.json.JSONException;
import org.json.JSONObject;

public class Device2 {

    private String id;

    private String name;

    private String ico;

    private boolean fav;

    private RoutineSchedule schedule;

    private String scheduleJson;

    /**
     * Serialized JSON object mapping each action key to its action object; null until an action is
     * set or read from JSON.
     */
    private String actionJson;

    /**
     * Parses the current action text, or starts an empty object when there is none, and puts the
     * action under key, replacing any earlier action with that key. It then stores the result as
     * text again; parse errors escape unchecked.
     */
    public void setAction(String key, JSONObject action) throws JSONException {
        try {
            JSONObject a;
            if(this.actionJson != null) {
                a = new JSONObject(actionJson);
            }
            else {
                a = new JSONObject();
            }
            a.put(key, action);
            setActionJson(a.toString());
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public String getActionJson() {
        return this.actionJson;
    }

    public String getIco() {
        return this.ico;
    }

    public String getId() {
        return this.id;
    }

    public boolean isFav() {
        return this.fav;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Device2 device2 = (Device2) o;
        return this.getId().equals(device2.getId());
    }

    public String getName() {
        return this.name;
    }

    /**
     * Builds a new map on each call, so edits to the returned objects reach the device only
     * through setAction. Each value is read as a string and reparsed; if one is not an object, the
     * error is logged and the map keeps only the entries read before it.
     */
    public Map<String, JSONObject> getActions() {
        Map<String, JSONObject> actions = new HashMap<>();
        if(this.actionJson != null) {
            try {
                JSONObject payload = new JSONObject(this.actionJson);
                Iterator<String> keys = payload.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    actions.put(key, new JSONObject(payload.optString(key)));
                }
            } catch (JSONException e) {
                Log.d("TAG", e.toString());
            }
        }
        return actions;
    }

    public RoutineSchedule getSchedule() {
        return this.schedule;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId());
    }

    public String getScheduleJson() {
        return this.scheduleJson;
    }

    public void removeAction(String name) throws JSONException {
        try {
            JSONObject actions = new JSONObject(actionJson);
            actions.remove(name);
            setActionJson(actions.toString());

        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public void setActionJson(String actionsJson) {
        this.actionJson = actionsJson;
    }

    public void setIco(String ico) {
        this.ico = ico;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setFav(boolean isFav) {
        this.fav = isFav;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Null or empty text clears the schedule. Text that fails to parse is logged, and the
     * previously parsed schedule stays while scheduleJson holds the new text.
     */
    public void setScheduleJson(String json) {
        this.scheduleJson = json;
        if(json != null && !json.isEmpty()) {
            try {
                JSONObject object = new JSONObject(json);
                this.schedule = new RoutineSchedule(object);
            } catch (JSONException e) {
                Log.d("TAG", e.toString());
            }
        }
        else {
            this.schedule = null;
        }
    }

    /**
     * Writes the keys the JSON constructor reads back, taking the schedule from the parsed object
     * rather than scheduleJson. Android's JSONObject.put removes a key whose value is null, so a
     * null name leaves no name key.
     */
    public JSONObject toJson() throws JSONException {
        try {
            JSONObject json = new JSONObject();
            json.put("id", this.id);
            json.put("name", this.name);
            json.put("ico", this.ico);
            json.put("fav", this.fav);
            if(this.actionJson != null) {
                json.put("action", new JSONObject(this.actionJson));
            }
            if(this.schedule != null) {
                json.put("schedule", this.schedule.toJson());
            }
            return json;
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * A missing id or name becomes an empty string, a missing icon becomes "default" and a missing
     * fav becomes false. The schedule object is copied as text and then parsed, and any failure is
     * rethrown unchecked.
     */
    public Device2(JSONObject json) {
        try {
            this.id = json.optString("id");
            this.name = json.optString("name");
            this.ico = json.optString("ico", "default");
            this.fav = json.optBoolean("fav", false);
            if(json.optJSONObject("schedule") != null) {
                this.scheduleJson = json.optJSONObject("schedule").toString();
            }

            if(this.scheduleJson != null) {
                JSONObject object = new JSONObject(this.scheduleJson);
                this.schedule = new RoutineSchedule(object);
            }
            if(json.optJSONObject("action") != null) {
                this.actionJson = json.optJSONObject("action").toString();
            }


        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Leaves every field null or false for the setters to fill.
     */
    public Device2() {

    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
