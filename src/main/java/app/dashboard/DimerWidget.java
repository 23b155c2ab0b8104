/*
 * Builds the routine editor row for one dimmer feature: a name, an enable switch, a seek bar and a
 * power toggle, all inflated from one layout. The constructor takes the label from the given state
 * JSON, scans the feature's "config" entries for one of type "power", and then calls initViews.
 * initViews sets the bar's range and hooks the widgets to the three listener interfaces. Those
 * listeners stay null until setListeners is called, so events before that are dropped. The caller
 * drives what is shown through setSwitchState, setPowerState and setDimerProgress.
 */
package app.dashboard;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.features.toggleswitch.GalvozaSwitch;

import java.util.Iterator;

import app.model.DimmerConfig;
import app.model.FeatureConfig;
import app.model.PowerAttribute;

import toggle.OnToggledListener;
import toggle.ToggleEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class DimerWidget extends RelativeLayout {
    public interface DimerChangeListener {
        void onDimerChanged(int value, DimmerConfig dimmerConfig);
    }

    public interface PowerToggleListener {
        void onPowerToggled(boolean on, DimmerConfig dimmerConfig);
    }

    public interface SwitchListener {
        void onSwitchChanged(boolean isOn, DimmerConfig dimmerConfig);
    }

    public final String logTag = DimerWidget.class.getSimpleName();
    private DimerChangeListener dimerListener;
    private PowerToggleListener powerToggleListener;
    private SwitchListener switchListener;

    private PowerAttribute featureConfigPower;
    private final DimmerConfig featureConfigDimmer;
    private String dimerLabel;
    /**
     * Time in milliseconds of the last report during a drag or of the drag's start, used to limit
     * reports to one per 500 ms.
     */
    private long lastProgressTime;

    private LinearLayout stateLayout;
    private SeekBar seekBar;
    private GalvozaSwitch powerToggle;
    private RelativeLayout dimerBarLayout;
    private SwitchCompat dimmerSwitch;
    private TextView nameText;
    private RelativeLayout onOffLayout;

    /*
     * featureConfig describes the dimmer feature.
     * dimerState may hold a label for it under the feature's name;
     * otherwise the feature's own label is used.
     */
    public DimerWidget(Context context, DimmerConfig featureConfig, JSONObject dimerState) {
        super(context);
        inflate(context, R.layout.routine_dimer_widget, this);

        featureConfigDimmer = featureConfig;

        try {
            String featureName = featureConfig.getKey();

            // The label is keyed by the feature's key. With key "dim1" and dimerState
            // {"dim1":"Lamp"} the label is "Lamp". If getString throws, dimerLabel stays null.
            if (dimerState.has(featureName)) {
                dimerLabel = dimerState.getString(featureName);
            } else {
                dimerLabel = featureConfigDimmer.getDefaultLabel();
            }

        } catch (JSONException e) {
            Log.d(logTag, e.toString());
        }

        try {
            // Each entry under "config" is wrapped as a FeatureConfig only to read its type. If
            // more than one has type "power", the last one iterated is kept. If "config" is
            // absent, the catch leaves featureConfigPower null.
            JSONObject config = featureConfigDimmer.getFeatureJson().getJSONObject("config");

            Iterator<String> keys = config.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                FeatureConfig fc = new FeatureConfig(key, config.getJSONObject(key));

                if (fc.getType().equalsIgnoreCase("power")) {
                    featureConfigPower = new PowerAttribute(key, config.getJSONObject(key));
                }
            }
        } catch (JSONException e) {
            Log.w(logTag, e.toString());
        }

        // initViews runs last because it reads dimerLabel and featureConfigDimmer set above.
        initViews();
    }

    public void initViews() {
        // get the references
        seekBar = findViewById(R.id.dimer_widget_Seekbar);
        dimerBarLayout = findViewById(R.id.routine_dimer_bar_RL);
        dimmerSwitch = findViewById(R.id.dialog_routine_dimmer_switch);
        nameText = findViewById(R.id.dimmer_widget_name_tv);
        stateLayout = findViewById(R.id.dimer_widget_state_LL);
        onOffLayout = findViewById(R.id.dimer_on_off_RL);
        // The state and on/off rows start hidden and are shown only by setSwitchState,
        // setPowerState or the checked test below.
        stateLayout.setVisibility(GONE);
        onOffLayout.setVisibility(GONE);

        powerToggle = findViewById(R.id.dimer_widget_power_toggle);

        // These defaults apply when there is no config, or when getRange throws before the values
        // are read.
        int dimmerMin = 0, dimmerMax = 100;

        if (featureConfigDimmer != null) {
            try {
                nameText.setText(dimerLabel);
                JSONObject dimerProps = featureConfigDimmer.getRange();
                // Missing "min" or "max" keys fall back to 0 and 100 separately.
                dimmerMin = dimerProps.optInt("min", 0);
                dimmerMax = dimerProps.optInt("max", 100);
            } catch (JSONException e) {
                Log.w(logTag, e.toString());
            }
        }

        // SeekBar.setMin exists only from API 26. On older devices the bar starts at 0, so a
        // configured minimum is not applied there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            seekBar.setMin(dimmerMin);
        }

        seekBar.setMax(dimmerMax);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // report user drags at most once every 500 ms
                if ((System.currentTimeMillis() - lastProgressTime) > 500L) {
                    if (fromUser) {
                        // Progress 0 is reported as 1, so a drag never sends 0.
                        int value = progress < 1 ? 1 : progress;
                        if (dimerListener != null) {
                            dimerListener.onDimerChanged(value, featureConfigDimmer);
                        }

                        lastProgressTime = System.currentTimeMillis();
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Resetting the time here means the first 500 ms of every drag send nothing.
                lastProgressTime = System.currentTimeMillis();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int p = seekBar.getProgress();

                // Releasing at 0 both reports 1 and moves the bar to 1, so the bar matches the
                // value sent.
                if (p < 1) {
                    p = 1;
                    seekBar.setProgress(p);
                }
                if (dimerListener != null) {
                    dimerListener.onDimerChanged(p, featureConfigDimmer);
                }
            }
        });

        powerToggle.setOnToggledListener(new OnToggledListener() {
            @Override
            public void onToggled(ToggleEvent toggleEvent, boolean on) {
                if (powerToggleListener != null) {
                    powerToggleListener.onPowerToggled(on, featureConfigDimmer);
                }
            }
        });

        // The starting visibility follows the switch's checked state from the layout.
        if (dimmerSwitch.isChecked()) {
            onOffLayout.setVisibility(VISIBLE);
        } else {
            onOffLayout.setVisibility(GONE);
        }

        // The switch only forwards its change to switchListener. It does not change any row's
        // visibility, which is left to setSwitchState.
        dimmerSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onDimmerSwitchChecked(buttonView, isChecked));
    }

    public String getDimerLabel() {
        return dimerLabel;
    }

    public SwitchCompat getDimmerSwitch() {
        return dimmerSwitch;
    }

    public DimmerConfig getFeatureConfigDimmer() {
        return featureConfigDimmer;
    }

    public PowerAttribute getFeatureConfigPower() {
        return featureConfigPower;
    }

    /*
     * If checked, shows the on/off layout and applies the given power state.
     * Otherwise hides the on/off and state layouts.
     */
    public void setSwitchState(boolean checked, int state) {
        // CompoundButton.setChecked fires the change listener when the state actually changes, so
        // this also reaches switchListener if set.
        if (checked) {
            dimmerSwitch.setChecked(true);
            onOffLayout.setVisibility(VISIBLE);
            setPowerState(state);
        } else {
            dimmerSwitch.setChecked(false);
            onOffLayout.setVisibility(GONE);
            stateLayout.setVisibility(GONE);
        }
    }

    public void setListeners(DimerChangeListener dimerChangeListener,
                             PowerToggleListener powerToggleListener,
                             SwitchListener switchListener) {

        this.dimerListener = dimerChangeListener;
        this.powerToggleListener = powerToggleListener;
        this.switchListener = switchListener;
    }

    public void setPowerState(int state) {
        // Only 1 counts as on; any other value shows off and hides the state row.
        if (state == 1) {
            stateLayout.setVisibility(VISIBLE);
            powerToggle.setOn(true);
        } else {
            stateLayout.setVisibility(GONE);
            powerToggle.setOn(false);
        }
    }

    private void onDimmerSwitchChecked(CompoundButton buttonView, boolean isChecked) {
        if (switchListener != null) {
            switchListener.onSwitchChanged(isChecked, featureConfigDimmer);
        }
    }

    public void setDimerLabel(String dimerLabel) {
        // Only the field changes; nameText was set once in initViews and is not refreshed.
        this.dimerLabel = dimerLabel;
    }

    public void setDimerProgress(int progress) {
        // A programmatic change reaches onProgressChanged with fromUser false, so no listener is
        // notified.
        seekBar.setProgress(progress);
    }

}
