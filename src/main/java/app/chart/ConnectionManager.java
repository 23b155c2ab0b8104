/*
 * Routes device state, commands and connection presence between the app's local store (AppStore)
 * and three transports: an MQTT client (IotConnection), a LAN client (LanDeviceClient), and HTTP
 * calls to the cloud API (IaceApi) or to a device's own access point (ServerApi). Incoming MQTT
 * and LAN callbacks update the stored DeviceState and then notify per-udid listeners held in four
 * maps. Outgoing updates choose a transport in order of locality and fall back toward the cloud
 * when a publish fails. setUserMi must run before any MQTT work, because the client is only
 * created there from the decoded credentials. A connectivity receiver registered in the
 * constructor triggers refreshThings when the network comes back, and shutdown unregisters it.
 */
package app.chart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.util.Base64;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.galvoza.IACEApp;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.db.dbModels.DeviceSummary;
import com.galvoza.db.dbModels.MeshConfig;

import app.device.AppStore;
import app.device.IotConnection;
import app.device.provision.ServerApi;
import app.rallelor.api.IaceApi;
import app.iot.WifiHelper;
import logging.Logger;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionManager implements IotConnection.StatusListener, IotConnection.StateListener, IotConnection.PresenceListener, IotConnection.MessageListener, LanDeviceClient.MessageListener {

    /**
     * Holds the manager through a WeakReference so the registered receiver does not keep it
     * reachable; every entry point returns early once the manager has been collected.
     */
    private static class NetworkChangeReceiver extends BroadcastReceiver {

        WeakReference<ConnectionManager> owner;

        NetworkChangeReceiver(ConnectionManager connMgr) {
            owner = new WeakReference<>(connMgr);
        }

        /**
         * Refreshes only when an active network reports connected, so a connectivity broadcast
         * announcing a loss causes no server fetch.
         */
        void syncIfConnected() {
            ConnectionManager myThis = owner.get();
            if (null == myThis) {
                return;
            }
            NetworkInfo netInfo = myThis.getConnectivityManager().getActiveNetworkInfo();
            if (null != netInfo && netInfo.isConnected()) {
                myThis.refreshThings();
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectionManager myThis = owner.get();
            if (null == myThis) {
                return;
            }
            // When the process is bound to a specific network, the broadcast is ignored and no
            // refresh runs; only the unbound case reaches syncIfConnected.
            Network network = myThis.getConnectivityManager().getBoundNetworkForProcess();
            if (null == network) {
                syncIfConnected();
            }
        }
    }

    /**
     * Completion of a state update; onSuccess receives the merged DeviceState after it has been
     * saved to AppStore.
     */
    public interface ResultCallback {
        void onSuccess(DeviceState state);
        void onFailure();
    }

    public interface ConnectedListener {
        void onConnectionChanged(String udid, boolean isConnected);
    }

    public interface DeviceStateListener {
        void onDeviceState(String udid, DeviceState deviceState);
    }

    public interface ModelListener {
        void onModelChanged(String udid, String modelId);
    }

    public interface MessageListener {
        void onMessage(String udid, JSONObject message);
    }

    /**
     * Session id sent with every cloud API call; re-read from AppStore in setUserMi.
     */
    private String accountId;
    /**
     * Base64 text that decodes to "username::password::clientId"; the getCredential* methods split
     * it on "::".
     */
    private String encodedCredentials;

    /**
     * Null until setUserMi creates it, so every MQTT path checks for null first.
     */
    private IotConnection iotConnection;
    private final WifiManager wifiManager;
    private final NetworkChangeReceiver networkReceiver;
    private final ConnectivityManager connectivityManager;
    private final IACEApp app;
    private final LanDeviceClient localClient;

    /**
     * One listener per udid and kind: registering again for the same udid replaces the earlier
     * listener in these four maps.
     */
    private final Map<String, DeviceStateListener> stateListeners;
    private final Map<String, ConnectedListener> connectedListeners;
    private final Map<String, ModelListener> modelListeners;
    private final Map<String, MessageListener> messageListeners;

    public ConnectionManager(IACEApp app) {
        this.app = app;
        this.accountId = AppStore.getSessionId(app);
        this.wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        this.stateListeners = new HashMap<>();
        this.connectedListeners = new HashMap<>();
        this.modelListeners = new HashMap<>();
        this.messageListeners = new HashMap<>();
        this.connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Registered here and unregistered only in shutdown, so each constructed manager must be
        // shut down to release the receiver.
        this.networkReceiver = new NetworkChangeReceiver(this);
        this.app.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        this.localClient = new LanDeviceClient(app);
        this.localClient.setListener(this);
    }

    /**
     * Reads the LAN address last stored for the udid and keeps it only if fresh; "ts" is in
     * seconds. Example: now 1000 s and ts 995 gives age 5, so the ip is returned; ts 989 gives age
     * 11 and null. A missing ts reads as 0, so the age is huge and null is returned, as it is for
     * an empty ip.
     */
    private String getRecentIp(String udid) {
        JSONObject info = AppStore.getLocalIpInfo(app, udid);
        if (null != info) {
            String ip = info.optString("ip", "");
            long currentTimeSec = IACEApp.getInstance().getCurrentTimeMillis() / 1000;
            long age = currentTimeSec - info.optLong("ts", 0);
            // a cached IP is used only for 10 seconds
            if ((!ip.isEmpty()) && age <= 10) {
                return ip;
            }
        }
        return null;
    }

    private void initMqttClient(String clientId, String user, String password) {
        // Does nothing without a client id or when a client already exists, so a second call never
        // replaces a live connection.
        if ((null != clientId) && (iotConnection == null)) {
            iotConnection = new IotConnection(clientId, user, password, AppStore.getSessionId(app));
        }
    }

    /**
     * Parses a status read straight from a device's access point and merges it into the stored
     * state. The state timestamp prefers settings.ts, then the top-level ts, then the local clock:
     * {"ts":100,"settings":{"ts":120}} stores 120, {"ts":100} stores 100. A missing "state" object
     * throws and the whole update is only logged.
     */
    private void handleWifiDirectState(String udid, String stateStr) {
        try {
            JSONObject data = new JSONObject(stateStr);
            JSONObject state = data.getJSONObject("state");
            long nowLocalMs = IACEApp.getInstance().getCurrentTimeMillis();
            long thingTs = data.has("ts")
                ? data.getLong("ts") : nowLocalMs;
            long settingsTs = data.has("settings")
                && data.getJSONObject("settings").has("ts")
                ? data.getJSONObject("settings").getLong("ts")
                    : thingTs;
            state.put("ts", settingsTs);
            DeviceState deviceStatus = AppStore.getThingStatus(app, udid);
            if (null == deviceStatus) {
                // An unknown device starts from a default state, so the merge below always has a
                // target.
                deviceStatus = DeviceState.create(udid);
            }
            deviceStatus.updateFromJson(state);
            onStateReceived(udid, deviceStatus, "wifi_direct");
        } catch (JSONException ex) {
            Logger.error(ex.toString());
        }
    }

    /**
     * Only timeouts and lost connections are logged, matched by exact class, so subclasses and
     * other Volley errors pass silently.
     */
    private static void logTimeoutError(VolleyError error) {
        if (error.getClass().equals(TimeoutError.class)
                || error.getClass().equals(NoConnectionError.class)) {
            Logger.error(error.toString());
        }
    }

    /**
     * Handles a cloud status reply: the "connection" block is applied first through onConnected or
     * onDisconnected, which respect the stored timestamp, then the full state is saved and
     * dispatched. "connected" defaults to true when the block omits it.
     */
    private void handleCloudState(String udid, String stateStr) {
        try {
            JSONObject response = new JSONObject(stateStr);
            JSONObject connection = response.optJSONObject("connection");
            JSONObject state = response.optJSONObject("state");

            if (null != connection) {
                boolean connected = connection.optBoolean("connected", true);
                long timestamp = connection.optLong("ts", 0);
                if (connected) {
                    onConnected(udid, timestamp);
                } else {
                    // isPresence is false here, so a device still reachable on the LAN is reported
                    // connected to listeners even though the cloud says offline.
                    onDisconnected(udid, timestamp, false);
                }
            }

            DeviceState deviceState = new DeviceState(udid, state, connection);
            onStateReceived(udid, deviceState, "cloud");
        } catch (JSONException ex) {
            Logger.error(ex.toString());
        }
    }

    private static void logRequestError(VolleyError error) {
        Logger.error(error.toString());
    }

    /**
     * Rebuilds the local device list from the server's home payload. The three top-level keys are
     * read before anything is written, so a reply missing one of them changes nothing. A failure
     * inside the device loop, however, leaves the rooms already replaced while the device list is
     * not saved.
     */
    private void syncHomeData(String response) {
        try {
            JSONObject data = new JSONObject(response);
            JSONArray thingsList = data.getJSONArray("things");
            JSONObject roomsList = data.getJSONObject("rooms");
            JSONObject stateList = data.getJSONObject("states");

            // populate thing info
            AppStore.replaceRooms(app, roomsList);

            // create state and info objects
            Map<String, Device> newThings = new HashMap<>(thingsList.length());
            for (int i = 0; i < thingsList.length(); i++) {
                Device device = new Device(thingsList.getJSONObject(i));
                // set status
                DeviceState status;
                // A device without an entry in "states" gets a default state instead of failing
                // the sync.
                if (!stateList.has(device.getUdid())) {
                    status = DeviceState.create(device.getUdid());
                } else {
                    JSONObject state = stateList.getJSONObject(device.getUdid());
                    status = new DeviceState(device.getUdid(),
                        state.optJSONObject("state"),
                        state.optJSONObject("connection"));
                }
                device.setState(status);

                newThings.put(device.getUdid(), device);
            }

            // set room id to each thing
            Iterator<String> roomList = roomsList.keys();
            while (roomList.hasNext()) {
                String roomId = roomList.next();
                try {
                    JSONObject roomData = roomsList.getJSONObject(roomId);
                    JSONArray udidsList = roomData.optJSONArray("udids");
                    if (null == udidsList) {
                        continue;
                    }

                    for (int j = 0; j < udidsList.length(); j++) {
                        String udid = udidsList.getString(j);
                        Device device = newThings.get(udid);
                        if (null != device) {
                            device.setRoomId(roomId);
                        }
                    }
                } catch (JSONException ex) {
                    Logger.warn(ex.toString());
                }
            }
            AppStore.saveThingList(app, new ArrayList<>(newThings.values()));

            // resubscribe
            resubscribeDevices();
        } catch (JSONException ex) {
            Logger.error(ex.toString());
        }
    }

    private static void logSyncError(VolleyError error) {
        Logger.error(error.toString());
    }

    /**
     * Success path of the cloud settings update: the sent settings are merged into the stored
     * state stamped with the current local time, not the command time; the response body is not
     * read.
     */
    private void applyDeviceState(String udid, JSONObject settings, ResultCallback callback,
                                  String response) {
        try {
            DeviceState deviceState = AppStore.getThingStatus(app, udid);
            if (null == deviceState) {
                deviceState = DeviceState.create(udid);
            }
            long currentTimeMs = IACEApp.getInstance().getCurrentTimeMillis();
            deviceState.mergeSettings(settings, currentTimeMs);
            AppStore.saveThingStatus(app, deviceState);
            if (null != callback) {
                callback.onSuccess(deviceState);
            }
        } catch (JSONException ex) {
            Logger.error(ex.toString());
        }
    }

    private static void failDeviceUpdate(ResultCallback callback, VolleyError error) {
        if (null != callback) {
            callback.onFailure();
        }
        Logger.error(error.toString());
    }

    /**
     * Success path of the firmware version 2 HTTP call; unlike applyDeviceState it stamps the
     * merge with the command timestamp the caller passed in.
     */
    private void applyStateV2(Device device, JSONObject settings, long localCmdTs,
                              ResultCallback callback, String response
    ) {
        try {
            DeviceState deviceState = AppStore.getThingStatus(app, device.getUdid());
            if (null == deviceState) {
                deviceState = DeviceState.create(device.getUdid());
            }
            deviceState.mergeSettings(settings, localCmdTs);
            AppStore.saveThingStatus(app, deviceState);
            if (null != callback) {
                callback.onSuccess(deviceState);
            }
        } catch (JSONException ex) {
            Logger.error(ex.toString());
        }
    }

    private static void failStateV2(ResultCallback callback, VolleyError error) {
        Logger.errorException(error);
        if (null != callback) {
            callback.onFailure();
        }
    }

    /**
     * Success path of the older HTTP call; same merge and save as applyStateV2, stamped with the
     * command timestamp.
     */
    private void applyStateV1(Device device, JSONObject settings, long localCmdTs,
                              ResultCallback callback, String response) {
        try {
            DeviceState deviceState = AppStore.getThingStatus(app, device.getUdid());
            if (null == deviceState) {
                deviceState = DeviceState.create(device.getUdid());
            }
            deviceState.mergeSettings(settings, localCmdTs);
            AppStore.saveThingStatus(app, deviceState);
            if (null != callback) {
                callback.onSuccess(deviceState);
            }
        } catch (JSONException ex) {
            Logger.error(ex.toString());
        }
    }

    private static void failStateV1(ResultCallback callback, VolleyError error) {
        Logger.error(error.toString());
        if (null != callback) {
            callback.onFailure();
        }
    }

    /**
     * Final fallback for every send path: posts the settings to the cloud API and completes the
     * callback through applyDeviceState or failDeviceUpdate.
     */
    private void sendCloudUpdate(String udid, JSONObject settings, ResultCallback callback) {
        IaceApi.updateThingSettings(
            accountId,
            udid, settings,
            response -> applyDeviceState(udid, settings, callback, response),
            error -> failDeviceUpdate(callback, error)
        );
    }

    /**
     * Publishes to the device's shadow. On success nothing further runs and the ResultCallback is
     * not invoked; only a failed publish reaches the callback, through the cloud fallback.
     */
    private void sendMqttUpdate(String udid, JSONObject payload, ResultCallback callback) {
        iotConnection.publishShadowUpdate(
            payload, udid,
            new IotConnection.PublishCallback() {
                @Override
                public void onSuccess() {

                }
                @Override
                public void onFailure() {
                    sendCloudUpdate(udid, payload, callback);
                }
            }
        );
    }

    /**
     * Publishes once to a group topic; udid is used only for the cloud fallback, which then
     * updates that one device.
     */
    private void sendMqttUpdateTo(String udid, JSONObject payload, ResultCallback callback,
                                  String topic) {
        iotConnection.publishGroupState(
            payload, topic,
            new IotConnection.PublishCallback() {
                @Override
                public void onSuccess() {

                }
                @Override
                public void onFailure() {
                    sendCloudUpdate(udid, payload, callback);
                }
            }
        );
    }

    /**
     * Walks every stored device, so it must run while the store still lists the devices it
     * subscribed.
     */
    private void unsubscribeDevices() {
        if (iotConnection == null) {
            return;
        }
        List<Device> devices = AppStore.getAllThings(app);
        for (Device device : devices) {
            iotConnection.unsubscribePresence(device.getUdid());
            iotConnection.unsubscribeThingState(device.getUdid());
            iotConnection.unsubscribeMesh(device.getMeshId());
        }
    }

    /**
     * Returns null when no credentials are set, which the getCredential* methods pass through as
     * null.
     */
    private String decodeCredentials() {
        if (encodedCredentials == null || encodedCredentials.isEmpty()) {
            return null;
        } else {
            byte[] data;
            data = Base64.decode(encodedCredentials, Base64.DEFAULT);
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    public ConnectivityManager getConnectivityManager() {
        return connectivityManager;
    }

    public IotConnection getMqttClient() { return iotConnection; }

    public WifiManager getWifiManager() {
        return wifiManager;
    }


    /**
     * Reports connectivity from the active network; used to decide whether a lost MQTT connection
     * is worth reconnecting.
     */
    public boolean isNetworkConnected() {
        return connectivityManager.getActiveNetworkInfo() != null
                && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    /**
     * Stores the credentials and, on first call only, creates the MQTT client and attaches this
     * manager as its status, state, presence and message listener. Later calls update the stored
     * credentials and session id but keep the existing client.
     */
    public void setUserMi(String encodedCredentials) {
        this.accountId = AppStore.getSessionId(app);
        this.encodedCredentials = encodedCredentials;
        if (iotConnection == null) {
            initMqttClient(getCredentialUsername(), getCredentialPassword(), getCredentialClientId());
            // Listeners are attached right after creation. If initMqttClient returned without
            // creating a client, no listeners are attached.
            if (iotConnection != null) {
                iotConnection.setStatusListener(this);
                iotConnection.setStateListener(this);
                iotConnection.setPresenceListener(this);
                iotConnection.setMessageListener(this);
            }
        }

    }

    // called when the internet becomes available
    public void refreshThings() {
        // Connects MQTT first, then pulls the device list; the Connected status callback and
        // syncHomeData both call resubscribeDevices, so subscriptions follow whichever finishes
        // last.
        Logger.info("Internet available");
        if (iotConnection != null) {
            iotConnection.connect();
        }

        // fetch things details from server
        // - initialize local store
        IaceApi.getThings(accountId,
            this::syncHomeData,
            ConnectionManager::logSyncError
        );
    }

    // current condition
    // 1. mqtt client should be initialized
    public void sendUpdate(Device device, JSONObject state, ResultCallback callback) {
        // Tags the payload with its source before publishing; a failure to tag is only logged and
        // the send continues.
        try {
            state.put("src", "anmq");
        } catch (JSONException ex) {
            Logger.warn(ex.toString());
        }
        // Publishes to the device's mesh topic only while the client is connected; otherwise no
        // request is sent and the callback is not invoked. A failed publish falls back to the
        // cloud update.
        if (iotConnection != null) {
            if (iotConnection.getConnectionState() == IotConnection.ConnectionState.Connected) {
                iotConnection.publishMeshState(
                    device.getMeshId(), device.getUdid(), state,
                    new IotConnection.PublishCallback() {
                        @Override
                        public void onSuccess() {

                        }
                        @Override
                        public void onFailure() {
                            sendCloudUpdate(device.getUdid(), state, callback);
                        }
                    }
                );
            }
        }
    }

    /**
     * The listener is stored even without a client, but the mesh subscription, keyed by the udid
     * argument, happens only when the client exists.
     */
    public void registerMessageListener(String udid, MessageListener listener) {
        messageListeners.put(udid, listener);
        if (iotConnection == null) {
            return;
        }
        iotConnection.subscribeMesh(udid);
    }

    /**
     * Null listeners are skipped, so passing null keeps any listener already registered for that
     * kind.
     */
    public void registerListeners(String udid, DeviceStateListener stateListener,
                                  ConnectedListener connnectedListener, ModelListener modelListener
    ) {
        if (null != stateListener) {
            stateListeners.put(udid, stateListener);
        }
        if (null != connnectedListener) {
            connectedListeners.put(udid, connnectedListener);
        }
        if (null != modelListener) {
            modelListeners.put(udid, modelListener);
        }
        subscribeDevice(udid);
    }

    @Override
    public void onMessage(String udid, JSONObject message) {
        int msgVer = message.optInt("msgver", 0);
        String meshId = message.optString("mesh_id");
        if (meshId.isEmpty()) {
            return;
        }

        MeshConfig meshSettings = AppStore.getMesh(app, udid);
        if (null == meshSettings) {
            return;
        }

        if (msgVer == 2) {
            // The message time orders presence changes below; without "ts" the local clock is
            // used, so such a message always wins over older stored state.
            long timestamp = message.optLong("ts",
                IACEApp.getInstance().getCurrentTimeMillis());
            JSONObject changeSet = message.optJSONObject("change");
            if (null == changeSet) {
                return;
            }

            JSONArray bridgesAdded = null;
            JSONArray bridgesRemoved = null;
            JSONObject changedBridges = changeSet.optJSONObject("bridges");
            if (null != changedBridges) {
                bridgesAdded = changedBridges.optJSONArray("added");
                bridgesRemoved = changedBridges.optJSONArray("removed");
            }

            // Bridges added count as connected and removed ones as disconnected presence; a bad
            // array entry stops the rest of both loops but the mesh is still saved.
            try {
                if (null != bridgesAdded) {
                    for (int i = 0; i < bridgesAdded.length(); i++) {
                        String bridgeId = bridgesAdded.getString(i);
                        meshSettings.addBridge(bridgeId);
                        onConnected(bridgeId, timestamp);
                    }
                }
                if (null != bridgesRemoved) {
                    for (int i = 0; i < bridgesRemoved.length(); i++) {
                        String bridgeId = bridgesRemoved.getString(i);
                        meshSettings.removeBridge(bridgeId);
                        onDisconnected(bridgeId, timestamp, true);
                    }
                }
            } catch (JSONException ex) {
                Logger.error(ex.toString());
            }

            // Saved between the two change sets, so bridge changes persist even if the node lists
            // fail to parse.
            AppStore.saveMesh(app, meshSettings);

            // notify online and offline devices
            JSONArray nodesOnline = null;
            JSONArray nodesOffline = null;
            JSONObject changedNodes = changeSet.optJSONObject("nodes");
            if (null != changedNodes) {
                nodesOnline = changedNodes.optJSONArray("online");
                nodesOffline = changedNodes.optJSONArray("offline");
            }

            // isPresence is true here, so a node reported offline is reported offline even if its
            // LAN address is still fresh.
            try {
                if (null != nodesOnline) {
                    for (int i = 0; i < nodesOnline.length(); i++) {
                        onConnected(nodesOnline.getString(i), timestamp);
                    }
                }
                if (null != nodesOffline) {
                    for (int i = 0; i < nodesOffline.length(); i++) {
                        onDisconnected(nodesOffline.getString(i), timestamp, true);
                    }
                }
            } catch (JSONException ex) {
                Logger.error(ex.toString());
            }
        } else {
            Logger.error("Mesh message version not supported");
        }

        if (messageListeners.containsKey(udid)) {
            MessageListener listener = messageListeners.get(udid);
            if (null != listener) {
                listener.onMessage(udid, message);
            }
        }
    }

    /**
     * Sends a raw command over the LAN client with no fallback and no result callback.
     */
    public void sendLocalCommand(String ip, String meshId, String udid, String command) {
        localClient.sendRequest(ip, meshId, udid, command);
    }

    @Override
    public void onConnected(String udid, long timestamp) {
        DeviceState deviceStatus = AppStore.getThingStatus(app, udid);
        if (null == deviceStatus) {
            try {
                deviceStatus = DeviceState.create(udid);
            } catch (JSONException ex) {
                Logger.warn(ex.toString());
                return;
            }
        }

        if (deviceStatus.getConnectionTimestamp() > timestamp) {
            Logger.debug("Older connection state received for udid = %s", udid);
            return;
        }

        JSONObject connection;
        try {
            connection = new JSONObject();
            connection.put("connected", true);
            connection.put("ts", timestamp);
            deviceStatus.setConnectionFromJson(connection);
            AppStore.saveThingStatus(app, deviceStatus);
        } catch (JSONException ex) {
            Logger.error(ex.toString());
        }

        if (connectedListeners.containsKey(udid)) {
            ConnectedListener connectedListener = connectedListeners.get(udid);
            if (null != connectedListener) {
                connectedListener.onConnectionChanged(udid, true);
            }
        }
    }

    /**
     * Sends through the mesh's bridges over the LAN only when every known bridge is stored and has
     * a fresh reachable address. The loop stops at the first bridge that fails, so the size check
     * below detects it: three bridges with one unreachable gives two addresses and the MQTT path
     * is used instead.
     */
    public void sendMeshUpdate(Device device, JSONObject payload, ResultCallback callback) {
        MeshConfig settings = AppStore.getMesh(app, device.getMeshId());
        Set<String> bridges = settings.getBridges();

        // fall back to MQTT if there are no known bridges
        if (bridges.isEmpty()) {
            sendUpdate(device, payload, callback);
            return;
        }

        // ensure each bridges has valid reported ip saved in app store
        List<String> ipList = new ArrayList<>();
        for (String bridgeId : bridges) {
            Device bridgeDevice = AppStore.getThingById(app, bridgeId);
            if (null == bridgeDevice) {
                break;
            }

            String bridgeIp = getReachableIp(bridgeDevice);
            if (null == bridgeIp || bridgeIp.isEmpty()) {
                break;
            }
            ipList.add(bridgeIp);
        }
        if (ipList.size() != bridges.size()) {
            sendUpdate(device, payload, callback);
            return;
        }

        // send push request to all bridges
        localClient.sendToAddresses(device.getMeshId(), ipList, device.getUdid(),
            device.getUat(), payload, settings.getPassword());
    }

    /**
     * Shadow state from MQTT. An unknown udid gets a default state. Connected is set after saving,
     * so the flag reaches listeners but is not persisted by this call.
     */
    @Override
    public void onMessage(String udid, JSONObject state, JSONObject meta) {
        DeviceState deviceStatus = AppStore.getThingStatus(app, udid);
        if (null == deviceStatus) {
            try {
                deviceStatus = DeviceState.create(udid);
            } catch (JSONException ex) {
                Logger.warn(ex.toString());
                return;
            }
        }
        deviceStatus.updateFromJson(state);
        AppStore.saveThingStatus(app, deviceStatus);
        deviceStatus.setConnected(true);
        if (stateListeners.containsKey(udid)) {
            DeviceStateListener stateListener = stateListeners.get(udid);
            if (null != stateListener) {
                stateListener.onDeviceState(udid, deviceStatus);
            }
        }

        if (modelListeners.containsKey(udid)) {
            ModelListener modelListener = modelListeners.get(udid);
            if (null != modelListener) {
                modelListener.onModelChanged(udid, meta.optString("modelId"));
            }
        }
    }

    /**
     * Stops only the LAN client; MQTT and the network receiver stay active.
     */
    public void stopLocalClient() {
        localClient.stop();
    }

    /**
     * Restarts LAN listening and re-establishes MQTT subscriptions when a screen comes to the
     * foreground.
     */
    public void onActivityStart() {
        localClient.startListening();
        resubscribeDevices();
    }

    @Override
    public void onStateReceived(String udid, DeviceState deviceStatus, String source) {
        AppStore.saveThingStatus(app, deviceStatus);
        if (source.equalsIgnoreCase("wifi_direct")) {
            deviceStatus.setConnected(true);
        }
        if (stateListeners.containsKey(udid)) {
            DeviceStateListener stateListener = stateListeners.get(udid);
            if (null != stateListener) {
                stateListener.onDeviceState(udid, deviceStatus);
            }
        }
    }

    // subscribes all known devices, or reconnects if the connection was lost
    public void resubscribeDevices() {
        if (null == iotConnection) {
            return;
        }
        switch (iotConnection.getConnectionState()) {
            case ConnectionLost:
                iotConnection.connect();
                break;
            case Connected:
                List<Device> devices = AppStore.getAllThings(app);
                // Mesh ids are collected in a set so each mesh is subscribed once however many
                // devices share it.
                Set<String> meshIds = new HashSet<>();
                for (Device device : devices) {
                    // subscribe for state and connection
                    iotConnection.subscribePresence(device.getUdid());
                    iotConnection.subscribeThingState(device.getUdid());

                    // group by mesh id
                    meshIds.add(device.getMeshId());
                }

                // subscribe mesh
                for (String meshId : meshIds) {
                    iotConnection.subscribeMesh(meshId);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onStatusChanged(IotConnection.ConnectionState status) {
        switch (status) {
            case Connected:
                resubscribeDevices();
                break;
            case ConnectionLost:
                if (isNetworkConnected()) {
                    iotConnection.connect();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Same state handling as resubscribeDevices but for one device, and without its mesh
     * subscription.
     */
    public void subscribeDevice(String udid) {
        if (iotConnection == null) {
            return;
        }
        switch (iotConnection.getConnectionState()) {
            case ConnectionLost:
                iotConnection.connect();
                break;
            case Connected:
                iotConnection.subscribeThingState(udid);
                iotConnection.subscribePresence(udid);
                break;
            default:
                break;
        }
    }

    @Override
    public void onDisconnected(String udid, long timestamp, boolean isPresence) {
        DeviceState deviceStatus = AppStore.getThingStatus(app, udid);

        if (null == deviceStatus) {
            try {
                deviceStatus = DeviceState.create(udid);
            } catch (JSONException ex) {
                Logger.warn(ex.toString());
                return;
            }
        }

        if (deviceStatus.getConnectionTimestamp() > timestamp) {
            Logger.debug("Older connection state received for udid = %s", udid);
            return;
        }

        JSONObject connection;
        try {
            connection = new JSONObject();
            connection.put("connected", false);
            connection.put("ts", timestamp);
            deviceStatus.setConnectionFromJson(connection);
            AppStore.saveThingStatus(app, deviceStatus);
        } catch (JSONException ex) {
            Logger.error(ex.toString());
        }

        // Looked up even for presence events, though it is only used for the LAN check.
        Device device = AppStore.getThingById(app, udid);
        if (!isPresence) {
            if (null != getReachableIp(device)) {
                deviceStatus.connected = true;
            }
        }

        if (connectedListeners.containsKey(udid)) {
            ConnectedListener connectedListener = connectedListeners.get(udid);
            if (null != connectedListener) {
                connectedListener.onConnectionChanged(udid, deviceStatus.connected);
            }
        }
    }

    /**
     * The client, which exists only once credentials were set, is disconnected after the devices
     * are unsubscribed, while the connection is still up.
     */
    public void shutdown() {
        if (null != networkReceiver) {
            app.unregisterReceiver(networkReceiver);
        }
        unsubscribeDevices();
        if (iotConnection != null) {
            iotConnection.disconnect();
        }
        localClient.stop();
    }

    /**
     * Removes only the listener; the mesh subscription made in registerMessageListener stays.
     */
    public void unregisterMessageListener(String udid) {
        messageListeners.remove(udid);
    }

    public void unregisterListeners(String udid) {
        stateListeners.remove(udid);
        connectedListeners.remove(udid);
        modelListeners.remove(udid);
    }

    /** Forgets a removed thing: its listeners and its cloud subscriptions. */
    public void removeThing(String udid) {
        unregisterListeners(udid);
        unregisterMessageListener(udid);
        unsubscribeDevice(udid);
    }

    /**
     * Leaves the mesh subscription, which may be shared with other devices of the same mesh.
     */
    public void unsubscribeDevice(String udid) {
        if (iotConnection == null) {
            return;
        }
        iotConnection.unsubscribeThingState(udid);
        iotConnection.unsubscribePresence(udid);
    }

    @SneakyThrows
    public void sendStateUpdate(Device device, JSONObject body, long timestamp,
                                ResultCallback callback) {
        body.put("ts", timestamp);
        if (device.hasMeshId()) {
            sendMeshUpdate(device, body, callback);
        } else {
            // getSSID returns the name in double quotes, which are stripped before the
            // case-insensitive compare.
            if (wifiManager.getConnectionInfo().getSSID()
                .replace("\"", "")
                .equalsIgnoreCase(device.getSsid())) {
                // The device address is derived from the DHCP server of the device's access point,
                // falling back to WifiHelper.DEVICE_AP when the bytes do not form an address.
                int dhcpServerIp = wifiManager.getDhcpInfo().serverAddress;
                String ip;
                byte[] bytes = WifiHelper.intToBytes(dhcpServerIp);
                try {
                    ip = WifiHelper.deviceAddress(InetAddress.getByAddress(bytes).getHostAddress());
                } catch (UnknownHostException ex) {
                    Logger.warnException(ex);
                    ip = WifiHelper.DEVICE_AP;
                }

                // Firmware library version above 1 uses the authenticated status call with the
                // device's uat, older firmware the plain parameter post; a non-numeric version
                // throws NumberFormatException.
                int versionNum = Integer.parseInt(device.getFirmwareLibVersion());
                if (versionNum > 1) {
                    ServerApi.sendStatus(
                        ip, device.getUat(), body,
                        response -> applyStateV2(device, body, timestamp, callback, response),
                        error -> failStateV2(callback, error)
                    );
                } else {
                    ServerApi.postParams(
                        ip, body,
                        response -> applyStateV1(device, body, timestamp, callback, response),
                        error -> failStateV1(callback, error)
                    );
                }
            } else {
                String ip = getReachableIp(device);
                if (null != ip) {
                    localClient.sendToDevice(
                        ip, device.getUdid(), device.getUat(), body, device.getPassword());
                } else {
                    if (iotConnection != null
                            && iotConnection.getConnectionState() == IotConnection.ConnectionState.Connected) {
                        sendMqttUpdate(device.getUdid(), body, callback);
                    } else {
                        sendCloudUpdate(device.getUdid(), body, callback);
                    }
                }
            }
        }
    }

    /**
     * A group with a mesh id is sent with one mesh publish and no per-device fallback. Other
     * groups are sent device by device. The two flags make one UDP broadcast and one group-topic
     * publish per call cover every device that supports them; other devices get individual LAN,
     * shadow or cloud sends, all without a callback.
     */
    public void sendGroupUpdate(String groupId, JSONObject body) {
        DeviceSummary summary = AppStore.getGroup(app, groupId);
        if (null == summary) {
            return;
        }

        // send to devices in single mesh
        String meshId = summary.getMeshId();
        if (null != meshId) {
            // A mesh group is sent with a single publish. Without a client nothing is sent.
            if (iotConnection != null) {
                iotConnection.publishMeshDesired(meshId, body, null);
            }
            return;
        }

        List<Device> devices = AppStore.getThingsInGroup(app, groupId);
        if (null == devices || devices.isEmpty()) {
            return;
        }

        // send to devices directly without mesh
        boolean hasComplete = false;
        boolean hasMultiple = false;
        for (Device device : devices) {
            String ip = getReachableIp(device);
            if (null != ip) {
                if (device.isGroupUdpBroadcastSupported()) {
                    if (!hasMultiple) {
                        localClient.broadcastState(groupId, body);
                        hasMultiple = true;
                    }
                } else {
                    localClient.sendToDevice(
                        ip, device.getUdid(), device.getUat(), body, device.getPassword());
                }
            } else {
                if (iotConnection != null
                        && iotConnection.getConnectionState() == IotConnection.ConnectionState.Connected) {
                    if (device.isGroupTopicSupported()) {
                        if (!hasComplete) {
                            sendMqttUpdateTo(device.getUdid(), body, null, groupId);
                            hasComplete = true;
                        }
                    } else {
                        sendMqttUpdate(device.getUdid(), body, null);
                    }
                } else {
                    sendCloudUpdate(device.getUdid(), body, null);
                }
            }
        }
    }

    @SneakyThrows
    public void sendCachedLocalUpdate(Device device, JSONObject body, long timestamp) {
        body.put("ts", timestamp);
        String ip = getRecentIp(device.getUdid());
        if (null != ip) {
            localClient.sendToDevice(
                ip, device.getUdid(), device.getUat(), body, device.getPassword());
        }
    }

    /**
     * Returns a LAN address only when all three checks pass: protocol version 4 or later, the
     * phone on the device's home network, and a cached address at most 10 seconds old. A
     * non-numeric version throws NumberFormatException.
     */
    public String getReachableIp(Device device) {
        int ccVersion = Integer.parseInt(device.getCcVersion());
        if (ccVersion < 4) {
            return null;
        }

        if (null == localClient) {
            return null;
        }

        WifiManager wifiManager = getWifiManager();
        String connectedSsid = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
        if (!connectedSsid.equalsIgnoreCase(device.getInternetSsid())) {
            return null;
        }

        return getRecentIp(device.getUdid());
    }

    /**
     * Reads status straight from the device when the phone is on its access point, otherwise from
     * the cloud; both replies update the store and the state listener. Unknown udids are ignored.
     */
    public void fetchDeviceState(String udid) {
        Device device = AppStore.getThingById(app, udid);
        if (null == device) {
            return;
        }

        if (wifiManager.getConnectionInfo().getSSID().replace("\"", "")
            .equalsIgnoreCase(device.getSsid().toLowerCase())) {
            int dhcpServerIp = wifiManager.getDhcpInfo().serverAddress;
            String ip;
            byte[] bytes = WifiHelper.intToBytes(dhcpServerIp);
            try {
                ip = WifiHelper.deviceAddress(InetAddress.getByAddress(bytes).getHostAddress());
            } catch (UnknownHostException ex) {
                Logger.warnException(ex);
                ip = WifiHelper.DEVICE_AP;
            }
            ServerApi.fetchDeviceStatus(
                ip, device.getUat(),
                response -> handleWifiDirectState(udid, response),
                ConnectionManager::logTimeoutError
            );
        } else {
            IaceApi.getThingStatus(
                udid, accountId,
                response -> handleCloudState(udid, response),
                ConnectionManager::logRequestError
            );
        }
    }

    /**
     * Asks the device to push its state over MQTT. The callback fails without publishing when the
     * client is missing or disconnected, or when the stored state says the device is offline; with
     * no stored state the request is still published.
     */
    public void requestState(String udid, IotConnection.PublishCallback callback) {
        if (iotConnection != null
                && iotConnection.getConnectionState() == IotConnection.ConnectionState.Connected) {
            DeviceState state = AppStore.getThingStatus(app, udid);
            if (state != null && !state.isConnected()) {
                if (callback != null) {
                    callback.onFailure();
                }
            } else {
                iotConnection.publishPushFlag(udid, callback);
            }
        } else {
            Logger.warn("Force fetch failed because mqtt client not initialized or not connected");
            if (callback != null) {
                callback.onFailure();
            }
        }
    }

    /**
     * Second "::" field of the decoded credentials; "u::p::c" gives "p".
     */
    public String getCredentialPassword(){
        String credential = decodeCredentials();
        return credential == null ? null : credential.split("::")[1];
    }

    /**
     * First "::" field; "u::p::c" gives "u".
     */
    public String getCredentialUsername(){
        String credential = decodeCredentials();
        return credential == null ? null : credential.split("::")[0];
    }

    /**
     * Third "::" field; "u::p::c" gives "c".
     */
    public String getCredentialClientId() {
        String credential = decodeCredentials();
        return credential == null ? null : credential.split("::")[2];
    }
}
