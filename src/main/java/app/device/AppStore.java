/*
 * Wraps app storage in static methods over two backends: one private SharedPreferences file for
 * session values, credentials and small JSON maps kept as strings, and the Room database reached
 * through AppDatabase.getInstance for things, their states, rooms, groups, automations and mesh
 * configs. Each JSON-backed preference is read-modify-write: a getter parses the stored string or
 * starts an empty object, and a setter edits it and writes the whole string back. The replace*
 * methods wipe a table, then reload it from caller-supplied JSON and skip malformed entries.
 * replaceGroups needs the things stored first. removeThing cascades cleanup into automations,
 * groups, mesh configs and network info.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvoza.IACEApp;
import com.galvoza.db.AppDatabase;
import com.galvoza.db.dbModels.Device2;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.db.dbModels.DeviceSummary;
import com.galvoza.db.dbModels.ThingGroupMapping;
import com.galvoza.db.dbModels.MeshConfig;
import com.galvoza.db.dbModels.Room;
import com.galvoza.db.dbModels.SettingsRecord;
import com.galvoza.db.dbModels.Device;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import bratelor.model.AppWidget;
import bratelor.model.WeatherInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;

/**
 * Single entry point for all storage operations, backed by SharedPreferences
 * and the Room database.
 */
public class AppStore {

    /* Credential Related Methods start */

    public static void setFcmToken(Context context, String fcmId){
        SharedPreferences.Editor editor = getPrefsEditor(context);
        // Stored under the same key that restoreFcmToken copies from the older preferences file.
        editor.putString("fcm_token", fcmId);
        editor.apply();
    }

    public static String getFcmToken(Context context){
        SharedPreferences prefs = getPrefs(context);
        // Returns an empty string, not null, when no token has been saved.
        return prefs.getString("fcm_token", "");
    }

    public static void setMi(Context context, String mi){
        SharedPreferences.Editor editor = getPrefsEditor(context);
        editor.putString("mi", mi);
        editor.apply();
    }

    public static String getMi(Context context){
        SharedPreferences prefs = getPrefs(context);
        return prefs.getString("mi", "");
    }

    public static void setAppVersion(Context context){
        SharedPreferences.Editor editor = getPrefsEditor(context);
        // The caller passes no version; the same fixed value is written on every call.
        editor.putInt("app_version", 198);
        editor.apply();
    }

    public static int getAppVersion(Context context){
        SharedPreferences prefs = getPrefs(context);
        // 0 means setAppVersion has never run on this install.
        return prefs.getInt("app_version", 0);
    }

    public static void setLocale(Context context, String locale){
        SharedPreferences.Editor editor = getPrefsEditor(context);
        editor.putString("locale", locale);
        editor.apply();
    }

    public static String getLocale(Context context){
        SharedPreferences prefs = getPrefs(context);
        // Unlike most getters here, this returns null when nothing is stored, so callers can tell
        // "unset" from an empty value.
        return prefs.getString("locale", null);
    }

    public static void saveSession(Context context, String session, String userName, String userId){
        SharedPreferences.Editor editor = getPrefsEditor(context);
        // The three values are written in one editor and applied together, so a reader never sees
        // one of them without the others.
        editor.putString("session_id", session);
        editor.putString("user_id", userId);
        editor.putString("user_name", userName);
        editor.apply();
    }

    public static void clearUserSession(Context context){
        // All removals are buffered in this editor and only take effect at the commit below. Keys
        // not listed here, such as fcm_token, alexa_state_info, thing_ips, things_view_option and
        // app_version, survive the logout.
        SharedPreferences.Editor editor = getPrefsEditor(context);
        editor.remove("user_id");
        editor.remove("user_name");
        editor.remove("session_id");
        editor.remove("fb_id");
        editor.remove("google_id");
        editor.remove("unread_notif_count");
        editor.remove("mi");
        editor.remove("locale");
        editor.remove("network_info");
        editor.remove("weather_pref");
        editor.remove("app_widgets");
        editor.remove("user_info");
        editor.remove("user_wifi");
        editor.remove("inapp_banner");
        editor.remove("inapp_notif");

        // clear all tables
        AppDatabase db = AppDatabase.getInstance(context);
        // Database tables are cleared before the preference commit, so the preference keys are
        // removed only after all six deleteAll calls have returned.
        db.thingDao().deleteAll(); // Things
        db.deviceStateDao().deleteAll(); // States
        db.roomDao().deleteAll(); // ThingInfos
        db.groupDao().deleteAllGroups(); // Groups
        db.automationDao().deleteAll(); // Automations
        db.meshConfigDao().deleteAll(); // Mesh Configs

        editor.commit(); // commit instead of apply to ensure saved synchronously
    }

    public static String getSessionId(Context context){
        SharedPreferences prefs = getPrefs(context);
        // null here means no one is logged in; saveSession sets it and clearUserSession removes
        // it.
        return prefs.getString("session_id", null);
    }

