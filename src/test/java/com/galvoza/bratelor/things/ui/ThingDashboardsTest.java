/*
 * Signs in to an account seeded with one thing of each kind, opens each thing from its card on the
 * home tab and checks that the dashboard fragment shows the seeded state. It then taps the
 * dashboard's controls and waits for each command to come back from the device as a report. The
 * device callback subscribed in startCloud answers every shadow update by merging the desired keys
 * into the thing's stored state in CloudStandIn and publishing the merged settings on the thing's
 * reported topic. The inFlight counter, fed by a request-queue listener, lets open() wait until
 * the dashboard's opening fetch has been answered. Further cases cover the IR blaster's
 * onboarding, the battery chart, offline and read-only things, a type with no dashboard, a geyser
 * with no set temperature, a version-1 cooler timer, a model-0 magic board and leaving the UVC
 * countdown.
 */
package com.galvoza.bratelor.things.ui;

import static com.galvoza.bratelor.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback;
import com.android.volley.RequestQueue;
import com.galvoza.IACEApp;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.user.ui.SplashActivity;
import com.galvoza.bratelor.user.ui.UserDashboardActivity;
import com.galvoza.db.dbModels.Device;
import com.jjoe64.graphview.GraphView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.ac.dashboard.AcDashboardFragment;
import app.battery.BatteryDashboardFragment;
import app.control.PowerStripFragment;
import app.cooler.CoolerDashboardFragment;
import app.dashboard.fan2.FanDashboardFragment;
import app.device.AppStore;
import app.energy.PlugDashboardFragment;
import app.freezer.FreezerDashboardFragment;
import app.geyser.dashboard.GeyserDashboardFragment;
import app.inverter.InverterDashboardFragment;
import app.ixvadex.IrBlasterFragment;
import app.led.LedDashboardFragment;
import app.obrorio.AirPurifierDashboardFragment;
import app.pelviro.PelviRoFragment;
import app.rallelor.api.IaceApi;
import app.scenes.SceneControlFragment;
import app.switchboard.SwitchBoardFragment;
import app.uvc.UvcLedFragment;
import doorsensor.UnsupportedWifiTypeA;
import obrorio.ObroRioDashboardFragment;
import stubs.cloud.CloudStandIn;
import thermostat.ThermostatDashboardFragment;
import ui.dashboard.CurtainControllerFragment;
import ui.heater.HeaterDashboardFragment;
import wifitypeb.UnsupportedWifiTypeB;

