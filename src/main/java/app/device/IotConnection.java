/*
 * Wraps an AWS IoT MQTT manager for device traffic: the constructor builds fixed credentials, a
 * client id from the ssid, and connects at once. Subscribe calls attach handlers that parse
 * incoming JSON and pass it to the listener installed by the matching setter. Publish calls wrap a
 * desired state in a JSON envelope and report delivery through a PublishCallback. subscribedTopics
 * holds topics the broker confirmed; the connection status callback clears it on Connecting,
 * Reconnecting and ConnectionLost, and since auto-reconnect and auto-resubscribe are off, callers
 * must call connect and subscribe again after a loss.
 */
package app.device;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.logging.LogFactory;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttMessageDeliveryCallback;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttSubscriptionStatusCallback;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.iot.AWSIotClient;
import com.galvoza.IACEApp;
import com.galvoza.db.dbModels.DeviceState;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;

public class IotConnection {

    /**
     * Every client built here uses this one fixed region.
     */
    private static final Regions REGION = Regions.AP_SOUTH_1;
    private final AWSIotMqttManager mqttManager;
    private final AWSCredentialsProvider credentialsProvider;
    /**
     * Filled only in subscription success callbacks; used to skip repeat subscriptions and to
     * answer isThingSubscribed.
     */
    private final Set<String> subscribedTopics;
    private ConnectionState connectionState;
    private IotConnection.StatusListener statusListener;
    private IotConnection.MessageListener messageListener;
    private IotConnection.StateListener stateListener;
    private IotConnection.PresenceListener presenceListener;

    public IotConnection(String iotEndPoint, String accessKey, String secretKey, String ssid) {

        // Keys are fixed for the life of the instance; refresh below does nothing, so they are
        // never reloaded.
        final AWSCredentials awsCredentials = new AWSCredentials() {

            @Override
            public String getAWSAccessKeyId() {
                return accessKey;
            }

            @Override
            public String getAWSSecretKey() {
                return secretKey;
            }
        };

        this.credentialsProvider = new AWSCredentialsProvider() {
            @Override
            public AWSCredentials getCredentials() {
                return awsCredentials;
            }
            @Override public void refresh() { }

        };

        // MQTT Client
        LogFactory.setLevel(LogFactory.Level.OFF);
        Region region = Region.getRegion(REGION);
        AWSIotClient mIotAndroidClient = new AWSIotClient(this.credentialsProvider);
        mIotAndroidClient.setRegion(region);

        // The client id is "u-" followed by the ssid, so ssid "abc" connects as "u-abc".
        this.mqttManager = new AWSIotMqttManager("u-" + ssid, iotEndPoint);

        // Keep-alive of 120 seconds; the flags that follow mean a lost connection stays lost until
        // connect() is called again, and earlier topics must be subscribed afresh.
        this.mqttManager.setKeepAlive(120);
        this.mqttManager.setAutoReconnect(false);
        this.mqttManager.setAutoResubscribe(false);
        this.mqttManager.setConnectionStabilityTime(5);
        this.subscribedTopics = new HashSet<>();
        this.connect();
        this.connectionState = ConnectionState.Initialized;
    }

    private String meshStateTopic(String meshId) {
        return String.format("mesh/%1$s/state/reported", meshId);
    }

    private String presenceTopic(String udid) {
        // The "+" wildcard covers one topic level, so one subscription receives both the connected
        // and disconnected events for that udid, e.g. "$aws/events/presence/+/dev1".
        return String.format("$aws/events/presence/+/%1$s", udid);
    }

    private String thingStateTopic(String deviceId) {
        return String.format("things/%1$s/state/reported", deviceId);
    }

