/*
 * Opens a thing's own screens (settings, schedules, scenes, music, energy, the AC's more tab and
 * group settings) as the dashboard does and checks each user action against the cloud or the
 * broker. Cloud effects are read back through IaceApi calls made with TestSupport.call, and every
 * shadow update published during a test is recorded in sent as "topic payload" for awaitSent to
 * match. The cloud is started once for the whole class and stopped after the last test, while the
 * broker callback is attached and removed around each test. Each test signs in first, which fills
 * the store that the screens read, and then opens a tab through the "fragment" extra or the bottom
 * bar.
 */
package com.galvoza.bratelor.things.ui;

import static com.galvoza.bratelor.TestSupport.await;
import static com.galvoza.bratelor.TestSupport.call;
import static com.galvoza.bratelor.TestSupport.logIn;
import static com.galvoza.bratelor.TestSupport.splash;
import static com.galvoza.bratelor.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback;
import com.galvoza.bratelor.TestSupport;

import com.galvoza.bratelor.R;
import com.galvoza.db.dbModels.Device;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.device.AppStore;
import app.rallelor.api.IaceApi;
import app.schedule.Schedule;
import stubs.cloud.CloudStandIn;

/** A thing's own screens as its dashboard opens them, against the cloud and broker stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp", instrumentedPackages = "stubs.cloud")
public class ThingScreensTest {

    /**
     * The demo account's light, used by the first test and by the schedule unit test.
     */
    private static final String LED = "100501";
    // Things of the screens@example.com account: a scene and music light, a second light, a scene
    // controller, a switchboard with scenes, an AC with scenes and toggles, a plug with energy stats.
    private static final String PARTY = "100601", HALL = "100602", KEYPAD = "100603", DEN = "100604", STUDY = "100605", HEATER = "100606";
    private static CloudStandIn cloud;
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty list.
     */
    private final List<String> sent = new CopyOnWriteArrayList<>();
    /**
     * Each entry is the topic, a space, then the payload as text.
     */
    private final AWSIotMqttNewMessageCallback broker = (topic, data) -> sent.add(topic + " " + new String(data));

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = TestSupport.startCloud();
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    @Before
    public void listen() {
        AWSIotMqttManager.subscribeToBroker("$aws/things/+/shadow/update", broker);
    }

    @After
    public void stopListening() {
        AWSIotMqttManager.unsubscribeFromBroker(broker);
    }

    /** Waits until the thing's shadow update carrying the text has reached the broker. */
    private void awaitSent(String udid, String text) throws InterruptedException {
        // awaitSent(PARTY, "\"fade\":\"5\"") waits for an entry that starts with PARTY's shadow
        // update topic and contains "fade":"5". Earlier entries match too, since sent is only
        // cleared where a test does so.
        await(() -> sent.stream().anyMatch(m -> m.startsWith("$aws/things/" + udid + "/shadow/update") && m.contains(text)));
    }

    private static String signIn() throws Exception {
        return signIn("demo@example.com", "Demo1234", LED);
    }

    /** Signs in as LoginActivity does; the splash loads the account's things into the store. */
    private static String signIn(String email, String password, String udid) throws Exception {
        JSONObject session = logIn(email, password, true);
        splash();
        // The given udid appearing in the store shows that the splash has finished loading; the
        // returned session token is used for direct API calls.
        await(() -> AppStore.getThingById(RuntimeEnvironment.getApplication(), udid) != null);
        return session.getString("session");
    }

    private static String signInScreens() throws Exception {
        // HEATER is the thing whose arrival marks the screens account as loaded.
        return signIn("screens@example.com", "Screens1234", HEATER);
    }

    /** Opens a thing's dashboard on a tab ("fragment" extra as the code reads it; 1 = dashboard). */
    private static ThingDashboardActivity open(String udid, int fragment) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThingDashboardActivity.class)
                .putExtra("udid", udid).putExtra("fragment", fragment);
        ThingDashboardActivity dash = Robolectric.buildActivity(ThingDashboardActivity.class, intent).setup().get();
        // 500 ms of idling lets the tab's posted work run; unlike the dashboard tests, this does
        // not wait for requests to finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return dash;
    }

    /** Taps the bottom bar tab that shows this word, as a user picks it. */
    private static void tab(ThingDashboardActivity dash, String word) {
        TextView label = TestSupport.findText(dash.findViewById(R.id.activity_thing_dashboard_bottom_navigaton_view), word);
        // The tab is asserted shown, so the tap goes to a label the user could see.
        assertTrue(word + " is shown on the bottom bar", label.isShown());
        tap(dash.getWindow().getDecorView(), label);
    }

    private static Fragment shown(ThingDashboardActivity dash) {
        return dash.getSupportFragmentManager().findFragmentById(R.id.activity_dashboard_fragment_container);
    }

    /** The row at a position of a list, laid out. */
    private static View row(View root, int list, int position) {
        RecyclerView rv = root.findViewById(list);
        // Scrolling and then measuring and laying out at a fixed 1080×4000 makes the RecyclerView
        // bind the row. findViewHolderForAdapterPosition returns null for a row that is not bound.
        rv.scrollToPosition(position);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first, the root included, the first view of the type; null if there is none.
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static String text(View root, int id) {
        // The id must belong to a TextView; an EditText also qualifies.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsRenameSchedulesAndAGroupReachTheCloud() throws Exception {
        String session = signIn();

        // Settings tab ("fragment" 2): rename the light through the change-name dialog.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ThingDashboardActivity.class)
                .putExtra("udid", LED).putExtra("fragment", 2);
        ThingDashboardActivity dash = Robolectric.buildActivity(ThingDashboardActivity.class, open).setup().get();
        // idle() runs the work already posted without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
        dash.findViewById(R.id.fragment_settings_change_device_name_rl).performClick();
        // The latest dialog is the rename dialog that the click opened.
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.dialog_change_device_name_edittext)).setText("Desk Light");
        rename.findViewById(R.id.dialog_change_device_name_update_button).performClick();
        // The store is checked first, then the cloud's list of things.
        await(() -> "Desk Light".equals(AppStore.getThingById(dash, LED).getName()));
        assertTrue(call((ok, err) -> IaceApi.getThings(session, ok, err)).contains("Desk Light"));

        // A schedule: added, switched off, deleted.
        JSONObject json = new JSONObject().put("sid", 0).put("hhmm", "0700").put("enabled", true)
                .put("repeat_on_days", new JSONArray().put(0).put(4));
        Schedule schedule = new Schedule(LED, json);
        // The schedule is sent with sid 0 to add it, and the cloud's schedule_id becomes its sid.
        // The second setSchedule then changes the same entry, which the single listed schedule
        // confirms.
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
        // The group is created through the screen's own method; its id is then read from the
        // store, not from the reply.
        groupActivity.createGroup(session, "Lights", new JSONArray().put(LED));
        await(() -> AppStore.getAllGroups(groupActivity).size() > 0);
        String id = AppStore.getAllGroups(groupActivity).get(0).getId();
        call((ok, err) -> IaceApi.updateGroup(session, id, "Study Lights", new JSONArray().put(LED), ok, err));
        assertTrue(call((ok, err) -> IaceApi.getGroups(session, ok, err)).contains("Study Lights"));
    }

    @Test
    public void advancedSettingsReachTheThingAndTheResetAndRemoveEntriesOpenTheirScreens() throws Exception {
        String session = signInScreens();
        ThingDashboardActivity dash = open(PARTY, 2);
        View settings = shown(dash).getView();

        // An empty name is refused with its message.
        settings.findViewById(R.id.fragment_settings_change_device_name_rl).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.dialog_change_device_name_edittext)).setText("");
        rename.findViewById(R.id.dialog_change_device_name_update_button).performClick();
        // String.valueOf turns a missing error into "null", so the mismatch fails on the assertion
        // and not with a null dereference.
        assertEquals(dash.getString(R.string.enter_device_name), String.valueOf(
                ((com.google.android.material.textfield.TextInputLayout) rename.findViewById(R.id.dialog_change_device_name_textIL)).getError()));
        rename.dismiss();

        // Advanced settings: an out-of-range number, even one too long for an int, shows its message; a valid one goes to the light.
        settings.findViewById(R.id.fragment_settings_relativelayout_advance).performClick();
        Dialog advanced = ShadowDialog.getLatestDialog();
        // The fade field is the first EditText in the advanced list's row 0.
        EditText fade = find(row(advanced.findViewById(android.R.id.content), R.id.dialog_advance_settings_recyclerView, 0), EditText.class);
        // 12345678901 has eleven digits and is larger than Integer.MAX_VALUE (2147483647); it gets
        // the same range message.
        fade.setText("12345678901");
        assertEquals("Value should be between 0 and 10", String.valueOf(fade.getError()));
        fade.setText("50");
        // 50 is in int range but above 10, so the message stays.
        assertEquals("Value should be between 0 and 10", String.valueOf(fade.getError()));
        fade.setText("5");
        advanced.findViewById(R.id.dialog_advance_settings_saveChanges_button).performClick();
        // The saved value is sent as the string "5", not as a number.
        awaitSent(PARTY, "\"fade\":\"5\"");

        // The cloud calls the settings and scenes screens make.
        call((ok, err) -> IaceApi.updateThingSettings(session, PARTY, json("{\"i\":42}"), ok, err));
        // updateThingSettings writes straight into the thing's cloud state.
        assertTrue(CloudStandIn.thingState(PARTY).contains("\"i\":42"));
        call((ok, err) -> IaceApi.updateThingModel(session, PARTY, "7", ok, err));
        call((ok, err) -> IaceApi.updateUserPrefs(session, json("{\"udid\":\"" + PARTY + "\",\"key\":\"note\",\"value\":\"desk\"}"), ok, err));
        String things = call((ok, err) -> IaceApi.getThings(session, ok, err));
        // Both the model and the user preference are read back from the thing list.
        assertTrue(things.contains("\"model_id\":\"7\"") && things.contains("\"note\":\"desk\""));

        // Reset and force remove each confirm, then open their screen.
        assertEquals(View.VISIBLE, settings.findViewById(R.id.fragment_settings_reset_relativelayout).getVisibility());
        settings.findViewById(R.id.fragment_settings_reset_relativelayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.settings_fragment_reset_dialog_yes).performClick();
        // The confirmed reset starts an activity whose class name contains "Reset".
        assertTrue(shadowOf(dash).getNextStartedActivity().getComponent().getClassName().contains("Reset"));
        // A fresh dashboard is opened for the force-remove path.
        ThingDashboardActivity again = open(PARTY, 2);
        shown(again).getView().findViewById(R.id.fragment_settings_force_remove_relativelayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.settings_fragment_reset_dialog_yes).performClick();
        Intent removal = shadowOf(again).getNextStartedActivity();
        assertTrue(removal.getComponent().getClassName().contains("Reset"));
    }

    @Test
    public void aScheduleIsAddedThroughTheScreenSwitchedOffAndDeleted() throws Exception {
        String session = signInScreens();
        ThingDashboardActivity dash = open(PARTY, 1);
        tab(dash, "Schedule");
        View screen = shown(dash).getView();
        // The progress bar being gone shows that the schedule list has loaded.
        await(() -> screen.findViewById(R.id.fragment_thing_Schedule_progressBar).getVisibility() == View.GONE);

        // A time from the picker, Monday and Friday, then save.
        screen.findViewById(R.id.fragment_thing_Schedule_addRoutine_button).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // 7:30 is picked, and the positive button saves it as a new row in the list.
        picker.updateTime(7, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the list show the row that the picker added.
        shadowOf(Looper.getMainLooper()).idle();
        View item = row(screen, R.id.fragment_thing_Schedule_userSchedule_recyclerView, 0);
        row(item, R.id.thing_schedule_layout_repeatDaysList, 0).findViewById(R.id.scheduleDayCv).performClick();
        row(item, R.id.thing_schedule_layout_repeatDaysList, 4).findViewById(R.id.scheduleDayCv).performClick();
        // Day positions 0 and 4 are Monday and Friday, as the summary and the saved [0,4] show.
        assertEquals("Repeats Mon, Fri", text(item, R.id.thing_schedule_layout_repeat_textView));
        item.findViewById(R.id.thing_schedule_layout_save_linearLayout).performClick();
        await(() -> schedules(session).length() == 1);
        JSONObject saved = schedules(session).getJSONObject(0);
        assertEquals("[0,4]", saved.getJSONArray("repeat_on_days").toString());
        assertTrue(saved.getBoolean("enabled"));

        // Reopened, the schedule is listed; switched off, then deleted.
        ThingDashboardActivity again = open(PARTY, 4);
        View list = shown(again).getView();
        await(() -> ((RecyclerView) list.findViewById(R.id.fragment_thing_Schedule_userSchedule_recyclerView)).getAdapter().getItemCount() == 1);
        View listed = row(list, R.id.fragment_thing_Schedule_userSchedule_recyclerView, 0);
        listed.findViewById(R.id.thing_schedule_layout_enableSwitch).performClick();
        // A missing enabled flag counts as on, so the wait only ends on an explicit false.
        await(() -> !schedules(session).optJSONObject(0).optBoolean("enabled", true));
        listed.findViewById(R.id.thing_schedule_layout_delete_linearLayout).performClick();
        await(() -> schedules(session).length() == 0);
    }

    private static JSONArray schedules(String session) {
        // PARTY's schedules as held by the cloud, fetched anew on each call so it can be polled.
        return unchecked(() -> new JSONObject(call((ok, err) -> IaceApi.getSchedule(session, PARTY, ok, err))).getJSONArray("schedules"));
    }

    private static JSONObject json(String text) {
        return unchecked(() -> new JSONObject(text));
    }

    /** The value, a checked exception thrown on as a RuntimeException (for use inside lambdas). */
    private static <T> T unchecked(java.util.concurrent.Callable<T> value) {
        // Any exception, InterruptedException included, is wrapped, so the helpers can be used
        // inside BooleanSupplier and similar lambdas.
        try {
            return value.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void ledScenesAreListedAppliedAndEditedWithColoursFlashAndSpeed() throws Exception {
        String session = signInScreens();
        ThingDashboardActivity dash = open(PARTY, 1);
        tab(dash, "Scenes");
        View scenes = shown(dash).getView();
        // The scenes tab lists two scenes, the second being "Party".
        assertEquals(2, ((RecyclerView) scenes.findViewById(R.id.fragment_led_scene_recycler)).getAdapter().getItemCount());
        assertEquals("Party", text(row(scenes, R.id.fragment_led_scene_recycler, 1), R.id.led_scene_title));
        row(scenes, R.id.fragment_led_scene_recycler, 1).performClick();
        // Tapping Party applies it, and its payload carries flash 1.
        awaitSent(PARTY, "\"flash\":1");

        // Edit the chosen scene: a colour, the flash mode and speed, a name.
        scenes.findViewById(R.id.fragment_led_scenes_edit_iv).performClick();
        // The edit screen replaces the list in the same container; idling commits that change
        // before shown(dash) is read again.
        shadowOf(Looper.getMainLooper()).idle();
        View edit = shown(dash).getView();
        View decor = dash.getWindow().getDecorView();
        tap(decor, ((RecyclerView) edit.findViewById(R.id.dialog_led_scenes_edit_scene_color_recycler_view)).findViewHolderForAdapterPosition(0).itemView);
        // Flash mode row 2 is chosen, and the save later sends flash 2.
        row(edit, R.id.dialog_led_scenes_edit_led_flash_mode_recycler_view, 2).findViewById(R.id.viewholder_dialog_led_scenes_flash_mode_btn).performClick();
        ((android.widget.SeekBar) edit.findViewById(R.id.dialog_led_flash_speed_seekbar)).setProgress(80);
        EditText name = edit.findViewById(R.id.fragment_switch_scenes_edit_scene_name_textInputEditText);
        name.setText("X");
        tap(decor, edit.findViewById(R.id.dialog_led_scenes_edit_save_changes_button));
        // A one-letter name is refused with a toast; 2 to 8 letters are needed.
        assertEquals("Scene name must be of 2 to 8 letters", ShadowToast.getTextOfLatestToast());
        name.setText("Disco");
        tap(decor, edit.findViewById(R.id.dialog_led_scenes_edit_save_changes_button));
        await(() -> call2(session).contains("Disco"));
        awaitSent(PARTY, "\"flash\":2");

        // Reopened, the list shows the saved name, a tap sends the edited scene, and its edit screen holds it.
        ThingDashboardActivity again = open(PARTY, 1);
        tab(again, "Scenes");
        assertEquals("Disco", text(row(shown(again).getView(), R.id.fragment_led_scene_recycler, 1), R.id.led_scene_title));
        // Clearing sent makes the next awaitSent match only this tap, not the flash 2 sent when
        // the scene was saved.
        sent.clear();
        row(shown(again).getView(), R.id.fragment_led_scene_recycler, 1).performClick();
        awaitSent(PARTY, "\"flash\":2");
        shown(again).getView().findViewById(R.id.fragment_led_scenes_edit_iv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Disco", text(shown(again).getView(), R.id.fragment_switch_scenes_edit_scene_name_textInputEditText));

        // Colours added with the "+", the grid shown at its row each time, until the list is full: the "+" is then
        // hidden but kept, the wheel paints the new colour's swatch, and once that colour is deleted the "+" shows again.
        View colours = shown(again).getView();
        int grid = R.id.dialog_led_scenes_edit_scene_color_recycler_view;
        // n runs from 4 to 8, clicking "+" at rows 3 to 7 in turn: five colours are added, and
        // each time "+" sits at the row after the last colour.
        for (int n = 4; n < 9; n++) row(colours, grid, n - 1).findViewById(R.id.day_image).performClick();
        // With eight colours and "+" kept hidden after them, the grid holds 9 items, and row 7 is
        // the last colour added.
        View added = row(colours, grid, 7);
        assertEquals(9, ((RecyclerView) colours.findViewById(grid)).getAdapter().getItemCount());
        com.divyanshu.colorseekbar.ColorSeekBar wheel = colours.findViewById(R.id.dialog_device_config_led_color_vertical_color_picker);
        // A touch down at the wheel's horizontal middle, y 1, picks that colour for the new
        // swatch.
        wheel.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, wheel.getWidth() / 2f, 1, 0));
        assertEquals(wheel.getColor(), ((androidx.cardview.widget.CardView) added.findViewById(R.id.fragment_led_dashboard_recyclerView_LedDashPalette))
                .getCardBackgroundColor().getDefaultColor());
        // Once a colour is deleted there are seven, and "+" is visible again at row 7.
        colours.findViewById(R.id.image_delete).performClick();
        assertEquals(View.VISIBLE, row(colours, grid, 7).findViewById(R.id.day_image).getVisibility());
    }

    private static String call2(String session) {
        // The account's things as raw text, so scene labels can be checked with contains.
        return unchecked(() -> call((ok, err) -> IaceApi.getThings(session, ok, err)));
    }

    @Test
    public void switchScenesAreAppliedAndTheSceneControllerRunsAndRenamesItsScenes() throws Exception {
        String session = signInScreens();
        ThingDashboardActivity dash = open(DEN, 1);
        tab(dash, "Scenes");
        assertTrue(shown(dash) instanceof app.scene.edit.SwitchScenesFragment);
        row(shown(dash).getView(), R.id.fragment_switch_scene_recycler, 0).performClick();
        // Applying a switch scene sends a payload with a "scene" key.
        awaitSent(DEN, "\"scene\"");

        // The scene controller runs its routine, and a scene is renamed on its edit screen.
        ThingDashboardActivity keypad = open(KEYPAD, 1);
        View control = shown(keypad).getView();
        row(control, R.id.fragment_scene_control_scenes_rv, 0).findViewById(R.id.fragment_scene_control_switch_cv).performClick();
        // Running the keypad's first scene turns HALL off in the cloud.
        await(() -> CloudStandIn.thingState(HALL).contains("\"pow\":0"));
        row(control, R.id.fragment_scene_control_scenes_rv, 0).findViewById(R.id.scene_control_switch_edit_iv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View edit = shown(keypad).getView();
        EditText name = edit.findViewById(R.id.fragment_sc_edit_scene_name_textInputEditText);
        name.setText("");
        edit.findViewById(R.id.fragment_sc_edit_save_changes_button).performClick();
        // An empty name is refused with an error on the field, and nothing is saved.
        assertEquals("Please enter a name for the scene", String.valueOf(name.getError()));
        name.setText("Cinema");
        edit.findViewById(R.id.fragment_sc_edit_save_changes_button).performClick();
        await(() -> call2(session).contains("Cinema"));
    }

    @Test
    public void aSwitchSceneWithAnEmptyNameIsLeftOutOfTheList() throws Exception {
        signInScreens();
        Device den = AppStore.getThingById(RuntimeEnvironment.getApplication(), DEN);
        // A scene "2" with an empty label is added, and the list keeps only the other scene,
        // "Evening".
        den.setUserConfig(den.getUserConfigJson().put("scene", json("{\"2\":{\"label\":\"\"}}")));
        AppStore.updateThing(RuntimeEnvironment.getApplication(), den);
        ThingDashboardActivity dash = open(DEN, 1);
        tab(dash, "Scenes");
        View list = shown(dash).getView();
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.fragment_switch_scene_recycler)).getAdapter().getItemCount());
        assertEquals("Evening", text(row(list, R.id.fragment_switch_scene_recycler, 0), R.id.scene_control_switch_name_tv));
    }

    @Test
    public void aSwitchSceneIsCreatedEditedSavedAndApplied() throws Exception {
        String session = signInScreens();
        ThingDashboardActivity dash = open(DEN, 1);
        tab(dash, "Scenes");
        // The first scene is chosen before its edit screen is opened.
        row(shown(dash).getView(), R.id.fragment_switch_scene_recycler, 0).performClick();
        shown(dash).getView().findViewById(R.id.fragment_switch_scenes_edit_iv).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Created: the scene's second switch turned on, a name, saved to the cloud and sent to the switchboard.
        View edit = shown(dash).getView();
        assertEquals("Evening", text(edit, R.id.fragment_switch_scenes_edit_scene_name_textInputEditText));
        // Row 1 of the switch list is the second switch, s2, which is saved as {"pow":1}.
        row(edit, R.id.fragment_switch_scenes_switchboard_config_switchRecycler, 1).findViewById(R.id.dialog_device_config_switch_power_view).performClick();
        EditText name = edit.findViewById(R.id.fragment_switch_scenes_edit_scene_name_textInputEditText);
        name.setText("Dinner");
        edit.findViewById(R.id.fragment_switch_scenes_edit_save_changes_button).performClick();
        await(() -> call2(session).contains("\"label\":\"Dinner\""));
        // Saving also sends the scene to the switchboard as "scene.value" "1".
        awaitSent(DEN, "\"scene.value\":\"1\"");
        assertTrue(call2(session).contains("\"s2\":{\"pow\":1}"));

        // Edited: the list shows the saved name; reopened, the first switch turned off and renamed.
        await(() -> shown(dash) instanceof app.scene.edit.SwitchScenesFragment);
        View list = shown(dash).getView();
        assertEquals("Dinner", text(row(list, R.id.fragment_switch_scene_recycler, 0), R.id.scene_control_switch_name_tv));
        row(list, R.id.fragment_switch_scene_recycler, 0).performClick();
        list.findViewById(R.id.fragment_switch_scenes_edit_iv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View again = shown(dash).getView();
        // Row 0 is s1; its power view is clicked to turn it off.
        row(again, R.id.fragment_switch_scenes_switchboard_config_switchRecycler, 0).findViewById(R.id.dialog_device_config_switch_power_view).performClick();
        ((EditText) again.findViewById(R.id.fragment_switch_scenes_edit_scene_name_textInputEditText)).setText("Late");
        again.findViewById(R.id.fragment_switch_scenes_edit_save_changes_button).performClick();
        await(() -> call2(session).contains("\"label\":\"Late\""));
        assertTrue(call2(session).contains("\"s1\":{\"pow\":0}"));

        // Applied from the list: the edited state goes to the switchboard.
        await(() -> shown(dash) instanceof app.scene.edit.SwitchScenesFragment);
        row(shown(dash).getView(), R.id.fragment_switch_scene_recycler, 0).performClick();
        // The applied payload holds the whole edited state: power on, s1 off, s2 on.
        awaitSent(DEN, "\"scene\":{\"value\":\"1\",\"state\":{\"pow\":1,\"s1\":{\"pow\":0},\"s2\":{\"pow\":1}}}");
    }

    @Test
    public void theAcTimerIsSetThroughItsDialogAndAnAcSceneIsEditedByLongPress() throws Exception {
        String session = signInScreens();
        ThingDashboardActivity dash = open(STUDY, 1);

        // Long press on a scene: the editor, the temperature raised, a new name, saved and applied.
        row(shown(dash).getView(), R.id.fragment_ac_dashboard_scenes_recyclerView, 0).findViewById(R.id.fragment_switchBoard_dashboard_thingToggle_button).performLongClick();
        Dialog editor = ShadowDialog.getLatestDialog();
        assertEquals("Sleep", text(editor.findViewById(android.R.id.content), R.id.dialog_ac_scene_sceneName_edt));
        editor.findViewById(R.id.dialog_ac_scene_temp_plus).performClick();
        ((EditText) editor.findViewById(R.id.dialog_ac_scene_sceneName_edt)).setText("Night");
        editor.findViewById(R.id.dialog_device_config_ac_saveChanges_button).performClick();
        await(() -> call2(session).contains("\"label\":\"Night\""));
        awaitSent(STUDY, "\"temp\":27");
        // Saving closes the editor.
        assertTrue(!editor.isShowing());

        // The more tab's timer: an hour and a half set in the dialog reaches the AC in seconds.
        tab(dash, "More");
        row(shown(dash).getView(), R.id.fragment_ac_dashboard_timer_recyclerView, 1).findViewById(R.id.fragment_switchBoard_dashboard_thingToggle_button).performClick();
        Dialog timer = ShadowDialog.getLatestDialog();
        assertEquals("Off timer", text(timer.findViewById(android.R.id.content), R.id.dialog_switch_timer_textView));
        ((android.widget.NumberPicker) timer.findViewById(R.id.dialog_switch_timer_number_picker_hour)).setValue(1);
        ((android.widget.NumberPicker) timer.findViewById(R.id.dialog_switch_timer_number_picker_min)).setValue(30);
        timer.findViewById(R.id.dialog_switch_timer_set_relativeLayout).performClick();
        // 1 hour and 30 minutes gives 3600 + 1800 = 5400 seconds.
        awaitSent(STUDY, "\"offtimer\":5400");
    }

    @Test
    public void theAcScenesFunctionsAndMoreOptionsReachTheAc() throws Exception {
        signInScreens();
        ThingDashboardActivity dash = open(STUDY, 1);
        View ac = shown(dash).getView();
        row(ac, R.id.fragment_ac_dashboard_scenes_recyclerView, 1).findViewById(R.id.fragment_switchBoard_dashboard_thingToggle_button).performClick();
        // Scene row 1 sends temp 18.
        awaitSent(STUDY, "\"temp\":18");
        tab(dash, "More");
        assertTrue(shown(dash) instanceof app.ac.dashboard.AcMoreOptionsFragment);
        row(shown(dash).getView(), R.id.fragment_ac_dashboard_recyclerView, 0).findViewById(R.id.fragment_switchBoard_dashboard_thingToggle_button).performClick();
        // The match only needs some key set to 1 in a message to the AC.
        awaitSent(STUDY, "\":1");
    }

    @Test
    public void musicModeTellsTheLightAndSendsTheLevel() throws Exception {
        signInScreens();
        // Both permissions are granted before the tab opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION);
        org.robolectric.shadows.ShadowAudioRecord.setSource(new org.robolectric.shadows.ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                // Every sample alternates between 4096 and -4096, so each read gets a full-scale
                // square wave.
                for (int i = 0; i < sizeInShorts; i++) audioData[offsetInShorts + i] = (short) (i % 2 == 0 ? 4096 : -4096);
                // The whole requested count is returned, so every read is full.
                return sizeInShorts;
            }
        });
        ThingDashboardActivity dash = open(PARTY, 1);
        tab(dash, "Music");
        View music = shown(dash).getView();
        ((CompoundButton) music.findViewById(R.id.fragment_music_switch)).setChecked(true);
        awaitSent(PARTY, "\"music\":1");
        awaitSent(PARTY, "\"i\":50");
        // Leaving while it plays asks first; "Close music" turns it off and the tab stays.
        tab(dash, "Settings");
        Dialog leave = ShadowDialog.getLatestDialog();
        assertEquals(dash.getString(R.string.music_mode_off_title), text(leave.findViewById(android.R.id.content), R.id.dialog_choose_language_title));
        // This is the "Close music" action: it sends music off and keeps the music tab.
        leave.findViewById(R.id.dialog_choose_language_default_language_no_button).performClick();
        awaitSent(PARTY, "\"music\":0");
        assertTrue(shown(dash) instanceof com.galvoza.bratelor.things.ui.led.music.MusicFragment);
    }

    @Test
    public void theEnergyStatsShowTodayAndChartTheDays() throws Exception {
        signInScreens();
        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.ENGLISH);
        // Dates are keyed as yyyy-MM-dd in UTC.
        day.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        CloudStandIn.setEnergy(HEATER, day.format(new java.util.Date(now)), 1.5);
        // Subtracting 86400000 ms, 24 hours, gives yesterday's UTC date, set to 2.0.
        CloudStandIn.setEnergy(HEATER, day.format(new java.util.Date(now - 86400000L)), 2.0);
        ThingDashboardActivity dash = open(HEATER, 1);
        tab(dash, "Energy");
        View stats = shown(dash).getView();
        com.jjoe64.graphview.GraphView graph = stats.findViewById(R.id.fragment_plug_energy_stats_graph);
        // Today's value and the days' chart come by two calls: both are waited for.
        await(() -> graph.getVisibility() == View.VISIBLE && !text(stats, R.id.fragment_plug_energy_stats_today_value_tv).isEmpty());
        // The today value is the 1.5 set for today's date.
        assertEquals("1.5", text(stats, R.id.fragment_plug_energy_stats_today_value_tv));
        // Yesterday's 2.0 may also be charted, so the highest y is checked to be at least 1.5, not
        // equal to it.
        assertTrue(graph.getSeries().get(0).getHighestValueY() >= 1.5);
    }

    @Test
    public void aGroupLosesAMemberTakesAStateAndIsDeleted() throws Exception {
        String session = signInScreens();
        Intent grouping = new Intent(RuntimeEnvironment.getApplication(), DeviceGroupActivity.class).putExtra("udid", PARTY);
        DeviceGroupActivity groupActivity = Robolectric.buildActivity(DeviceGroupActivity.class, grouping).setup().get();
        groupActivity.createGroup(session, "Both Lights", new JSONArray().put(PARTY).put(HALL));
        await(() -> AppStore.getAllGroups(groupActivity).size() > 0);
        String id = AppStore.getAllGroups(groupActivity).get(0).getId();
        call((ok, err) -> IaceApi.setGroupState(id, session, json("{\"settings\":{\"value\":{\"pow\":0}}}"), false, ok, err));
        // The group state reaches a member's cloud state.
        assertTrue(CloudStandIn.thingState(PARTY).contains("\"pow\":0"));

        // The group's settings tab: a member removed, then the group deleted.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), GroupDashboardActivity.class).putExtra("id", id).putExtra("fragment", 2);
        GroupDashboardActivity group = Robolectric.buildActivity(GroupDashboardActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View settings = group.getSupportFragmentManager().findFragmentById(R.id.activity_dashboard_fragment_container).getView();
        // Row 1 of the removal list is HALL, as the wait below shows.
        row(settings, R.id.fragment_group_setting_remove_device_recycler, 1).findViewById(R.id.view_remove_device_from_group_remove_Iv).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.fragment_shared_device_remove_device_yes_button).performClick();
        // call throws InterruptedException, which BooleanSupplier cannot throw, so that case
        // returns false and the wait goes on.
        await(() -> { try { return !call((ok, err) -> IaceApi.getGroups(session, ok, err)).contains(HALL); } catch (InterruptedException e) { return false; } });
        settings.findViewById(R.id.fragment_group_setting_delete_group_Rl).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.fragment_shared_device_remove_device_yes_button).performClick();
        await(() -> { try { return !call((ok, err) -> IaceApi.getGroups(session, ok, err)).contains(id); } catch (InterruptedException e) { return false; } });
    }

    @Test
    public void aScheduleSaysItsRepeatDays() {
        JSONObject json = new JSONObject();
        try {
            // The days are given out of order as 4, 0 and 2.
            json.put("sid", 5).put("hhmm", "0700").put("enabled", true).put("repeat_on_days", new JSONArray().put(4).put(0).put(2));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Schedule schedule = new Schedule(LED, json);
        // The summary lists the days in week order, 0 Mon, 2 Wed and 4 Fri, not in the order they
        // were given.
        assertEquals("Repeats Mon, Wed, Fri", schedule.getRepeatSummary());
        assertEquals("0700", schedule.toJson().optString("hhmm"));
        // Only missing days are added, so no day is added twice; with all seven present the
        // summary reads "Repeat Everyday".
        for (int day = 0; day < 7; day++) if (!schedule.getDays().contains(day)) schedule.addDay(day);
        assertEquals("Repeat Everyday", schedule.getRepeatSummary());
        for (int day = 0; day < 7; day++) schedule.removeDay(day);
        // With no days left the summary is "Repeat once".
        assertEquals("Repeat once", schedule.getRepeatSummary());
    }
}
