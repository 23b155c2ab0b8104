/*
 * Drives a smart plug dashboard screen hosted by a DeviceBaseActivity. onCreate sorts the device's
 * status features into a timer config, a metric attribute, numeric input settings or a metrics
 * block, and onCreateView then builds timer and input grids only for the features that were found.
 * onEvent redraws the screen from each device state, switching between a powered-off look and a
 * powered-on look with readings, timer indicators and saved input values. User actions (power
 * toggle, timer pick, value dialog) each build a small JSON payload and send it through the
 * activity's applyState. The updating flag links the value dialog to onInputRequested, and the
 * chart poller is started on resume and stopped on pause.
 */
package app.energy;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.GroupDashboardActivity;
import com.galvoza.bratelor.things.ui.ThingDashboardActivity;

import app.adapter.BaseDashboardFragment;
import app.adapter.ThingOptionAdapter;
import app.chart.PollingHandler;
import app.device.DeviceBaseActivity;
import app.model.AdvanceSetting;
import app.model.FeatureConfig;
import app.model.MetricAttribute;
import app.model.TimerFeatureConfig;

import logging.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlugDashboardFragment extends BaseDashboardFragment {

    /**
     * Hosting activity, cast in onCreate; when the fragment is not attached it stays null and
     * onEvent returns early.
     */
    private DeviceBaseActivity dashboard;
    private TextView voltageText;
    private TextView currentText;
    private TextView powerText;
    private TextView powerFactorText;
    /**
     * Set only for models other than "0", from a feature typed "metric"; on a
     * ThingDashboardActivity its presence is what creates chartController.
     */
    private MetricAttribute metricProperty;
    /**
     * Set only for model "0", from the key "metrics"; if it stays null on that model, readings
     * stay hidden even while powered on.
     */
    private FeatureConfig metricsProperty;
    /**
     * Created only when inputs is non-empty, which is why every call on it is guarded by an
     * inputs.isEmpty check.
     */
    private VoltageListAdapter inputAdapter;
    private TextView voltageLabel;
    private TextView currentLabel;
    private TextView powerLabel;
    private TextView powerFactorLabel;
    private ConstraintLayout feedbackLayout;
    private TextView powerOffText;
    private ImageView statusImage;
    private ImageButton powerButton;
    private TextView faultText;
    /**
     * Null unless onCreate found a metric feature on a ThingDashboardActivity.
     */
    private PollingHandler chartController;
    /**
     * Exists only when timerProperty is non-null, so each call on it checks timerProperty first.
     */
    private ThingOptionAdapter timerAdapter;
    private TimerFeatureConfig timerProperty;
    /**
     * The most recently built value dialog; onPause dismisses it if it is still showing.
     */
    private Dialog dialog;

    /**
     * True from showValueDialog until the dialog is confirmed, cancelled or the fragment pauses;
     * while true, input taps open no new dialog.
     */
    private boolean updating = false;
    /**
     * Filled in onCreate and read in onCreateView, so onCreate must run first for the input grid
     * to appear.
     */
    private final List<AdvanceSetting> inputs = new ArrayList<>();

    /**
     * Shows or hides the four reading values and their labels together; the fault text is handled
     * separately.
     */
    private void setReadingsVisibility(int visibility) {
        voltageText.setVisibility(visibility);
        currentText.setVisibility(visibility);
        powerText.setVisibility(visibility);
        powerFactorText.setVisibility(visibility);

        voltageLabel.setVisibility(visibility);
        currentLabel.setVisibility(visibility);
        powerLabel.setVisibility(visibility);
        powerFactorLabel.setVisibility(visibility);
    }

    /**
     * Used when power is off: locks the timer and input controls and hides any fault message.
     */
    private void hideControls() {

        if (timerProperty != null) {
            timerAdapter.disableAll();
        }
        if (!inputs.isEmpty()) {
            inputAdapter.disableInputs();
        }
        faultText.setVisibility(View.GONE);
    }

    /**
     * Counterpart of hideControls for the powered-on state; the fault text is left to
     * updateReadings to restore.
     */
    private void showControls() {
        if (timerProperty != null) {
            timerAdapter.enableAll();
        }

        if (!inputs.isEmpty()) {
            inputAdapter.enableInputs();
        }
    }

    /**
     * Callback from the input grid; taps are dropped while a value dialog is already in use.
     */
    private void onInputRequested(int max, int min, String code, String name, String value) {
        if (!updating) {
            showValueDialog(max, min, code, name, value);
        }
    }

    /**
     * Tapping the timer that is already active sends 0 to clear it; for example, with timer 2
     * active, tapping position 2 sends {"timer":0} and tapping 3 sends {"timer":3}. A missing
     * "timer" key counts as 0.
     */
    private void onTimerSelected(int position) {
        JSONObject deviceTimerCFG = dashboard.getDeviceState();
        JSONObject DeviceSpecificPayload = new JSONObject();

        try {
            int timer = deviceTimerCFG.optInt("timer", 0);
            if (timer == position)
                DeviceSpecificPayload.put("timer", 0);
            else
                DeviceSpecificPayload.put("timer", position);

            dashboard.applyState(DeviceSpecificPayload);
        } catch (JSONException e) {
            Logger.error(e);
        }
    }

    /**
     * Flips "pow": any nonzero value counts as on and sends 0, while 0 or a missing key sends 1.
     */
    private void onPowerToggled(View view) {
        JSONObject features = new JSONObject();
        JSONObject state = dashboard.getDeviceState();

        try {
            if (state.optInt("pow", 0) == 0)
                features.put("pow", 1);
            else
                features.put("pow", 0);

            dashboard.applyState(features);
        } catch (JSONException e) {
            Logger.warn(e);
        }
    }

    /**
     * Validates the typed value against the feature's range and sends it under the feature code.
     * Text that is not an integer leaves roll at 0, so an empty field is accepted whenever min is
     * 0 or less. With min 90 and max 260, "230" sends {code:230}, while "300" shows the range
     * error and keeps the dialog open.
     */
    private void onUpdateConfirmed(TextInputEditText editText, int max, int min, Button v, String code, View view) {
        if (editText.getText() != null) {
            String modified_str = editText.getText().toString();
            int roll = 0;

            try {
                roll = Integer.parseInt(modified_str);
            } catch (NumberFormatException ignore) {
            }

            if (roll <= max && roll >= min) {
                editText.clearFocus();
                // The confirm button shows the updating label before the payload goes out.
                v.setText(dashboard.getString(R.string.app_updating_action_txt));
                JSONObject payload = new JSONObject();

                try {
                    // The flag is cleared on both the success and error paths so a later input tap
                    // can open a new dialog.
                    updating = false;
                    payload.put(code, roll);
                    dashboard.applyState(payload);
                    dialog.dismiss();
                } catch (JSONException e) {
                    Logger.error(e);
                    updating = false;
                    dialog.dismiss();
                }
            } else editText.setError(" Range is between " + min + " to " + max);
        }
    }

    /**
     * Closing through cancel also clears updating so input taps work again.
     */
    private void onUpdateCancelled(View view) {
        updating = false;
        dialog.dismiss();
    }

    /**
     * Runs on every event, but setStatus is applied only in the powered-on branch, so with power
     * off the timer indicators stay reset.
     */
    private void refreshTimers() {
        if (timerProperty != null)
            timerAdapter.resetIndicators();
    }

    @Override
    public void onPause() {
        // A non-cancelable dialog would otherwise outlive the pause; updating is cleared so input
        // taps work again after resume.
        if (dialog != null && dialog.isShowing()) {
            updating = false;
            dialog.dismiss();
        }

        // Polling runs only while the fragment is in the foreground.
        if (chartController != null) {
            chartController.stop();
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Group dashboards are always passed true (online). Every other dashboard is
        // assumed to be a ThingDashboardActivity, and that cast fails for any other subclass.
        if (dashboard instanceof GroupDashboardActivity) {
            setOfflineState(true, dashboard.getDeviceUdid());
        } else {
            setOfflineState(!((ThingDashboardActivity) dashboard).isOffline(), dashboard.getDeviceUdid());
        }
        // Redraws at once from the cached device instead of waiting for the next event.
        onEvent(dashboard.getDevice());

        // Started after the first redraw so polling begins on an up-to-date screen.
        if (chartController != null) {
            chartController.start();
        }
    }

    @Override
    public void onEvent(final DeviceState deviceState) {
        // Events can arrive before the host activity is set or without a state; both are ignored.
        if (dashboard == null || deviceState == null) {
            return;
        }

        // Read the current settings
        JSONObject state;
        try {
            state = deviceState.getSettingsJson();
        } catch (JSONException | NullPointerException e) {
            Logger.error(e);
            state = new JSONObject();
        }

        refreshTimers();

        int pwr_state = 0;

        try {
            // getInt throws when "pow" is missing or not numeric; pwr_state then stays 0 and the
            // screen shows the off state.
            pwr_state = state.getInt("pow");
        } catch (JSONException e) {
            Logger.warn(e);
        }

        // The context is null once the fragment is detached, so no views are touched after that.
        if (getContext() == null) {
            return;
        }
        Resources res = getContext().getResources();
        if (res == null) {
            return;
        }

        // Powered off: grey button, off background, off message, and controls and readings hidden.
        if (pwr_state == 0) {
            powerButton.setColorFilter(res.getColor(R.color.powerOffColor));
            feedbackLayout.setBackgroundColor(res.getColor(R.color.feedbackViewOff));
            powerOffText.setVisibility(View.VISIBLE);
            statusImage.setVisibility(View.GONE);
            hideControls();
            setReadingsVisibility(View.GONE);
        } else {
            // Powered on: the status image and feedback background replace the off message.
            statusImage.setVisibility(View.VISIBLE);
            powerButton.setColorFilter(res.getColor(R.color.powerOnColor));
            powerOffText.setVisibility(View.INVISIBLE);
            feedbackLayout.setBackground(ContextCompat.getDrawable(dashboard.getApplicationContext(), R.drawable.thing_feedback_view_background));

            showControls();
            // For model "0", readings appear only if a metrics block was found; for other models,
            // updateReadings decides, and it changes nothing for models other than "0" and "2".
            if (dashboard.getDeviceModel().equalsIgnoreCase("0")) {
                if (metricsProperty == null) {
                    setReadingsVisibility(View.GONE);
                } else {
                    updateReadings();
                }
            } else {
                updateReadings();
            }
            // Timer highlights and saved input values are refreshed from the same settings object
            // read above.
            if (timerProperty != null)
                timerAdapter.setStatus(state);
            if (!inputs.isEmpty())
                inputAdapter.updateSavedValues(state);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cast to the base activity; a detached fragment returns here and sets up no features.
        dashboard = (DeviceBaseActivity) getActivity();
        if (dashboard == null) {
            return;
        }
        JSONObject status = dashboard.getDeviceStatus();
        if (status != null) {
            // Each status key must map to a JSON object; otherwise the JSONException is logged and
            // only that key is skipped.
            Iterator<String> keySetIterator = status.keys();
            while (keySetIterator.hasNext()) {
                String key = keySetIterator.next();
                try {
                    FeatureConfig featureConfig = new FeatureConfig(key, status.getJSONObject(key));
                    // For model "0" only the key "metrics" is stored, and only when its type is
                    // not "timer"; timerProperty, metricProperty and inputs stay empty for this
                    // model.
                    if (dashboard.getDeviceModel().equalsIgnoreCase("0")) {
                        if (featureConfig.getType().equalsIgnoreCase("timer")) {

                            Map<String, String> interval1 = new HashMap<>();
                            interval1.put("name", "1hr");
                            interval1.put("value", String.valueOf(3600));

                            Map<String, String> interval2 = new HashMap<>();
                            interval2.put("name", "2hr");
                            interval2.put("value", String.valueOf(7200));

                            Map<String, String> interval3 = new HashMap<>();
                            interval3.put("name", "4hr");
                            interval3.put("value", String.valueOf(14400));

                            Map<String, String> interval4 = new HashMap<>();
                            interval4.put("name", "6hr");
                            interval4.put("value", String.valueOf(21600));
                        } else if (key.equalsIgnoreCase("metrics")) {
                            metricsProperty = featureConfig;
                        }
                    } else {
                        // For other models the feature type picks the slot: a later timer or
                        // metric key replaces an earlier one, while input features accumulate in
                        // order.
                        if (featureConfig.getType().equalsIgnoreCase("timer"))
                            timerProperty = new TimerFeatureConfig(key, status.getJSONObject(key));
                        else if (featureConfig.getType().equalsIgnoreCase("metric"))
                            metricProperty = new MetricAttribute(key, status.getJSONObject(key));
                        else if (featureConfig.getType().equalsIgnoreCase("input"))
                            inputs.add(new AdvanceSetting(key, status.getJSONObject(key)));
                    }
                } catch (JSONException e) {
                    Logger.warn(e);
                }
            }
        }
        // The poller needs a thing id, which only a ThingDashboardActivity supplies.
        if (dashboard instanceof ThingDashboardActivity && metricProperty != null) {
            chartController = new PollingHandler
                    (((ThingDashboardActivity) dashboard).getThing().getUdid());
        }
    }

    public void updateReadings() {
        // Groups have no single set of live readings, so the reading rows are hidden.
        if (dashboard instanceof GroupDashboardActivity) {
            setReadingsVisibility(View.GONE);
            return;
        }
        // The status tells which readings the device reports, while the data JSON holds their
        // values.
        JSONObject state = dashboard.getDeviceStatus();

        JSONObject metrics;
        try {
            metrics = dashboard.getDevice().getDataJson();
        } catch (JSONException | NullPointerException e) {
            // On failure the values fall back to an empty object, so readings display as 0.
            Logger.error(e);
            metrics = new JSONObject();
        }

        // Model "0" always shows all four readings, with missing values shown as 0; for example,
        // mv 229.6 shows "230 V" and mpf 0.987 shows "0.99".
        if (dashboard.getDeviceModel().equalsIgnoreCase("0")) {
            double roll = 0.0;
            setReadingsVisibility(View.VISIBLE);

            roll = metrics.optDouble("mv", 0);
            voltageText.setText(String.format(Locale.ENGLISH, "%.0f", roll) + " V");

            roll = metrics.optDouble("mp", 0);
            powerText.setText(String.format(Locale.ENGLISH, "%.1f", roll) + " W");

            roll = metrics.optDouble("mpf", 0);
            powerFactorText.setText(String.format(Locale.ENGLISH, "%.2f", roll));

            roll = metrics.optDouble("mi", 0);
            currentText.setText(String.format(Locale.ENGLISH, "%.1f", roll) + " A");


        } else if (dashboard.getDeviceModel().equalsIgnoreCase("2")) {

            // For model "2" the "flt" code picks the view: 0 shows readings, 1 to 3 show a fault
            // message instead, and any other code hides both.
            int fault = metrics.optInt("flt", 0);

            switch (fault) {
                case 0:
                    faultText.setVisibility(View.GONE);
                    // Everything is hidden first so that readings absent from the status stay
                    // hidden; only keys present in the status are turned back on below.
                    setReadingsVisibility(View.GONE);

                    Double roll = 0.0;
                    if (state.has("mv")) {
                        voltageLabel.setVisibility(View.VISIBLE);
                        voltageText.setVisibility(View.VISIBLE);

                        roll = metrics.optDouble("mv", 0);
                        voltageText.setText(String.format(Locale.ENGLISH, "%.0f", roll) + " V");
                    }

                    if (state.has("mi")) {
                        currentLabel.setVisibility(View.VISIBLE);
                        currentText.setVisibility(View.VISIBLE);

                        roll = metrics.optDouble("mi", 0);
                        currentText.setText(String.format(Locale.ENGLISH, "%.1f", roll) + " A");
                    }

                    if (state.has("mp")) {
                        powerLabel.setVisibility(View.VISIBLE);
                        powerText.setVisibility(View.VISIBLE);

                        roll = metrics.optDouble("mp", 0);
                        powerText.setText(String.format(Locale.ENGLISH, "%.1f", roll) + " W");
                    }

                    if (state.has("mpf")) {
                        powerFactorLabel.setVisibility(View.VISIBLE);
                        powerFactorText.setVisibility(View.VISIBLE);

                        roll = metrics.optDouble("mpf", 0);
                        powerFactorText.setText(String.format(Locale.ENGLISH, "%.2f", roll));
                    }
                    break;

                case 1:
                    setReadingsVisibility(View.GONE);
                    faultText.setVisibility(View.VISIBLE);
                    faultText.setText(R.string.fragment_plug_dashboard_low_voltage_cut_off);
                    break;

                case 2:
                    setReadingsVisibility(View.GONE);
                    faultText.setVisibility(View.VISIBLE);
                    faultText.setText(R.string.fragment_plug_dashboard_high_voltage_cut_off);
                    break;

                case 3:
                    setReadingsVisibility(View.GONE);
                    faultText.setVisibility(View.VISIBLE);
                    faultText.setText(R.string.fragment_plug_dashboard_over_current_fault);
                    break;

                default:
                    setReadingsVisibility(View.GONE);
                    faultText.setVisibility(View.GONE);
                    break;
            }
        }
    }

    public void showValueDialog(int max, int min, String code, String name, String value) {
        // Set before the dialog is built, so input taps are ignored from this point on.
        updating = true;
        dialog = new Dialog(dashboard);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = dialog.getWindow();
        if (window == null) {
            return;
        }
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not cancelable, so only the two buttons or onPause close it, and each of these clears
        // updating.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_update_component_name);

        final TextView titleTV = dialog.findViewById(R.id.dialog_component_name_tv);
        titleTV.setText("Enter " + name + " value");
        final TextInputEditText editText = dialog.findViewById(R.id.dialog_component_name_et);
        editText.setHint(dashboard.getString(R.string.dialog_title_enter_value));
        editText.setInputType(InputType.TYPE_CLASS_NUMBER);
        editText.setLines(1);
        // Number input with at most three characters, so entries run from 0 to 999 before the
        // range check in onUpdateConfirmed.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        editText.setText(value);

        final Button updateActionBtn = dialog.findViewById(R.id.dialog_component_name_update_action_btn);
        updateActionBtn.setText(dashboard.getString(R.string.activity_thing_update_txt));

        final Button cancelActionBtn = dialog.findViewById(R.id.dialog_component_name_cancel_action_btn);
        // The button is passed along so the confirm handler can change its label.
        updateActionBtn.setOnClickListener(v -> onUpdateConfirmed(editText, max, min, updateActionBtn, code, v));
        cancelActionBtn.setOnClickListener(this::onUpdateCancelled);
        // Showing a dialog on a finishing activity is skipped.
        if (!dashboard.isFinishing()) {
            dialog.show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Relies on onCreate having already filled inputs and timerProperty; both adapters start
        // with an empty JSON state that onEvent fills in later.
        View view = inflater.inflate(R.layout.fragment_plug_dashboard, container, false);

        LinearLayout powerButtonLayout = view.findViewById(R.id.fragment_plug_dashboard_BtnPowerLayout);
        voltageText = view.findViewById(R.id.fragment_plug_dashboard_voltage_textView);
        currentText = view.findViewById(R.id.fragment_plug_dashboard_current_textView);
        powerText = view.findViewById(R.id.fragment_plug_dashboard_power_textView);
        powerFactorText = view.findViewById(R.id.fragment_plug_dashboard_power_factor_textview);

        voltageLabel = view.findViewById(R.id.fragment_plug_dashboard_voltage_label_textView);
        currentLabel = view.findViewById(R.id.fragment_plug_dashboard_current_label_textView);
        powerLabel = view.findViewById(R.id.fragment_plug_dashboard_power_label_textView);
        powerFactorLabel = view.findViewById(R.id.fragment_plug_dashboard_power_factor_label_textView);

        feedbackLayout = view.findViewById(R.id.fragment_plug_dashboard_feedbackLayout);
        powerButton = view.findViewById(R.id.fragment_plug_dashboard_powerOnOff);
        powerOffText = view.findViewById(R.id.fragment_plug_dashboard_powerOff_textView);
        statusImage = view.findViewById(R.id.fragment_plug_dashboard_ImageView);
        faultText = view.findViewById(R.id.fragment_plug_dashboard_fault_tv);

        RecyclerView inputRecyclerView = view.findViewById(R.id.fragment_plug_dashboard_voltage_recycler);
        LinearLayout inputLayout = view.findViewById(R.id.fragment_plug_dashboard_voltageInfo);

        // Input settings are laid out two per row.
        inputRecyclerView.setLayoutManager(new GridLayoutManager(view.getContext(), 2));
        if (inputs.size() > 0) {
            inputLayout.setVisibility(View.VISIBLE);
            inputAdapter = new VoltageListAdapter(dashboard,
                    inputs, new JSONObject(), this::onInputRequested);
            inputRecyclerView.setAdapter(inputAdapter);
        } else
            inputLayout.setVisibility(View.GONE);


        // The timer section is hidden entirely when no timer feature was found, and timerAdapter
        // is then never created.
        LinearLayout timerLayout = view.findViewById(R.id.fragment_powerStrip_dashboard_Timer_linearLayout);
        if (timerProperty == null)
            timerLayout.setVisibility(View.GONE);
        else {
            RecyclerView recyclerView = view.findViewById(R.id.fragment_plug_dashboard_timer_recyclerView);
            recyclerView.setNestedScrollingEnabled(false);
            timerAdapter = new ThingOptionAdapter(dashboard, timerProperty, new JSONObject(), this::onTimerSelected);
            // Two columns, vertical orientation, not reversed.
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2, 1, false));
            recyclerView.setAdapter(timerAdapter);

        }


        // The whole power button layout is the tap target for toggling power.
        powerButtonLayout.setOnClickListener(this::onPowerToggled);

        return view;
    }
}