    /**
     * Any status not handled below leaves connectionState as it was, yet the listener is still
     * told the current value. Clearing the topic set on loss lets later subscribe calls go through
     * instead of being skipped as duplicates.
     */
    private void onConnectionStatus(AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus status, Throwable throwable) {
        switch (status) {
            case Connecting:
                this.connectionState = ConnectionState.Connecting;
                this.subscribedTopics.clear();
                break;

            case Connected:
                this.connectionState = ConnectionState.Connected;
                break;

            case Reconnecting:
                this.connectionState = ConnectionState.Reconnecting;
                this.subscribedTopics.clear();
                break;

            case ConnectionLost:
                this.connectionState = ConnectionState.ConnectionLost;
                this.subscribedTopics.clear();
                break;
        }

        if (this.statusListener == null) return;
        this.statusListener.onStatusChanged(this.connectionState);
    }

    /**
     * Each notify helper follows this pattern: a null callback is ignored, Success calls onSuccess
     * and any other status calls onFailure. The last argument is the user data passed to
     * publishString.
     */
    private static void notifyShadowPublish(IotConnection.PublishCallback publishCallback, AWSIotMqttMessageDeliveryCallback.MessageDeliveryStatus messageDeliveryStatus, Object data) {
        if (publishCallback == null) return;

        if (messageDeliveryStatus == AWSIotMqttMessageDeliveryCallback.MessageDeliveryStatus.Success)
            publishCallback.onSuccess();
        else
            publishCallback.onFailure();
    }

    private static void notifyGroupPublish(IotConnection.PublishCallback publishCallback, AWSIotMqttMessageDeliveryCallback.MessageDeliveryStatus status, Object userData) {
        if (publishCallback == null) return;
        if (status == AWSIotMqttMessageDeliveryCallback.MessageDeliveryStatus.Success)
            publishCallback.onSuccess();
        else
            publishCallback.onFailure();

    }

    private static void notifyMeshPublish(IotConnection.PublishCallback publishCallback, AWSIotMqttMessageDeliveryCallback.MessageDeliveryStatus status, Object meshId) {
        // Logged before the null check, so the status is logged even when no callback was given.
        Logger.debug("Publishing Status = " + status.name() + " for meshId = " + meshId);
        if (publishCallback == null) return;
        if (status == AWSIotMqttMessageDeliveryCallback.MessageDeliveryStatus.Success)
            publishCallback.onSuccess();
        else
            publishCallback.onFailure();
    }

    private static void notifyThingPublish(IotConnection.PublishCallback publishCallback, AWSIotMqttMessageDeliveryCallback.MessageDeliveryStatus status, Object deviceId) {
        if (publishCallback == null) return;
        if (status == AWSIotMqttMessageDeliveryCallback.MessageDeliveryStatus.Success)
            publishCallback.onSuccess();
        else
            publishCallback.onFailure();
    }

    private static void notifyMeshDesiredPublish(IotConnection.PublishCallback publishCallback, AWSIotMqttMessageDeliveryCallback.MessageDeliveryStatus status, Object meshId) {
        Logger.debug("Publishing Status = " + status.name() + " for meshId = " + meshId);
        if (publishCallback == null) return;
        if (status == AWSIotMqttMessageDeliveryCallback.MessageDeliveryStatus.Success)
            publishCallback.onSuccess();
        else
            publishCallback.onFailure();
    }

    /**
     * Payloads that are not valid JSON are logged and dropped; the listener gets the mesh id
     * captured at subscribe time, not the topic.
     */
    private void onMeshMessage(String meshId, String topic, byte[] data) {
        if (this.messageListener == null) return;
        String message = new String(data, StandardCharsets.UTF_8);
        try {
            JSONObject jsonObject = new JSONObject(message);
            this.messageListener.onMessage(meshId, jsonObject);
        } catch (JSONException ex) {
            Logger.warn(ex.toString());
        }
    }

