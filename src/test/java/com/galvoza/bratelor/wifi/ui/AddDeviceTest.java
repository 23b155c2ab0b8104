/*
 * Walks the Wi-Fi provisioning flows screen by screen. Each test builds an activity, fires its
 * button or callback, then builds the next activity from the intent the previous one started, so a
 * chain such as AddDevice, ScanWiFi, WiFiSelect, ConnectToInternet, BindUser and ThingDashboard is
 * joined by hand. A fresh CloudStandIn runs around each test, because several tests change which
 * account owns a thing. Devices are served by DeviceStandIn on the port derived from
 * WifiHelper.DEVICE_AP, or by UdpDevice. The phone's network is set through the Wi-Fi and
 * connectivity shadows, and results are checked on the device object, on the cloud through
 * httpJson, and in AppStore or the home tab's cards.
 */
package com.galvoza.bratelor.wifi.ui;

import static com.galvoza.bratelor.TestSupport.cloudSession;
import static com.galvoza.bratelor.TestSupport.httpJson;
import static com.galvoza.bratelor.TestSupport.logIn;
import static com.galvoza.bratelor.TestSupport.splash;
import static com.galvoza.bratelor.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.app.Activity;
import android.app.Dialog;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.espressif.iot.esptouch.EsptouchTask;
import com.galvoza.bratelor.TestSupport;
import com.galvoza.bratelor.things.ui.AddDeviceActivity;
import com.galvoza.bratelor.things.ui.QuickConnectActivity;
import com.galvoza.bratelor.things.ui.ThingDashboardActivity;
import com.galvoza.bratelor.things.ui.ThingUpdateActivity;
import com.galvoza.bratelor.user.ui.AddToRoomActivity;
import com.galvoza.bratelor.user.ui.BindUserActivity;
import com.galvoza.bratelor.user.ui.UserDashboardActivity;
import com.galvoza.db.dbModels.Room;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWifiInfo;

import org.robolectric.RuntimeEnvironment;

import com.galvoza.bratelor.R;
import com.galvoza.db.dbModels.Device;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.device.AppStore;
import app.iot.WifiHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import stubs.cloud.CloudStandIn;
import stubs.device.DeviceStandIn;
import stubs.device.UdpDevice;

