package com.galvoza.bratelor.things.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.user.ui.SplashActivity;
import com.galvoza.bratelor.user.ui.UserDashboardActivity;
import com.galvoza.db.dbModels.Device;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.ac.dashboard.AcDashboardFragment;
import app.dashboard.fan2.FanDashboardFragment;
import app.device.AppStore;
import app.energy.PlugDashboardFragment;
import app.led.LedDashboardFragment;
import app.rallelor.api.IaceApi;
import app.switchboard.SwitchBoardFragment;
import stubs.cloud.CloudStandIn;

/** Each seed thing's dashboard opens as Navigator.openThingDashboard opens it, and its power control reaches the broker or the cloud. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class ThingDashboardsTest {

    private static CloudStandIn cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = CloudStandIn.start(URI.create(System.getProperty("iace.cloud.url")).getPort());
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Signs in as the login screen does; the splash loads the account's things into the store. */
    private static void signIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AtomicReference<String> reply = new AtomicReference<>();
        IaceApi.login("email", "demo@example.com", new JSONObject().put("password_type", "password").put("password", "Demo1234"),
                reply::set, error -> reply.set(error.toString()));
        await(() -> reply.get() != null);
        JSONObject session = new JSONObject(reply.get());
        AppStore.saveSession(app, session.getString("session"), session.getString("name"), session.getString("id"));
        AppStore.setMi(app, session.getString("mi"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] next = new Intent[1];
        await(() -> next[0] != null || (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        await(() -> AppStore.getThingById(app, "100505") != null);
    }

    private static ThingDashboardActivity open(String udid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThingDashboardActivity.class).putExtra("udid", udid);
        ThingDashboardActivity dash = Robolectric.buildActivity(ThingDashboardActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return dash;
    }

    @Test
    public void eachKindShowsItsDashboardAndItsPowerControlReachesTheThing() throws Exception {
        signIn();
        List<String> published = new CopyOnWriteArrayList<>();
        AWSIotMqttNewMessageCallback device = (topic, data) -> published.add(topic);
        // A thing's state changes go on its shadow topic, its push requests on its control topic.
        AWSIotMqttManager.subscribeToBroker("$aws/things/+/shadow/update", device);
        AWSIotMqttManager.subscribeToBroker("things/+/control", device);

        Object[][] kinds = {
                {"100501", LedDashboardFragment.class, R.id.fragment_LED_dashboard_PowerLayout_linearLayout},
                {"100505", AcDashboardFragment.class, R.id.fragment_ac_dashboard_powerLayout},
                {"100504", PlugDashboardFragment.class, R.id.fragment_plug_dashboard_BtnPowerLayout},
                {"100503", FanDashboardFragment.class, R.id.fragment_fan_dashboard_btnPower_linearLayout},
                {"100502", SwitchBoardFragment.class, R.id.fragment_switchboard_dashboard_PowerLayout},
        };
        for (Object[] kind : kinds) {
            String udid = (String) kind[0];
            ThingDashboardActivity dash = open(udid);
            Fragment shown = dash.getSupportFragmentManager().findFragmentById(R.id.activity_dashboard_fragment_container);
            assertEquals(udid, kind[1], shown == null ? null : shown.getClass());
            View power = shown.getView().findViewById((int) kind[2]);
            assertEquals(udid, View.VISIBLE, power.getVisibility());
            String before = CloudStandIn.thingState(udid);
            power.performClick();
            await(() -> published.contains("$aws/things/" + udid + "/shadow/update") || !before.equals(CloudStandIn.thingState(udid)));
        }
        AWSIotMqttManager.unsubscribeFromBroker(device);

        // A thing of a type with no dashboard goes back to the user dashboard.
        Application app = RuntimeEnvironment.getApplication();
        AppStore.insertThing(app, new Device(new JSONObject("{\"udid\":\"100599\",\"hardware_id\":\"24:0A:C4:00:00:99\",\"type\":22,"
                + "\"password\":\"p\",\"f_ver\":\"1.0.0\",\"f_lib_ver\":\"1\",\"user_config\":{\"name\":\"Gadget\"},\"config\":{}}")));
        ThingDashboardActivity unknown = open("100599");
        Intent next = shadowOf(unknown).getNextStartedActivity();
        while (next != null && !UserDashboardActivity.class.getName().equals(next.getComponent() == null ? null : next.getComponent().getClassName())) {
            next = shadowOf(unknown).getNextStartedActivity();
        }
        assertTrue(next != null);
    }
}