    private void onPresenceMessage(String udid, String topic, byte[] data) {

        try {
            if (this.presenceListener == null) return;

            JSONObject jsonObject;
            try {
                // Decoded with the platform default charset, unlike the UTF-8 decoding used by the
                // other handlers.
                jsonObject = new JSONObject(new String(data));
            } catch (JSONException ex) {
                Logger.error(ex.toString());
                return;
            }

            // "disconnected" must be tested first, since it also contains "connected". A payload
            // without a numeric "timestamp" throws and is only logged by the outer catch.
            if (topic.contains("disconnected"))
                this.presenceListener.onDisconnected(udid, jsonObject.getLong("timestamp"), true);
            else if (topic.contains("connected"))
                this.presenceListener.onConnected(udid, jsonObject.getLong("timestamp"));

        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    private void onStateMessage(String udid, String topic, byte[] data) {
        if (this.stateListener == null) return;
        String message = new String(data, StandardCharsets.UTF_8);
        try {
            JSONObject jsonObject = new JSONObject(message);
            // Only messages whose type is absent or 0 go further; a message with type 4 is
            // ignored.
            if (jsonObject.optInt("type", 0) != 0) return;

            JSONObject state = new JSONObject();
            JSONObject meta = new JSONObject();
            Logger.debug(jsonObject.toString());

            // Timestamp precedence: the app clock, replaced by a top-level "ts", replaced in turn
            // by "settings.ts". With {"ts":100,"settings":{"ts":200}} meta.ts is 200.
            long ts = IACEApp.getInstance().getCurrentTimeMillis();

            if (jsonObject.has("ts")) ts = jsonObject.getLong("ts");
            if (jsonObject.has("settings")) {
                state.put("settings", jsonObject.get("settings"));
                // If "settings" is not a JSON object this throws, and the whole message is dropped
                // in the catch below.
                if (jsonObject.getJSONObject("settings").has("ts")) {
                    ts = jsonObject.getJSONObject("settings").getLong("ts");
                }
            }
            if (jsonObject.has("data")) state.put("data", jsonObject.get("data"));
            if (jsonObject.has("alerts")) state.put("alerts", jsonObject.get("alerts"));
            if (jsonObject.has("raw")) state.put("raw", jsonObject.get("raw"));

            // Every state passed on here is marked connected, since a message arrived from the
            // device.
            meta.put("connected", true);
            meta.put("ts", ts);

            DeviceState deviceState = new DeviceState(udid, state, meta);
            this.stateListener.onStateReceived(udid, deviceState, "mqtt");
        } catch (JSONException ex) {
            Logger.error(ex.toString());
        }
    }

    /**
     * Adds "src" to the caller's own desired object, then sends {"state":{"desired":...}} at QoS 0
     * to the thing's shadow update topic. If building or publishing throws, the error is only
     * logged and the callback is never called.
     */
    public void publishShadowUpdate(JSONObject desired, String udid, final IotConnection.PublishCallback callback) {
        try {
            desired.put("src", "anmq");
        } catch (JSONException ex) {
            Logger.warn(ex.toString());
        }
        try {
            JSONObject object = new JSONObject();
            object.put("state", new JSONObject());
            object.getJSONObject("state").put("desired", desired);
            this.mqttManager.publishString(object.toString(), String.format("$aws/things/%1$s/shadow/update", udid), AWSIotMqttQos.QOS0, (messageDeliveryStatus, o) -> notifyShadowPublish(callback, messageDeliveryStatus, o), udid);
        } catch (Exception e) {
            Logger.error("Error while publishing, e = %s", e.toString());
        }
    }

    /**
     * Same envelope and "src" key as publishShadowUpdate, sent to the group's state topic.
     */
    public void publishGroupState(JSONObject desiredState, String groupId, final IotConnection.PublishCallback callback) {
        try {
            desiredState.put("src", "anmq");
        } catch (JSONException ex) {
            Logger.warn(ex.toString());
        }
        try {
            JSONObject st = new JSONObject();
            st.put("state", new JSONObject());
            st.getJSONObject("state").put("desired", desiredState);
            this.mqttManager.publishString(st.toString(), String.format("groups/%1$s/state", groupId), AWSIotMqttQos.QOS0, (messageDeliveryStatus, o) -> notifyGroupPublish(callback, messageDeliveryStatus, o), groupId);
        } catch (Exception e) {
            Logger.error("Error while publishing, e = %s", e.toString());
        }
    }

    /**
     * Sends type 4 with the target udid and the desired state to the mesh update topic; unlike the
     * shadow and group publishes, no "src" key is added.
     */
    public void publishMeshState(String meshId, String udid, JSONObject desiredState, final IotConnection.PublishCallback callback) {
        try {
            Logger.debug("publishing for mesh = %s", meshId);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", 4);
            jsonObject.put("udid", udid);
            jsonObject.put("state", new JSONObject().put("desired", desiredState));
            this.mqttManager.publishString(jsonObject.toString(), String.format("mesh/%1$s/state/update", meshId), AWSIotMqttQos.QOS0, (messageDeliveryStatus, o) -> notifyMeshPublish(callback, messageDeliveryStatus, o), meshId);
        } catch (Exception e) {
            Logger.error("Error while publishing = %s", e.toString());
        }
    }

    /**
     * Sends the fixed object {"fpsh":1} to the thing's control topic, with delivery reported
     * through notifyThingPublish.
     */
    public void publishPushFlag(String deviceId, final IotConnection.PublishCallback callback) {
        String dataJson;
        try {
            JSONObject object = new JSONObject();
            object.put("fpsh", 1);
            dataJson = object.toString();
        } catch (JSONException e) {
            Logger.error(e.toString());
            if (callback != null) {
                callback.onFailure();
                return;
            }
            dataJson = null;
        }

        if (dataJson != null && !dataJson.isEmpty() || callback == null) {
            this.mqttManager.publishString(dataJson, String.format("things/%1$s/control", deviceId), AWSIotMqttQos.QOS0, (messageDeliveryStatus, o) -> notifyThingPublish(callback, messageDeliveryStatus, o), deviceId);
            return;
        }

        callback.onFailure();
    }


    /**
     * The udid argument is used as the mesh id in the topic; the body carries "src" and type 4 but
     * no udid field, unlike publishMeshState.
     */
    public void publishMeshDesired(String udid, JSONObject desiredState, final IotConnection.PublishCallback callback) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("src", "anmq");
            jsonObject.put("type", 4);
            jsonObject.put("state", new JSONObject().put("desired", desiredState));
            this.mqttManager.publishString(jsonObject.toString(), String.format("mesh/%1$s/state/update", udid), AWSIotMqttQos.QOS0, (messageDeliveryStatus, o) -> notifyMeshDesiredPublish(callback, messageDeliveryStatus, o), udid);
        } catch (Exception e) {
            Logger.error("Error while publishing = %s", e.toString());
        }
    }