/** Adding, resetting and updating a Wi-Fi device through the real screens, the Wi-Fi shadow and the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
    private static CloudStandIn cloud;

    @Before
    public void startCloud() throws Exception {
        cloud = TestSupport.startCloud();
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    /** Signs the demo account in and stores its things and rooms, as the app does after login. */
    private static String signIn(Context context) throws Exception {
        // Only the session comes from the cloud; the lines below store by hand the things and
        // rooms the splash would otherwise load.
        String session = cloudSession("demo@example.com", "Demo1234");
        AppStore.saveSession(context, session, "Demo", "demo");
        JSONArray things = httpJson("GET", "/app/things/", session, null).getJSONArray("things");
        // Each JSON entry of the account's thing list becomes one Device row in AppStore.
        for (int i = 0; i < things.length(); i++) AppStore.insertThing(context, new Device(things.getJSONObject(i)));
        // The two room ids are fixed here and saved only when the store lacks them, so a store
        // that already has them keeps its own entries.
        for (String[] r : new String[][]{{"room-1", "Living Room"}, {"room-2", "Bedroom"}})
            if (AppStore.getRoom(context, r[0]) == null)
                AppStore.saveRoom(context, new Room(r[0], new JSONObject().put("name", r[1]).put("space", "home")));
        return session;
    }

    private static void grantLocation() {
        Application app = RuntimeEnvironment.getApplication();
        // Without this grant ScanWiFiActivity asks for the permission instead of scanning, as
        // scanWithoutThePermissionAsksForIt checks.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void scanFindsTheDeviceAccessPoint() {
        grantLocation();
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        ScanResult ap = new ScanResult();
        ap.SSID = "IOT5-led-100506";
        ScanResult home = new ScanResult();
        home.SSID = "HomeNet";
        // One device access point and one ordinary network, so the list must keep the first and
        // drop the second.
        shadowOf(wifi).setScanResults(java.util.Arrays.asList(ap, home));

        ScanWiFiActivity scan = Robolectric.buildActivity(ScanWiFiActivity.class).setup().get();
        // Advances the paused main looper three seconds before the results broadcast, so anything
        // the activity posted with a delay has run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = scan.findViewById(R.id.activity_wifi_scan_devices_listView);
        // Only "IOT5-led-100506" is listed; "HomeNet" is filtered out, which gives the count of
        // one and the singular status text.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("1 device found", ((TextView) scan.findViewById(R.id.activity_wifi_scan_scanStatus_textView)).getText().toString());
        shadowOf(list).performItemClick(0);
        Intent result = shadowOf(scan).getResultIntent();
        // The result carries the udid taken from the end of the SSID ("IOT5-led-100506" gives
        // "100506") together with the full SSID.
        assertEquals("100506", result.getStringExtra("udid"));
        assertEquals("IOT5-led-100506", result.getStringExtra("ssid"));
    }

    @Test
    public void scanWithoutThePermissionAsksForIt() {
        // Location is never granted in this test, so setup ends in a permission request.
        ScanWiFiActivity scan = Robolectric.buildActivity(ScanWiFiActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(scan).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void emptyWifiPasswordShowsItsMessage() throws Exception {
        grantLocation();
        Context context = RuntimeEnvironment.getApplication();
        signIn(context);
        Intent intent = new Intent(context, WiFiSelectActivity.class).putExtra("intent_reason", "WIFI_ADD_REASON")
                .putExtra("udid", "100501");
        WiFiSelectActivity select = Robolectric.buildActivity(WiFiSelectActivity.class, intent).setup().get();
        ((TextInputEditText) select.findViewById(R.id.activity_wifi_select_InputWifiSsid)).setText("HomeNet");
        ((TextInputEditText) select.findViewById(R.id.activity_wifi_select_inputWifiPassword_editText)).setText("  ");
        ((Button) select.findViewById(R.id.activity_wifi_select_connect_button)).performClick();

        // A password of two spaces is rejected like an empty one: the layout shows the message and
        // no next screen is started.
        TextInputLayout layout = select.findViewById(R.id.activity_wifi_select_inputLayoutWifiPassword);
        assertEquals("Enter the Wi-Fi password", String.valueOf(layout.getError()));
        assertNull(shadowOf(select).getNextStartedActivity());
    }

    @Test
    public void resetInDirectModeUnbindsTheDeviceAndTheCloud() throws Exception {
        grantLocation();
        Context context = RuntimeEnvironment.getApplication();
        String session = signIn(context);
        Device device = AppStore.getThingById(context, "100501");
        // The store and the device are given the same uat before the reset, and the test later
        // waits for the device's copy to be cleared.
        device.setUat("key-1");
        AppStore.updateThing(context, device);
        String ap = WifiHelper.DEVICE_AP;
        // The port is the part after the colon in DEVICE_AP when there is one, otherwise 80; a
        // value ending in ":8080" gives 8080.
        DeviceStandIn standIn = DeviceStandIn.start(ap.contains(":") ? Integer.parseInt(ap.split(":")[1]) : 80, "100501");
        standIn.uat = "key-1";
        try {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcp = new DhcpInfo();
            dhcp.serverAddress = 0x0100007F; // 127.0.0.1, as WifiHelper.intToBytes reads it
            // The phone's own address is given in the same byte order as the server address above.
            dhcp.ipAddress = 0x0200007F;
            shadowOf(wifi).setDhcpInfo(dhcp);

            Intent opened = new Intent(context, ResetInDirectModeActivity.class).putExtra("udid", "100501");
            ResetInDirectModeActivity reset = Robolectric.buildActivity(ResetInDirectModeActivity.class, opened).setup().get();

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // The activity registers its callback during setup; firing the first one with a
            // network tells it the phone has joined the device's access point.
            ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
            callback.onAvailable(ShadowNetwork.newInstance(7));

            // The device's key must be cleared first, then the thing must leave the store, and
            // then the cloud list must no longer hold it.
            waitFor(() -> standIn.uat == null);
            waitFor(() -> AppStore.getThingById(context, "100501") == null);
            JSONArray things = httpJson("GET", "/app/things/", session, null).getJSONArray("things");
            for (int i = 0; i < things.length(); i++) {
                assertTrue(!"100501".equals(things.getJSONObject(i).getString("udid")));
            }
            Map<String, String> home = homeCards();
            // The rebuilt home tab still shows another thing but no card for the reset light.
            assertTrue(home.containsKey("Kettle Plug") && !home.containsKey("Ceiling Light"));
        } finally {
            standIn.stop();
        }
    }

    /** The phone on the device's access point: its SSID names the udid, DHCP points at the device stand-in. */
    private static void onDeviceAccessPoint(Context context, String udid) {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID is built as "IOT5-led-" plus the udid, the same shape the scan test uses; the
        // "led" part is used for every kind.
        shadowOf(info).setSSID("IOT5-led-" + udid);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        // The same DHCP server and phone addresses as in the reset test, so the app reaches the
        // device on the local host.
        dhcp.serverAddress = 0x0100007F;
        dhcp.ipAddress = 0x0200007F;
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    private static void deviceNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Uses only the earliest registered callback, so callers must build the activity under
        // test before calling this.
        shadowOf(cm).getNetworkCallbacks().iterator().next().onAvailable(ShadowNetwork.newInstance(7));
    }

    private static int devicePort() {
        String ap = WifiHelper.DEVICE_AP;
        // Same rule as in the reset test: the port after the colon, or 80 when DEVICE_AP has none.
        return ap.contains(":") ? Integer.parseInt(ap.split(":")[1]) : 80;
    }

    /**
     * True when the account's cloud list holds udid and, if name is given, the stored name
     * matches; false when udid is absent. With duplicate udids the first entry decides.
     */
    private static boolean ownedByDemo(String session, String udid, String name) throws Exception {
        JSONArray things = httpJson("GET", "/app/things/", session, null).getJSONArray("things");
        for (int i = 0; i < things.length(); i++) {
            JSONObject t = things.getJSONObject(i);
            if (udid.equals(t.getString("udid"))) return name == null || name.equals(t.optString("name"));
        }
        return false;
    }

    /** Opens the user dashboard on its home tab and reads its thing cards: each card's name to its room label. */
    private static Map<String, String> homeCards() {
        // Builds a fresh dashboard on each call, so the cards reflect the store as it is at that
        // moment.
        UserDashboardActivity dash = Robolectric.buildActivity(UserDashboardActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView cards = dash.findViewById(R.id.fragment_user_things_rv);
        cards.measure(0, 0);
        // Measuring and laying out with fixed, large bounds makes the RecyclerView create holders
        // for the rows to be read.
        cards.layout(0, 0, 1000, 10000);
        Map<String, String> shown = new HashMap<>();
        // Reads only the laid-out children; a repeated name keeps the room label of the later
        // card.
        for (int i = 0; i < cards.getChildCount(); i++) {
            View card = cards.getChildAt(i);
            shown.put(((TextView) card.findViewById(R.id.viewholder_user_things_card_textView_name)).getText().toString(),
                    ((TextView) card.findViewById(R.id.viewholder_user_things_card_roomLabel_textView)).getText().toString());
        }
        return shown;
    }

    @Test
    public void addTwoKindsByAccessPointBindsNamesAndShowsThemOnTheHomeTab() throws Exception {
        grantLocation();
        Context context = RuntimeEnvironment.getApplication();
        // Signed in through the app (with its MQTT identity); the splash loads the account.
        String session = TestSupport.logIn("demo@example.com", "Demo1234", true).getString("session");
        TestSupport.splash();
        // A plug no account owns yet, in the seed's shape.
        CloudStandIn.registerThing(new JSONObject().put("udid", "100507").put("hardware_id", "24:0A:C4:00:00:07").put("type", 6)
                .put("ssid", "IOT5-plug-100507").put("password", "plugpass07").put("f_ver", "2.0.0").put("f_lib_ver", "1.9.0")
                .put("model_id", "6").put("model", "Plug").put("config_ver", "2").put("ota", false)
                .put("user_config", new JSONObject().put("name", "").put("uat", "uat-plug-e507"))
                .put("config", new JSONObject().put("pow", new JSONObject().put("type", "power").put("label", "Power"))).toString());
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(internet).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // The active network reports internet over Wi-Fi, which the flow's connectivity checks
        // read.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), internet);
        // kind, udid, given name, room id, room name
        String[][] adds = {{"RGB_LED", "100506", "Desk Lamp", "room-2", "Bedroom"}, {"PLUG", "100507", "Desk Plug", "room-1", "Living Room"}};
        for (String[] add : adds) {
            DeviceStandIn device = DeviceStandIn.start(devicePort(), add[1]);
            while (shadowOf((Application) context).getNextStartedActivity() != null) ; // what the last round left
            try {
                AddDeviceActivity pick = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
                RecyclerView types = pick.findViewById(R.id.activity_add_device_types_rv);
                types.measure(0, 0);
                types.layout(0, 0, 500, 2000);
                // The row clicked is the one at the index of this kind in
                // Device.getSupportedTypes(); the layout call above makes that holder exist.
                types.findViewHolderForAdapterPosition(Device.getSupportedTypes().indexOf(Device.DeviceType.valueOf(add[0]))).itemView.performClick();
                Intent scan = shadowOf(pick).getNextStartedActivityForResult().intent;
                // Discards the same start from the plain started-activity queue, so the next peek
                // waits for the WiFiSelect intent only.
                shadowOf(pick).getNextStartedActivity();
                assertEquals(ScanWiFiActivity.class.getName(), scan.getComponent().getClassName());
                // Returns the scan's result with the udid, as ScanWiFiActivity does after a row
                // tap.
                shadowOf(pick).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("udid", add[1]));
                // The next screen may start after background work, so waitFor polls for it.
                waitFor(() -> shadowOf(pick).peekNextStartedActivity() != null);

                WiFiSelectActivity select = Robolectric.buildActivity(WiFiSelectActivity.class, shadowOf(pick).getNextStartedActivity()).setup().get();
                ((TextInputEditText) select.findViewById(R.id.activity_wifi_select_InputWifiSsid)).setText("HomeNet");
                ((TextInputEditText) select.findViewById(R.id.activity_wifi_select_inputWifiPassword_editText)).setText("homepass");
                ((Button) select.findViewById(R.id.activity_wifi_select_connect_button)).performClick();

                // Puts the phone on the device's access point before ConnectToInternetActivity is
                // built and its network callback is fired.
                onDeviceAccessPoint(context, add[1]);
                ConnectToInternetActivity connect = Robolectric.buildActivity(ConnectToInternetActivity.class, shadowOf(select).getNextStartedActivity()).setup().get();
                deviceNetworkAvailable(context);
                waitFor(() -> shadowOf(connect).peekNextStartedActivity() != null);
                assertEquals("HomeNet", device.ssid);
                // The Wi-Fi credentials typed on the select screen have reached the device.
                assertEquals("homepass", device.password);

                BindUserActivity bind = Robolectric.buildActivity(BindUserActivity.class, shadowOf(connect).getNextStartedActivity()).setup().get();
                ((TextInputEditText) bind.findViewById(R.id.activity_bind_user_appbar_devicename_edittext)).setText(add[2]);
                // The room is chosen by id; add[4] holds the name the home card must later show.
                bind.setSelectedRoom(add[3]);
                ((Button) bind.findViewById(R.id.activity_bind_user_submit_button)).performClick();
                // Polls at most 300 times, each pass moving the looper 500 ms and sleeping 20 ms
                // of real time so background replies can land, about six seconds in all.
                for (int i = 0; i < 300 && shadowOf(bind).peekNextStartedActivity() == null; i++) {
                    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
                    Thread.sleep(20);
                }
                Intent dashboard = shadowOf(bind).getNextStartedActivity();
                assertEquals("com.galvoza.bratelor.things.ui.ThingDashboardActivity", dashboard.getComponent().getClassName());
                // The thing screen must open for the udid just bound.
                assertEquals(add[1], dashboard.getStringExtra("udid"));
                // The device has left its access point for the home network, and so has the phone.
                WifiInfo homeNet = ShadowWifiInfo.newInstance();
                shadowOf(homeNet).setSSID("HomeNet");
                // The phone rejoins the home network, so the thing screen does not read the
                // device's access point.
                shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(homeNet);
                // The thing's screen, which the app opens next, takes the device's state from the cloud: online.
                ThingDashboardActivity thing = Robolectric.buildActivity(ThingDashboardActivity.class, dashboard).setup().get();
                // The thing screen must report the device reachable, which comes from the cloud.
                waitFor(thing::isDeviceReachable);
                assertTrue(ownedByDemo(session, add[1], add[2]));
                // The home tab's card for the given name must show the chosen room's name, such as
                // "Bedroom" for "Desk Lamp".
                assertEquals(add[4], homeCards().get(add[2]));
            } finally {
                device.stop();
            }
        }
    }

    @Test
    public void quickConnectBindsTheDeviceThatAnswers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String session = signIn(context);
        ScanResult home = new ScanResult();
        home.SSID = "HomeNet";
        home.BSSID = "aa:bb:cc:dd:ee:01";
        home.frequency = 2437;
        // The home network is the only scan result; quick connect starts from its SSID and
        // password.
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(home));
        // The device answers from its address on the network (no host name) and takes its account key over UDP there.
        java.net.InetAddress address = java.net.InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        // The responder answers with success, a hardware id and the loopback address. It is added
        // to a static list, so the finally block has to remove it or later tests would see it.
        EsptouchTask.Responder responder = (ssid, bssid, password) -> EsptouchTask.result(true, "240ac4000006", address);
        EsptouchTask.RESPONDERS.add(responder);
        UdpDevice device = new UdpDevice("100506", "IOT5-led-100506", "ledpass06", new JSONObject());
        // Points the app's LAN device port at the UdpDevice, which receives the account key over
        // UDP.
        System.setProperty("iace.lan.device.port", String.valueOf(device.port()));
        try {
            Intent intent = new Intent(context, QuickConnectActivity.class).putExtra("ssid", "HomeNet").putExtra("password", "homepass");
            Robolectric.buildActivity(QuickConnectActivity.class, intent).setup();
            // Waits until the latest dialog is the configured-devices one, the one that has the
            // add-to-room button.
            waitFor(() -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_configured_devices_add_to_room_btn) != null);
            Dialog configured = ShadowDialog.getLatestDialog();
            configured.findViewById(R.id.dialog_configured_devices_add_to_room_btn).performClick();
            Intent toRoom = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertEquals("com.galvoza.bratelor.user.ui.AddToRoomActivity", toRoom.getComponent().getClassName());
            assertEquals(Collections.singletonList("100506"), toRoom.getStringArrayListExtra("udids"));
            assertNotNull(AppStore.getThingById(context, "100506"));
            // The thing is already in the store and owned by the account before any room is
            // chosen.
            assertTrue(ownedByDemo(session, "100506", null));
            AddToRoomActivity room = Robolectric.buildActivity(AddToRoomActivity.class, toRoom).setup().get();
            room.setSelectedRoom("room-1");
            room.findViewById(R.id.activity_bind_user_submit_button).performClick();
            waitFor(room::isFinishing);
            // No name was given in this flow, so the card is looked up by the stored display name.
            assertEquals("Living Room", homeCards().get(AppStore.getThingById(context, "100506").getDisplayName()));
            waitFor(() -> device.uat != null);
            // The key the device received equals the one stored for the thing.
            assertEquals(AppStore.getThingById(context, "100506").getUat(), device.uat);
        } finally {
            device.close();
            EsptouchTask.RESPONDERS.remove(responder);
        }
    }

    @Test
    public void resetFromCloudForgetsTheDevice() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String session = signIn(context);
        // force is false; the activity finishes by itself once the cloud reset is done.
        Intent intent = new Intent(context, ResetFromCloudActivity.class).putExtra("udid", "100503").putExtra("force", false);
        ResetFromCloudActivity reset = Robolectric.buildActivity(ResetFromCloudActivity.class, intent).setup().get();
        waitFor(reset::isFinishing);
        assertNull(AppStore.getThingById(context, "100503"));
        assertEquals("com.galvoza.bratelor.user.ui.UserDashboardActivity",
                shadowOf(reset).getNextStartedActivity().getComponent().getClassName());
        // The thing is gone from the store and from the account, and the dashboard is the next
        // screen.
        assertTrue(!ownedByDemo(session, "100503", null));
        Map<String, String> home = homeCards();
        assertTrue(home.containsKey("Kettle Plug") && !home.containsKey("Bedroom Fan"));
    }

    @Test
    public void aThingsWifiIsChangedFromItsSettings() throws Exception {
        grantLocation();
        Context context = RuntimeEnvironment.getApplication();
        String session = logIn("demo@example.com", "Demo1234", true).getString("session");
        splash();
        DeviceStandIn device = DeviceStandIn.start(devicePort(), "100501");
        try {
            // fragment 2 opens the page that holds the settings Wi-Fi edit icon clicked below.
            Intent open = new Intent(context, ThingDashboardActivity.class).putExtra("udid", "100501").putExtra("fragment", 2);
            ThingDashboardActivity dash = Robolectric.buildActivity(ThingDashboardActivity.class, open).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            dash.findViewById(R.id.fragment_settings_wifi_edit_icon).performClick();
            WiFiSelectActivity select = Robolectric.buildActivity(WiFiSelectActivity.class, shadowOf(dash).getNextStartedActivity()).setup().get();
            ((TextInputEditText) select.findViewById(R.id.activity_wifi_select_InputWifiSsid)).setText("NewNet");
            ((TextInputEditText) select.findViewById(R.id.activity_wifi_select_inputWifiPassword_editText)).setText("newpass");
            select.findViewById(R.id.activity_wifi_select_connect_button).performClick();

            // The phone joins the access point the app asks for: the thing's own.
            onDeviceAccessPoint(context, "100501");
            WifiInfo ap = ShadowWifiInfo.newInstance();
            // Replaces the SSID the helper set with the thing's stored SSID, so the phone is on
            // the access point the app expects; the helper's DHCP info stays in place.
            shadowOf(ap).setSSID(AppStore.getThingById(context, "100501").getSsid());
            shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(ap);
            ConnectToInternetActivity connect = Robolectric.buildActivity(ConnectToInternetActivity.class, shadowOf(select).getNextStartedActivity()).setup().get();
            deviceNetworkAvailable(context);
            waitFor(() -> shadowOf(connect).peekNextStartedActivity() != null);
            // Even for an owned thing the connect step ends by starting BindUserActivity.
            assertEquals(BindUserActivity.class.getName(), shadowOf(connect).getNextStartedActivity().getComponent().getClassName());
            assertEquals("newpass", device.password);
            assertEquals("NewNet", AppStore.getThingById(context, "100501").getWifiSsid());
            // The new SSID must be both in the store and in the cloud's Wi-Fi configuration.
            assertEquals("NewNet", httpJson("GET", "/app/things/getWiFiConfiguration?udid=100501", session, null).getString("ssid"));
        } finally {
            device.stop();
        }
    }

    @Test
    public void firmwareUpdateRunsToItsEnd() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String session = signIn(context);
        Intent intent = new Intent(context, ThingUpdateActivity.class).putExtra("udid", "100501").putExtra("name", "Ceiling Light");
        ThingUpdateActivity update = Robolectric.buildActivity(ThingUpdateActivity.class, intent).setup().get();
        Button proceed = update.findViewById(R.id.activity_thing_update_proceed_button);
        // Proceed is clicked only after the update layout is visible.
        waitFor(() -> update.findViewById(R.id.activity_thing_update_linearLayout).getVisibility() == View.VISIBLE);
        proceed.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Moves the looper ten seconds, so the timed steps of the update dialog run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
        waitFor(() -> "2.5.0".equals(AppStore.getThingById(context, "100501").getFirmware()));
        assertEquals("Firmware updated successfully",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.error_custom_dialog_subtitle)).getText().toString());
        // After the update the cloud must no longer flag an update as pending for the thing.
        assertTrue(!httpJson("GET", "/app/things/ota?udid=100501", session, null).getBoolean("ota"));
    }

    @Test
    public void deviceThatDoesNotAnswerEndsInTheConfigureError() throws Exception {
        grantLocation();
        Context context = RuntimeEnvironment.getApplication();
        signIn(context);
        // The phone is on the access point, but no DeviceStandIn is started, so nothing answers on
        // the device port.
        onDeviceAccessPoint(context, "100501");
        Intent intent = new Intent(context, ConnectToInternetActivity.class).putExtra("udid", "100501")
                .putExtra("ssid", "HomeNet").putExtra("password", "homepass");
        Robolectric.buildActivity(ConnectToInternetActivity.class, intent).setup();
        deviceNetworkAvailable(context);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        // With no device answering, the flow ends in the Wi-Fi error dialog with the
        // configure-failure title.
        assertEquals("Unable to configure the device",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_wifi_error_title)).getText().toString());
    }
}
