/*
 * Drives a dimmer with a seek bar for the level, an optional power switch, a label and an edit
 * button. The constructor takes the label from the state under the config's key, or the default
 * label, then scans the feature's "config" object for a "power" entry to decide whether the switch
 * is shown, and setupViews applies the range and wires listeners. User drags report to
 * DimmerChangeListener at most every 500 ms and always once on release, with levels below 1 raised
 * to 1. Programmatic setters change the views without reporting, as the progress handler only acts
 * on user input.
 */
package app.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.model.DimmerConfig;
import app.model.FeatureConfig;
import app.model.PowerAttribute;

import toggle.ToggleEvent;

import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.features.toggleswitch.GalvozaSwitch;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;

public class DimmerWidget extends RelativeLayout {

    public final String TAG = DimmerWidget.class.getSimpleName();
    private final DimmerConfig featureConfig;
    /**
     * Null unless a "power" entry exists; decides the switch's visibility and whether
     * disableDimmer turns it off.
     */
    private PowerAttribute powerConfig;

    private SeekBar seekBar;
    private GalvozaSwitch powerSwitch;
    private TextView dimerLabelView;
    /**
     * Stays null if reading the key or the state fails.
     */
    private String dimerLabel;
    private ImageView editButton;

    /**
     * Time in ms of the last reported drag change or of the touch start, used to throttle reports.
     */
    private long lastUpdateTime;

    private DimmerChangeListener dimmerListener;
    private DimmerPowerListener toggleListener;

    public interface DimmerChangeListener {
        void onDimmerChanged(int value, DimmerConfig featureConfig);
    }

    public interface DimmerPowerListener {
        void onDimmerPowerChanged(boolean on, DimmerConfig featureConfig);
    }

    public static interface DimmerEditListener {
        void onEditClicked();
    }

    public DimmerWidget(Context context, DimmerConfig featureConfig, JSONObject dimmerState) {
        super(context);

        View.inflate(context, R.layout.dimmer_widget, this);
        this.featureConfig = featureConfig;

        try {
            String dimerKey = featureConfig.getKey();
            if (dimmerState.has(dimerKey)) {
                dimerLabel = dimmerState.getString(dimerKey);
            } else {
                dimerLabel = featureConfig.getDefaultLabel();
            }
        } catch (JSONException e) {
            Logger.errorWithTag(TAG, e.toString());
        }

        try {
            // getJSONObject throws when "config" is absent; the catch logs it and no power config
            // is set.
            JSONObject dimmerJson = this.featureConfig.getFeatureJson().getJSONObject("config");
            Iterator<String> keysIterator = dimmerJson.keys();
            while (keysIterator.hasNext()) {
                String k = keysIterator.next();
                // Each entry is parsed only to read its type; if several are "power" the last one
                // iterated wins.
                FeatureConfig mConfig = new FeatureConfig(k, dimmerJson.getJSONObject(k));
                if (mConfig.getType().equalsIgnoreCase("power")) {
                    this.powerConfig = new PowerAttribute(k, dimmerJson.getJSONObject(k));
                }

            }
        } catch (JSONException e) {
            Logger.error(e.toString());
        }

        // Must follow the power scan, since setupViews reads powerConfig to show or hide the
        // switch.
        setupViews();
    }

    private void onPowerToggled(ToggleEvent toggleEvent, boolean checked) {
        if (toggleListener != null) {
            toggleListener.onDimmerPowerChanged(checked, featureConfig);
        }
    }

    private static void onEditClicked(DimmerEditListener l, View v) {
        if (l != null) {
            l.onEditClicked();
        }
    }

    public void disableSeekBar() {
        seekBar.setEnabled(false);
    }

    public String getDimerLabel() {
        return dimerLabel;
    }

    public DimmerConfig getFeatureConfigDimmer() {
        return featureConfig;
    }

    public PowerAttribute getFeatureConfigPower() {
        return powerConfig;
    }

    public void disableDimmer() {
        // The switch is set off only when it exists; the seek bar is disabled either way, and the
        // switch's enabled state is left as is.
        if (this.powerConfig != null) powerSwitch.setOn(false);
        disableSeekBar();

    }

    public void enableSeekBar() {
        seekBar.setEnabled(true);
    }

    /**
     * Enables the switch even when it is hidden because there is no power entry.
     */
    public void enableDimmer() {
        powerSwitch.setEnabled(true);
        enableSeekBar();

    }

    public void setupViews() {
        seekBar = findViewById(R.id.dimer_widget_Seekbar);
        powerSwitch = findViewById(R.id.dimer_widget_power_button);
        dimerLabelView = findViewById(R.id.dimer_widget_label_textView);
        editButton = findViewById(R.id.dimer_widget_dimer_edit_iv);

        if (this.powerConfig == null) {
            powerSwitch.setVisibility(GONE);
        } else {

            powerSwitch.setVisibility(VISIBLE);
            powerSwitch.setOnToggledListener(this::onPowerToggled);
        }

        // Defaults of 0 to 100 hold when the config is null or the range fails; optInt falls back
        // per key, so a range with only "max" keeps min 0.
        int max = 100;
        int min = 0;
        if (featureConfig != null) {
            try {
                dimerLabelView.setText(dimerLabel);
                JSONObject dimerConfig = featureConfig.getRange();
                min = dimerConfig.optInt("min", 0);
                max = dimerConfig.optInt("max", 100);
            } catch (JSONException e) {
                Logger.error(e.toString());
            }
        }
        // setMin exists only from API 26; on older systems a range of 10 to 90 becomes 0 to 90, as
        // only the max is applied.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            seekBar.setMin(min);
        }
        seekBar.setMax(max);


        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                long currentTime = System.currentTimeMillis();
                // Throttles drags: with the touch starting at t=0, a change at 300 ms is skipped,
                // one at 600 ms is sent and moves the mark to 600, and the next can go after 1100
                // ms.
                if (currentTime - lastUpdateTime > 500 && fromUser) {
                    // The reported value is raised to 1, but the bar itself is not moved here.
                    if (progress < 1) {
                        progress = 1;
                    }
                    if (dimmerListener != null) {
                        dimmerListener.onDimmerChanged(progress, featureConfig);

                    }

                    lastUpdateTime = currentTime;

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Resets the throttle so the first report comes at least 500 ms after the press.
                lastUpdateTime = System.currentTimeMillis();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Release always reports the final level, even just after a throttled report, so
                // the last position is never lost.
                int progress = seekBar.getProgress();

                if (progress < 1) {
                    progress = 1;
                    // The bar is moved to 1 as well, so what is shown matches what was reported.
                    seekBar.setProgress(progress);
                }
                if (dimmerListener != null) {
                    dimmerListener.onDimmerChanged(progress, featureConfig);

                }
            }
        });
    }

    public void setListeners(DimmerChangeListener dimmerListener, DimmerPowerListener toggleListener, DimmerEditListener editListener) {
        this.dimmerListener = dimmerListener;
        this.toggleListener = toggleListener;
        // The edit listener is held only by this lambda, not in a field; null makes clicks do
        // nothing.
        editButton.setOnClickListener(v -> onEditClicked(editListener, v));
    }

    public void setDimerLabel(String label) {
        this.dimerLabel = label;
        dimerLabelView.setText(label);
    }

    public void setDimerPower(boolean power) {
        powerSwitch.setOn(power);
    }

    public void setDimerProgress(int dimmer) {
        // Not user input, so the change handler reports nothing.
        seekBar.setProgress(dimmer);

    }
}
