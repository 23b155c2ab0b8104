/*
 * Builds one HTTP call per method to the cloud service, gives it a timeout and retry count, and
 * passes it with TAG to IACEApp's addToRequestQueue; no method returns a value, so the outcome is
 * left to the listener and error listener handed to the request factory. Every URL except the one
 * in fetchUrl is CLOUD_URL followed by a fixed path, and GET calls append their arguments as raw
 * query text. Most methods build the request with SessionApiRequest.create and the caller's
 * session string, while login, signUp, requestOtp and setPassword use ApiRequest.create, which
 * takes no session. POST data goes either as a string map through setParams or as JSON text
 * through setBody. The mesh, group and room endpoints are each shared by several methods that
 * differ only in an integer "action" field and the contents of "data".
 */
package app.rallelor.api;

import com.android.volley.Request;
import com.android.volley.Response;
import com.galvoza.IACEApp;

import app.iot.SystemUtils;
import logging.Logger;
import com.android.volley.DefaultRetryPolicy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Request methods passed to the factories: 0 is GET, 1 is POST.
public final class IaceApi {

    /**
     * The single queue tag handed to addToRequestQueue by every method in this class.
     */
    private static final String TAG = TagHolder.tag;

    /**
     * Read once when the class initialises: System.getProperty returns the second argument when
     * "iace.cloud.url" is unset, and setting the property after that has no effect. Every path
     * below starts with "/", so with the property set to "S" getGroups requests
     * "S/app/things/groups", and a value ending in "/" produces a double slash.
     */
    private static final String CLOUD_URL = System.getProperty("iace.cloud.url", "https://api.homecloud.example");

