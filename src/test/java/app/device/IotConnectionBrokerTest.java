/*
 * Runs one thing through a connection to the in-process broker. The app subscribes to the thing's
 * state and publishes a control message, which a callback receives in the device's place. The
 * device's reported state then comes back before the connection disconnects. Each step is followed
 * by idling the main looper.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback;
import com.galvoza.db.dbModels.DeviceState;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The MQTT path through IotConnection and the in-process broker, with the test as the device. */
@RunWith(RobolectricTestRunner.class)
public class IotConnectionBrokerTest {

    private static void idle() {
        // Runs every task queued on the main looper; without it, the state changes and callbacks
        // queued there would not yet have happened when asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void publishesReachTheDeviceAndItsReportsReachTheApp() throws Exception {
        String udid = "a0b1c2d3e4f5";
        IotConnection connection = new IotConnection("iot.local", "access", "secret", "session-1");
        idle();
        assertEquals(IotConnection.ConnectionState.Connected, connection.getConnectionState());

        List<DeviceState> reports = new ArrayList<>();
        connection.setStateListener((id, state, provider) -> reports.add(state));
        connection.subscribeThingState(udid);
        idle();
        assertTrue(connection.isThingSubscribed(udid));

        List<String> received = new ArrayList<>();
        AWSIotMqttNewMessageCallback device = (topic, data) -> received.add(topic + " " + new String(data, StandardCharsets.UTF_8));
        // The "+" wildcard matches any single topic level, so this callback gets control messages
        // for every udid.
        AWSIotMqttManager.subscribeToBroker("things/+/control", device);
        boolean[] delivered = new boolean[1];
        // A one-element array lets the anonymous class write a result that the test can read.
        connection.publishPushFlag(udid, new IotConnection.PublishCallback() {
            @Override public void onSuccess() { delivered[0] = true; }
            @Override public void onFailure() { }
        });
        idle();
        assertTrue(delivered[0]);
        assertEquals(1, received.size());
        // The control payload arrives as a JSON object on the thing's control topic.
        assertTrue(received.get(0).startsWith("things/" + udid + "/control {"));

        // The device side publishes on the reported topic the connection subscribed to, and the
        // report's settings reach the state listener.
        AWSIotMqttManager.publishToBroker("things/" + udid + "/state/reported",
                new JSONObject().put("ts", 1700000000000L).put("settings", new JSONObject().put("pow", 1)).toString());
        idle();
        assertEquals(1, reports.size());
        assertEquals(1, reports.get(0).getSettingsJson().getInt("pow"));

        // Unsubscribing keeps this callback from receiving messages after the test.
        AWSIotMqttManager.unsubscribeFromBroker(device);
        connection.disconnect();
        idle();
        assertEquals(IotConnection.ConnectionState.ConnectionLost, connection.getConnectionState());
    }
}
