package com.galvoza.bratelor.things.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.galvoza.bratelor.R;
import com.galvoza.bratelor.user.ui.SplashActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.URI;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.device.AppStore;
import app.rallelor.api.IaceApi;
import app.schedule.Schedule;
import stubs.cloud.CloudStandIn;

/** A thing's own screens against the cloud stand-in: settings rename, schedules, a group. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp", instrumentedPackages = "stubs.cloud")
public class ThingScreensTest {

    private static final String LED = "100501";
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

    /** Answers of one call: the reply text, or the error's text. */
    private static String call(java.util.function.BiConsumer<com.android.volley.Response.Listener<String>,
            com.android.volley.Response.ErrorListener> request) throws InterruptedException {
        AtomicReference<String> reply = new AtomicReference<>();
        request.accept(reply::set, error -> reply.set("error " + error));
        await(() -> reply.get() != null);
        return reply.get();
    }

    /** Signs in as the demo account; the splash loads its things into the store. */
    private static String signIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JSONObject session = new JSONObject(call((ok, err) -> {
            try {
                IaceApi.login("email", "demo@example.com", new JSONObject().put("password_type", "password")
                        .put("password", "Demo1234"), ok, err);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }));
        AppStore.saveSession(app, session.getString("session"), session.getString("name"), session.getString("id"));
        AppStore.setMi(app, session.getString("mi"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] next = new Intent[1];
        await(() -> next[0] != null || (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        await(() -> AppStore.getThingById(app, LED) != null);
        return session.getString("session");
    }

    @Test
    public void settingsRenameSchedulesAndAGroupReachTheCloud() throws Exception {
        String session = signIn();

        // Settings tab ("fragment" 2): rename the light through the change-name dialog.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ThingDashboardActivity.class)
                .putExtra("udid", LED).putExtra("fragment", 2);
        ThingDashboardActivity dash = Robolectric.buildActivity(ThingDashboardActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        dash.findViewById(R.id.fragment_settings_change_device_name_rl).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.dialog_change_device_name_edittext)).setText("Desk Light");
        rename.findViewById(R.id.dialog_change_device_name_update_button).performClick();
        await(() -> "Desk Light".equals(AppStore.getThingById(dash, LED).getName()));
        assertTrue(call((ok, err) -> IaceApi.getThings(session, ok, err)).contains("Desk Light"));

        // A schedule: added, switched off, deleted.
        JSONObject json = new JSONObject().put("sid", 0).put("hhmm", "0700").put("enabled", true)
                .put("repeat_on_days", new JSONArray().put(0).put(4));
        Schedule schedule = new Schedule(LED, json);
        JSONObject added = new JSONObject(call((ok, err) -> IaceApi.setSchedule(session, schedule.toJson(), ok, err)));
        schedule.setSid(added.getLong("schedule_id"));
        schedule.setEnabled(false);
        call((ok, err) -> IaceApi.setSchedule(session, schedule.toJson(), ok, err));
        JSONArray listed = new JSONObject(call((ok, err) -> IaceApi.getSchedule(session, LED, ok, err))).getJSONArray("schedules");
        assertEquals(1, listed.length());
        assertEquals(false, listed.getJSONObject(0).getBoolean("enabled"));
        call((ok, err) -> IaceApi.deleteSchedule(session, String.valueOf(schedule.getSid()), ok, err));
        assertEquals(0, new JSONObject(call((ok, err) -> IaceApi.getSchedule(session, LED, ok, err)))
                .getJSONArray("schedules").length());

        // A group: created from the grouping screen, then renamed.
        Intent grouping = new Intent(RuntimeEnvironment.getApplication(), DeviceGroupActivity.class).putExtra("udid", LED);
        DeviceGroupActivity groupActivity = Robolectric.buildActivity(DeviceGroupActivity.class, grouping).setup().get();
        groupActivity.createGroup(session, "Lights", new JSONArray().put(LED));
        await(() -> AppStore.getAllGroups(groupActivity).size() > 0);
        String id = AppStore.getAllGroups(groupActivity).get(0).getId();
        call((ok, err) -> IaceApi.updateGroup(session, id, "Study Lights", new JSONArray().put(LED), ok, err));
        assertTrue(call((ok, err) -> IaceApi.getGroups(session, ok, err)).contains("Study Lights"));
    }

    @Test
    public void aScheduleSaysItsRepeatDays() {
        JSONObject json = new JSONObject();
        try {
            json.put("sid", 5).put("hhmm", "0700").put("enabled", true).put("repeat_on_days", new JSONArray().put(4).put(0).put(2));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Schedule schedule = new Schedule(LED, json);
        assertEquals("Repeats Mon, Wed, Fri", schedule.getRepeatSummary());
        assertEquals("0700", schedule.toJson().optString("hhmm"));
        for (int day = 0; day < 7; day++) if (!schedule.getDays().contains(day)) schedule.addDay(day);
        assertEquals("Repeat Everyday", schedule.getRepeatSummary());
        for (int day = 0; day < 7; day++) schedule.removeDay(day);
        assertEquals("Repeat once", schedule.getRepeatSummary());
    }
}
