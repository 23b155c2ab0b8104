package com.galvoza.bratelor.wifi.ui;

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

import org.robolectric.RuntimeEnvironment;

import com.galvoza.bratelor.R;
import com.galvoza.db.dbModels.Device;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.device.AppStore;
import app.iot.WifiHelper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import stubs.cloud.CloudStandIn;
import stubs.device.DeviceStandIn;

/** Adding, resetting and updating a Wi-Fi device through the real screens, the Wi-Fi shadow and the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
    private static CloudStandIn cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = CloudStandIn.start(URI.create(System.getProperty("iace.cloud.url")).getPort());
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    private static JSONObject call(String method, String path, String session, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("iace.cloud.url") + path).openConnection();
        c.setRequestMethod(method);
        if (session != null) c.setRequestProperty("X-GALVOZA-SESSION", session);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = c.getResponseCode();
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    /** Signs the demo account in and stores its things, as the app does after login. */
    private static String signIn(Context context) throws Exception {
        String session = call("POST", "/iua/app/login", null, new JSONObject().put("auth_type", "email")
                .put("auth_id", "demo@example.com").put("bundle", new JSONObject().put("password_type", "password")
                        .put("password", "Demo1234")).toString()).getString("session");
        AppStore.saveSession(context, session, "Demo", "demo");
        JSONArray things = call("GET", "/app/things/", session, null).getJSONArray("things");
        for (int i = 0; i < things.length(); i++) AppStore.insertThing(context, new Device(things.getJSONObject(i)));
        return session;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void grantLocation() {
        Application app = RuntimeEnvironment.getApplication();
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
        shadowOf(wifi).setScanResults(java.util.Arrays.asList(ap, home));

        ScanWiFiActivity scan = Robolectric.buildActivity(ScanWiFiActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        context.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = scan.findViewById(R.id.activity_wifi_scan_devices_listView);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("1 device found", ((TextView) scan.findViewById(R.id.activity_wifi_scan_scanStatus_textView)).getText().toString());
        shadowOf(list).performItemClick(0);
        Intent result = shadowOf(scan).getResultIntent();
        assertEquals("100506", result.getStringExtra("udid"));
        assertEquals("IOT5-led-100506", result.getStringExtra("ssid"));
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
        device.setUat("key-1");
        AppStore.updateThing(context, device);
        String ap = WifiHelper.DEVICE_AP;
        DeviceStandIn standIn = DeviceStandIn.start(ap.contains(":") ? Integer.parseInt(ap.split(":")[1]) : 80, "100501");
        standIn.uat = "key-1";
        try {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcp = new DhcpInfo();
            dhcp.serverAddress = 0x0100007F; // 127.0.0.1, as WifiHelper.intToBytes reads it
            dhcp.ipAddress = 0x0200007F;
            shadowOf(wifi).setDhcpInfo(dhcp);

            Intent opened = new Intent(context, ResetInDirectModeActivity.class).putExtra("udid", "100501");
            ResetInDirectModeActivity reset = Robolectric.buildActivity(ResetInDirectModeActivity.class, opened).setup().get();

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
            callback.onAvailable(ShadowNetwork.newInstance(7));

            waitFor(() -> standIn.uat == null);
            waitFor(() -> AppStore.getThingById(context, "100501") == null);
            JSONArray things = call("GET", "/app/things/", session, null).getJSONArray("things");
            for (int i = 0; i < things.length(); i++) {
                assertTrue(!"100501".equals(things.getJSONObject(i).getString("udid")));
            }
        } finally {
            standIn.stop();
        }
    }
}
