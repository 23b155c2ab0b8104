/*
 * Shows an air conditioner's extra controls: a two-column grid of function toggles and, when the
 * device has timers, a two-column grid of timer buttons. Both grids are built in onCreateView from
 * the DeviceState that onCreate creates out of the activity's status and device, so onCreate must
 * run first. A toggle tap goes to toggleFunction, which either opens the power-adjust dialog or
 * flips the function between 0 and 1. A timer tap opens showTimerDialog, which sends a duration in
 * seconds. Every change is sent as a one-key JSON object through activity.applyState, and onEvent
 * brings indicators and enabled states up to date.
 */
package app.ac.dashboard;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BaseDashboardFragment;
import app.device.DeviceBaseActivity;
import logging.Logger;
import app.model.TimerFeatureConfig;

import com.galvoza.db.dbModels.Device;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.GroupDashboardActivity;
import com.galvoza.bratelor.things.ui.ThingDashboardActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class AcMoreOptionsFragment extends BaseDashboardFragment {

    /**
     * Owning activity, cast in onCreate; onEvent returns early while it is null.
     */
    private DeviceBaseActivity activity;
    /**
     * Tells which toggles, timers, input property and range property this device has; built once
     * in onCreate and read by every other method.
     */
    private DeviceState dashboardState;

    /**
     * Created in onCreateView only when getToggles() is non-null; callers check for a non-empty
     * toggle list before using it.
     */
    private FunctionToggleAdapter toggleAdapter;
    /**
     * Holds whichever dialog was shown last; each show method overwrites it, so the save and clear
     * handlers always dismiss the latest one.
     */
    private Dialog dialog;

    /**
     * Exists only when hasTimer() was true in onCreateView, which is why every use is guarded by
     * hasTimer().
     */
    private TimerAdapter timerAdapter;

    /**
     * Lists the input property's options through PowerAdjustAdapter, with the device's current
     * state preselecting one; the done button sends the choice. Returns without showing anything
     * if the dialog has no window.
     */
    private void showPowerDialog() {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_ac_power_adjusment);
        Window window = dialog.getWindow();
        if (window == null) return;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        RecyclerView rv = dialog.findViewById(R.id.dialog_ac_power_adj_rv);
        Button button = dialog.findViewById(R.id.dialog_ac_power_adj_done_btn);
        PowerAdjustAdapter adapter =
                new PowerAdjustAdapter(
                        activity,
                        dashboardState.getInputProperty(),
                        activity.getDeviceState()
                );

        rv.setLayoutManager(new LinearLayoutManager(activity));
        rv.setAdapter(adapter);

        button.setOnClickListener(v -> savePowerAdjustment(adapter, v));

        // Skips showing while the activity is finishing, because its window is being torn down.
        if (!activity.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Toggles are always all disabled, whatever isOn is; only the timer buttons follow isOn. With
     * true, toggles lock and timers stay usable. With false, everything locks.
     */
    private void disableControls(boolean isOn) {

        if (!dashboardState.getToggles().isEmpty()) {
            toggleAdapter.disableAll();

        }

        if (dashboardState.hasTimer()) {
            timerAdapter.setButtonsEnabled(isOn);
        }
    }

    private void enableControls() {

        if (!dashboardState.getToggles().isEmpty()) {
            toggleAdapter.enableAll();

        }

        if (dashboardState.hasTimer()) {
            timerAdapter.enableAll();
        }

    }

    /**
     * Sends the selected option under the input property's name; for a property named "adj" with
     * option 2 picked, the result is {"adj":2}. The dialog is dismissed even when building the
     * JSON fails.
     */
    private void savePowerAdjustment(PowerAdjustAdapter adapter, View v) {
        JSONObject state = new JSONObject();
        try {
            state.put(dashboardState.getInputProperty().getName(), adapter.getSelectedValue());
            activity.applyState(state);
        } catch (JSONException e) {
            logging.Logger.logException(e);
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void toggleFunction(String fn) {
        // A name that matches the input property, ignoring case, opens the options dialog instead
        // of being toggled.
        if (dashboardState.getInputProperty() != null && dashboardState.getInputProperty().getName().equalsIgnoreCase(fn)) {
            showPowerDialog();
            return;
        }
        JSONObject obj = new JSONObject();
        try {

            // A missing or 0 value sends 1, and any other value, for example 2, sends 0.
            if (activity.getDeviceState().optInt(fn, 0) == 0) {
                obj.put(fn, 1);
            } else {
                obj.put(fn, 0);

            }

            activity.applyState(obj);
        } catch (JSONException e) {
            logging.Logger.reportException(e);
        }
    }

    private static void onHourChanged(NumberPicker minPicker, NumberPicker numberPicker, int oldVal, int newVal) {
        // Whenever the hour picker lands on 23, the minutes are put back to 0.
        if (newVal == 23) {
            minPicker.setValue(0);
        }
    }

    // Minutes snap to either 0 or 30.
    private static void onMinuteChanged(NumberPicker minPicker, NumberPicker np, int oldVal, int newVal) {
        // Reads the picker's new value. Scrolling from 0 to 1 gives 1, which is at most 30, so it
        // becomes 30. Going from 30 to 31 becomes 0. Wrapping from 0 to 59 also becomes 0. A
        // programmatic setValue does not call this listener again.
        if (minPicker.getValue() <= 30) {
            minPicker.setValue(30);
        } else {
            minPicker.setValue(0);
        }
    }

    private void saveTimer(NumberPicker numberPicker, NumberPicker minPicker, String name, View v) {
        int hour = numberPicker.getValue();
        int min = minPicker.getValue();
        numberPicker.clearFocus();
        minPicker.clearFocus();

        // For example, 2 h 30 min gives 7200 + 1800 = 9000 seconds.
        int timerSeconds = hour * 3600 + min * 60;
        // A zero duration is refused with a toast, and the dialog stays open so another time can
        // be picked.
        if (timerSeconds == 0) {
            activity.showToast(activity.getString(R.string.dialog_time_select_time_txt), Toast.LENGTH_SHORT);
            return;
        }

        JSONObject state = new JSONObject();
        try {
            state.put(name, timerSeconds);

            activity.applyState(state);
        } catch (JSONException e) {
            Logger.logException(e);
        }

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Writes 0 under the timer's name, the value showTimerDialog reads as "no timer" when it hides
     * the reset button.
     */
    private void clearTimer(NumberPicker numberPicker, NumberPicker minPicker, String name, View v) {
        numberPicker.setValue(0);
        minPicker.setValue(0);
        JSONObject state = new JSONObject();
        try {
            state.put(name, 0);
            activity.applyState(state);
        } catch (JSONException e) {
            Logger.logException(e);
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

    }

    private void resetAdapters() {
        if (!dashboardState.getToggles().isEmpty()) {
            toggleAdapter.resetIndicators();
        }

        if (dashboardState.hasTimer()) {
            timerAdapter.resetIndicators();
        }

    }

    @Override
    public void onResume() {
        if (activity instanceof GroupDashboardActivity) {
            setOfflineState(true, activity.getDeviceUdid());
        } else {
            setOfflineState(((ThingDashboardActivity) activity).isOnline(), activity.getDeviceUdid());
        }
        // Refreshes the controls from the activity's device on every resume, before the base class
        // runs.
        onEvent(activity.getDevice());
        super.onResume();
    }

    @Override
    public void onEvent(com.galvoza.db.dbModels.DeviceState devices) {
        Activity a = this.activity;
        if (a == null) return;
        if (devices == null) return;
        resetAdapters();
        Context ctx = getContext();
        Resources resources = ctx != null ? ctx.getResources() : null;
        if (resources == null) return;


        DeviceState.DeviceSnapshot snapshot = dashboardState.getSnapshot(devices);


        if (dashboardState.hasTimer()) {
            for (TimerFeatureConfig timer : dashboardState.getTimers()) {
                timerAdapter.updateIndicator(timer.getName(), snapshot.getOptionValue(timer.getName()));
            }
        }

        if (snapshot.isOn()) {
            enableControls();
            if (!dashboardState.getToggles().isEmpty()) {
                // setStatus rebinds every row, and binding applies the "pow" and "clean" rules to
                // each button.
                toggleAdapter.setStatus(activity.getDeviceState());
            }

            if (dashboardState.getRangeProperty() != null && snapshot.getSecondaryLevel() == 1) {
                disableControls(true);

            }

        } else {
            disableControls(false);
        }

    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (DeviceBaseActivity) getActivity();

        // dashboardState is built only for an attached activity that is not finishing, and
        // onCreateView reads it.
        if (activity == null || activity.isFinishing()) return;

        JSONObject status = activity.getDeviceStatus();
        dashboardState = new DeviceState(status, activity.getDevice());
    }

    /**
     * Public because TimerAdapter calls it back with the timer's name and title. The hour picker
     * spans 0–23 and the minute picker 0–59.
     */
    public void showTimerDialog(String name, String title) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_switch_timer);
        Window window = dialog.getWindow();
        if (window == null) return;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        NumberPicker Hours = dialog.findViewById(R.id.dialog_switch_timer_number_picker_hour);
        NumberPicker min = dialog.findViewById(R.id.dialog_switch_timer_number_picker_min);
        TextView textView = dialog.findViewById(R.id.dialog_switch_timer_textView);
        RelativeLayout set = dialog.findViewById(R.id.dialog_switch_timer_set_relativeLayout);
        RelativeLayout reset = dialog.findViewById(R.id.dialog_switch_timer_reset_relativeLayout);

        textView.setText(title);

        Hours.setMaxValue(23);
        Hours.setMinValue(0);
        min.setMaxValue(59);
        min.setMinValue(0);
        // A missing key gives 0. A stored 5400 shows as 1 h 30 min. Leftover seconds are dropped,
        // so 90 shows as 0 h 1 min. The reset button appears only for a nonzero timer.
        int timer = activity.getDeviceState().optInt(name);
        if (timer != 0) {
            int seconds = timer;
            int hours = seconds / 3600;
            int minutes = seconds % 3600 / 60;
            Hours.setValue(hours);
            min.setValue(minutes);
            reset.setVisibility(View.VISIBLE);
        } else {
            Hours.setValue(0);
            min.setValue(0);
            reset.setVisibility(View.GONE);
        }

        Hours.setOnValueChangedListener((numberPicker, i, i1) -> onHourChanged(min, numberPicker, i, i1));

        min.setOnValueChangedListener((np, i, i1) -> onMinuteChanged(min, np, i, i1));

        set.setOnClickListener(v -> saveTimer(Hours, min, name, v));
        // The pickers go to clearTimer in the opposite order to saveTimer; clearTimer zeroes both,
        // so the order makes no difference.
        reset.setOnClickListener(v -> clearTimer(min, Hours, name, v));

        dialog.show();
    }

    /**
     * Creates timerAdapter only when timers exist; otherwise its section is hidden and the field
     * stays null.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ac_more_option, container, false);

        RelativeLayout timerContainer = view.findViewById(R.id.fragment_ac_dashboard_timer_relativeLayout);
        RecyclerView timerRv = view.findViewById(R.id.fragment_ac_dashboard_timer_recyclerView);

        if (!dashboardState.hasTimer()) {
            timerContainer.setVisibility(View.GONE);
        } else {
            timerContainer.setVisibility(View.VISIBLE);
            timerAdapter = new TimerAdapter(activity, dashboardState.getTimers(), activity.getDeviceState(), this::showTimerDialog);
            timerRv.setLayoutManager(new GridLayoutManager(activity, 2));
            timerRv.setAdapter(timerAdapter);
        }

        RecyclerView functions = view.findViewById(R.id.fragment_ac_dashboard_recyclerView);

        if (dashboardState.getToggles() != null) {
            functions.setNestedScrollingEnabled(false);
            functions.setLayoutManager(new GridLayoutManager(activity, 2, GridLayoutManager.VERTICAL, false));
            // Starts with an empty status, so binding treats the device as off and disables every
            // button until onEvent calls setStatus.
            toggleAdapter = new FunctionToggleAdapter(activity, dashboardState.getToggles(),
                    new JSONObject(), this::toggleFunction, dashboardState.getInputProperty(), dashboardState.getRangeProperty());
            functions.setAdapter(toggleAdapter);
        }

        return view;
    }
}