    /**
     * Plain GET with no query string; the session string is the only input besides the two
     * listeners.
     */
    public static void getLatLongInfo(String sess, Response.Listener<String> listener,
                                      Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/user/latLongInfo";
        Request<String> request = SessionApiRequest.create(Request.Method.GET, url,
                "0", sess, listener, errorListener);
        // Volley's DefaultRetryPolicy takes an initial timeout in milliseconds, a maximum retry
        // count and a backoff multiplier, so this gives one attempt with a 15 second timeout and
        // no retry; the multiplier is never applied because no retry happens. Most methods below
        // use the same three values.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * Per-device form of getNotifications: the same path, filtered by udid.
     */
    public static void getDeviceNotifications(String sess, String udid,
                                              Response.Listener<String> listener,
                                              Response.ErrorListener errorListener) {
        // The udid goes into the query as given, with no encoding, so it must already be URL-safe;
        // udid "ab" gives CLOUD_URL + "/app/user/notifications/?udid=ab", and a null udid gives
        // the text "null".
        String url = CLOUD_URL + "/app/user/notifications/?udid=" + udid;
        Request<String> request = SessionApiRequest.create(Request.Method.GET, url,
                "0", sess, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * Unfiltered notification list; getNotificationsByCursor asks for later pages of the same
     * path.
     */
    public static void getNotifications(String sess, Response.Listener<String> listener,
                                        Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/user/notifications/";
        Request<String> request = SessionApiRequest.create(Request.Method.GET, url,
                "0", sess, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * Reads OTA state with GET on the same path that startOtaUpdate POSTs to.
     */
    public static void getOtaStatus(String sess, String udid, Response.Listener<String> listener,
                                    Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/things/ota?udid=" + udid;
        Request<String> request = SessionApiRequest.create(Request.Method.GET, url,
                "0", sess, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * Four caller strings become four query parameters, none of them encoded.
     */
    public static void getInstructions(String sess, String product_category, String product_subtype,
                                       String lang, String mode,
                                       Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // Type "a", subType "b", lang "en" and mode "m" give "?type=a&subType=b&lang=en&mode=m"; a
        // null argument appears as the text "null" in its slot.
        String url = CLOUD_URL + "/app/instructions?type=" + product_category + "&subType="
                + product_subtype + "&lang=" + lang + "&mode=" + mode;
        // The third factory argument here is "2", while most GET methods in this class pass "0";
        // it is handed to SessionApiRequest.create unchanged.
        Request<String> request = SessionApiRequest.create(Request.Method.GET, url, "2",
                sess, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * Schedules for one device, read from the path that setSchedule writes to.
     */
    public static void getSchedule(String sess, String udid, Response.Listener<String> listener,
                                   Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/things/getSchedule?udid=" + udid;
        // Passes "1" as the factory flag, as getRoutines, getThings and getThingStatus also do.
        Request<String> request = SessionApiRequest.create(Request.Method.GET, url, "1",
                sess, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * Lists the users of one device; the udid is sent raw in the query.
     */
    public static void getThingUsers(String sess, String udid,
                                     Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/things/getUsers?udid=" + udid;
        Request<String> request = SessionApiRequest.create(Request.Method.GET, url, "0",
                sess, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * Takes no arguments besides the session; the device list comes back through the listener.
     */
    public static void getSharedThings(String sess, Response.Listener<String> listener,
                                       Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/things/shared";
        Request<String> request = SessionApiRequest.create(Request.Method.GET, url, "0",
                sess, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * GET on a per-device path with the udid as the only query parameter.
     */
    public static void getWiFiConfiguration(String sess, String udid, Response.Listener<String> listener,
                                            Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/things/getWiFiConfiguration?udid=" + udid;
        Request<String> request = SessionApiRequest.create(Request.Method.GET, url, "0",
                sess, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * GET on the same path that setUnreadNotifications POSTs a JSON array to.
     */
    public static void getUnreadNotifications(String sess, Response.Listener<String> listener,
                                              Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/user/notifications/unread";
        Request<String> request = SessionApiRequest.create(Request.Method.GET, url, "0",
                sess, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * GET on the groups path; createGroup, updateGroup and deleteGroup POST to the same path with
     * different action values.
     */
    public static void getGroups(String sess, Response.Listener<String> listener,
                                 Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/things/groups";
        Request<String> request = SessionApiRequest.create(Request.Method.GET, url, "0",
                sess, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * Mesh list by GET; getMeshInfo POSTs to the same path with action 3 to fetch one mesh.
     */
    public static void getMeshInfoList(String sess, Response.Listener<String> listener,
                                       Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/user/mesh";
        Request<String> request = SessionApiRequest.create(Request.Method.GET, url, "0",
                sess, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * Uses the "/iua" prefix shared by the account calls, and the same path that updateUser POSTs
     * to.
     */
    public static void getUser(String sess, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/iua/app/user";
        Request<String> request = SessionApiRequest.create(Request.Method.GET, url, "0",
                sess, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * GET counterpart of setRoutine on the same path, also with flag "1".
     */
    public static void getRoutines(String sess, Response.Listener<String> listener,
                                   Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/user/routine";
        Request<String> request = SessionApiRequest.create(Request.Method.GET, url, "1",
                sess, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * The cursor, normally taken from an earlier response, is appended without encoding; cursor
     * "c2" gives ".../notifications/?cursor=c2".
     */
    public static void getNotificationsByCursor(String cursor, String sess,
                                                Response.Listener<String> listener,
                                                Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/user/notifications/?cursor=" + cursor;
        Request<String> request = SessionApiRequest.create(Request.Method.GET, url,
                "0", sess, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * Parameter order is udid then cursor; udid "ab" and cursor "c2" give "?udid=ab&cursor=c2".
     */
    public static void getDeviceNotificationsByCursor(String cursor, String udid,
                                                      String sess,
                                                      Response.Listener<String> listener,
                                                      Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/user/notifications/?udid=" + udid + "&cursor=" + cursor;
        Request<String> request = SessionApiRequest.create(Request.Method.GET, url,
                "0", sess, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * POST with neither params nor body; the session string passed to the factory is the only
     * input.
     */
    public static void signOut(String sess, Response.Listener<String> listener,
                               Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/iua/app/signOut";
        Request<String> request = SessionApiRequest.create(Request.Method.POST, url,
                "0", sess, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * Sends the caller's array wrapped in an object rather than as the top-level body.
     */
    public static void setUnreadNotifications(String sess, JSONArray notifications,
                                              Response.Listener<String> listener,
                                              Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/user/notifications/unread";
        SessionApiRequest request = SessionApiRequest.create(Request.Method.POST,
                url, "0", sess, listener, errorListener);
        // Wrapping gives, for an array ["n1","n2"], the body {"notifications":["n1","n2"]}.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("notifications", notifications);
        } catch (JSONException e) {
            // On a JSON error the method returns before setBody and before queueing, so this
            // request is never sent.
            Logger.log("Unable to form request correctly");
            Logger.log(e.toString());
            return;
        }
        request.setBody(jsonObject.toString());
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * Form-field version of the move; moveThingsToRoom uses the same path with a JSON body and a
     * list of ids.
     */
    public static void moveThingToRoom(String sess, String deviceId, String roomId,
                                       Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/things/moveToRoom";
        SessionApiRequest request = SessionApiRequest.create(Request.Method.POST,
                url, "1", sess, listener, errorListener);
        // The device id is sent under "udid" and the room under "room_id".
        Map<String, String> params = new HashMap<>();
        params.put("udid", deviceId);
        params.put("room_id", roomId);
        request.setParams(params);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * Shares its path and body layout with createMesh, addDeviceToMesh, getMeshInfo and
     * renameMesh; only the action value (2 here) and the data fields differ.
     */
    public static void removeDeviceFromMesh(String sess, String deviceId, String meshId,
                                           Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/user/mesh";
        SessionApiRequest request = SessionApiRequest.create(Request.Method.POST, url,
                "0", sess, listener, errorListener);
        // The body takes the shape {"action":2,"data":{"udid":deviceId,"mesh_id":meshId}}, with
        // the ids nested one level down inside "data".
        JSONObject body = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            body.put("action", 2);
            data.put("udid", deviceId);
            data.put("mesh_id", meshId);
            body.put("data", data);
        } catch (JSONException e) {
            Logger.log(e.toString());
        }
        request.setBody(body.toString());
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * Single form field "udid" posted to the removeShared path.
     */
    public static void removeShared(String sess, String udid,
                                    Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/things/removeShared";
        SessionApiRequest request = SessionApiRequest.create(Request.Method.POST, url,
                "0", sess, listener, errorListener);
        Map<String, String> params = new HashMap<>();
        params.put("udid", udid);
        request.setParams(params);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * The force flag changes the form fields sent, not the path.
     */
    public static void resetThing(String sess, String udid, boolean force,
                                  Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/things/reset";
        SessionApiRequest request = SessionApiRequest.create(Request.Method.POST, url,
                "0", sess, listener, errorListener);
        Map<String, String> params = new HashMap<>();
        params.put("udid", udid);
        // With force false there is no "force" field at all, rather than "force" set to "0"; with
        // force true it is "1".
        if (force) {
            params.put("force", "1");
        }
        request.setParams(params);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * The routine id is sent under the form field "id", as in deleteRoutine.
     */
    public static void runRoutine(String sess, String routineId, Response.Listener<String> listener,
                                  Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/user/runRoutine";
        SessionApiRequest request = SessionApiRequest.create(Request.Method.POST, url,
                "0", sess, listener, errorListener);
        Map<String, String> params = new HashMap<>();
        params.put("id", routineId);
        request.setParams(params);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * The caller's object is sent as the whole body with no wrapping; the factory flag is "1".
     */
    public static void setSchedule(String sess, JSONObject data,
                                   Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/things/setSchedule";
        SessionApiRequest request = SessionApiRequest.create(Request.Method.POST, url,
                "1", sess, listener, errorListener);
        // A null data object throws NullPointerException here, before anything is queued.
        request.setBody(data.toString());
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * All four caller strings are sent as form fields; the query text goes under the key "query".
     */
    public static void requestCallback(String sess, String name, String email,
                                       String phone, String queryText,
                                       Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/user/callback";
        SessionApiRequest request = SessionApiRequest.create(Request.Method.POST, url,
                "0", sess, listener, errorListener);
        Map<String, String> params = new HashMap<>();
        params.put("name", name);
        params.put("email", email);
        params.put("phone", phone);
        params.put("query", queryText);
        request.setParams(params);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * POST on the same path that getOtaStatus reads, with the udid as a form field.
     */
    public static void startOtaUpdate(String sess, String udid, Response.Listener<String> listener,
                                      Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/things/ota";
        SessionApiRequest request = SessionApiRequest.create(Request.Method.POST, url,
                "0", sess, listener, errorListener);
        Map<String, String> params = new HashMap<>();
        params.put("udid", udid);
        request.setParams(params);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * Same endpoint and body layout as removeDeviceFromMesh, but with action 1.
     */
    public static void addDeviceToMesh(String sess, String deviceId, String meshId,
                                       Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/user/mesh";
        SessionApiRequest request = SessionApiRequest.create(Request.Method.POST, url,
                "0", sess, listener, errorListener);
        JSONObject body = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            // The body takes the shape {"action":1,"data":{"udid":deviceId,"mesh_id":meshId}}.
            body.put("action", 1);
            data.put("udid", deviceId);
            data.put("mesh_id", meshId);
            body.put("data", data);
        } catch (JSONException e) {
            Logger.log(e.toString());
        }
        request.setBody(body.toString());
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * The other user's id goes under "user_id" here, while shareThing sends it under "uid".
     */
    public static void unshareThing(String sess, String udid, String uid,
                                    Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/things/unshare";
        SessionApiRequest request = SessionApiRequest.create(Request.Method.POST, url,
                "0", sess, listener, errorListener);
        Map<String, String> params = new HashMap<>();
        params.put("udid", udid);
        params.put("user_id", uid);
        request.setParams(params);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * Bulk version of moveThingToRoom: a JSON body with a list of ids instead of form fields, and
     * factory flag "2".
     */
    public static void moveThingsToRoom(String sess, List<String> ids, String roomId,
                                        Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/things/moveToRoom";
        SessionApiRequest request = SessionApiRequest.create(
                Request.Method.POST, url, "2", sess, listener, errorListener);
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            // The ids list is sent under "udids" next to a single "room_id", so every listed
            // device is moved to the same room.
            jsonObject.put("udids", ids);
            jsonObject.put("room_id", roomId);
        } catch (JSONException e) {
            Logger.log("Unable to form request correctly");
            Logger.log(e.toString());
            // Returning here skips setBody and queueing, so nothing is sent when the JSON cannot
            // be built.
            return;
        }
        request.setBody(jsonObject.toString());
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * Action 1 on the groups path; the group id inside "data" picks which group the new name and
     * member list apply to.
     */
    public static void updateGroup(String sess, String groupId, String groupName,
                                   JSONArray udids, Response.Listener<String> listener,
                                   Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/things/groups";
        SessionApiRequest request = SessionApiRequest.create(Request.Method.POST, url,
                "0", sess, listener, errorListener);
        JSONObject body = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            // The data object carries "name", "udids" and "id", and is nested under "data" beside
            // "action":1.
            data.put("name", groupName);
            data.put("udids", udids);
            data.put("id", groupId);
            body.put("action", 1);
            body.put("data", data);
        } catch (JSONException e) {
            Logger.log("Unable to form request correctly");
            Logger.log(e.toString());
            return;
        }
        request.setBody(body.toString());
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * The listeners come before authCode in this signature, unlike the other methods, which take
     * them last.
     */
    public static void authorizeAlexa(String sess, Response.Listener<String> listener,
                                      Response.ErrorListener errorListener, String authCode) {
        String url = CLOUD_URL + "/iua/app/alx/authorize";
        SessionApiRequest request = SessionApiRequest.create(Request.Method.POST, url,
                "0", sess, listener, errorListener);
        // The code goes up as the single form field "code".
        Map<String, String> params = new HashMap<>();
        params.put("code", authCode);
        request.setParams(params);
        // 60000 ms gives this call one 60 second attempt, four times the usual 15 seconds, still
        // with no retry.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * JSON POST whose reply arrives through the listeners; getGroupState reads the same path with
     * GET.
     */
    public static void setGroupState(
            String id, String sess, JSONObject state, boolean offlineSupport,
            Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/things/groups/state";
        SessionApiRequest request = SessionApiRequest.create(Request.Method.POST, url,
                "0", sess, listener, errorListener);
        // The boolean goes under "publish"; for id "g1", state {"pow":1} and offlineSupport true
        // the body is {"id":"g1","state":{"pow":1},"publish":true}.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("id", id);
            jsonObject.put("state", state);
            jsonObject.put("publish", offlineSupport);
        } catch (JSONException e) {
            Logger.log("Unable to form request correctly");
            Logger.log(e.toString());
            return;
        }
        request.setBody(jsonObject.toString());
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * JSON body with flag "1"; uat is sent as given alongside the udid, room and name.
     */
    public static void bindDevice(String sess, String udid, String uat, String roomId,
                                  String deviceName, String modelId,
                                  Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/user/bind";
        SessionApiRequest request = SessionApiRequest.create(Request.Method.POST, url,
                "1", sess, listener, errorListener);
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("udid", udid);
            jsonObject.put("uat", uat);
            jsonObject.put("device_name", deviceName);
            jsonObject.put("room_id", roomId);
            // "model_id" is added only when modelId is non-null, so bodies for null and non-null
            // modelId differ in key count.
            if (modelId != null) {
                jsonObject.put("model_id", modelId);
            }
        } catch (JSONException e) {
            Logger.log("Unable to form request correctly");
            Logger.log(e.toString());
            return;
        }
        request.setBody(jsonObject.toString());
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * Action 4 on the mesh path, with the new name and the mesh id inside "data".
     */
    public static void renameMesh(String sess, String meshName, String meshId,
                                  Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/user/mesh";
        SessionApiRequest request = SessionApiRequest.create(Request.Method.POST, url,
                "0", sess, listener, errorListener);
        JSONObject body = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            // The body takes the shape {"action":4,"data":{"name":meshName,"mesh_id":meshId}}.
            body.put("action", 4);
            data.put("name", meshName);
            data.put("mesh_id", meshId);
            body.put("data", data);
        } catch (JSONException e) {
            Logger.log(e.toString());
        }
        request.setBody(body.toString());
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * Action 0 on the groups path; no group id is sent, unlike updateGroup and deleteGroup.
     */
    public static void createGroup(String sess, String name, String modelId, int type,
                                   JSONArray udids, Response.Listener<String> listener,
                                   Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/things/groups";
        SessionApiRequest request = SessionApiRequest.create(Request.Method.POST, url,
                "0", sess, listener, errorListener);
        JSONObject body = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            // The int type is stored as a JSON number, so type 3 becomes "type":3 and not "3".
            data.put("name", name);
            data.put("udids", udids);
            data.put("model_id", modelId);
            data.put("type", type);
            body.put("action", 0);
            body.put("data", data);
        } catch (JSONException e) {
            Logger.log("Unable to form request correctly");
            Logger.log(e.toString());
            return;
        }
        request.setBody(body.toString());
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * Builds the request through ApiRequest.create, the factory that takes no session.
     */
    public static void setPassword(
            String auth_type, String auth_id, JSONObject bundle, Response.Listener<String> listener,
            Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/iua/app/setPassword";
        ApiRequest request = ApiRequest.create(Request.Method.POST, url, "0", listener,
                errorListener);
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("auth_type", auth_type);
            jsonObject.put("auth_id", auth_id);
            // The bundle is nested as a JSON object under "bundle", not flattened into the top
            // level.
            jsonObject.put("bundle", bundle);
        } catch (JSONException e) {
            Logger.log("Unable to form request correctly");
            Logger.log(e.toString());
            return;
        }
        request.setBody(jsonObject.toString());
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * POST counterpart of getRoutines on the same path and with the same flag "1".
     */
    public static void setRoutine(String sess, JSONObject routine,
                                  Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/user/routine";
        SessionApiRequest request = SessionApiRequest.create(Request.Method.POST, url,
                "1", sess, listener, errorListener);
        // The routine object is the entire body; a null routine throws NullPointerException before
        // queueing.
        request.setBody(routine.toString());
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * Action 2 on the rooms path; setRoomPower uses the same action and path but sends "state"
     * where this sends "name".
     */
    public static void renameRoom(String sess, String id, String name,
                                  Response.Listener<String> listener, Response.ErrorListener errorListener) {
        JSONObject body = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            data.put("name", name);
            data.put("id", id);
            body.put("action", 2);
            body.put("data", data);
            // Request creation and queueing sit inside the try block, so they run only after all
            // four puts succeed.
            String url = CLOUD_URL + "/app/user/rooms";
            SessionApiRequest request = SessionApiRequest.create(Request.Method.POST, url,
                    "0", sess, listener, errorListener);
            request.setBody(body.toString());
            request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
            IACEApp.getInstance().addToRequestQueue(TAG, request);
        } catch (JSONException e) {
            // rethrowUnchecked always throws, so the JSONException leaves this method unchecked
            // and undeclared, and the request is never queued; the throw keyword is there so this
            // branch visibly ends.
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Action 0 on the rooms path, with the room type and name inside "data"; no room id is sent.
     */
    public static void createRoom(String sess, String name, String type,
                                  Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/user/rooms";
        SessionApiRequest request = SessionApiRequest.create(Request.Method.POST, url,
                "0", sess, listener, errorListener);
        JSONObject body;
        try {
            body = new JSONObject();
            body.put("action", 0);
            JSONObject data = new JSONObject();
            data.put("type", type);
            data.put("name", name);
            body.put("data", data);
            // setBody sits inside the try block, so a failure in any put leaves the body unset and
            // the following return stops queueing.
            request.setBody(body.toString());
        } catch (JSONException e) {
            Logger.log("Unable to form request correctly");
            Logger.log(e.toString());
            return;
        }
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * Sends a power change to a room through the rename action (2); the boolean becomes the number
     * 1 or 0.
     */
    public static void setRoomPower(String sess, String id, boolean pow,
                                    Response.Listener<String> listener, Response.ErrorListener errorListener) throws JSONException {
        JSONObject body = new JSONObject();
        JSONObject data = new JSONObject();
        JSONObject state = new JSONObject();
        try {
            // true gives "pow":1 and false gives "pow":0, so for id "r1" and true the body is
            // {"action":2,"data":{"id":"r1","state":{"pow":1}}}.
            if (pow) {
                state.put("pow", 1);
            } else {
                state.put("pow", 0);
            }
            data.put("id", id);
            data.put("state", state);
            body.put("action", 2);
            body.put("data", data);
            String url = CLOUD_URL + "/app/user/rooms";
            SessionApiRequest request = SessionApiRequest.create(Request.Method.POST, url,
                    "0", sess, listener, errorListener);
            request.setBody(body.toString());
            request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
            IACEApp.getInstance().addToRequestQueue(TAG, request);
        } catch (JSONException e) {
            // As in renameRoom, the JSONException escapes unchecked and the request is not queued.
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Action 0 on the mesh path: a new mesh name plus the array of device udids to put in it.
     */
    public static void createMesh(String sess, String meshName, JSONArray devices,
                                  Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/user/mesh";
        SessionApiRequest request = SessionApiRequest.create(Request.Method.POST, url, "0",
                sess, listener, errorListener);
        JSONObject body = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            body.put("action", 0);
            // The body takes the shape {"action":0,"data":{"name":meshName,"udids":devices}}.
            data.put("name", meshName);
            data.put("udids", devices);
            body.put("data", data);
        } catch (JSONException e) {
            Logger.log(e.toString());
        }
        request.setBody(body.toString());
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * Uses the session factory but stores the result as ApiRequest, which compiles because
     * SessionApiRequest is assignable to ApiRequest.
     */
    public static void updateUserPrefs(String sess, JSONObject userPrefs, Response.Listener<String> listener,
                                       Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/things/updateUserPrefs";
        ApiRequest request = SessionApiRequest.create(Request.Method.POST, url, "0", sess, listener,
                errorListener);
        // The preferences object is the whole body, and no setRetryPolicy call follows, so this
        // request keeps whatever policy it was created with.
        request.setBody(userPrefs.toString());
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * Action 2 on the groups path; only the group id goes inside "data".
     */
    public static void deleteGroup(String sess, String groupId, Response.Listener<String> listener,
                                   Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/things/groups";
        SessionApiRequest request = SessionApiRequest.create(Request.Method.POST, url,
                "0", sess, listener, errorListener);
        JSONObject body = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            // The body takes the shape {"action":2,"data":{"id":groupId}}.
            data.put("id", groupId);
            body.put("action", 2);
            body.put("data", data);
        } catch (JSONException e) {
            Logger.log("Unable to form request correctly");
            Logger.log(e.toString());
            return;
        }
        request.setBody(body.toString());
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * Same path as renameThing, with an extra "component" form field naming what to rename within
     * the device.
     */
    public static void updateThingName(String sess, String udid, String component, String newName,
                                       Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/things/updateName";
        SessionApiRequest request = SessionApiRequest.create(Request.Method.POST,
                url, "0", sess, listener, errorListener);
        Map<String, String> params = new HashMap<>();
        params.put("udid", udid);
        params.put("component", component);
        params.put("name", newName);
        request.setParams(params);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * Fetches one mesh with POST rather than GET, using action 3; getMeshInfoList is the GET on
     * the same path.
     */
    public static void getMeshInfo(String sess, String meshId, Response.Listener<String> listener,
                                   Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/user/mesh";
        SessionApiRequest request = SessionApiRequest.create(Request.Method.POST, url,
                "0", sess, listener, errorListener);
        JSONObject body = new JSONObject();
        JSONObject data = new JSONObject();
        try {
            // The body takes the shape {"action":3,"data":{"mesh_id":meshId}}.
            body.put("action", 3);
            data.put("mesh_id", meshId);
            body.put("data", data);
        } catch (JSONException e) {
            Logger.log(e.toString());
        }
        request.setBody(body.toString());
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * The argument named category is sent under the key "model_id".
     */
    public static void updateThingModel(String sess, String udid, String category,
                                        Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/things/updateThingModel";
        SessionApiRequest request = SessionApiRequest.create(Request.Method.POST,
                url, "0", sess, listener, errorListener);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("udid", udid);
            jsonObject.put("model_id", category);
        } catch (JSONException e) {
            Logger.log("Unable to form request correctly");
            Logger.log(e.toString());
            return;
        }
        request.setBody(jsonObject.toString());
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * Action 1 on the rooms path; only the room id is sent.
     */
    public static void deleteRoom(String sess, String id, Response.Listener<String> listener,
                                  Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/user/rooms";
        SessionApiRequest request = SessionApiRequest.create(Request.Method.POST, url,
                "0", sess, listener, errorListener);
        JSONObject body = new JSONObject();
        try {
            body.put("action", 1);
            JSONObject data = new JSONObject();
            data.put("id", id);
            body.put("data", data);
            // As in createRoom, setBody runs only if every put succeeded, and a failure returns
            // before queueing.
            request.setBody(body.toString());
        } catch (JSONException e) {
            Logger.log("Unable to form request correctly");
            Logger.log(e.toString());
            return;
        }
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * Same path as updateThingName but without a "component" field.
     */
    public static void renameThing(String sess, String udid, String name,
                                   Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/things/updateName";
        SessionApiRequest request = SessionApiRequest.create(
                Request.Method.POST, url, "0", sess, listener, errorListener);
        Map<String, String> params = new HashMap<>();
        params.put("udid", udid);
        params.put("name", name);
        request.setParams(params);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * Deletion has its own path; the routine id goes as the form field "id", as in runRoutine.
     */
    public static void deleteRoutine(String sess, String id,
                                     Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/user/deleteRoutine";
        SessionApiRequest request = SessionApiRequest.create(Request.Method.POST, url,
                "0", sess, listener, errorListener);
        Map<String, String> params = new HashMap<>();
        params.put("id", id);
        request.setParams(params);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * The settings object is nested under "settings" beside the udid, so
     * {"udid":"ab","settings":{...}} is sent.
     */
    public static void updateThingSettings(String sess, String udid, JSONObject settings,
                                           Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/things/updateSettings";
        SessionApiRequest request = SessionApiRequest.create(Request.Method.POST, url,
                "0", sess, listener, errorListener);
        JSONObject body = new JSONObject();
        try {
            body.put("udid", udid);
            body.put("settings", settings);
        } catch (JSONException e) {
            Logger.log("Unable to form request correctly");
            Logger.log(e.toString());
            return;
        }
        request.setBody(body.toString());
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * The schedule id is sent under the form field "sid".
     */
    public static void deleteSchedule(String sess, String scheduleId,
                                      Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/things/delSchedule";
        SessionApiRequest request = SessionApiRequest.create(Request.Method.POST, url,
                "0", sess, listener, errorListener);
        Map<String, String> params = new HashMap<>();
        params.put("sid", scheduleId);
        request.setParams(params);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * POST on the same "/iua" path that getUser reads; only the name is sent.
     */
    public static void updateUser(String sess, String name, Response.Listener<String> listener,
                                  Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/iua/app/user";
        SessionApiRequest request = SessionApiRequest.create(Request.Method.POST, url,
                "0", sess, listener, errorListener);
        JSONObject body = new JSONObject();
        try {
            body.put("name", name);
            request.setBody(body.toString());
        } catch (JSONException e) {
            // The JSONException escapes unchecked through rethrowUnchecked, so the retry setup and
            // queueing below are skipped.
            throw rethrowUnchecked(e);
        }
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * Device list GET with flag "1"; it is also the one call with a retry.
     */
    public static void getThings(String sess, Response.Listener<String> listener,
                                 Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/things/";
        Request<String> request = SessionApiRequest.create(
                Request.Method.GET, url, "1", sess,
                listener, errorListener);
        // One retry and a multiplier of 1.0: Volley adds timeout times multiplier to the timeout
        // before retrying, so the first attempt waits 15000 ms and the retry waits 30000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * Sends the session and a fixed action "set_password"; requestOtp sends a caller-chosen action
     * and no session.
     */
    public static void requestPasswordOtp(String sess, String auth_type, String auth_id,
                                          Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/iua/app/getOtp";
        SessionApiRequest request = SessionApiRequest.create(
                Request.Method.POST, url, "0", sess, listener, errorListener);
        JSONObject body = new JSONObject();
        try {
            // The action is a JSON string here, while the mesh, group and room bodies use integer
            // actions.
            body.put("action", "set_password");
            body.put("auth_type", auth_type);
            body.put("auth_id", auth_id);
            request.setBody(body.toString());
        } catch (JSONException e) {
            throw rethrowUnchecked(e);
        }
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * Sent through ApiRequest.create, with no session argument.
     */
    public static void login(String auth_type, String auth_id, JSONObject bundle,
                             Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/iua/app/login";
        ApiRequest request = ApiRequest.create(Request.Method.POST, url, "0", listener,
                errorListener);
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("auth_type", auth_type);
            jsonObject.put("auth_id", auth_id);
            jsonObject.put("bundle", bundle);
            // Joins manufacturer and model with one space, so "M" and "X1" give "device_model":"M
            // X1".
            jsonObject.put("device_model", SystemUtils.getManufacturer() + " " + SystemUtils.getModel());
        } catch (JSONException e) {
            Logger.log("Unable to form request correctly");
            Logger.log(e.toString());
            return;
        }
        request.setBody(jsonObject.toString());
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * JSON body with the MAC id and network name; this method takes no udid.
     */
    public static void verifyAndBindThing(String sess, String macId, String ssid,
                                          Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/things/verifyAndBind";
        SessionApiRequest request = SessionApiRequest.create(Request.Method.POST, url,
                "0", sess, listener, errorListener);
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("mac_id", macId);
            jsonObject.put("ssid", ssid);
        } catch (JSONException e) {
            Logger.log("Unable to form request correctly");
            Logger.log(e.toString());
            return;
        }
        request.setBody(jsonObject.toString());
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * Session-free OTP request; the action string comes from the caller.
     */
    public static void requestOtp(String action, String auth_type, String auth_id,
                                  Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/iua/app/getOtp";
        ApiRequest request = ApiRequest.create(Request.Method.POST, url, "0", listener,
                errorListener);
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("action", action);
            jsonObject.put("auth_type", auth_type);
            jsonObject.put("auth_id", auth_id);
        } catch (JSONException e) {
            Logger.log("Unable to form request correctly");
            Logger.log(e.toString());
            return;
        }
        request.setBody(jsonObject.toString());
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * Single form field "udid" with factory flag "1".
     */
    public static void verifyScannedThing(String sess, String udid,
                                          Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/things/verifyScanned";
        SessionApiRequest request = SessionApiRequest.create(
                Request.Method.POST, url, "1", sess, listener, errorListener);
        Map<String, String> params = new HashMap<>();
        params.put("udid", udid);
        request.setParams(params);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * Argument order differs from the other methods: uid and udid come before sess.
     */
    public static void shareThing(long uid, String udid, String sess, int is_admin,
                                  Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/things/share";
        SessionApiRequest request = SessionApiRequest.create(Request.Method.POST, url,
                "0", sess, listener, errorListener);
        Map<String, String> params = new HashMap<>();
        params.put("udid", udid);
        // String.valueOf turns is_admin 1 into "1" and uid 42 into "42", since the params map
        // holds only strings.
        params.put("is_admin", String.valueOf(is_admin));
        params.put("uid", String.valueOf(uid));
        request.setParams(params);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * Same body fields as login, including device_model, but posted to the signUp path.
     */
    public static void signUp(String auth_type, String auth_id, JSONObject bundle,
                              Response.Listener<String> listener, Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/iua/app/signUp";
        ApiRequest request = ApiRequest.create(Request.Method.POST, url, "0", listener,
                errorListener);
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("auth_type", auth_type);
            jsonObject.put("auth_id", auth_id);
            jsonObject.put("bundle", bundle);
            jsonObject.put("device_model", SystemUtils.getManufacturer() + " " + SystemUtils.getModel());
        } catch (JSONException e) {
            Logger.log("Unable to form request correctly");
            Logger.log(e.toString());
            return;
        }
        request.setBody(jsonObject.toString());
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * History query by udid with a "till" value and an optional cursor.
     */
    public static void getThingState(String udid, String till, String cursor,
                                     String sess, Response.Listener<String> listener,
                                     Response.ErrorListener errorListener) {
        String small_till;
        // A null cursor becomes an empty string, so the URL ends "&cursor=" rather than
        // "&cursor=null"; till gets no such check and a null till shows up as "null".
        if (cursor != null) {
            small_till = cursor;
        } else {
            small_till = "";
        }
        String url = CLOUD_URL + "/app/things/getState?udid=" + udid
                + "&till=" + till + "&cursor=" + small_till;
        Request<String> request = SessionApiRequest.create(Request.Method.GET, url,
                "0", sess, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * Single start date; getEnergyStatsRange adds an end date on the same path.
     */
    public static void getEnergyStats(String sess, String udid, String startDate,
                                      Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // The positional specifiers %1$s to %3$s fill in the server, udid and startDate in that
        // order. For example, udid "ab" and startDate "d1" give CLOUD_URL +
        // "/app/things/energyStats?udid=ab&startDate=d1".
        String url = String.format("%1$s/app/things/energyStats?" +
                "udid=%2$s&startDate=%3$s", CLOUD_URL, udid, startDate);
        Request<String> request = SessionApiRequest.create(Request.Method.GET, url, "0",
                sess, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    public static void getEnergyStatsRange(String sess, String udid, String startDate, String endDate,
                                      Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // The fourth specifier adds endDate: udid "ab", start "d1" and end "d2" give
        // ".../energyStats?udid=ab&startDate=d1&endDate=d2".
        String url = String.format("%1$s/app/things/energyStats" +
                "?udid=%2$s&startDate=%3$s&endDate=%4$s", CLOUD_URL, udid, startDate, endDate);
        Request<String> request = SessionApiRequest.create(Request.Method.GET, url, "0",
                sess, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    public static void getGroupState(String id, String sess, Response.Listener<String> listener,
                                     Response.ErrorListener errorListener) {
        // GET counterpart of setGroupState; the group id is the only query parameter.
        String url = CLOUD_URL + "/app/things/groups/state?id=" + id;
        Request<String> request = SessionApiRequest.create(Request.Method.GET, url, "0",
                sess, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * Same path as getThingState but with only the udid, no till or cursor, and flag "1".
     */
    public static void getThingStatus(String udid, String sess, Response.Listener<String> listener,
                                      Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/things/getState?udid=" + udid;
        Request<String> request = SessionApiRequest.create(Request.Method.GET, url, "1",
                sess, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    public static void fetchUrl(String fetchUrl, String sess, Response.Listener<String> listener,
                                Response.ErrorListener errorListener) {
        // The caller's string is used as the full URL. CLOUD_URL is not prepended here, so a
        // relative path will not reach the API host.
        String url = fetchUrl;
        Request<String> request = SessionApiRequest.create(Request.Method.GET, url, "0",
                sess, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * GET with no query parameters.
     */
    public static void getAbout(String sess, Response.Listener<String> listener,
                                Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/about";
        Request<String> request = SessionApiRequest.create(Request.Method.GET, url, "0",
                sess, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    /**
     * GET with no query parameters; like the other GET methods it waits 15 seconds for a single
     * attempt.
     */
    public static void getAlexaInfo(String sess, Response.Listener<String> listener,
                                    Response.ErrorListener errorListener) {
        String url = CLOUD_URL + "/app/alexaInfo";
        Request<String> request = SessionApiRequest.create(Request.Method.GET, url, "0",
                sess, listener, errorListener);
        request.setRetryPolicy(new DefaultRetryPolicy(15000, 0, 0.0F));
        IACEApp.getInstance().addToRequestQueue(TAG, request);
    }

    // Rethrows a checked exception without declaring it, so the caller receives the original exception.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to the type parameter T is not checked at run time, so no ClassCastException
        // arises and the caller's original exception object is what gets thrown.
        throw (T) thrown;
    }
}