    public void setStatusListener(IotConnection.StatusListener listener) {
        this.statusListener = listener;
    }

    public void setMessageListener(IotConnection.MessageListener listener) {
        this.messageListener = listener;
    }

    public void setStateListener(IotConnection.StateListener listener) {
        this.stateListener = listener;
    }

    public void setPresenceListener(IotConnection.PresenceListener listener) {
        this.presenceListener = listener;
    }

    /**
     * A topic is recorded only after the broker confirms it, so two calls made before the first
     * confirmation both subscribe.
     */
    public void subscribeMesh(String udid) {
        if (udid == null || udid.isEmpty()) return;
        String topic = this.meshStateTopic(udid);
        if (this.subscribedTopics.contains(topic)) return;

        this.mqttManager.subscribeToTopic(topic, AWSIotMqttQos.QOS1, new AWSIotMqttSubscriptionStatusCallback() {
            @Override
            public void onSuccess() {
                subscribedTopics.add(topic);
                Logger.debug("Subscription to mesh topic successful = %s", topic);

            }

            @Override
            public void onFailure(Throwable throwable) {
                Logger.warn(throwable.toString());

            }
        }, (s, bytes) -> this.onMeshMessage(udid, s, bytes));
    }

    /**
     * Unlike subscribeMesh, there is no check for a null or empty udid.
     */
    public void subscribePresence(String udid) {
        String topic = this.presenceTopic(udid);
        if (this.subscribedTopics.contains(topic)) return;

        this.mqttManager.subscribeToTopic(topic, AWSIotMqttQos.QOS1, new AWSIotMqttSubscriptionStatusCallback() {
            @Override
            public void onSuccess() {
                subscribedTopics.add(topic);
            }

            @Override
            public void onFailure(Throwable exception) {
                Logger.error("Could not subscribe to presence change for = " + udid + " failure = " + exception.toString());
            }
        }, (s, bytes) -> this.onPresenceMessage(udid, s, bytes));
    }

