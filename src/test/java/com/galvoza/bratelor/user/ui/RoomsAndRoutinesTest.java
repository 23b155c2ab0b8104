/*
 * Drives the room, automation and routine screens under Robolectric against a local cloud server,
 * then checks what the screens show and what the cloud and AppStore end up holding. Each test
 * starts the cloud and saves a logged-in session in setUp, and tearDown stops it. Tests build each
 * activity by hand from the intent the previous screen recorded, because Robolectric records
 * started activities rather than launching them. Views are clicked by id, or by visible text once
 * a RecyclerView has been measured and laid out. Cloud answers arrive asynchronously, so steps
 * that wait on them poll through waitFor.
 */
package com.galvoza.bratelor.user.ui;

import static com.galvoza.bratelor.TestSupport.cloudSession;
import static com.galvoza.bratelor.TestSupport.findText;
import static com.galvoza.bratelor.TestSupport.http;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.galvoza.IACEApp;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.TestSupport;
import com.galvoza.bratelor.user.ui.automation.CreateAutomationRoutineActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import app.device.AppStore;
import stubs.cloud.CloudStandIn;

/** Rooms, automations and routines through their screens against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RoomsAndRoutinesTest {

    /**
     * Cloud server started for the current test, kept so tearDown can stop it.
     */
    private CloudStandIn cloud;
    /**
     * Session token for the logged-in account, used for direct HTTP checks against the cloud and
     * saved in AppStore so the screens send it too; heaterWithoutModeSavesItsLevel replaces it
     * with a second account's session.
     */
    private String session;

    @Before
    public void setUp() throws Exception {
        // The cloud must be running before cloudSession, which logs in against it.
        cloud = TestSupport.startCloud();
        session = cloudSession("demo@example.com", "Demo1234");
        // Putting the session, display name and user id into AppStore lets activities act as
        // logged in without going through the login screens.
        AppStore.saveSession(RuntimeEnvironment.getApplication(), session, "Demo User", "1001");
    }

    @After
    public void tearDown() {
        // Runs after every test, failed ones included, so the next test's setUp can start the
        // cloud again.
        cloud.stop();
    }

    @Test
    public void createRoomMoveThingAndOpenAutomation() throws Exception {
        // A room made from the create screen (opened for a result) comes back as SEL_ROOM.
        Intent forResult = new Intent(RuntimeEnvironment.getApplication(), CreateRoomActivity.class).putExtra("FOR_RESULT", true);
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are looked up.
        CreateRoomActivity create = Robolectric.buildActivity(CreateRoomActivity.class, forResult).setup().get();
        RecyclerView types = create.findViewById(R.id.room_type_recycler);
        // Robolectric does not lay out views by itself; without measure and layout the
        // RecyclerView has no children and findViewHolderForAdapterPosition returns null. The
        // 2000-pixel height leaves room for position 5 to be bound.
        types.measure(0, 0);
        types.layout(0, 0, 1000, 2000);
        // The type at adapter position 5 is the one the store records as "study_room", as the
        // assertion below checks.
        types.findViewHolderForAdapterPosition(5).itemView.performClick();
        ((EditText) create.findViewById(R.id.room_name_edittext)).setText("Study");
        create.findViewById(R.id.create_room_btn).performClick();
        // The room is created through the cloud and the activity finishes only once the answer has
        // arrived, so the test polls for that.
        waitFor(create::isFinishing);
        // Because FOR_RESULT was set, the new room's id comes back in the result intent under
        // SEL_ROOM.
        String roomId = shadowOf(create).getResultIntent().getStringExtra("SEL_ROOM");
        assertEquals("study_room", AppStore.getRoom(create, roomId).getType());

        // The thing goes into that room through the add-to-room screen.
        JSONArray things = new JSONObject(http("GET", "/app/things/", session, null)).getJSONArray("things");
        // Turns each thing from the cloud into a Device and replaces AppStore's list, the same
        // steps as loadThings, so AddToRoomActivity can find the thing by udid.
        ArrayList<com.galvoza.db.dbModels.Device> mine = new ArrayList<>();
        for (int i = 0; i < things.length(); i++) mine.add(new com.galvoza.db.dbModels.Device(things.getJSONObject(i)));
        AppStore.replaceThings(RuntimeEnvironment.getApplication(), mine);
        String udid = mine.get(mine.size() - 1).getUdid(); // the stand-in's state outlives a restart: take a thing it still has
        // The add-to-room screen takes the things to move as a list of udids, here a list of one.
        Intent add = new Intent(RuntimeEnvironment.getApplication(), AddToRoomActivity.class)
                .putStringArrayListExtra("udids", new ArrayList<>(Arrays.asList(udid)));
        AddToRoomActivity addTo = Robolectric.buildActivity(AddToRoomActivity.class, add).setup().get();
        RecyclerView rooms = addTo.findViewById(R.id.activity_bind_user_selectRoom_recyclerView);
        rooms.measure(0, 0);
        rooms.layout(0, 0, 1000, 2000);
        // Rooms are matched by title rather than by position, because their order depends on how
        // many rooms the account already holds; the click goes to the row's container view.
        for (int i = 0; i < rooms.getChildCount(); i++) {
            TextView title = rooms.getChildAt(i).findViewById(R.id.viewholder_room_title);
            if (title.getText().toString().equals("Study")) rooms.getChildAt(i).findViewById(R.id.viewholder_room_ll).performClick();
        }
        addTo.findViewById(R.id.activity_bind_user_submit_button).performClick();
        // Submitting waits on the cloud; once the activity finishes, both the store and the cloud
        // should hold the new membership.
        waitFor(addTo::isFinishing);
        assertEquals(roomId, AppStore.getThingById(addTo, udid).getRoomId());
        JSONObject cloudRoom = new JSONObject(http("GET", "/app/things/", session, null)).getJSONObject("rooms").getJSONObject(roomId);
        // The cloud room's udids must be exactly the one-element array holding the moved thing.
        assertEquals("[\"" + udid + "\"]", cloudRoom.getJSONArray("udids").toString());
        // After binding, the next activity started is the thing dashboard. The regex strips
        // everything up to the last dot, so a name such as ".user.ThingDashboardActivity" becomes
        // "ThingDashboardActivity".
        assertEquals("ThingDashboardActivity", shadowOf(addTo).getNextStartedActivity().getComponent().getShortClassName().replaceAll(".*\\.", ""));

        // Automation, from the routines tab: a condition type leads to its conditions, one is picked (the code saves none).
        UserDashboardActivity dash = Robolectric.buildActivity(UserDashboardActivity.class).setup().get();
        ((BottomNavigationView) dash.findViewById(R.id.activity_user_things_bottomnavigationview)).setSelectedItemId(R.id.userroutines);
        // The routines fragment is attached after the tab changes, so its button may not exist
        // yet; poll until it does.
        waitFor(() -> dash.findViewById(R.id.fragment_user_routines_new_automation_button) != null);
        dash.findViewById(R.id.fragment_user_routines_new_automation_button).performClick();
        // started() takes the intent recorded by the click, so the automation screen is built with
        // the same extras the dashboard gave it.
        CreateAutomationRoutineActivity auto = Robolectric.buildActivity(CreateAutomationRoutineActivity.class,
                started(dash, "CreateAutomationRoutineActivity")).setup().get();
        // Running the main looper's queued tasks lets adapter updates finish before rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        // Picking a condition type swaps in a second list, whose header shows the chosen type's
        // name.
        row(laidOut(auto.findViewById(R.id.CreateAutomatedRoutineSelectConditions_recyclerView)), "Change in Weather").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView picked = auto.findViewById(R.id.CreateAutomatedRoutineSelectConditionsDelta_SelectConditionName_textView);
        assertEquals("Change in Weather", picked.getText().toString());
        // Picking a condition in the second list replaces the header text with that condition's
        // name.
        row(laidOut(auto.findViewById(R.id.CreateAutomatedRoutineSelectConditionsDelta_recyclerView)), "Temperature").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Temperature", ((TextView) auto.findViewById(
                R.id.CreateAutomatedRoutineSelectConditionsDelta_SelectConditionName_textView)).getText().toString());
    }

    /**
     * Validation order: the room type is checked before the name, and neither failure closes the
     * screen.
     */
    @Test
    public void roomNeedsTypeAndName() {
        // Built without FOR_RESULT, unlike the first test.
        CreateRoomActivity create = Robolectric.buildActivity(CreateRoomActivity.class).setup().get();
        create.findViewById(R.id.create_room_btn).performClick();
        // A missing type is reported by a toast.
        assertEquals("Select a room type", ShadowToast.getTextOfLatestToast());
        RecyclerView types = create.findViewById(R.id.room_type_recycler);
        types.measure(0, 0);
        types.layout(0, 0, 1000, 2000);
        types.findViewHolderForAdapterPosition(0).itemView.performClick();
        create.findViewById(R.id.create_room_btn).performClick();
        // A missing name is reported as an error on the TextInputLayout, not as a toast.
        assertEquals("Room name is required",
                ((TextInputLayout) create.findViewById(R.id.room_name_edittext_textIL)).getError().toString());
        assertTrue(!create.isFinishing());
    }

    @Test
    public void roomRenamedFromTheRoomsTab() throws Exception {
        // Uses TestSupport's login, splash and dashboard helpers, so the dashboard is the one
        // reached through startup rather than one built directly.
        TestSupport.logIn("demo@example.com", "Demo1234", false);
        UserDashboardActivity dash = TestSupport.dashboard(TestSupport.splash());
        ((BottomNavigationView) dash.findViewById(R.id.activity_user_things_bottomnavigationview)).setSelectedItemId(R.id.userroom);
        shadowOf(Looper.getMainLooper()).idle();
        // A long press on the room's row opens the rename dialog.
        waitFor(() -> listed(dash, "Bedroom") != null);
        // Rows are found by their text; the long press goes to the row's container view.
        listed(dash, "Bedroom").findViewById(R.id.viewholder_room_ll).performLongClick();
        // The latest dialog is the rename dialog opened by the long press.
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.dialog_change_room_editText)).setText("Guest Room");
        rename.findViewById(R.id.dialog_change_room_saveChanges_button).performClick();
        // The list shows the new name only after the rename has been applied, so the test polls
        // for it before asking the cloud.
        waitFor(() -> listed(dash, "Guest Room") != null);
        // "room-2" is the id the cloud gives this account's Bedroom.
        assertEquals("Guest Room", new JSONObject(http("GET", "/app/things/", session, null)).getJSONObject("rooms").getJSONObject("room-2").getString("name"));
    }

    /**
     * One test runs a routine's whole life, because each step depends on what the previous step
     * saved, above all the routine id.
     */
    @Test
    public void createListEditRunAndDeleteRoutine() throws Exception {
        loadThings();
        // The extra "action" set to 1 opens the screen for creating; openEdit checks that the edit
        // icon sends 2.
        CreateOrEditRoutineActivity create = Robolectric.buildActivity(CreateOrEditRoutineActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), CreateOrEditRoutineActivity.class).putExtra("action", 1)).setup().get();
        // Two things: the plug turned off, the fan on at speed 4 through its settings dialog.
        addThing(create, "Kettle Plug");
        addThing(create, "Bedroom Fan");
        RecyclerView actions = laidOut(create.findViewById(R.id.fragment_create_routine_actions_recyclerView));
        // Clicking the on/off view switches the plug's action to off, which is saved as "pow":0
        // for udid 100504.
        row(actions, "Kettle Plug").findViewById(R.id.fragment_routine_device_action_on_off_view).performClick();
        row(actions, "Bedroom Fan").findViewById(R.id.fragment_routine_device_action_settings_imageView).performClick();
        Dialog fan = ShadowDialog.getLatestDialog();
        ((Switch) fan.findViewById(R.id.dialog_device_config_fan_speed_switch)).setChecked(true);
        // After the speed switch is enabled, three plus clicks end at speed 4 (the saved fspd), so
        // enabling must leave the speed at 1.
        for (int i = 0; i < 3; i++) fan.findViewById(R.id.dialog_device_config_fan_speed_plus).performClick();
        fan.findViewById(R.id.dialog_device_config_fan_saveChanges_button).performClick();
        // Schedule: Monday and Friday (Wednesday picked and dropped) at 07:30 local time, kept in UTC.
        ((SwitchCompat) create.findViewById(R.id.fragment_create_routine_schedule_toggle_switch)).setChecked(true);
        // Wednesday is clicked twice, so it ends up deselected; the saved repeat_on_days [0,4]
        // gives Monday as 0 and Friday as 4.
        for (int day : new int[]{R.id.fragment_create_routine_monday_frameLayout, R.id.fragment_create_routine_wednesday_frameLayout,
                R.id.fragment_create_routine_friday_frameLayout, R.id.fragment_create_routine_wednesday_frameLayout})
            create.findViewById(day).performClick();
        create.findViewById(R.id.fragment_create_routine_hhmm_time_textView).performClick();
        // The latest dialog is the time picker opened by tapping the time text.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 30);
        // Calling onClick with BUTTON_POSITIVE acts as tapping OK, which hands the updated time to
        // the dialog's listener.
        time.onClick(time, DialogInterface.BUTTON_POSITIVE);
        // The time text is shown in 12-hour form with AM/PM.
        assertEquals("07:30 AM", ((TextView) create.findViewById(R.id.fragment_create_routine_hhmm_time_textView)).getText().toString());
        // Switched off and on, the schedule is back at midnight and shows it; 07:30 is picked again.
        SwitchCompat schedule = create.findViewById(R.id.fragment_create_routine_schedule_toggle_switch);
        // Turning the schedule off and back on should reset the time to midnight, checked by the
        // next assertion.
        schedule.setChecked(false);
        schedule.setChecked(true);
        assertEquals("12:00 AM", ((TextView) create.findViewById(R.id.fragment_create_routine_hhmm_time_textView)).getText().toString());
        create.findViewById(R.id.fragment_create_routine_hhmm_time_textView).performClick();
        time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(7, 30);
        time.onClick(time, DialogInterface.BUTTON_POSITIVE);
        // Continue moves to the naming page; idling the looper lets that page appear before its
        // views are used.
        create.findViewById(R.id.fragment_create_routine_continue_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Name and icon, then create.
        ((EditText) create.findViewById(R.id.fragment_create_routine_personalize_edittext)).setText("Morning");
        // The icon at adapter position 2 is saved as "routine_icon_breakfast".
        laidOut(create.findViewById(R.id.fragment_create_routine_icons_recycler)).findViewHolderForAdapterPosition(2).itemView.performClick();
        create.findViewById(R.id.fragment_create_routine_create_btn).performClick();
        // Creating leads to the dashboard; the intent is kept so the dashboard can be built from
        // it below.
        Intent routines = started(create, "UserDashboardActivity");
        JSONObject saved = cloudRoutine("Morning");
        // The action maps each thing's udid to its settings: the plug 100504 off, the fan 100503
        // on at speed 4.
        assertEquals("{\"100504\":{\"pow\":0},\"100503\":{\"pow\":1,\"fspd\":4}}", saved.getJSONObject("action").toString());
        assertEquals("routine_icon_breakfast", saved.getString("ico"));
        // Expected UTC time, found by taking the zone's current offset in seconds away from 07:30.
        // At +05:30 (19800 s) this gives "0200"; at -05:00 it gives "1230". LocalTime wraps past
        // midnight, and the offset used is the one in force now.
        String utc = LocalTime.of(7, 30).minusSeconds(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000).format(DateTimeFormatter.ofPattern("HHmm"));
        assertEquals("{\"hhmm\":\"" + utc + "\",\"repeat_on_days\":[0,4]}", saved.getJSONObject("schedule").toString());
        String id = saved.getString("id");
        // The store keeps the routine under the id the cloud gave it.
        assertEquals("Morning", AppStore.getAutomation(create, id).getName());

        // Listed on the dashboard; its edit icon opens it for editing: rename it.
        UserDashboardActivity dash = Robolectric.buildActivity(UserDashboardActivity.class, routines).setup().get();
        CreateOrEditRoutineActivity edit = openEdit(dash, "Morning");
        // row() throws if no row shows "Bedroom Fan", so this checks that the edit screen reloaded
        // the saved actions.
        row(laidOut(edit.findViewById(R.id.fragment_create_routine_actions_recyclerView)), "Bedroom Fan");
        edit.findViewById(R.id.fragment_create_routine_continue_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditText name = edit.findViewById(R.id.fragment_create_routine_personalize_edittext);
        // In edit mode the name field starts filled with the saved name.
        assertEquals("Morning", name.getText().toString());
        name.setText("Early Tea");
        edit.findViewById(R.id.fragment_create_routine_create_btn).performClick();
        Intent routinesAgain = started(edit, "UserDashboardActivity");
        // The same id under the new name shows the routine was updated, not created again.
        assertEquals(id, cloudRoutine("Early Tea").getString("id"));
        assertEquals("Early Tea", AppStore.getAutomation(edit, id).getName());

        // Run from the list: each thing takes its action on the cloud.
        UserDashboardActivity again = Robolectric.buildActivity(UserDashboardActivity.class, routinesAgain).setup().get();
        // The routines list fills asynchronously, so poll until the renamed row appears.
        waitFor(() -> listed(again, "Early Tea") != null);
        // Tapping the row body runs the routine, which should send each thing its action through
        // the cloud.
        listed(again, "Early Tea").performClick();
        // Poll the cloud's record of the plug until it shows power off.
        waitFor(() -> CloudStandIn.thingState("100504").contains("\"pow\":0"));
        // The fan's settings sit under state, then settings, in the cloud's thing record.
        JSONObject fanState = new JSONObject(CloudStandIn.thingState("100503")).getJSONObject("state").getJSONObject("settings");
        assertEquals(1, fanState.getInt("pow"));
        assertEquals(4, fanState.getInt("fspd"));

        // Its star marks it a favourite, at the cloud and in the store.
        listed(again, "Early Tea").findViewById(R.id.viewholder_view_routines_fav).performClick();
        // The favourite flag reaches the store only after the cloud call, so poll before checking
        // the cloud.
        waitFor(() -> AppStore.getAutomation(again, id).isFav());
        assertTrue(cloudRoutine("Early Tea").getBoolean("fav"));

        // Delete from the edit screen: gone from the cloud and the store.
        CreateOrEditRoutineActivity del = openEdit(again, "Early Tea");
        // Deleting finishes the edit screen once the cloud has answered.
        del.findViewById(R.id.activity_create_routine_delete_imageview).performClick();
        waitFor(del::isFinishing);
        // cloudRoutine returns null when no routine of that name is left.
        assertEquals(null, cloudRoutine("Early Tea"));
        assertEquals(null, AppStore.getAutomation(del, id));
    }

    @Test
    public void routineNeedsAnActionAndAName() throws Exception {
        loadThings();
        CreateOrEditRoutineActivity create = Robolectric.buildActivity(CreateOrEditRoutineActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), CreateOrEditRoutineActivity.class).putExtra("action", 1)).setup().get();
        // Continue with no action shows a toast and stays on the first page.
        create.findViewById(R.id.fragment_create_routine_continue_button).performClick();
        assertEquals("Set at least one action for the routine", ShadowToast.getTextOfLatestToast());
        addThing(create, "Kettle Plug");
        create.findViewById(R.id.fragment_create_routine_continue_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Creating with an empty name puts an error on the name's TextInputLayout.
        create.findViewById(R.id.fragment_create_routine_create_btn).performClick();
        assertEquals("Give the routine a name", ((TextInputLayout) create.findViewById(
                R.id.fragment_create_routine_personalize_textIL)).getError().toString());
        ((EditText) create.findViewById(R.id.fragment_create_routine_personalize_edittext)).setText("Tea");
        // With a name set but no icon picked, a toast asks for one.
        create.findViewById(R.id.fragment_create_routine_create_btn).performClick();
        assertEquals("Please select an icon for the routine", ShadowToast.getTextOfLatestToast());
    }

    /** Created, then the screen left before the cloud answers: the routine is saved and the late answer is dropped. */
    @Test
    public void routineCreatedAfterItsScreenIsLeft() throws Exception {
        loadThings();
        // Set once the app's request to the routine endpoint has finished, so the test knows when
        // the late answer has arrived.
        AtomicBoolean answered = new AtomicBoolean();
        // The listener goes on the app's shared Volley queue before the create click, so it is in
        // place when that request finishes. REQUEST_FINISHED fires whether the request succeeded
        // or failed.
        IACEApp.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED && request.getUrl().endsWith("/app/user/routine")) answered.set(true);
        });
        // The controller is kept so the activity's lifecycle can be driven after the click.
        ActivityController<CreateOrEditRoutineActivity> screen = Robolectric.buildActivity(CreateOrEditRoutineActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), CreateOrEditRoutineActivity.class).putExtra("action", 1)).setup();
        CreateOrEditRoutineActivity create = screen.get();
        addThing(create, "Kettle Plug");
        create.findViewById(R.id.fragment_create_routine_continue_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) create.findViewById(R.id.fragment_create_routine_personalize_edittext)).setText("Tea");
        laidOut(create.findViewById(R.id.fragment_create_routine_icons_recycler)).findViewHolderForAdapterPosition(2).itemView.performClick();
        create.findViewById(R.id.fragment_create_routine_create_btn).performClick();
        // The activity is paused, stopped and destroyed right after the create click, before the
        // cloud's answer can arrive.
        screen.pause().stop().destroy();
        // Wait for the answer, which now reaches a destroyed screen, then check that the cloud
        // still saved the routine.
        waitFor(answered::get);
        // A plug added without touching its toggle is saved on, as "pow":1, unlike the toggled
        // plug in the lifecycle test.
        assertEquals("{\"100504\":{\"pow\":1}}", cloudRoutine("Tea").getJSONObject("action").toString());
    }

    /** A switchboard's fan (not a bridge): its routine power sits in the "fan" object, apart from the board's own "pow". */
    @Test
    public void switchboardFanPowerSitsInTheFanObject() throws Exception {
        loadThings();
        CreateOrEditRoutineActivity create = Robolectric.buildActivity(CreateOrEditRoutineActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), CreateOrEditRoutineActivity.class).putExtra("action", 1)).setup().get();
        addThing(create, "Hall Switches");
        // Opens the switchboard's own settings dialog rather than the fan dialog used for
        // stand-alone fans.
        Dialog board = settings(create, "Hall Switches");
        ((SwitchCompat) board.findViewById(R.id.dialog_routine_fan_switch)).setChecked(true);
        // Saving writes into the routine held by the screen, which the test reads back through
        // getRoutine().getActionJson().
        board.findViewById(R.id.dialog_routine_switchboard_config_saveChanges_button).performClick();
        // 100502 is the udid of "Hall Switches".
        JSONObject action = new JSONObject(create.getRoutine().getActionJson()).getJSONObject("100502");
        // Enabling the fan saves it on at speed 1, inside its own "fan" object.
        assertEquals("{\"pow\":1,\"fspd\":1}", action.getJSONObject("fan").toString());
        // The fan turned off: off in its object, the board itself still on.
        board = settings(create, "Hall Switches");
        ((SwitchCompat) board.findViewById(R.id.fan_widget_power_toggle)).setChecked(false);
        board.findViewById(R.id.dialog_routine_switchboard_config_saveChanges_button).performClick();
        action = new JSONObject(create.getRoutine().getActionJson()).getJSONObject("100502");
        // Switched off, the fan object keeps only "pow":0 and loses fspd.
        assertEquals("{\"pow\":0}", action.getJSONObject("fan").toString());
        // The board's own power stays on, separate from the fan's.
        assertEquals(1, action.getInt("pow"));
        // Reopened, it shows the fan taking part, turned off.
        board = settings(create, "Hall Switches");
        // Reopening reads the saved action back: the fan switch is on, because the fan takes part,
        // while its power toggle is off.
        assertTrue(((SwitchCompat) board.findViewById(R.id.dialog_routine_fan_switch)).isChecked());
        assertTrue(!((SwitchCompat) board.findViewById(R.id.fan_widget_power_toggle)).isChecked());
    }

    /** A heater with levels but no mode feature: its settings hide the mode section and save the level. */
    @Test
    public void heaterWithoutModeSavesItsLevel() throws Exception {
        // Logs in as a second account whose things include the heater, replacing setUp's session
        // both in the field and in the store, so loadThings fetches that account's things.
        session = cloudSession("kinds@example.com", "Kinds1234");
        AppStore.saveSession(RuntimeEnvironment.getApplication(), session, "Kinds User", "1005");
        loadThings();
        CreateOrEditRoutineActivity create = Robolectric.buildActivity(CreateOrEditRoutineActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), CreateOrEditRoutineActivity.class).putExtra("action", 1)).setup().get();
        addThing(create, "Kinds Heater");
        row(laidOut(create.findViewById(R.id.fragment_create_routine_actions_recyclerView)), "Kinds Heater")
                .findViewById(R.id.fragment_routine_device_action_settings_imageView).performClick();
        Dialog heater = ShadowDialog.getLatestDialog();
        // With no mode feature, the mode section is GONE.
        assertEquals(View.GONE, heater.findViewById(R.id.dialog_device_config_heater_mode_linearLayout).getVisibility());
        ((Switch) heater.findViewById(R.id.dialog_device_config_heater_speed_switch)).setChecked(true);
        // One plus click after enabling takes the level to 2, as the saved lvl shows.
        heater.findViewById(R.id.dialog_device_config_heater_speed_plus).performClick();
        heater.findViewById(R.id.dialog_device_config_heater_saveChanges_button).performClick();
        // The whole action holds only the heater, 100921, on at level 2.
        assertEquals("{\"100921\":{\"pow\":1,\"lvl\":2}}", create.getRoutine().getActionJson());
    }

    /**
     * Fetches the current session's things from the cloud and replaces AppStore's list, so the
     * routine screen's add-a-device dialog lists them; call it only after session is set.
     */
    private void loadThings() throws Exception {
        JSONArray things = new JSONObject(http("GET", "/app/things/", session, null)).getJSONArray("things");
        ArrayList<com.galvoza.db.dbModels.Device> mine = new ArrayList<>();
        for (int i = 0; i < things.length(); i++) mine.add(new com.galvoza.db.dbModels.Device(things.getJSONObject(i)));
        AppStore.replaceThings(RuntimeEnvironment.getApplication(), mine);
    }

    /**
     * Opens the add-a-device dialog and clicks the row showing the name, which adds that thing to
     * the routine's actions list.
     */
    private static void addThing(CreateOrEditRoutineActivity create, String name) {
        create.findViewById(R.id.fragment_create_routine_set_action_image_view).performClick();
        row(laidOut(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_routines_add_a_device_recycler)), name).performClick();
    }

    /** The settings dialog of the routine's row for this thing. */
    private static Dialog settings(CreateOrEditRoutineActivity create, String name) {
        // Clicks the settings icon on the thing's action row; the returned dialog is the latest
        // one shown, so any earlier dialog is not returned.
        row(laidOut(create.findViewById(R.id.fragment_create_routine_actions_recyclerView)), name)
                .findViewById(R.id.fragment_routine_device_action_settings_imageView).performClick();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Reads the routine list directly from the cloud, not through the app; returns the first
     * routine whose name matches exactly, or null if none does.
     */
    private JSONObject cloudRoutine(String name) throws Exception {
        JSONArray all = new JSONObject(http("GET", "/app/user/routine", session, null)).getJSONArray("routines");
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("name").equals(name)) return all.getJSONObject(i);
        return null;
    }

    /**
     * Lays the list out in fixed bounds of 1000 by 2000 pixels; rows that would fall below 2000
     * pixels are not bound, and row() cannot find them.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list;
    }

    /**
     * Searches only the attached child views, not every adapter item; the error gives attached
     * over total counts, which shows when rows were never laid out.
     */
    private static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) if (hasText(list.getChildAt(i), text)) return list.getChildAt(i);
        throw new AssertionError("no row " + text + " among " + list.getChildCount() + "/" + list.getAdapter().getItemCount());
    }

    /**
     * True when the view or any view inside it shows the text, as found by TestSupport.findText.
     */
    private static boolean hasText(View v, String text) {
        return findText(v, text) != null;
    }

    /** The dashboard's routine row showing this name, or null. */
    private static View listed(UserDashboardActivity dash, String name) {
        // Finds the text anywhere in the window, then climbs parents until the parent is a
        // RecyclerView, so the row itself is returned. If the climb reaches a parent that is not a
        // View, the result is null.
        View v = findText(dash.getWindow().getDecorView(), name);
        while (v != null && !(v.getParent() instanceof RecyclerView)) v = v.getParent() instanceof View ? (View) v.getParent() : null;
        return v;
    }

    /**
     * Waits for the named row, clicks its edit icon and builds the edit screen from the intent
     * that icon started.
     */
    private static CreateOrEditRoutineActivity openEdit(UserDashboardActivity dash, String name) throws InterruptedException {
        waitFor(() -> listed(dash, name) != null);
        listed(dash, name).findViewById(R.id.viewholder_view_routines_edit).performClick();
        Intent next = started(dash, "CreateOrEditRoutineActivity");
        // Edit mode is "action" set to 2, against 1 for creating.
        assertEquals(2, next.getIntExtra("action", 0));
        return Robolectric.buildActivity(CreateOrEditRoutineActivity.class, next).setup().get();
    }

    /** The next activity this one started of the named class, passing over others (permission requests). */
    private static Intent started(android.app.Activity from, String name) throws InterruptedException {
        // A one-element array lets the lambda pass out the intent it finds.
        Intent[] next = new Intent[1];
        waitFor(() -> {
            // Each poll drains every queued started intent, keeping the last one whose class name
            // ends with the given name; intents with no component, and any that do not match, are
            // used up and dropped.
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; )
                if (i.getComponent() != null && i.getComponent().getClassName().endsWith("." + name)) next[0] = i;
            return next[0] != null;
        });
        return next[0];
    }

    /**
     * Every poll in this class goes through here, so the arguments passed to TestSupport.await set
     * the timing for all of them.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        TestSupport.await(250, 0, done);
    }
}
