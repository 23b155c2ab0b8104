// Stand-in for a device on the cloud's MQTT broker (the firmware side of app.device.IotConnection), over the
// broker stand-in AWSIotMqttManager: it takes what the app publishes to the thing ($aws/things/<udid>/shadow/update
// {"state":{"desired":..}}, things/<udid>/control {"fpsh":1}) and what the app publishes to it as a mesh member
// (mesh/<mesh id>/state/update {"type":4,"udid":<udid>,"state":{"desired":..}}), applies the desired settings to
// its state and reports the state on things/<udid>/state/reported {"settings":{..}}; it announces going off and on line on
// $aws/events/presence/(dis)connected/<udid> {"timestamp":..}. While offline it takes nothing.
package stubs.device;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

public class MqttDevice {
    public final String udid;
    /** The device's settings, as it would report them. */
    public final JSONObject settings;
    private volatile boolean online = true;
    private final AWSIotMqttNewMessageCallback onMessage = this::onMessage;

    public MqttDevice(String udid, JSONObject settings) {
        this.udid = udid;
        this.settings = settings;
        AWSIotMqttManager.subscribeToBroker("$aws/things/" + udid + "/shadow/update", onMessage);
        AWSIotMqttManager.subscribeToBroker("things/" + udid + "/control", onMessage);
        AWSIotMqttManager.subscribeToBroker("mesh/+/state/update", onMessage);
    }

    private void onMessage(String topic, byte[] data) {
        if (!online) return;
        try {
            JSONObject message = new JSONObject(new String(data, StandardCharsets.UTF_8));
            if (topic.startsWith("mesh/") && !udid.equals(message.optString("udid"))) return;
            JSONObject state = message.optJSONObject("state");
            JSONObject desired = state == null ? null : state.optJSONObject("desired");
            if (desired != null) apply(settings, desired);
            report();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Merges desired settings into the state, one level of components deep; the app's "src" marker is not state. */
    static void apply(JSONObject settings, JSONObject desired) throws JSONException {
        for (Iterator<String> it = desired.keys(); it.hasNext(); ) {
            String key = it.next();
            Object value = desired.get(key), old = settings.opt(key);
            if (key.equals("src")) continue;
            if (value instanceof JSONObject && old instanceof JSONObject) apply((JSONObject) old, (JSONObject) value);
            else settings.put(key, value);
        }
    }

    public void report() throws JSONException {
        AWSIotMqttManager.publishToBroker("things/" + udid + "/state/reported", new JSONObject().put("settings", settings).toString());
    }

    public void setOnline(boolean online) throws JSONException {
        this.online = online;
        AWSIotMqttManager.publishToBroker("$aws/events/presence/" + (online ? "connected/" : "disconnected/") + udid,
                new JSONObject().put("timestamp", System.currentTimeMillis()).toString());
    }

    public void stop() {
        AWSIotMqttManager.unsubscribeFromBroker(onMessage);
    }
}