    public void subscribeThingState(String deviceId) {
        String topic = this.thingStateTopic(deviceId);
        if (this.subscribedTopics.contains(topic)) return;

        this.mqttManager.subscribeToTopic(topic, AWSIotMqttQos.QOS1, new AWSIotMqttSubscriptionStatusCallback() {
            @Override
            public void onSuccess() {
                subscribedTopics.add(topic);
            }

            @Override
            public void onFailure(Throwable exception) {
                Logger.error("Could not subscribe to state change for = " + deviceId + " failure = " + exception.toString());
            }
        }, (s, bytes) -> this.onStateMessage(deviceId, s, bytes));
    }

    /**
     * Does nothing unless connected, leaving the topic set untouched; the topic is removed from
     * the set only if unsubscribeTopic does not throw.
     */
    public void unsubscribeMesh(String udid) {
        if (this.connectionState != ConnectionState.Connected) return;
        try {
            this.mqttManager.unsubscribeTopic(String.format("mesh/%1$s/state/reported", udid));
            this.subscribedTopics.remove(this.meshStateTopic(udid));
        } catch (AmazonClientException ex) {
            Logger.error(ex.toString());
        }
    }

    public void unsubscribePresence(String udid) {
        if (this.connectionState != ConnectionState.Connected) return;
        try {
            this.mqttManager.unsubscribeTopic(String.format("$aws/events/presence/+/%1$s", udid));
            this.subscribedTopics.remove(this.presenceTopic(udid));
        } catch (AmazonClientException ex) {
            Logger.error(ex.toString());
        }
    }

    public void unsubscribeThingState(String deviceId) {
        if (this.connectionState != ConnectionState.Connected) return;
        try {
            this.mqttManager.unsubscribeTopic(String.format("things/%1$s/state/reported", deviceId));
            this.subscribedTopics.remove(this.thingStateTopic(deviceId));
        } catch (AmazonClientException ex) {
            Logger.error(ex.toString());
        }
    }

    /**
     * Can be called again after a loss, since the manager does not reconnect by itself; a failure
     * to start is only logged.
     */
    public void connect() {
        try {
            this.mqttManager.connect(this.credentialsProvider, (status, throwable) -> this.onConnectionStatus(status, throwable));
        } catch (Exception ex) {
            Logger.error(ex.toString());
        }
    }

    /**
     * Neither clears subscribedTopics nor changes connectionState here; both change only through
     * the status callback.
     */
    public void disconnect() {
        this.mqttManager.disconnect();
    }

    public ConnectionState getConnectionState() {
        return this.connectionState;
    }

    /**
     * True only for a thing-state topic the broker confirmed that has not been cleared since by a
     * status change or an unsubscribe.
     */
    public boolean isThingSubscribed(String deviceId) {
        return this.subscribedTopics.contains(this.thingStateTopic(deviceId));
    }

    /**
     * In this class provider is always "mqtt".
     */
    public interface StateListener {
        void onStateReceived(String ssid, DeviceState state, String provider);
    }

    public interface StatusListener {
        void onStatusChanged(ConnectionState state);
    }

    /**
     * This class only calls onDisconnected with unexpected set to true.
     */
    public interface PresenceListener {
        void onConnected(String udid, long timeStamp);

        void onDisconnected(String udid, long timeStamp, boolean unexpected);
    }

    public interface MessageListener {
        void onMessage(String ssid, JSONObject message);
    }

    public interface PublishCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * Initialized is set only by the constructor; the other values come from the connection status
     * callback.
     */
    public static enum ConnectionState {
        Connecting,
        Connected,
        ConnectionLost,
        Reconnecting,
        Initialized;

    }
}