    public static String getUserId(Context context){
        SharedPreferences prefs = getPrefs(context);
        return prefs.getString("user_id", "");
    }

    public static String getUserName(Context context){
        SharedPreferences prefs = getPrefs(context);
        return prefs.getString("user_name", "");
    }

    public static String getAlexaStateInfo(Context context){
        SharedPreferences prefs = getPrefs(context);
        // Returns "" when nothing is stored; removeAlexaState deletes the key, so a later read
        // gets "" again.
        return prefs.getString("alexa_state_info", "");
    }

    public static void setAlexaStateInfo(Context context, String data){
        SharedPreferences.Editor editor = getPrefsEditor(context);
        editor.putString("alexa_state_info", data);
        editor.apply();
    }

    public static void removeAlexaState(Context context){
        SharedPreferences.Editor editor = getPrefsEditor(context);
        editor.remove("alexa_state_info");
        editor.apply();
    }

    public static int getUnreadNotifCount(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // 0 both when no count is stored and after clearUserSession removes the key.
        return prefs.getInt("unread_notif_count", 0);
    }

    public static void setUnreadNotifCount(Context context, int count) {
        SharedPreferences.Editor editor = getPrefsEditor(context);
        editor.putInt("unread_notif_count", count);
        editor.apply();
    }

    public static int getThingsViewOption(Context context, int def) {
        // Returns the caller's default until one of the two setters below has run; those store 0
        // for grid and 1 for list.
        return getPrefs(context).getInt("things_view_option", def);
    }

    public static void setThingsViewAsGrid(Context context) {
        SharedPreferences.Editor editor = getPrefsEditor(context);
        editor.putInt("things_view_option", 0);
        editor.apply();
    }

    public static void setThingsViewAsList(Context context) {
        SharedPreferences.Editor editor = getPrefsEditor(context);
        editor.putInt("things_view_option", 1);
        editor.apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        // Every method in this class goes through this one file name, so all preference keys share
        // one namespace.
        return context.getSharedPreferences("com.galvoza.bratelor.prefs", Context.MODE_PRIVATE);
    }

    private static SharedPreferences.Editor getPrefsEditor(Context context) {
        return getPrefs(context).edit();
    }