/**
 * The kinds account (seed: one thing of every type DeviceBaseActivity.getDeviceClass maps): each thing opens from its
 * card on the home tab into its own dashboard, which shows the stand-in's state; its controls reach the device
 * stand-in (shadow topic) or the cloud, and the device's report comes back. Offline and read-only things once each.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h6000dp")
public class ThingDashboardsTest {

    /**
     * Handle returned by TestSupport.startCloud; it is stopped after each case and started again
     * before the next.
     */
    private CloudStandIn cloud;

    /** What the device stand-in took from each shadow update: "udid {desired}". */
    private final List<String> received = new CopyOnWriteArrayList<>();

    /**
     * The device stand-in: takes each desired state from the thing's shadow topic, reports the new settings to the
     * cloud and back on the thing's state topic, as the firmware does.
     */
    private final AWSIotMqttNewMessageCallback device = (topic, data) -> {
        try {
            // A topic such as "$aws/things/100901/shadow/update" splits on "/" into "$aws",
            // "things", "100901" and so on, so index 2 is the udid.
            String udid = topic.split("/")[2];
            // The payload must have the shape {"state":{"desired":{...}}}; any other shape throws
            // JSONException, which is rethrown below.
            JSONObject desired = new JSONObject(new String(data)).getJSONObject("state").getJSONObject("desired");
            // "src" is dropped, so it is neither recorded in received nor merged into the device
            // settings.
            desired.remove("src");
            // Each entry is the udid, one space, then the desired JSON. The main test strips the
            // first seven characters, which are a six-digit udid and the space.
            received.add(udid + " " + desired);
            // The thing's stored state must already hold a "settings" object; the desired keys are
            // merged into that object.
            JSONObject state = new JSONObject(CloudStandIn.thingState(udid)).getJSONObject("state"), settings = state.getJSONObject("settings");
            // Each desired key overwrites the setting of the same name. Settings that are absent
            // from desired keep their stored value.
            for (java.util.Iterator<String> k = desired.keys(); k.hasNext(); ) {
                String key = k.next();
                settings.put(key, desired.get(key));
            }
            // Desired must carry a numeric "ts", or getLong throws. The timestamp is copied to the
            // top level of the state.
            state.put("ts", desired.getLong("ts"));
            // The merged state is stored before the report is published, so a fetch of the thing
            // made on the report already sees the new settings.
            CloudStandIn.setThingState(udid, state.toString());
            // Only the merged settings are published on the thing's reported topic; this is the
            // path by which a dashboard hears the device's answer.
            AWSIotMqttManager.publishToBroker("things/" + udid + "/state/reported", new JSONObject().put("settings", settings).toString());
        } catch (org.json.JSONException e) {
            // A malformed message is rethrown unchecked instead of being ignored.
            throw new IllegalStateException(e);
        }
    };

    /** A cloud fresh from the seed for each case, its requests counted, and the device stand-in on the shadow topic. */
    @Before
    public void startCloud() throws Exception {
        cloud = com.galvoza.bratelor.TestSupport.startCloud();
        // inFlight is static, so it is reset for each case; a count left over from an earlier case
        // would keep open() waiting.
        inFlight.set(0);
        // Queued requests add one and finished requests take one away, so the counter returns to
        // zero once every request has been answered.
        IACEApp.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) inFlight.incrementAndGet();
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) inFlight.decrementAndGet();
        });
        // The "+" level stands for any udid, so one callback answers the shadow updates of every
        // thing.
        AWSIotMqttManager.subscribeToBroker("$aws/things/+/shadow/update", device);
    }

    @After
    public void stopCloud() {
        // The callback is removed before the cloud stops, so no late update reads thing state from
        // a stopped cloud.
        AWSIotMqttManager.unsubscribeFromBroker(device);
        cloud.stop();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        com.galvoza.bratelor.TestSupport.await(done);
    }

    /** Signs in as the login screen does; the splash loads the account's things and opens the user dashboard. */
    private static UserDashboardActivity signIn(String email, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AtomicReference<String> reply = new AtomicReference<>();
        // Success and error both land in reply, so the wait ends either way. An error reply then
        // fails below, when it is parsed as a session.
        IaceApi.login("email", email, new JSONObject().put("password_type", "password").put("password", password),
                reply::set, error -> reply.set(error.toString()));
        await(() -> reply.get() != null);
        // The reply must carry session, name, id and mi; getString throws if any of them is
        // missing.
        JSONObject session = new JSONObject(reply.get());
        // The session is stored before the splash is built, because the splash loads the account's
        // things with it.
        AppStore.saveSession(app, session.getString("session"), session.getString("name"), session.getString("id"));
        AppStore.setMi(app, session.getString("mi"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] next = new Intent[1];
        // The condition keeps the first intent it gets in next[0]. getNextStartedActivity removes
        // each intent it returns, so without this an intent taken on one poll would be gone on the
        // next.
        await(() -> next[0] != null || (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        // Whatever the splash started first is used, extras included, as the intent for the home
        // screen.
        return Robolectric.buildActivity(UserDashboardActivity.class, next[0]).setup().get();
    }

    /** Cloud requests queued and not yet answered. */
    private static final AtomicInteger inFlight = new AtomicInteger();

    /** Opens the dashboard and lets its opening fetch of the state be answered, so it can't land after a control's report. */
    private static ThingDashboardActivity open(Intent intent) throws InterruptedException {
        // setup() runs the activity through create, start and resume, but a started activity is
        // only recorded by Robolectric and is not launched.
        ThingDashboardActivity dash = Robolectric.buildActivity(ThingDashboardActivity.class, intent).setup().get();
        // Idling first lets the opening fetch be queued and counted. Otherwise inFlight could read
        // zero before that fetch has begun.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        await(() -> inFlight.get() == 0);
        return dash;
    }

    private static ThingDashboardActivity open(String udid) throws InterruptedException {
        // Only the udid extra is given, so the dashboard opens on whatever tab it picks when there
        // is no "fragment" extra.
        return open(new Intent(RuntimeEnvironment.getApplication(), ThingDashboardActivity.class).putExtra("udid", udid));
    }

    /** Opens the thing as its card on the home tab does (Navigator.openThingDashboard). */
    private static ThingDashboardActivity openFromCard(UserDashboardActivity home, String name) throws Exception {
        View[] card = new View[1];
        // The poll repeats until the home tab has drawn a text equal to the name; the array
        // carries the found view out of the lambda.
        await(() -> (card[0] = find(home.getWindow().getDecorView(), name)) != null);
        View v = card[0];
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        Intent next;
        do next = shadowOf(home).getNextStartedActivity();
        while (next != null && !ThingDashboardActivity.class.getName().equals(next.getComponent().getClassName()));
        return open(next);
    }

    private static View find(View v, String text) {
        // Depth-first, the first TextView whose text equals the given text exactly, hidden or not;
        // null if there is none.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Every view under v with the id, in layout order. */
    private static List<View> all(View v, int id, List<View> found) {
        if (v.getId() == id) found.add(v);
        // Preorder, so the list follows layout order; the {id, n} controls in the kinds table
        // index into it.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), id, found);
        return found;
    }

    /** What a dashboard shows: its visible texts, and each visible seek bar's position as "@n". */
    private static String shown(View v) {
        // isShown also checks ancestors, so a hidden group adds nothing for its whole subtree.
        if (!v.isShown()) return "";
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        // A visible TextView "Speed 3" followed by a seek bar at 81 gives "Speed 3|@81|".
        if (v instanceof SeekBar) return "@" + ((SeekBar) v).getProgress() + "|";
        StringBuilder all = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) all.append(shown(((ViewGroup) v).getChildAt(i)));
        return all.toString();
    }

    private static Fragment dashboardOf(ThingDashboardActivity dash) {
        // null when no fragment is attached, a case the class assertion below reports.
        return dash.getSupportFragmentManager().findFragmentById(R.id.activity_dashboard_fragment_container);
    }

    @Test
    public void eachKindOpensFromItsCardShowsItsStateAndItsControlsReachTheThing() throws Exception {
        UserDashboardActivity home = signIn("kinds@example.com", "Kinds1234");
        Application app = RuntimeEnvironment.getApplication();
        // Thing 101012 is the shared strip checked near the end; its arrival in the store shows
        // that the splash has finished loading the account.
        await(() -> AppStore.getThingById(app, "101012") != null);

        // udid, card name, dashboard, what it shows of the seeded state (a text, "@" a seek bar's position, or a view), its controls
        // (a view's id, the first of that id, or {id, n} the n-th of that id counted from 0), tapped at their place in this order.
        Object[][] kinds = {
                {"100901", "Kinds LED", LedDashboardFragment.class, "@81", R.id.fragment_led_dashboard_recyclerView_LedDashPalette, R.id.fragment_LED_dashboard_powerOnOff_imageView},
                {"100908", "Kinds LED 8", LedDashboardFragment.class, "@82", R.id.fragment_led_dashboard_recyclerView_LedDashPalette, R.id.fragment_LED_dashboard_powerOnOff_imageView},
                {"100909", "Kinds LED 9", LedDashboardFragment.class, "@83", R.id.fragment_led_dashboard_recyclerView_LedDashPalette, R.id.fragment_LED_dashboard_powerOnOff_imageView},
                {"100919", "Kinds LED 19", LedDashboardFragment.class, "@84", R.id.fragment_led_dashboard_recyclerView_LedDashPalette, R.id.fragment_LED_dashboard_powerOnOff_imageView},
                {"100902", "Kinds Cooler", CoolerDashboardFragment.class, "Speed 3", R.id.fragment_cooler_dashboard_SpeedIncrease, R.id.fragment_cooler_dashboard_powerOnOff},
                {"100903", "Kinds Inverter", InverterDashboardFragment.class, "Load 45%"},
                {"100904", "Kinds AC", AcDashboardFragment.class, "23 °C", R.id.fragment_ac_dashboard_tempIncrease_button, R.id.fragment_ac_dashboard_power_imageView},
                {"100905", "Kinds Fan", FanDashboardFragment.class, "Speed 2", R.id.fragment_fan_dashboard_SpeedIncrease_button, R.id.fragment_fan_dashboard_powerOnOff},
                {"100906", "Kinds Plug", PlugDashboardFragment.class, "231 V", R.id.fragment_switchBoard_dashboard_thingToggle_button, R.id.fragment_plug_dashboard_powerOnOff},
                {"100907", "Kinds Purifier", AirPurifierDashboardFragment.class, "@3", R.id.fragment_switchBoard_dashboard_thingToggle_button, R.id.fragment_air_purifier_dashboard_powerOnOff_imageView},
                {"100910", "Kinds Switches", SwitchBoardFragment.class, "Lamp", R.id.viewholder_switches_button, R.id.fragment_switchboard_dashboard_powerOnOff},
                {"100916", "Kinds Switches 16", SwitchBoardFragment.class, "Lamp", R.id.viewholder_switches_button, R.id.fragment_switchboard_dashboard_powerOnOff},
                {"100917", "Kinds Switches 17", SwitchBoardFragment.class, "Lamp", R.id.viewholder_switches_button, R.id.fragment_switchboard_dashboard_powerOnOff},
                {"100911", "Kinds Chimney", app.dashboard.fan.FanDashboardFragment.class, "31 ℃", R.id.fragment_chimney_dashboard_SpeedIncrease, R.id.fragment_chimney_powerOnOff},
                {"100912", "Kinds Strip", PowerStripFragment.class, "Desk Lamp", R.id.viewholder_switches_button, R.id.fragment_powerStrip_dashboard_powerOnOff_imageButton},
                {"100913", "Kinds Geyser", GeyserDashboardFragment.class, "55 °C", R.id.fragment_geyser_dashboard_tempIncrease_button, R.id.fragment_geyser_dashboard_powerOnOff},
                {"100914", "Kinds UVC", UvcLedFragment.class, R.id.fragment_uvc_led_power_off_textView, R.id.fragment_uvc_led_thing_power_control_btn_imageView},
                {"100915", "Kinds Battery", BatteryDashboardFragment.class, "76 %"},
                {"100918", "Kinds Door", UnsupportedWifiTypeA.class, "Door open"},
                {"100920", "Kinds Curtain", CurtainControllerFragment.class, "Open:  60%", R.id.fragment_curtain_controller_close, R.id.fragment_curtain_controller_open},
                {"100921", "Kinds Heater", HeaterDashboardFragment.class, "Heat level 2", R.id.fragment_heater_dashboard_SpeedIncrease_button, R.id.fragment_heater_dashboard_powerOnOff},
                {"100923", "Kinds Thermostat", ThermostatDashboardFragment.class, "22 ℃"},
                {"100924", "Kinds RO", ObroRioDashboardFragment.class, "45 PPM", R.id.fragment_obroRio_dashboard_powerOnOff},
                {"100925", "Kinds Sensor", UnsupportedWifiTypeB.class, "Battery low"},
                {"100926", "Kinds Scene Pad", SceneControlFragment.class, "Running Movie night", R.id.fragment_scene_control_switch_cv, new int[] {R.id.fragment_scene_control_switch_cv, 1}},
                {"100927", "Kinds Freezer", FreezerDashboardFragment.class, "-18 ℃", R.id.fragment_freezer_dashboard_powerOnOff},
                {"100999", "Kinds IR Blaster", IrBlasterFragment.class, "Kinds IR Blaster"},
                {"101001", "Kinds Magic Board", PelviRoFragment.class, "26 °C", R.id.fragment_led_dashboard_recyclerView_LedDashPalette, R.id.fragment_magic_board_dashboard_powerOnOff_imageView},
        };
        // Each row holds: [0] udid, [1] card label, [2] expected fragment class, [3] an Integer
        // view id that must be shown or a String that shown() must contain, and [4..] the
        // controls, tapped in order.
        for (Object[] kind : kinds) {
            String udid = (String) kind[0];
            ThingDashboardActivity dash = openFromCard(home, (String) kind[1]);
            assertEquals(udid, dash.getIntent().getStringExtra("udid"));
            Fragment shown = dashboardOf(dash);
            // The udid is the assertion message; when there is no fragment, a null class is
            // compared and the failure names the thing.
            assertEquals(udid, kind[2], shown == null ? null : shown.getClass());
            // The seeded state is waited for, since the fragment may draw it after the fetch has
            // been answered.
            await(() -> kind[3] instanceof Integer ? shown.getView().findViewById((int) kind[3]).isShown() : shown(shown.getView()).contains((String) kind[3]));
            for (int c = 4; c < kind.length; c++) {
                // The count and state are taken before the tap, so the wait below only ends on a
                // change caused by this tap.
                int sent = received.size();
                String before = CloudStandIn.thingState(udid);
                // {id, n} takes the n-th view with that id in layout order; for example,
                // {fragment_scene_control_switch_cv, 1} is the scene pad's second switch card. A
                // plain id uses findViewById, which finds the first match.
                View control = kind[c] instanceof int[] ? all(shown.getView(), ((int[]) kind[c])[0], new ArrayList<>()).get(((int[]) kind[c])[1])
                        : shown.getView().findViewById((int) kind[c]);
                // Asserting that the control is enabled makes a failure name the udid instead of
                // showing up only in the wait.
                assertTrue(udid, control.isEnabled());
                tap(shown.getView(), control);
                // A command on the shadow topic is answered by the device, whose report reaches the dashboard's thing.
                await(() -> received.size() > sent || !before.equals(CloudStandIn.thingState(udid)));
                // Only a command sent on the shadow topic has a device report to wait for. A
                // control that changed the cloud state directly is done once that change is seen.
                if (received.size() > sent) {
                    // substring(7) strips a six-digit udid and its space, so "100901 {...}" leaves
                    // "{...}".
                    JSONObject command = new JSONObject(received.get(sent).substring(7));
                    // The first key is used unless it is "ts", in which case the second is used:
                    // for {"ts":…,"pow":0} the key is "pow".
                    String key = command.names().getString(command.names().getString(0).equals("ts") ? 1 : 0);
                    await(() -> {
                        try {
                            // The values are compared as strings, so 1 and "1" count as equal. A
                            // key missing from the dashboard's settings throws JSONException,
                            // which keeps the wait going.
                            return String.valueOf(command.get(key)).equals(String.valueOf(dash.getDevice().getSettingsJson().get(key)));
                        } catch (org.json.JSONException e) {
                            return false;
                        }
                    });
                }
            }
            dash.finish();
        }

        // The IR blaster adds a television by hand: add device, Television, Continue, do it yourself opens its remote in
        // learning mode, whose cancel hides the learning overlay.
        ThingDashboardActivity blaster = open("100999");
        View decor = blaster.getWindow().getDecorView();
        tap(decor, decor.findViewById(R.id.fragment_ir_blaster_add_device_linear_layout));
        // The blaster only recorded its start of the onboarding screen, so that intent is used
        // here to build the screen.
        android.app.Activity onboarding = Robolectric.buildActivity(appliance.onboarding.ApplianceOnboardingActivity.class,
                shadowOf(blaster).getNextStartedActivity()).setup().get();
        View steps = onboarding.getWindow().getDecorView();
        tap(steps, find(steps, "Television"));
        tap(steps, steps.findViewById(R.id.activity_appliance_onboarding_device_continue_button));
        tap(steps, steps.findViewById(R.id.activity_appliance_select_onboarding_device_do_it_yourself));
        // "Do it yourself" starts the remote's screen and passes the chosen appliance name as
        // "deviceName".
        Intent learn = shadowOf(onboarding).getNextStartedActivity();
        assertEquals("Television", learn.getStringExtra("deviceName"));
        android.app.Activity remote = Robolectric.buildActivity(app.ixvadex.IxvaDexDashboardActivity.class, learn).setup().get();
        View learning = remote.findViewById(R.id.activity_ir_remote_dashboard_learning_mode_layout);
        assertTrue(learning.isShown());
        learning.findViewById(R.id.dialog_appliance_learning_mode_cancel_imageView).performClick();
        assertFalse(learning.isShown());

        // The battery charts its readings of the last three hours.
        CloudStandIn.setThingState("100915", "{\"settings\":{},\"data\":{\"p\":50}}");
        GraphView graph = dashboardOf(open("100915")).getView().findViewById(R.id.fragment_battery_dashboard_graphView);
        // The wait needs exactly one series whose highest y equals the seeded 50.
        await(() -> graph.getVisibility() == View.VISIBLE && graph.getSeries().size() == 1 && graph.getSeries().get(0).getHighestValueY() == 50);

        // Offline: a tap that reaches the curtain while it is online is stopped by the offline overlay.
        View curtain = dashboardOf(open("100920")).getView();
        // The online tap shows that this control does reach the device, so an unchanged count
        // after the offline tap can only be due to the overlay.
        int sent = received.size();
        tap(curtain, curtain.findViewById(R.id.fragment_curtain_controller_open));
        await(() -> received.size() > sent);
        // The thing is marked disconnected before the second open, so that dashboard's fetch sees
        // it offline.
        CloudStandIn.setConnected("100920", false);
        ThingDashboardActivity offline = open("100920");
        View view = dashboardOf(offline).getView(), overlay = view.findViewById(R.id.dashFragmentOfflineViewFilter);
        await(overlay::isShown);
        // The overlay's text is the not_connected string filled in with the thing's name.
        assertEquals(offline.getString(R.string.not_connected, "Kinds Curtain"), ((TextView) overlay.findViewById(R.id.window_offline_repeat_textView)).getText().toString());
        tap(view, view.findViewById(R.id.fragment_curtain_controller_open));
        // sent + 1 means only the online tap arrived.
        assertEquals(sent + 1, received.size());
        // From here on no command gets a device report back.
        AWSIotMqttManager.unsubscribeFromBroker(device);

        // Read-only: a strip shared without admin rights lists its plugs without the rename action the owner has.
        View own = dashboardOf(open("100912")).getView(), shared = dashboardOf(open("101012")).getView();
        // Waiting for the "Fridge" plug makes sure the shared strip's rows exist before the icon
        // is looked up.
        await(() -> shown(shared).contains("Fridge"));
        assertTrue(own.findViewById(R.id.viewholder_switches_edit_icon).isShown());
        assertFalse(shared.findViewById(R.id.viewholder_switches_edit_icon).isShown());

        // A thing of a type with no dashboard goes back to the user dashboard.
        AppStore.insertThing(app, new Device(new JSONObject("{\"udid\":\"100599\",\"hardware_id\":\"24:0A:C4:00:00:99\",\"type\":22,"
                + "\"password\":\"p\",\"f_ver\":\"1.0.0\",\"f_lib_ver\":\"1\",\"user_config\":{\"name\":\"Gadget\"},\"config\":{}}")));
        ThingDashboardActivity unknown = open("100599");
        Intent next = shadowOf(unknown).getNextStartedActivity();
        // Other started intents are skipped; an intent with no component is compared as null, so
        // it never matches.
        while (next != null && !UserDashboardActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName())) {
            next = shadowOf(unknown).getNextStartedActivity();
        }
        assertTrue(next != null);
    }

    /** With no set temperature from the device, the geyser shows its config default and a tap on + sends one above it. */
    @Test
    public void geyserIncreaseStepsFromTheShownDefaultWhenTheDeviceHasNoSetTemperature() throws Exception {
        // The settings hold only "pow", so the dashboard has no set temperature and shows the
        // config default of 45 °C.
        CloudStandIn.setThingState("100913", "{\"settings\":{\"pow\":1},\"data\":{\"ctemp\":48}}");
        View geyser = dashboardOf(openFromCard(signIn("kinds@example.com", "Kinds1234"), "Kinds Geyser")).getView();
        await(() -> shown(geyser).contains("45 °C"));
        tap(geyser, geyser.findViewById(R.id.fragment_geyser_dashboard_tempIncrease_button));
        await(() -> !received.isEmpty());
        // One step above the shown 45 gives 46. received is per instance, so the tap's command is
        // its first entry.
        assertEquals(46, new JSONObject(received.get(0).substring(7)).getInt("temp"));
    }

    /** A cooler of config version 1 whose config has a timer opens with the timer's options from that config. */
    @Test
    public void coolerOfConfigVersionOneShowsItsTimerOptions() throws Exception {
        signIn("kinds@example.com", "Kinds1234");
        // config_ver "1" with a timer whose labels hold "1 hr"; the assertion below expects that
        // label to be shown.
        AppStore.insertThing(RuntimeEnvironment.getApplication(), new Device(new JSONObject("{\"udid\":\"100598\",\"hardware_id\":\"24:0A:C4:00:05:98\","
                + "\"type\":2,\"config_ver\":\"1\",\"password\":\"p\",\"f_ver\":\"1.0.0\",\"f_lib_ver\":\"1\",\"user_config\":{\"name\":\"Timer Cooler\"},"
                + "\"config\":{\"pow\":{\"type\":\"power\",\"label\":\"Power\"},\"timer\":{\"type\":\"timer\",\"label\":\"Timer\",\"data\":{\"labels\":{\"3600\":\"1 hr\"}}}}}")));
        ThingDashboardActivity dash = open("100598");
        assertTrue(dashboardOf(dash) instanceof CoolerDashboardFragment);
        assertTrue(shown(dashboardOf(dash).getView()).contains("1 hr"));
    }

    /** A model "0" magic board (config version "0") shows the power and brightness it reports under its fixed keys. */
    @Test
    public void magicBoardOfModelZeroShowsItsReportedPowerAndBrightness() throws Exception {
        signIn("kinds@example.com", "Kinds1234");
        Application app = RuntimeEnvironment.getApplication();
        Device board = AppStore.getThingById(app, "101001");
        // The model is changed in the store before opening, and the dashboard reads it back
        // through getDeviceModel.
        board.setConfigVersion("0");
        AppStore.updateThing(app, board);
        CloudStandIn.setThingState("101001", "{\"settings\":{\"pow\":1,\"i\":40,\"r\":255,\"g\":0,\"b\":0},\"data\":{}}");
        ThingDashboardActivity dash = open("101001");
        assertEquals("0", dash.getDeviceModel());
        // The wait needs the fetched state's "i" of 40 before the brightness text is checked.
        await(() -> dash.getDevice().getState() != null && dash.getDevice().getState().optInt("i") == 40);
        View view = dashboardOf(dash).getView();
        assertFalse(view.findViewById(R.id.fragment_magic_board_dashboard_powerOff_textView).isShown());
        assertTrue(view.findViewById(R.id.fragment_magic_board_dashboard_ImageView).isShown());
        assertEquals("40", ((TextView) view.findViewById(R.id.fragment_magic_board_dashboard_BrightnessTV)).getText().toString());
    }

    /** Leaving the UVC screen while its 30 s countdown runs ends the countdown with the screen. */
    @Test
    public void uvcScreenLeftDuringItsCountdownDoesNotCrash() throws Exception {
        signIn("kinds@example.com", "Kinds1234");
        // The controller is kept so the test can drive the screen's lifecycle itself; unlike
        // open(), there is no idling here.
        ActivityController<ThingDashboardActivity> screen = Robolectric.buildActivity(ThingDashboardActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ThingDashboardActivity.class).putExtra("udid", "100914")).setup();
        await(() -> inFlight.get() == 0);
        View uvc = dashboardOf(screen.get()).getView();
        tap(uvc, uvc.findViewById(R.id.fragment_uvc_led_thing_power_control_btn_imageView));
        // "28 seconds left" shows that the countdown is ticking after the tap.
        await(() -> shown(uvc).contains("Disinfecting: 28 seconds left"));
        screen.pause().stop().destroy();
        // Five seconds of idling let any tick still posted run after destroy; the case passes if
        // nothing throws.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }
}
