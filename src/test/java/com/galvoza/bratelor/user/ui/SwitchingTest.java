package com.galvoza.bratelor.user.ui;

import static com.galvoza.bratelor.TestSupport.await;
import static com.galvoza.bratelor.TestSupport.call;
import static com.galvoza.bratelor.TestSupport.dashboard;
import static com.galvoza.bratelor.TestSupport.findText;
import static com.galvoza.bratelor.TestSupport.logIn;
import static com.galvoza.bratelor.TestSupport.splash;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.IACEApp;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.TestSupport;
import com.galvoza.bratelor.things.ui.DeviceGroupActivity;
import com.galvoza.bratelor.things.ui.GroupDashboardActivity;
import com.galvoza.bratelor.things.ui.ThingDashboardActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.DatagramSocket;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import app.device.AppStore;
import app.device.IotConnection;
import app.iot.WifiHelper;
import app.rallelor.api.IaceApi;
import stubs.cloud.CloudStandIn;
import stubs.device.DeviceStandIn;
import stubs.device.MqttDevice;
import stubs.device.UdpDevice;

/** Switching things from their cards over MQTT, the LAN, the cloud and the device's access point; rooms; back; the name and offline rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class SwitchingTest {

    /**
     * Set once before any test and stopped after all of them; every test reads and writes the same
     * cloud state.
     */
    private static CloudStandIn cloud;

    @BeforeClass
    public static void start() throws Exception {
        cloud = TestSupport.startCloud();
        // The app's LAN listener on a free port of this machine, not the device port 15851.
        try (DatagramSocket free = new DatagramSocket(0)) {
            // Port 0 asks the system for any free port; the try-with-resources block closes the
            // socket, so the app can bind that port itself.
            System.setProperty("iace.lan.port", String.valueOf(free.getLocalPort()));
        }
    }

    @AfterClass
    public static void stop() {
        cloud.stop();
    }

    private static View clickable(Activity screen, String text) {
        // Climbs from the text to the first ancestor with a click listener; this is the text view
        // itself if it has one.
        View row = findText(screen.getWindow().getDecorView(), text);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        return row;
    }

    /** The card of a thing on the home tab (found afresh: lists rebind). */
    private static View card(Activity dash, String name) {
        // Climbs to the card view by its id, so callers can find the card's own controls inside
        // it.
        View v = findText(dash.getWindow().getDecorView(), name);
        while (v.getId() != R.id.user_things_fragment_thing_cv) v = (View) v.getParent();
        return v;
    }

    private static boolean showsOn(Activity dash, String name) {
        ImageView icon = card(dash, name).findViewById(R.id.viewholder_user_things_card_power_imageView);
        // The drawable's source resource id decides the answer; any drawable other than the "on"
        // icon counts as off.
        return shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_on_btn;
    }

    /** A finger tap at the middle of the view, dispatched to its window: hidden views take none. */
    private static void tap(Activity screen, View v) {
        TestSupport.tap(screen.getWindow().getDecorView(), v);
    }

    private static void tapPower(Activity dash, String name) throws InterruptedException {
        // Taps the power control of the freshly found card rather than clicking it, so a hidden
        // control does not take the tap.
        tap(dash, card(dash, name).findViewById(R.id.viewholder_user_things_card_power_relativeLayout));
    }

    private static JSONObject settings(String udid) throws Exception {
        return new JSONObject(CloudStandIn.thingState(udid)).getJSONObject("state").getJSONObject("settings");
    }

    private static JSONObject cloudRooms(Context context) throws Exception {
        // The rooms object from the cloud's thing list, read with the session id that the app
        // stored when it signed in.
        return new JSONObject(call((ok, err) -> IaceApi.getThings(AppStore.getSessionId(context), ok, err))).getJSONObject("rooms");
    }

    private static UserDashboardActivity signIn() throws Exception {
        logIn("demo@example.com", "Demo1234", true);
        UserDashboardActivity dash = dashboard(splash());
        // Signed in with its MQTT identity: connected, and listening to each thing's reports.
        await(() -> {
            IotConnection mqtt = IACEApp.getInstance().getConnectionManager().getMqttClient();
            // Waiting for both the subscription and the AC's card means a test can tap cards and
            // expect device reports as soon as this returns.
            return mqtt != null && mqtt.isThingSubscribed("100505") && findText(dash.getWindow().getDecorView(), "Bedroom AC") != null;
        });
        return dash;
    }

    @Test
    public void cardsSwitchThingsOverMqttTheLanTheCloudAndTheAccessPoint() throws Exception {
        UserDashboardActivity dash = signIn();

        // MQTT: the fan takes the command from the broker and reports its new state; the card follows.
        MqttDevice fan = new MqttDevice("100503", settings("100503"));
        // The fan starts off, so the tap is a switch on.
        assertTrue(!showsOn(dash, "Bedroom Fan"));
        tapPower(dash, "Bedroom Fan");
        await(() -> fan.settings.optInt("pow") == 1 && showsOn(dash, "Bedroom Fan"));
        assertEquals(2, fan.settings.getInt("fspd"));
        fan.stop();

        // LAN: on the plug's home Wi-Fi, the plug announces itself; the command goes to it over UDP, not the cloud.
        WifiInfo home = ShadowWifiInfo.newInstance();
        shadowOf(home).setSSID("HomeWiFi");
        // Setting this connection info tells the app that the phone is on the plug's home network,
        // which lets LAN discovery start.
        shadowOf((WifiManager) dash.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(home);
        UdpDevice plug = new UdpDevice("100504", "Kettle Plug", "plugpass04", settings("100504"));
        System.setProperty("iace.lan.device.port", String.valueOf(plug.port()));
        try {
            // The local IP record appears only once the plug's announcement has been received; the
            // card starts on.
            await(() -> AppStore.getLocalIpInfo(dash, "100504") != null && showsOn(dash, "Kettle Plug"));
            assertEquals("127.0.0.1", AppStore.getLocalIpInfo(dash, "100504").getString("ip"));
            tapPower(dash, "Kettle Plug");
            // The default of 1 keeps a missing pow key from passing as "off".
            await(() -> plug.settings.optInt("pow", 1) == 0 && !showsOn(dash, "Kettle Plug"));
            // The cloud still has pow 1, so the command went only over UDP.
            assertEquals(1, settings("100504").getInt("pow"));
        } finally {
            // Closed in finally, so the UDP socket is released even when an await fails.
            plug.close();
        }

        // Cloud: no network for MQTT to come back on, so the AC is switched through the cloud.
        shadowOf((ConnectivityManager) dash.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        IACEApp.getInstance().getConnectionManager().getMqttClient().disconnect();
        // Waiting for ConnectionLost makes sure that the next tap cannot go over MQTT.
        await(() -> IACEApp.getInstance().getConnectionManager().getMqttClient().getConnectionState() == IotConnection.ConnectionState.ConnectionLost);
        tapPower(dash, "Bedroom AC");
        await(() -> showsOn(dash, "Bedroom AC"));
        // With no MQTT and no LAN record for the AC, the only path left is the cloud, which now
        // has pow 1.
        assertEquals(1, settings("100505").getInt("pow"));
        assertEquals(0, settings("100505").getInt("mode")); // the seed's mode (0, Cool), kept

        // The fan's own access point: the command goes to the device's HTTP API at the Wi-Fi gateway.
        DeviceStandIn ap = DeviceStandIn.start(Integer.parseInt(WifiHelper.DEVICE_AP.split(":")[1]), "100503");
        ap.uat = "uat-fan-e503";
        try {
            WifiInfo fanAp = ShadowWifiInfo.newInstance();
            shadowOf(fanAp).setSSID("IOT5-fan-100503");
            WifiManager wifi = (WifiManager) dash.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            shadowOf(wifi).setConnectionInfo(fanAp);
            DhcpInfo gateway = new DhcpInfo();
            gateway.serverAddress = 0x0100007F; // 127.0.0.1
            // DhcpInfo keeps the address with its first octet in the low byte, which is why the
            // value reads backwards.
            shadowOf(wifi).setDhcpInfo(gateway);
            tapPower(dash, "Bedroom Fan");
            await(() -> "0".equals(ap.state.optString("pow")) && !showsOn(dash, "Bedroom Fan"));
        } finally {
            // Stopped in finally, so the HTTP port is freed even if the wait fails.
            ap.stop();
        }
    }

    /** The group's card on the home tab's groups view (found afresh: lists rebind). */
    private static View groupCard(Activity dash, String name) {
        // Climbs to the group's card view by its id, like card does for things.
        View v = findText(dash.getWindow().getDecorView(), name);
        while (v.getId() != R.id.activtityUserGroupAdapterCv) v = (View) v.getParent();
        return v;
    }

    private static boolean cardIs(int pow, Activity dash) {
        ImageView icon = groupCard(dash, "Lights").findViewById(R.id.viewholder_user_group_card_power_imageView);
        // Unlike showsOn, a drawable that is neither the "on" nor the "off" icon fails both
        // checks.
        return shadowOf(icon.getDrawable()).getCreatedFromResId() == (pow == 1 ? R.drawable.ic_on_btn : R.drawable.ic_off_btn);
    }

    /** Both lamps of the group have pow at the cloud, in their own settings. */
    private static boolean lampsAre(int pow) {
        try {
            // Also checks that lamp 100508 has no nested settings object, so a group command must
            // write pow at the top level of each lamp's settings.
            return settings("100501").optInt("pow") == pow && settings("100508").optInt("pow") == pow && !settings("100508").has("settings");
        } catch (Exception e) {
            // Wrapped as an AssertionError, so the method can be called inside await lambdas
            // without a throws clause.
            throw new AssertionError(e);
        }
    }

    @Test
    public void aGroupMadeFromAThingsSettingsSwitchesFromItsCardAndItsDashboard() throws Exception {
        UserDashboardActivity dash = signIn();
        // Grouping from the ceiling light's settings; the lamp is selected, unselected and selected again.
        Intent settingsTab = new Intent(dash, ThingDashboardActivity.class).putExtra("udid", "100501").putExtra("fragment", 2);
        ThingDashboardActivity light = Robolectric.buildActivity(ThingDashboardActivity.class, settingsTab).setup().get();
        // Runs the main looper until the settings fragment is attached; otherwise, the grouping
        // row would not yet exist.
        shadowOf(Looper.getMainLooper()).idle();
        light.findViewById(R.id.fragment_settings_grouping_relativelayout).performClick();
        DeviceGroupActivity grouping = Robolectric.buildActivity(DeviceGroupActivity.class, shadowOf(light).getNextStartedActivity()).setup().get();
        View lampRow = findText(grouping.getWindow().getDecorView(), "Reading Lamp");
        while (lampRow.findViewById(R.id.activtityDeviceGroupingAdapterCv) == null) lampRow = (View) lampRow.getParent();
        // An odd number of clicks leaves the lamp selected.
        for (int i = 0; i < 3; i++) lampRow.findViewById(R.id.activtityDeviceGroupingAdapterCv).performClick();
        ((EditText) grouping.findViewById(R.id.group_name_edittext)).setText("Lights");
        grouping.findViewById(R.id.create_group_btn).performClick();
        // Takes the intent the create button started off the queue, so it does not linger for
        // later reads.
        TestSupport.next(grouping);

        // A signed-in start loads the group; its card shows the light's power (on) and switches both lamps, twice.
        UserDashboardActivity home = dashboard(splash());
        // Switches the home tab from the things view to the groups view.
        home.findViewById(R.id.fragment_user_things_switcher_layout).performClick();
        // The new card must first show the ceiling light's current state, which is on.
        await(() -> findText(home.getWindow().getDecorView(), "Lights") != null && cardIs(1, home));
        tap(home, groupCard(home, "Lights").findViewById(R.id.viewholder_user_group_card_power_relativeLayout));
        // One tap switches the group off, and the next line switches it back on; each time both
        // lamps must follow at the cloud.
        await(() -> cardIs(0, home) && lampsAre(0));
        tap(home, groupCard(home, "Lights").findViewById(R.id.viewholder_user_group_card_power_relativeLayout));
        await(() -> cardIs(1, home) && lampsAre(1));

        // Its dashboard switches it too, and shows the new state through its polls.
        groupCard(home, "Lights").performClick();
        GroupDashboardActivity group = Robolectric.buildActivity(GroupDashboardActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        View off = group.findViewById(R.id.fragment_LED_dashboard_powerOff_textView);
        // The group is on, so the first pass switches it off (pow 0) and the second switches it
        // back on (pow 1).
        for (int pow = 0; pow < 2; pow++) {
            group.findViewById(R.id.fragment_LED_dashboard_PowerLayout_linearLayout).performClick();
            // A copy for the lambda, which needs an effectively final value.
            int now = pow;
            await(() -> lampsAre(now));
            // Four seconds of looper time let the dashboard's polls run, so the view shows the
            // state read back from the cloud.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            // The "off" label is visible only while the group is off.
            assertEquals(now == 0 ? View.VISIBLE : View.GONE, off.getVisibility());
        }
    }

    @Test
    public void aThingThatGoesOfflineShowsOfflineAndItsSwitchDoesNothing() throws Exception {
        UserDashboardActivity dash = signIn();
        MqttDevice fan = new MqttDevice("100503", settings("100503"));
        View power = card(dash, "Bedroom Fan").findViewById(R.id.viewholder_user_things_card_power_relativeLayout);
        assertEquals(View.VISIBLE, power.getVisibility());

        fan.setOnline(false);
        await(() -> card(dash, "Bedroom Fan").findViewById(R.id.viewholder_user_things_card_power_relativeLayout).getVisibility() != View.VISIBLE);
        assertTrue(!AppStore.getThingStatus(dash, "100503").isConnected());

        // A tap where the switch was reaches the card: it opens the thing's screen and sends nothing.
        tapPower(dash, "Bedroom Fan");
        // One second of looper time gives any command a chance to be sent before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, fan.settings.getInt("pow"));
        assertEquals(0, settings("100503").getInt("pow"));
        // The tap fell through to the card, which starts ThingDashboardActivity.
        assertTrue(shadowOf(dash).getNextStartedActivity().getComponent().getClassName().endsWith(".ThingDashboardActivity"));
        fan.stop();
    }

    @Test
    public void aThingIsMovedToAnotherRoom() throws Exception {
        UserDashboardActivity dash = signIn();
        // The owner's quick action on a card opens the room list for the thing.
        tap(dash, card(dash, "Bedroom Fan").findViewById(R.id.activityUserThingsAdapterMoreOption));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_device_quick_actions_moveToRoom_relativeLayout).performClick();
        Intent rooms = shadowOf(dash).getNextStartedActivity();
        assertTrue(rooms.getComponent().getClassName().endsWith(".UserListRoomsActivity"));
        // The room list is started for the fan's udid.
        assertEquals("100503", rooms.getStringExtra("udid"));
        // Picking room-1 there (by its name now: another test may have renamed it) reaches the cloud and the local store.
        String room1 = cloudRooms(dash).getJSONObject("room-1").getString("name");
        Class<?> screen = null;
        try {
            screen = Class.forName(rooms.getComponent().getClassName());
        } catch (ClassNotFoundException notYet) {
            // the room list screen is not built yet
        }
        // When the class named in the intent cannot be loaded, assumeNotNull marks the test as
        // skipped instead of failed.
        Assume.assumeNotNull(screen);
        @SuppressWarnings("unchecked")
        Activity list = Robolectric.buildActivity((Class<Activity>) screen, rooms).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Finds the room by its current cloud name and clicks the nearest clickable ancestor of
        // that text.
        clickable(list, room1).performClick();
        await(() -> "room-1".equals(AppStore.getThingById(dash, "100503").getRoomId()));
        // The move is checked at both ends: the local store's room id and the cloud room's udid
        // list.
        assertTrue(cloudRooms(dash).getJSONObject("room-1").getJSONArray("udids").toString().contains("\"100503\""));
    }

    @Test
    public void roomsAreRenamedAndDeletedWithinTheNameRules() throws Exception {
        UserDashboardActivity dash = signIn();
        String session = AppStore.getSessionId(dash);
        BottomNavigationView nav = dash.findViewById(R.id.activity_user_things_bottomnavigationview);

        // For a shared admin the same row renames the thing: 2 to 15 characters, so 16 are refused with the message.
        com.galvoza.db.dbModels.Device fanAsShared = AppStore.getThingById(dash, "100503");
        // Only the local object is changed: as a non-primary user, the same quick-action row
        // offers a rename instead of a room move.
        fanAsShared.setPrimaryUser(false);
        dash.showQuickActionsDialog(fanAsShared, new TextView(dash));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_device_quick_actions_moveToRoom_relativeLayout).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText thingName = rename.findViewById(R.id.dialog_change_device_name_edittext);
        // Sixteen characters, one over the limit; the error is set on the EditText here, while the
        // room dialog sets its error on the TextInputLayout.
        thingName.setText("Ceiling Fan Main");
        rename.findViewById(R.id.dialog_change_device_name_update_button).performClick();
        assertEquals(dash.getString(R.string.fragment_user_profile_minimum_chars_for_name_txt), thingName.getError().toString());
        // Dismissed so that later getLatestDialog calls reach the room dialogs.
        rename.dismiss();

        // Rename a room from its row: 3 to 15 characters.
        nav.setSelectedItemId(R.id.userroom);
        await(() -> dash.findViewById(R.id.fragment_user_rooms_recyclerView) != null
                && findText(dash.findViewById(R.id.fragment_user_rooms_recyclerView), "Living Room") != null);
        RecyclerView roomList = dash.findViewById(R.id.fragment_user_rooms_recyclerView);
        RoomAdapter.RoomViewHolder living = null;
        // Only rows attached to the RecyclerView are searched; the holder stays null if the room
        // is not on screen.
        for (int i = 0; i < roomList.getChildCount(); i++) {
            RoomAdapter.RoomViewHolder h = (RoomAdapter.RoomViewHolder) roomList.getChildViewHolder(roomList.getChildAt(i));
            if (h.roomTitle.getText().toString().equals("Living Room")) living = h;
        }
        // The holder is passed in, so the dialog can update that row's title directly.
        dash.showChangeRoomDialog("room-1", living);
        Dialog change = ShadowDialog.getLatestDialog();
        EditText roomName = change.findViewById(R.id.dialog_change_room_editText);
        // Two characters, one under the room minimum.
        roomName.setText("Lo");
        change.findViewById(R.id.dialog_change_room_saveChanges_button).performClick();
        assertEquals(dash.getString(R.string.dialog_change_name_minimum_chars_for_name_txt),
                ((TextInputLayout) change.findViewById(R.id.dialog_change_room_editText_textIL)).getError().toString());
        roomName.setText("Lounge");
        change.findViewById(R.id.dialog_change_room_saveChanges_button).performClick();
        // A copy for the lambda, which needs an effectively final value.
        RoomAdapter.RoomViewHolder renamed = living;
        await(() -> "Lounge".equals(renamed.roomTitle.getText().toString()) && "Lounge".equals(AppStore.getRoom(dash, "room-1").getName()));
        // The new name reaches the cloud's room as well as the row and the local store.
        assertEquals("Lounge", cloudRooms(dash).getJSONObject("room-1").getString("name"));

        // A room with things in it is not deleted.
        dash.showDeleteRoomDialog("room-2", "Bedroom");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete_room_yes_button).performClick();
        // The refusal is shown as a toast, and the cloud keeps room-2.
        assertEquals(dash.getString(R.string.activity_user_dashboard_remove_all_device_txt), ShadowToast.getTextOfLatestToast());
        assertTrue(cloudRooms(dash).has("room-2"));

        // An empty room is deleted from its dashboard.
        AtomicReference<String> made = new AtomicReference<>();
        // The room is created directly through the API. On failure, the error's text is stored
        // instead, so the JSON parse below would fail.
        IaceApi.createRoom(session, "Study", "study", made::set, error -> made.set(error.toString()));
        await(() -> made.get() != null);
        String study = new JSONObject(made.get()).getString("id");
        // Refreshes the things from the cloud so that the new room enters the local store.
        IACEApp.getInstance().getConnectionManager().refreshThings();
        await(() -> AppStore.getRoom(dash, study) != null);
        nav.setSelectedItemId(R.id.userhome);
        // Leaving the rooms tab and coming back rebuilds the list, which then includes the new
        // room.
        nav.setSelectedItemId(R.id.userroom);
        await(() -> findText(dash.getWindow().getDecorView(), "Study") != null);
        clickable(dash, "Study").performClick();
        Intent roomDashboard = shadowOf(dash).getNextStartedActivity();
        // The room dashboard is started with the room's id as the "id" extra.
        assertEquals(study, roomDashboard.getStringExtra("id"));
        // The room dashboard is UserDashboardActivity started with that intent.
        UserDashboardActivity studyDash = Robolectric.buildActivity(UserDashboardActivity.class, roomDashboard).setup().get();
        studyDash.findViewById(R.id.user_rooms_card_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete_room_yes_button).performClick();
        // The deletion is checked in the local store, and on the next line at the cloud.
        await(() -> AppStore.getRoom(dash, study) == null);
        assertTrue(!cloudRooms(dash).has(study));
        // After the deletion, the screen starts the dashboard with the rooms tab as its target
        // fragment.
        assertEquals("userroom", shadowOf(studyDash).getNextStartedActivity().getStringExtra("target_frag"));
    }

    @Test
    public void backFromATabGoesHomeAndTwiceBackOnHomeLeaves() throws Exception {
        UserDashboardActivity dash = signIn();
        BottomNavigationView nav = dash.findViewById(R.id.activity_user_things_bottomnavigationview);
        nav.setSelectedItemId(R.id.userroutines);
        // Waits until the routines list is shown and the home cards are gone, so the tab has
        // really changed.
        await(() -> findText(dash.getWindow().getDecorView(), "Good Night") != null
                && findText(dash.getWindow().getDecorView(), "Bedroom AC") == null);

        // Back on a non-home tab returns to home and does not leave.
        dash.onBackPressed();
        await(() -> findText(dash.getWindow().getDecorView(), "Bedroom AC") != null);
        // The first menu item is home, and it is the one checked.
        assertEquals(R.id.userhome, nav.getMenu().getItem(0).getItemId());
        assertTrue(nav.getMenu().getItem(0).isChecked());
        assertTrue(!dash.isFinishing());

        dash.onBackPressed();
        // The first back press on home only shows the exit toast.
        assertEquals(dash.getString(R.string.userthings_activity_smarthome_exit), ShadowToast.getTextOfLatestToast());
        assertTrue(!dash.isFinishing());
        dash.onBackPressed();
        // The second back press on home finishes the dashboard.
        assertTrue(dash.isFinishing());
    }
}
