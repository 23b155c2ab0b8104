/*
 * Drives the first page of creating or editing a routine: the user picks the devices to act on,
 * can turn a weekly schedule on, and chooses days and a time. Every edit is written straight into
 * the schedule and actions of the routine held by the host CreateOrEditRoutineActivity. The
 * `routine` field holds the working schedule; the day taps, the time picker and the schedule
 * switch all change it and then store it back on the activity's routine as JSON. Times are kept as
 * "HHmm" strings in UTC and shifted to local time only for display. Continue checks that actions
 * are set, and a time too when scheduling is on, before it moves on to CreateRoutineIconFragment.
 */
package app.dashboard;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.device.AppStore;
import app.iot.SystemUtils;
import logging.Logger;
import bratelor.model.RoutineSchedule;
import app.schedule.StepTimePickerDialog;

import com.galvoza.IACEApp;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.Device2;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.user.ui.CreateOrEditRoutineActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import android.widget.Toast;
import android.view.WindowManager;
import android.view.Gravity;

public class CreateRoutineFragment extends Fragment {
    private TextView hhmmTimeTextView;
    private TextView mondayTextView;
    private TextView tuesdayTextView;
    private TextView wednesdayTextView;
    private TextView thursdayTextView;
    private TextView fridayTextView;
    private TextView saturdayTextView;
    private TextView sundayTextView;
    private RelativeLayout scheduleLayout;
    private SwitchCompat scheduleSwitch;
    private FrameLayout mondayFrameLayout;
    private FrameLayout tuesdayFrameLayout;
    private FrameLayout wednesdayFrameLayout;
    private FrameLayout thursdayFrameLayout;
    private FrameLayout fridayFrameLayout;
    private FrameLayout saturdayFrameLayout;
    private FrameLayout sundayFrameLayout;
    private RoutineDeviceActionAdapter actionsAdapter;
    private CreateOrEditRoutineActivity activity;
    private int hour;
    private int minute;
    /**
     * Working schedule, taken from the activity's routine in onCreateView, or a new empty one if
     * the routine has none; after onCreateView it is not null.
     */
    private RoutineSchedule routine;

    // Turns a stored "HHmm" time into a 12-hour display string shifted by the local zone offset
    private String formatTime(String timeStr) {
        try {
            Date d = new SimpleDateFormat("HHmm", IACEApp.getInstance().getResources().getConfiguration().locale).parse(timeStr);
            Calendar calendar = Calendar.getInstance();
            TimeZone tz = calendar.getTimeZone();
            // The current zone offset is added because stored times are in UTC. At UTC+05:30, a
            // stored "0200" displays as "07:30 AM".
            Date dateUTC = new Date(d.getTime() + TimeZone.getTimeZone(tz.getID()).getOffset(System.currentTimeMillis()));

            // The result is upper-cased so the AM/PM marker shows in capitals whatever case the
            // locale's format uses.
            return new SimpleDateFormat("hh:mm aa", IACEApp.getInstance().getResources().getConfiguration().locale).format(dateUTC).toUpperCase();
        } catch (ParseException e) {
            // If parsing fails, the raw string is split after its second character, so "0930"
            // shows as "09:30" with no zone shift.
            return timeStr.substring(0, 2) + ":" + timeStr.substring(2);
        }
    }

    /**
     * Builds the 4-digit "HHmm" form by padding each part to two digits: 9 hours 5 minutes gives
     * "0905", and 14 hours 30 minutes gives "1430".
     */
    private String formatHhmm(int hours, int minutes) {
        String hoursStr;
        if (hours < 10) {
            hoursStr = "0" + hours;
        } else {
            hoursStr = String.valueOf(hours);
        }

        String minutesStr;
        if (minutes < 10) {
            minutesStr = "0" + minutes;
        } else {
            minutesStr = String.valueOf(minutes);
        }

        return hoursStr + minutesStr;
    }