    public static void restoreFcmToken(Context context) {
        // Reads from a preferences file with a different name, so a token saved there can be
        // carried into the current file.
        SharedPreferences old = context.getSharedPreferences("iAceApp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = getPrefsEditor(context);
        String id = old.getString("fcm_token", null);
        // With no token in the old file, the current file is left untouched, so an existing token
        // there is not overwritten.
        if(id == null) {
            return;
        }

        editor.putString("fcm_token", id);
        // commit writes synchronously, so the copied token is on disk before this method returns.
        editor.commit();
    }

    public static int getNetworkInfo(Context context, String udid){
        try {
            SharedPreferences prefs = getPrefs(context);
            // The "{}" default makes a missing map parse as empty. A udid not in the map then
            // returns -1.
            JSONObject array = new JSONObject(prefs.getString("network_info", "{}"));
            if (array.has(udid)) {
                return array.getInt(udid);
            }else{
                return -1;
            }
        }catch (Throwable t){
            // rethrow lets a JSONException leave without a throws clause; it reaches the caller
            // unchecked.
            throw rethrow(t);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static void setNetworkInfo(Context context, String udid, int wifiRssi){
        try {
            JSONObject array;
            SharedPreferences prefs = getPrefs(context);
            try {
                // The default here is "", which org.json cannot parse. On a fresh install the
                // catch below starts an empty map, and the same catch replaces corrupt stored
                // data.
                array = new JSONObject(prefs.getString("network_info", ""));
            }catch (JSONException e){
                Logger.error(e.toString());
                array = new JSONObject();
            }
            // Entries are keyed by udid and overwritten on repeat. For example, {"A":-40} plus
            // setNetworkInfo(ctx, "B", -60) becomes {"A":-40,"B":-60}.
            array.put(udid, wifiRssi);
            SharedPreferences.Editor editor = getPrefsEditor(context);
            editor.putString("network_info", array.toString());
            editor.apply();
        }catch (Throwable t){
            throw rethrow(t);
        }
    }

    public static void removeNetworkInfo(Context context, String udid){
        try {
            JSONObject array;
            SharedPreferences prefs = getPrefs(context);
            array = new JSONObject(prefs.getString("network_info", "{}"));
            // The preference is rewritten only when the udid was present, so removing an unknown
            // udid writes nothing.
            if (array.has(udid)) {
                array.remove(udid);
                SharedPreferences.Editor editor = getPrefsEditor(context);
                editor.putString("network_info", array.toString());
                editor.apply();
            }
        }catch (Throwable t){
            throw rethrow(t);
        }
    }

    public static WeatherInfo getWeatherPref(Context context){
        try {
            SharedPreferences prefs = getPrefs(context);
            // With nothing saved, the "" default fails to parse and the JSONException escapes
            // unchecked through rethrow, so callers need saveWeatherPref to have run first.
            JSONObject data = new JSONObject(prefs.getString("weather_pref", ""));
            return new WeatherInfo(data);
        }catch(Throwable t){
            throw rethrow(t);
        }
    }

    public static void saveWeatherPref(Context context, JSONObject weatherInfo) {
        SharedPreferences.Editor editor = getPrefsEditor(context);
        editor.putString("weather_pref", weatherInfo.toString());
        editor.apply();
    }

    public static void clearWeatherPref(Context context){
        SharedPreferences.Editor editor = getPrefsEditor(context);
        editor.remove("weather_pref");
        // commit writes synchronously, so the cleared value is on disk before this method returns.
        editor.commit(); // commit not apply to ensure it is saved synchronously.
    }

    public static void saveAppWidget(Context context, AppWidget info) throws JSONException {
        try {
            JSONObject widgets = getAppWidgets(context);
            JSONObject widget = new JSONObject();

            // The label goes under "ref" and the order under "type". getAppWidget reads these two
            // fields back as AppWidget(id, type, ref).
            widget.put("ref", info.getLabel());
            widget.put("type", info.getOrder());
            // The map key is the widget code as a string. For example, code 7 with label "L" and
            // order 2 is stored as {"7":{"ref":"L","type":2}}.
            widgets.put(String.valueOf(info.getCode()), widget);

            SharedPreferences.Editor editor = getPrefsEditor(context);
            editor.putString("app_widgets", widgets.toString());
            editor.apply();
        }catch (Throwable t){
            throw rethrow(t);
        }
    }

    public static AppWidget getAppWidget(Context context, int id) throws JSONException {
        try {
            JSONObject widgets = getAppWidgets(context);
            // An id that was never saved gives null instead of throwing.
            if(!widgets.has(String.valueOf(id))) {
                return null;
            }

            JSONObject widget = widgets.getJSONObject(String.valueOf(id));

            return new AppWidget(id, widget.getInt("type"), widget.getString("ref"));
        }catch (Throwable t){
            throw rethrow(t);
        }
    }

    public static void removeAppWidget(Context context, int id) throws JSONException {
        try {
            JSONObject rooms = getAppWidgets(context);
            // The loop stops at the first key equal to the id's string form. The map is written
            // back even when no key matched.
            Iterator iterator = rooms.keys();
            while(iterator.hasNext()){
                String key = (String) iterator.next();
                if(key.equals(String.valueOf(id))){
                    iterator.remove();
                    break;
                }
            }
            SharedPreferences.Editor editor = getPrefsEditor(context);
            editor.putString("app_widgets", rooms.toString());
            editor.apply();
        }catch (Throwable t){
            throw rethrow(t);
        }
    }

    public static JSONObject getAppWidgets(Context context){
        try {
            SharedPreferences prefs = getPrefs(context);
            String savedLists = prefs.getString("app_widgets", null);
            // No stored value gives a fresh empty object. A stored value that does not parse
            // throws unchecked through rethrow.
            if(savedLists == null) {
                return new JSONObject();
            }
            return new JSONObject(savedLists);
        }catch (Throwable t){
            throw rethrow(t);
        }
    }


    public static JSONObject getUserInfo(Context context){
        try {
            SharedPreferences prefs = getPrefs(context);
            String savedInfo = prefs.getString("user_info", null);
            // Same contract as getAppWidgets: absent gives an empty object, and unparseable data
            // throws unchecked.
            if(savedInfo == null) {
                return new JSONObject();
            }
            return new JSONObject(savedInfo);
        }catch (Throwable t){
            throw rethrow(t);
        }
    }

    /**
     * Stores the string as given without parsing it. getUserInfo parses it later, so non-JSON data
     * only fails on that read.
     */
    public static void setUserInfo(Context context, String data){
        SharedPreferences.Editor editor = getPrefsEditor(context);
        editor.putString("user_info", data);
        editor.apply();
    }

    public static JSONObject getInappNotif(Context context){
        try {
            SharedPreferences prefs = getPrefs(context);
            String data = prefs.getString("inapp_notif", null);
            // Absent gives an empty object, and unparseable data throws unchecked through rethrow.
            if(data == null) {
                return new JSONObject();
            }
            return new JSONObject(data);
        }catch (Throwable t){
            throw rethrow(t);
        }
    }

    public static void saveInappNotif(long ts, JSONObject data, Context context){
        SharedPreferences.Editor editor = getPrefsEditor(context);
        // Replaces any previously stored notification as a whole; only one is kept.
        editor.putString("inapp_notif", data.toString());
        editor.apply();
    }

    public static void removeInappNotif(Context context){
        SharedPreferences.Editor editor = getPrefsEditor(context);
        editor.remove("inapp_notif");
        editor.apply();
    }

    public static JSONObject getInappBanner(Context context) {
        try {
            SharedPreferences prefs = getPrefs(context);
            String data = prefs.getString("inapp_banner", null);
            // Banners share one JSON object keyed by banner id; absent gives an empty object.
            if (data == null) {
                return new JSONObject();
            }
            return new JSONObject(data);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public static void saveInappBanner(String id, long ts, JSONObject data, Context context){
        try {
            JSONObject array = getInappBanner(context);
            // A banner saved again under the same id replaces the earlier one; other ids are kept.
            array.put(id, data);
            SharedPreferences.Editor editor = getPrefsEditor(context);
            editor.putString("inapp_banner", array.toString());
            editor.apply();
        }catch (Throwable t){
            throw rethrow(t);
        }
    }

    public static void removeInappBanner(String id, Context context){

        // The banner map is loaded, the id is dropped, and the remaining banners are written back
        // as one string.
        JSONObject array = getInappBanner(context);
        array.remove(id);

        SharedPreferences.Editor editor = getPrefsEditor(context);
        editor.remove("inapp_banner");
        editor.putString("inapp_banner", array.toString());
        editor.apply();


    }

    public static String getWifiEntry(Context context, String SSID){
        try {
            JSONObject array = getUserWifi(context);
            // This is a linear scan over the stored SSIDs. The password string is returned on an
            // exact, case-sensitive key match, and null when the SSID is absent.
            Iterator keys = array.keys();
            while(keys.hasNext()) {
                String key = (String) keys.next();
                if (key.equals(SSID)) {
                    return array.getString(SSID);
                }
            }
            return null;
        }catch (Throwable t){
            throw rethrow(t);
        }
    }

    public static void setWifiEntry(Context context, String SSID, String pass){
        try {
            JSONObject array = getUserWifi(context);
            // Saving an SSID that is already stored overwrites its password.
            array.put(SSID, pass);
            SharedPreferences.Editor editor = getPrefsEditor(context);
            editor.putString("user_wifi", array.toString());
            editor.apply();
        }catch (Throwable t){
            throw rethrow(t);
        }
    }

    public static JSONObject getUserWifi(Context context){
        try {
            SharedPreferences prefs = getPrefs(context);
            // The "{}" default makes an absent map parse as empty instead of failing.
            String savedWifis = prefs.getString("user_wifi", "{}");
            return new JSONObject(savedWifis);
        }catch (Throwable t){
            throw rethrow(t);
        }
    }

    /* Credential Related Methods ends */

    /* IP Related Methods start */

    public static void saveThingIp(Context context, String udid, String ip, long ts){
        // The map is read before the try block; getThingIps itself never throws.
        JSONObject array = getThingIps(context);
        try {
            JSONObject data = new JSONObject();
            data.put("ip", ip);
            // Each udid maps to {"ip": ip, "ts": ts}, and a repeated udid replaces the older
            // entry.
            data.put("ts", ts);

            array.put(udid, data);

            SharedPreferences.Editor editor = getPrefsEditor(context);
            editor.putString("thing_ips", array.toString());
            editor.apply();
        }catch (JSONException e){
            // A JSON error is only logged, and the preference is then left unchanged.
            Logger.log(e.toString());
        }
    }

    public static JSONObject getThingIps(Context context){
        try {
            SharedPreferences prefs = getPrefs(context);
            // Absent gives "{}". Corrupt data is logged, and the empty object below is returned
            // instead.
            return new JSONObject(prefs.getString("thing_ips", "{}"));
        }catch (JSONException e){
            Logger.error(e.toString());
        }

        return new JSONObject();
    }

    public static JSONObject getLocalIpInfo(Context context, String deviceId){
        JSONObject ips = getThingIps(context);
        try {
            // A udid without an entry makes getJSONObject throw; that is logged and null is
            // returned.
            return ips.getJSONObject(deviceId);
        }catch (JSONException e){
            Logger.error("Local IP info missing for udid = %s", deviceId);
        }
        return null;
    }

    public static void clearThingIps(Context context){
        JSONObject array = new JSONObject();
        SharedPreferences.Editor editor = getPrefsEditor(context);
        // Writes an empty map string instead of removing the key, so later reads parse cleanly as
        // "{}".
        editor.putString("thing_ips", array.toString());
        editor.commit(); // use commit instead of apply to ensure it is saved synchronously.
    }

    /* IP Related Methods ends */

    /* Related to rooms start */

    public static Room getRoom(Context context, String applianceId){
        AppDatabase db = AppDatabase.getInstance(context);
        // Returns whatever the room DAO finds for this id, keyed by the id passed in.
        return db.roomDao().getById(applianceId);
    }

    public static void saveRoom(Context context, Room info){
        AppDatabase db = AppDatabase.getInstance(context);
        db.roomDao().insert(info);
    }

    public static void updateRoom(Context context, Room info){
        AppDatabase db = AppDatabase.getInstance(context);
        db.roomDao().update(info);
    }

    public static void removeRoom(Context context, String id){
        AppDatabase db = AppDatabase.getInstance(context);
        // The room is looked up first because the DAO delete takes the entity, not its id.
        Room info = db.roomDao().getById(id);
        db.roomDao().delete(info);
    }

    public static void replaceRooms(Context context, JSONObject array){
        AppDatabase db = AppDatabase.getInstance(context);
        // The table is emptied before any parsing, so a call with bad JSON still leaves the table
        // cleared.
        db.roomDao().deleteAll();
        List<Room> list = new ArrayList<>();
        Iterator iterator = array.keys();
        while(iterator.hasNext()){
            try {
                String udid = (String) iterator.next();
                // Each key of the input object is a room id and its value is the room's JSON. A
                // value that is not an object is logged and skipped.
                JSONObject object = array.getJSONObject(udid);
                list.add(new Room(udid, object));
            }catch (JSONException e){
                Logger.error(e.toString());
            }
        }
        db.roomDao().insertAll(list);
    }

    public static Room getRoomForThing(Context context, String udid){
        // Takes two lookups: the thing's stored room id, then that room. An unknown udid gives
        // null.
        Device t = getThingById(context, udid);
        if(t != null){
            return getRoom(context, t.getRoomId());
        }
        return null;
    }

    public static List<Device> getThingsInRoom(Context context, String key){
        AppDatabase db = AppDatabase.getInstance(context);
        // Looks up the devices through the room DAO, filtered by the room key passed in.
        return db.roomDao().getDevices(key);
    }

    public static List<Room> getAllRooms(Context context){
        AppDatabase db = AppDatabase.getInstance(context);
        return db.roomDao().getAll();
    }

    /* Related to rooms ends */

    /* Related to automations start  */

    public static Device2 getAutomation(Context context, String aId){
        AppDatabase db = AppDatabase.getInstance(context);
        return db.automationDao().findById(aId);
    }

    public static void saveAutomation(Context context, Device2 automation){
        AppDatabase db = AppDatabase.getInstance(context);
        db.automationDao().insert(automation);
    }

    public static void updateAutomation(Context context, Device2 automation){
        AppDatabase db = AppDatabase.getInstance(context);
        db.automationDao().update(automation);
    }

    public static void removeAutomation(Context context, String aId){
        AppDatabase db = AppDatabase.getInstance(context);
        Device2 automation = db.automationDao().findById(aId);
        // An unknown id is a no-op, because the delete needs a loaded entity.
        if(automation == null) {
            return;
        }
        db.automationDao().delete(automation);
    }

    public static List<Device2> getAllAutomations(Context context){
        AppDatabase db = AppDatabase.getInstance(context);
        return db.automationDao().getAll();
    }

    public static void replaceAutomations(Context context, JSONArray array){
        AppDatabase db = AppDatabase.getInstance(context);

        // All automations are deleted first and then rebuilt from the array; removeThing relies on
        // this to store its filtered list.
        db.automationDao().deleteAll();

        List<Device2> list = new ArrayList<>(array.length());

        for(int i = 0; i < array.length(); i++){
            try {
                // A malformed entry is logged and dropped, and the rest are still inserted.
                JSONObject object = array.getJSONObject(i);
                list.add(new Device2(object));
            }catch (JSONException e){
                Logger.error(e.toString());
            }
        }

        db.automationDao().insertAll(list);

    }

    /* Automation related methods ends */

    /* attribute stuff */

    public static MeshConfig getMesh(Context context, String type){
        AppDatabase db = AppDatabase.getInstance(context);
        // The lookup id is the type string passed in, the same value getThingsByType uses to match
        // things.
        return db.meshConfigDao().getById(type);
    }

    public static void addMesh(Context context, MeshConfig info){
        AppDatabase db = AppDatabase.getInstance(context);
        db.meshConfigDao().insert(info);
    }

    public static void saveMesh(Context context, MeshConfig data){
        AppDatabase db = AppDatabase.getInstance(context);
        db.meshConfigDao().update(data);
    }

    public static void deleteMesh(Context context, MeshConfig data){
        AppDatabase db = AppDatabase.getInstance(context);
        // Deletes by the config's mesh id, so only that field of the passed object matters.
        db.meshConfigDao().deleteById(data.getMeshId());
    }

    public static List<MeshConfig> getAllMeshes(Context context){
        AppDatabase db = AppDatabase.getInstance(context);
        return db.meshConfigDao().getAll();
    }

    public static void replaceMeshes(Context context, JSONArray data){
        AppDatabase db = AppDatabase.getInstance(context);
        // Entries that fail to parse are dropped, so the table afterwards holds only the
        // well-formed configs.
        db.meshConfigDao().deleteAll(); // remove all data before saving

        List<MeshConfig> list = new ArrayList<>(data.length());

        for(int i = 0; i < data.length(); i++){
            try {
                JSONObject object = data.getJSONObject(i);
                list.add(new MeshConfig(object));
            }catch (JSONException e){
                Logger.error(e.toString());
            }
        }
        db.meshConfigDao().insertAll(list);
    }

    /* groups related methods start */

    public static DeviceSummary getGroup(Context context, String groupId){
        AppDatabase db = AppDatabase.getInstance(context);
        return db.groupDao().getGroup(groupId);
    }

    public static List<DeviceSummary> getAllGroups(Context context){
        AppDatabase db = AppDatabase.getInstance(context);
        return db.groupDao().getAll();
    }

    public static List<DeviceSummary> getGroupsForThing(Context context, String udid){
        AppDatabase db = AppDatabase.getInstance(context);
        return db.groupDao().getGroupsForThing(udid);
    }

    public static void saveGroup(Context context, DeviceSummary info){
        AppDatabase db = AppDatabase.getInstance(context);
        // Upsert: the group row is updated if one already has this id, and inserted otherwise.
        DeviceSummary saved = getGroup(context, info.getId());
        if(saved != null) {
            db.groupDao().updateGroup(info);
        }else {
            db.groupDao().insertGroup(info);
        }
    }

    public static void updateGroup(Context context, DeviceSummary info){
        AppDatabase db = AppDatabase.getInstance(context);
        db.groupDao().updateGroup(info);
    }

    public static void replaceGroups(Context context, JSONArray array){
        AppDatabase db = AppDatabase.getInstance(context);
        // Old groups are deleted before the input is filtered, so a failure later still leaves
        // them removed.
        db.groupDao().deleteAllGroups(); // remove existing data

        JSONArray filteredArray = new JSONArray();
        for(int i = 0; i < array.length(); i++){
            try {
                JSONObject object = array.getJSONObject(i);
                // A missing "udids" field is treated like an empty list, so the group keeps no
                // links.
                JSONArray udids = object.optJSONArray("udids");
                JSONArray filteredUdids = new JSONArray();
                if(udids != null &&  udids.length() != 0){
                    for(int j = 0; j < udids.length(); j++){
                        String udid = udids.getString(j);
                        Device t = getThingById(context, udid);
                        if(t != null){
                            // The udid is taken from the stored Device, which is the same value
                            // that was looked up.
                            filteredUdids.put(t.getUdid());
                        }
                    }
                }

                // Udids not matching a stored Device are dropped here, so links are only created
                // for things already saved. Replace the things before the groups, or every group
                // ends up empty and skipped.
                object.put("udids", filteredUdids);
                // Groups whose JSON failed above never reach filteredArray, so they get neither a
                // row, a state nor links.
                filteredArray.put(object);
            }catch (JSONException e){
                Logger.error(e.toString());
            }
        }

        List<DeviceSummary> list = new ArrayList<>(filteredArray.length());
        for(int i = 0; i < filteredArray.length(); i++){
            try {
                JSONObject object = filteredArray.getJSONObject(i);
                JSONArray udids = object.optJSONArray("udids");
                // Groups left with no known things are not stored as groups, though their state
                // and links are still passed to replaceGroupStates below.
                if(udids == null || udids.length() == 0){
                    continue;
                }
                list.add(new DeviceSummary(object));
            }catch (JSONException e){
                Logger.error(e.toString());
            }
        }

        db.groupDao().insertGroups(list);
        // Receives the filtered array, including groups skipped as rows, so link and state tables
        // match the filtered udids.
        replaceGroupStates(context, filteredArray);
    }

    public static void deleteGroup(Context context, String groupId){
        AppDatabase db = AppDatabase.getInstance(context);
        // Despite its name, this removes only the group's state record; removeGroup pairs it with
        // deleting the group row.
        SettingsRecord ts = db.groupDao().getGroupState(groupId);
        db.groupDao().deleteGroupState(ts);
    }

    public static void removeGroup(Context context, String groupId){
        AppDatabase db = AppDatabase.getInstance(context);
        // The state is removed before the group row, through the same group DAO.
        deleteGroup(context, groupId);
        db.groupDao().deleteGroup(groupId);
    }

    /* group things methods start */

    public static void addThingToGroup(Context context, String groupId, String udid){
        AppDatabase db = AppDatabase.getInstance(context);
        // Adds one link row pairing the group id with the udid.
        ThingGroupMapping link = new ThingGroupMapping(groupId, udid);
        db.groupThingDao().insert(link);
    }

    public static void addThingsToGroup(Context context, String groupId, JSONArray udids){
        try {
            AppDatabase db = AppDatabase.getInstance(context);

            // One insert per udid. If an element is not a string, the exception escapes unchecked,
            // and links inserted before it remain.
            for(int i = 0; i < udids.length(); i++){
                ThingGroupMapping link = new ThingGroupMapping(groupId, udids.getString(i));
                db.groupThingDao().insert(link);
            }
        }catch (Throwable t){
            throw rethrow(t);
        }
    }

    public static void removeThingFromGroup(Context context, String groupId, String udid){
        AppDatabase db = AppDatabase.getInstance(context);
        // Delegates to the link DAO's replaceMesh with the udid first and the group id second.
        db.groupThingDao().replaceMesh(udid, groupId);
    }

    public static List<Device> getThingsInGroup(Context context, String groupId){
        AppDatabase db = AppDatabase.getInstance(context);
        // Matches things through the link DAO using the group id.
        return db.groupThingDao().getThingsByMeshId(groupId);
    }

    /* Related to things start  */

    public static void saveThing(Context context, Device thing){
        try {
            // Upsert by udid: an existing thing is updated in place, and a new one is inserted
            // along with a fresh DeviceState.
            boolean exists = hasThing(context, thing.getUdid());
            if(exists){
                updateThing(context, thing);
            }else{
                insertThing(context, thing);
                addThingStatus(context, DeviceState.create(thing.getUdid()));
            }
        }catch (Exception e){
            // Any exception is logged and swallowed, so callers cannot tell whether the save
            // happened.
            Logger.log(e.toString());
        }
    }

    public static void insertThing(Context context, Device thing){
        // If the udid already exists, removeThing runs first. That also prunes automations, empty
        // groups, unused mesh configs and network info, so a direct call here does more than
        // replace the row.
        boolean exists = hasThing(context, thing.getUdid());
        if(exists){
            try {
                removeThing(context, thing.getUdid());
            } catch (JSONException e) {
                Logger.error(e.toString());
            }
        }

        // The owner is always overwritten with the app's current user, whatever the caller set.
        thing.setOwner(IACEApp.getInstance().getCurrentUser());
        AppDatabase.getInstance(context).thingDao().insertAndReturnId(thing);
    }

    public static void updateThing(Context context, Device thing){
        AppDatabase.getInstance(context).thingDao().update(thing);
    }

    public static void replaceThings(Context context, List<Device> things){

        AppDatabase db = AppDatabase.getInstance(context);

        // Things and their states are both cleared, so an empty list leaves both tables empty.
        db.thingDao().deleteAll();
        db.deviceStateDao().deleteAll(); // remove all

        if(things.size() == 0){
            return;
        }

        db.thingDao().insertAll(things);

        for(Device thing : things){
            // Only things that carry a state get a state row; the rest are stored without one.
            if(thing.getState() != null){
                db.deviceStateDao().insert(thing.getState());
            }
        }
    }

    public static void saveThingList(Context context, List<Device> things){

        AppDatabase db = AppDatabase.getInstance(context);

        // Update-only: a thing not already stored is not inserted by this method.
        if(things.size() == 0){
            return;
        }

        for(Device thing : things){
            db.thingDao().update(thing);
            db.deviceStateDao().update(thing.getState());
        }

    }

    public static void removeThing(Context context, String udid) throws JSONException {

        AppDatabase db = AppDatabase.getInstance(context);

        // The thing row goes first, so the group and mesh checks below no longer see it.
        db.thingDao().deleteByUdid(udid);

        // update automations & remove automations with no things
        List<Device2> automations = getAllAutomations(context);
        JSONArray filteredAutomations = new JSONArray();

        for(int i = 0; i < automations.size(); i++){

            Device2 automation = automations.get(i);

            // removeAction rewrites the loaded automation in place; toJson below then
            // serialises it without this udid.
            if(automation.getActions().containsKey(udid)){
                automation.removeAction(udid);
                if(automation.getActions().isEmpty()){
                    continue; // skip from adding empty automations (filters out)
                }
            }

            // add original but modified JSON to the array  (used to reconstruct list later)
            filteredAutomations.put(automation.toJson());
        }

        // Rewrites the whole automation table from the filtered JSON, so automations are rebuilt
        // even when none referenced this udid.
        replaceAutomations(context, filteredAutomations); //delete all and set as new array.

        // remove groups with no things
        List<DeviceSummary> groups = getAllGroups(context);

        for(DeviceSummary group : groups){
            List<Device> groupThings = getThingsInGroup(context, group.getId());

            // Any group left with no things is deleted, including groups that were already empty
            // before this call. Its state record is not touched here.
            if(groupThings.size() < 1){
                db.groupDao().deleteGroup(group.getId());
            }

        }

        List<MeshConfig> configs = getAllMeshes(context);

        // remove attributes with no things of their type
        for(MeshConfig cf : configs){
            List<Device> things = getThingsByType(context, cf.getMeshId());

            // A mesh config is deleted when no stored thing still matches its id as a type.
            if(things.size() < 1){
                db.meshConfigDao().deleteById(cf.getMeshId());
            }
        }

        // Finally the udid's Wi-Fi signal entry is dropped from the network_info preference.
        removeNetworkInfo(context, udid);
    }

    public static List<Device> getThingsByType(Context context, String type){
        AppDatabase db = AppDatabase.getInstance(context);
        // The type string is passed to the DAO as a mesh id, matching MeshConfig.getMeshId values.
        return db.thingDao().getByMeshId(type);
    }

    private static boolean hasThing(Context context, String udid){
        AppDatabase db = AppDatabase.getInstance(context);
        // Existence is a full lookup by udid tested against null.
        return db.thingDao().getByUdid(udid) != null;
    }

    public static Device getThingById(Context context, String udid){
        AppDatabase db = AppDatabase.getInstance(context);
        return db.thingDao().getByUdid(udid);
    }

    public static Device findThingByName(Context context, String name){
        List<Device> things = getAllThings(context);
        for(Device t : things){
            // This is a case-insensitive linear scan; when names repeat, the first match in the
            // DAO's getAll order wins.
            if(t.getName().equalsIgnoreCase(name)){
                return t;
            }
        }
        return null;
    }

    public static List<Device> getAllThings(Context context){
        AppDatabase db = AppDatabase.getInstance(context);
        return db.thingDao().getAll();
    }

    public static void renameThing(Context context, String udid, String name){
        Device t = getThingById(context, udid);
        // An unknown udid is a no-op.
        if (t != null) {
            t.setName(name);
            updateThing(context, t);
        }
    }

    public static void updateThingRoom(Context context, String udid, String roomId){
        Device t = getThingById(context, udid);
        // Only the room id changes; the thing is then written back through the normal update.
        if (t != null) {
            t.setRoomId(roomId);
            updateThing(context, t);
        }
    }

    /* things related methods ends */

    /* state related methods */

    public static void addGroupState(Context context, SettingsRecord state){
        AppDatabase db = AppDatabase.getInstance(context);
        db.groupDao().insertGroupState(state);
    }

    public static void updateGroupState(Context context, SettingsRecord state){
        AppDatabase db = AppDatabase.getInstance(context);
        db.groupDao().updateGroupState(state);
    }

    public static SettingsRecord getGroupState(Context context, String groupId){
        AppDatabase db = AppDatabase.getInstance(context);
        return db.groupDao().getGroupState(groupId);
    }

    public static void replaceGroupStates(Context context, JSONArray array){
        List<ThingGroupMapping> list = new ArrayList<>(array.length());
        List<SettingsRecord> stateList = new ArrayList<>();

        AppDatabase db = AppDatabase.getInstance(context);

        // All links and all group states are cleared before the rebuild, so groups missing from
        // the array lose both.
        db.groupThingDao().deleteAll(); // clear references (new copy will be added)
        db.groupDao().deleteAllGroupStates(); // clear all states (new copy will be added)

        for(int i = 0; i < array.length(); i++){
            try {
                JSONObject object = array.getJSONObject(i);
                JSONArray udids = object.optJSONArray("udids");
                // A group without an "id" gets "" from optString, and its state and links are
                // stored under that.
                String groupId = object.optString("id");
                JSONObject state = object.optJSONObject("state");

                JSONObject stateValue = new JSONObject();
                if(state != null) {
                    // A state without settings.value throws here, before anything is added, so
                    // that group gets neither a state nor links.
                    JSONObject settings = state.getJSONObject("settings").getJSONObject("value");
                    long ts = settings.optLong("ts", 0);
                    stateValue.put("settings", settings);
                    // The stored state is {"settings": value, "ts": value.ts}. For example, value
                    // {"ts":5,...} gives {"settings":{"ts":5,...},"ts":5}, and a missing ts gives
                    // 0.
                    stateValue.put("ts", ts);
                }

                // Every parsed group gets a state record, holding an empty object when the input
                // had no "state".
                stateList.add(new SettingsRecord(groupId, stateValue));

                // A group with no udids still keeps its state record but gets no links.
                if(udids == null ||  udids.length() == 0){
                    continue;
                }

                for(int j = 0; j < udids.length(); j++){
                    list.add(new ThingGroupMapping(groupId, udids.getString(j)));
                }

            }catch (JSONException e){
                Logger.error(e.toString());
            }
        }

        db.groupThingDao().insertAll(list);
        db.groupDao().insertGroupStates(stateList);
    }

    /* thing status related methods*/

    public static void addThingStatus(Context context, DeviceState status){
        AppDatabase db = AppDatabase.getInstance(context);
        // saveThing calls this once for each newly inserted thing.
        db.deviceStateDao().insert(status);
    }

    public static void saveThingStatus(Context context, DeviceState status){
        AppDatabase db = AppDatabase.getInstance(context);
        db.deviceStateDao().update(status);
    }

    public static DeviceState getThingStatus(Context context, String id){
        try {
            AppDatabase db = AppDatabase.getInstance(context);
            // Any exception from the lookup is logged and null is returned, the same result as an
            // unknown id.
            return db.deviceStateDao().getByUdid(id);
        }catch (Exception e){
            Logger.exception(e);
        }
        return null;
    }

    /* thing status related methods end */

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // Generic erasure makes this cast unchecked, so any Throwable, checked or not, is rethrown
        // without a throws clause. The RuntimeException return type lets callers write "throw
        // rethrow(t)" to end a method.
        throw (T) t;
    }
}