    /**
     * Repaints the day circles and time label from `routine`. With no schedule, all seven days are
     * reset and midnight is shown. With a schedule, only the selected days are painted; days not
     * in the list keep their current look.
     */
    private void updateDayViews() {
        if (routine == null) {
            this.hhmmTimeTextView.setTextColor(Color.BLACK);
            this.hhmmTimeTextView.setText(formatTime("0000"));
            this.mondayFrameLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_days_circle));
            this.tuesdayFrameLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_days_circle));
            this.wednesdayFrameLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_days_circle));
            this.thursdayFrameLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_days_circle));
            this.fridayFrameLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_days_circle));
            this.saturdayFrameLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_days_circle));
            this.sundayFrameLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_days_circle));

            this.mondayTextView.setTextColor(Color.BLACK);
            this.tuesdayTextView.setTextColor(Color.BLACK);
            this.wednesdayTextView.setTextColor(Color.BLACK);
            this.thursdayTextView.setTextColor(Color.BLACK);
            this.fridayTextView.setTextColor(Color.BLACK);
            this.saturdayTextView.setTextColor(Color.BLACK);
            this.sundayTextView.setTextColor(Color.BLACK);
        } else {

            // Day numbers run from 0 for Monday to 6 for Sunday, matching the numbers passed to
            // toggleDay; any other value is skipped.
            for (Integer i : routine.getDays()) {
                switch (i) {
                    case 0:
                        this.mondayFrameLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.scheduler_days_selected));
                        this.mondayTextView.setTextColor(Color.WHITE);
                        break;
                    case 1:
                        this.tuesdayFrameLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.scheduler_days_selected));
                        this.tuesdayTextView.setTextColor(Color.WHITE);
                        break;
                    case 2:
                        this.wednesdayFrameLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.scheduler_days_selected));
                        this.wednesdayTextView.setTextColor(Color.WHITE);
                        break;
                    case 3:
                        this.thursdayFrameLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.scheduler_days_selected));
                        this.thursdayTextView.setTextColor(Color.WHITE);
                        break;
                    case 4:
                        this.fridayFrameLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.scheduler_days_selected));
                        this.fridayTextView.setTextColor(Color.WHITE);
                        break;
                    case 5:
                        this.saturdayFrameLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.scheduler_days_selected));
                        this.saturdayTextView.setTextColor(Color.WHITE);
                        break;
                    case 6:
                        this.sundayFrameLayout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.scheduler_days_selected));
                        this.sundayTextView.setTextColor(Color.WHITE);
                        break;
                }
            }

            String time = routine.getTime();
            // An empty stored time leaves the label as it is rather than formatting an empty
            // string.
            if (!time.isEmpty()) {
                this.hhmmTimeTextView.setTextColor(Color.BLACK);
                this.hhmmTimeTextView.setText(formatTime(time));
            }
        }
    }

    private void onMondayClick(View v) {
        toggleDay(this.mondayFrameLayout, this.mondayTextView, 0);
    }

    private void onTuesdayClick(View v) {
        toggleDay(this.tuesdayFrameLayout, this.tuesdayTextView, 1);
    }

    private static void dismissDialog(Dialog d, View v) {
        d.dismiss();
    }

    /**
     * Opens a dialog listing devices that can still be added to the given routine. Picking one
     * adds it through addDeviceToRoutine, which also closes the dialog.
     */
    private void showAddDeviceDialog(final Device2 routine, View v) {
        Dialog d = new Dialog(this.activity);

        d.setContentView(R.layout.dialog_routines_add_a_device);
        RecyclerView recycler = d.findViewById(R.id.dialog_routines_add_a_device_recycler);
        recycler.setLayoutManager(new LinearLayoutManager(d.getContext()));

        List<Device> devices = AppStore.getAllThings(this.activity);
        List<Device> filtered = new ArrayList<>();
        // Offer only controllable devices that are not already part of the routine
        for (Device t : devices) {
            // Devices for which either isControllable() or hasInternetInfo() is false are skipped.
            if (!t.isControllable() || !t.hasInternetInfo()) {
                continue;
            }
            // The routine's actions are keyed by device UDID, so a device already present matches
            // here and is not offered twice.
            if (routine.getActions().containsKey(t.getUdid())) {
                continue;
            }
            filtered.add(t);
        }

        recycler.setAdapter(new DeviceAddAdapter(filtered, this.activity, deviceId -> addDeviceToRoutine(d, deviceId)));

        Button back = d.findViewById(R.id.dialog_routines_add_a_device_back_button);
        back.setOnClickListener(v1 -> dismissDialog(d, v1));

        Window window = d.getWindow();
        if (window != null) {
            // A transparent window background lets the layout's own shape show. The window fills
            // the width, wraps its content's height and is centered.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
        d.show();
    }

    /**
     * Callback from the time picker. It takes a local hour and minute, for example 7 and 5, builds
     * "0705", converts that to UTC and stores it on the schedule and on the activity's routine.
     */
    private void onTimePicked(TimePicker picker, int hours, int minutes) {
        this.hour = hours;
        this.minute = minutes;
        String hhmm = formatHhmm(hours, minutes);

        try {
            // If the conversion throws ParseException, the rest of the try is skipped, nothing is
            // stored, and the label below shows the unconverted local string.
            hhmm = SystemUtils.localToUtc(hhmm);
            this.routine.setTime(hhmm);
            this.activity.getRoutine().setScheduleJson(this.routine.toJson().toString());
        } catch (ParseException | JSONException e) {
            Logger.logException(e);
        }
        this.hhmmTimeTextView.setTextColor(Color.BLACK);
        // The label is formatted from the UTC value, which formatTime shifts back to local time.
        this.hhmmTimeTextView.setText(formatTime(hhmm));
    }

    private void showTimePicker(View v) {
        Calendar c = Calendar.getInstance();
        // The picker opens at the current local time and reports the choice to onTimePicked.
        new StepTimePickerDialog(
                this.activity,
                this::onTimePicked,
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
                false).show();
    }

    private void onWednesdayClick(View v) {
        toggleDay(this.wednesdayFrameLayout, this.wednesdayTextView, 2);
    }

    private void onThursdayClick(View v) {
        toggleDay(this.thursdayFrameLayout, this.thursdayTextView, 3);
    }

    private void onFridayClick(View v) {
        toggleDay(this.fridayFrameLayout, this.fridayTextView, 4);
    }

    private void onSaturdayClick(View v) {
        toggleDay(this.saturdayFrameLayout, this.saturdayTextView, 5);
    }

    private void onSundayClick(View v) {
        toggleDay(this.sundayFrameLayout, this.sundayTextView, 6);
    }

    /**
     * Turning the schedule on resets the time to local midnight in UTC, shown as such, keeping any
     * selected days.
     * Turning it off stores an empty schedule string.
     */
    private void onScheduleToggled(CompoundButton button, boolean isChecked) {
        if (isChecked) {
            this.scheduleLayout.setVisibility(View.VISIBLE);
            updateDayViews();

            try {
                // Midnight is local midnight converted to UTC; if the conversion fails, the time
                // is left unchanged and only the exception is logged.
                String midnight = SystemUtils.localToUtc("0000");
                this.routine.setTime(midnight);
                this.hhmmTimeTextView.setText(formatTime(midnight));

                try {

                    // A JSON failure here is only recorded, and the time already set on `routine`
                    // and shown in the label stays as it is.
                    this.activity.getRoutine().setScheduleJson(this.routine.toJson().toString());
                } catch (JSONException e) {
                    Logger.recordException(e);
                }
            } catch (ParseException e) {
                Logger.logException(e);
            }

        } else {
            // Only the stored JSON is cleared; days and time stay in the `routine` field, so
            // turning the switch back on shows the same days, with the time reset to midnight.
            this.activity.getRoutine().setScheduleJson("");
            this.scheduleLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Stops with a toast when the routine has no actions, or when the switch is on but the
     * routine's getSchedule() returns null; otherwise it shows the icon page.
     */
    private void onContinueClicked(Device2 routine, View v) {
        if (routine.getActions().size() == 0) {

            this.activity.showToast(this.getString(R.string.fragment_user_routine_set_actions_txt), Toast.LENGTH_SHORT);
            return;
        }
        if (routine.getSchedule() == null && this.scheduleSwitch.isChecked()) {

            this.activity.showToast(this.getString(R.string.create_routine_activity_select_time_txt), Toast.LENGTH_SHORT);
            return;
        }

        this.activity.showFragment(new CreateRoutineIconFragment());
    }

    /**
     * Adds the chosen device with the action {"pow": 1}. The dialog is dismissed only if both put
     * and setAction succeed.
     */
    private void addDeviceToRoutine(Dialog d, String deviceId) {

        JSONObject json = new JSONObject();
        try {
            json.put("pow", 1);
            this.activity.getRoutine().setAction(deviceId, json);
            d.dismiss();
        } catch (JSONException e) {
            Logger.logException(e);
        }
        // The list is refreshed even after a JSON failure, so it always mirrors the actions on the
        // activity's routine.
        this.actionsAdapter.setDevices(this.activity.getRoutine().getActions());
    }

    /**
     * Flips the day in the routine field, the schedule the time picker and the switch write too,
     * and writes the result to the activity's routine. A missing schedule starts from an empty one.
     */
    private void toggleDay(FrameLayout layout, TextView day, int dayNum) {
        RoutineSchedule r = this.routine;
        if (r == null) {
            r = new RoutineSchedule();
        }

        // Tapping a day flips it: if Wednesday (2) is already in the list it is removed and greyed
        // out, and otherwise it is added and highlighted.
        if (r.getDays().contains(dayNum)) {
            layout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.rounded_days_circle));
            day.setTextColor(getResources().getColor(R.color.routine_dark_grey));
            r.removeDay(dayNum);
        } else {
            layout.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.scheduler_days_selected));
            day.setTextColor(Color.WHITE);
            r.addDay(dayNum);
        }

        try {
            this.activity.getRoutine().setScheduleJson(r.toJson().toString());
        } catch (JSONException e) {
            Logger.recordException(e);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action list is reloaded from the activity's routine each time the fragment resumes.
        Device2 t = this.activity.getRoutine();
        this.actionsAdapter.setDevices(t.getActions());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (this.activity == null) {
            // The cast requires the host activity to be a CreateOrEditRoutineActivity, or a
            // ClassCastException is thrown.
            this.activity = (CreateOrEditRoutineActivity) getActivity();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_create_routine_p1, container, false);

        Button continueButton = root.findViewById(R.id.fragment_create_routine_continue_button);
        ImageView addActionBtn = root.findViewById(R.id.fragment_create_routine_set_action_image_view);

        this.mondayFrameLayout = root.findViewById(R.id.fragment_create_routine_monday_frameLayout);
        this.tuesdayFrameLayout = root.findViewById(R.id.fragment_create_routine_tuesday_frameLayout);
        this.wednesdayFrameLayout = root.findViewById(R.id.fragment_create_routine_wednesday_frameLayout);
        this.thursdayFrameLayout = root.findViewById(R.id.fragment_create_routine_thursday_frameLayout);
        this.fridayFrameLayout = root.findViewById(R.id.fragment_create_routine_friday_frameLayout);
        this.saturdayFrameLayout = root.findViewById(R.id.fragment_create_routine_saturday_frameLayout);
        this.sundayFrameLayout = root.findViewById(R.id.fragment_create_routine_sunday_frameLayout);

        this.mondayTextView = root.findViewById(R.id.fragment_create_routine_mondat_textview);
        this.tuesdayTextView = root.findViewById(R.id.fragment_create_routine_tuesday_textView);
        this.wednesdayTextView = root.findViewById(R.id.fragment_create_routine_wednesday_textView);
        this.thursdayTextView = root.findViewById(R.id.fragment_create_routine_thursday_textView);
        this.fridayTextView = root.findViewById(R.id.fragment_create_routine_friday_textView);
        this.saturdayTextView = root.findViewById(R.id.fragment_create_routine_saturday_textView);
        this.sundayTextView = root.findViewById(R.id.fragment_create_routine_sunday_textView);
        this.hhmmTimeTextView = root.findViewById(R.id.fragment_create_routine_hhmm_time_textView);

        RecyclerView actionsRecycler = root.findViewById(R.id.fragment_create_routine_actions_recyclerView);
        actionsRecycler.setLayoutManager(new LinearLayoutManager(this.activity));

        this.scheduleLayout = root.findViewById(R.id.fragment_create_routine_schedule_toggle_layout);
        this.scheduleSwitch = root.findViewById(R.id.fragment_create_routine_schedule_toggle_switch);
        // The switch is set before its listener is attached at the end of this setup. As a result,
        // setting it to match an existing schedule does not run onScheduleToggled, which would
        // reset the time to midnight.
        this.scheduleSwitch.setChecked(false);
        this.mondayFrameLayout.setOnClickListener(this::onMondayClick);
        this.tuesdayFrameLayout.setOnClickListener(this::onTuesdayClick);
        this.wednesdayFrameLayout.setOnClickListener(this::onWednesdayClick);
        this.thursdayFrameLayout.setOnClickListener(this::onThursdayClick);
        this.fridayFrameLayout.setOnClickListener(this::onFridayClick);
        this.saturdayFrameLayout.setOnClickListener(this::onSaturdayClick);
        this.sundayFrameLayout.setOnClickListener(this::onSundayClick);
        // This Device2 is the object that the Continue and add-device lambdas capture, so both act
        // on the routine as it stood when this view was created.
        Device2 r = this.activity.getRoutine();

        this.routine = r.getSchedule();
        if (this.routine == null) {
            this.scheduleSwitch.setChecked(false);
            this.scheduleLayout.setVisibility(View.GONE);
            this.routine = new RoutineSchedule();
        } else {
            this.scheduleSwitch.setChecked(true);
            this.scheduleLayout.setVisibility(View.VISIBLE);
            updateDayViews();
        }

        this.scheduleSwitch.setOnCheckedChangeListener(this::onScheduleToggled);
        continueButton.setText(R.string.create_routine_activity_continue_routine_btn);
        continueButton.setOnClickListener(v -> onContinueClicked(r, v));
        addActionBtn.setOnClickListener(v -> showAddDeviceDialog(r, v));
        this.hhmmTimeTextView.setOnClickListener(this::showTimePicker);

        // The adapter starts with the routine's current actions; addDeviceToRoutine and onResume
        // later give it fresh lists through setDevices.
        this.actionsAdapter = new RoutineDeviceActionAdapter(r.getActions(), this.activity);
        actionsRecycler.setAdapter(this.actionsAdapter);

        return root;
    }
}
