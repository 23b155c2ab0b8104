/*
 * Builds a fan control from the "config" object of the fan JSON, sorting each entry by its type
 * (power, fanSpeed, mode, timer, toggle) into a typed config; setupViews then shows only the
 * sections that have a config. Modes use a ThingButtonAdapter grid, toggles a FunctionAdapter
 * list, the timer either a label grid or an icon depending on a "labels" key, and speed a seek bar
 * held at or above a minimum. turnOn, turnOff and the enable/disable calls switch all present
 * sections together, while setters push device state in and setListeners wires callbacks after
 * construction. Adapters exist only for sections that are present, so each access is guarded by
 * the same check used to create it.
 */
package app.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dashboard.fan2.FunctionAdapter;
import app.model.FanSpeedCapability;
import app.model.FeatureConfig;
import app.model.ModeSetting;
import app.model.PowerAttribute;
import app.model.TimerFeatureConfig;
import app.model.ToggleFeatureConfig;
import app.switchboard.ThingButtonAdapter;
import app.switchboard.ThingLabelAdapter;

import toggle.ToggleEvent;

import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.features.toggleswitch.GalvozaSwitch;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;

public class FanWidget extends RelativeLayout {


    private SeekBar speedSeekBar;
    private GalvozaSwitch powerSwitch;
    private ThingButtonAdapter modesAdapter;
    private ThingLabelAdapter timerAdapter;
    private ImageView editButton;
    private PowerAttribute powerConfig;
    private FanSpeedCapability fanSpeedConfig;
    private ModeSetting modeConfig;
    private TimerFeatureConfig timerConfig;
    /**
     * Created only once a "config" object is found; with no "config" the constructor returns
     * before inflating, and this list, the views and every config stay null.
     */
    private List<ToggleFeatureConfig> toggleConfigs;
    private FanPowerListener powerListener;
    private FanSpeedListener speedListener;
    private FunctionAdapter functionsAdapter;
    /**
     * setupViews runs in the constructor before any listener is set, so the functions adapter is
     * built with null here; setListeners passes the real one later.
     */
    private FunctionAdapter.FunctionListener functionsListener;
    private TextView fanLabelView;
    private String fanLabel;
    private final String fanKey;
    private final Context context;
    /**
     * Initial device state handed to the functions and timer-label adapters.
     */
    private JSONObject state;
    private FanEditListener editListener;
    private ImageView timerIcon;
    private FanTimerEditListener timerEditListener;


    public FanWidget(Context context, JSONObject fanJson, JSONObject state, String fanLabel) {
        super(context);

        this.context = context;
        this.state = state;
        this.fanLabel = fanLabel;
        // optString gives an empty string when "name" is absent.
        this.fanKey = fanJson.optString("name");
        JSONObject fanConfig = fanJson.optJSONObject("config");
        if (fanConfig == null) {
            return;
        }
        View.inflate(context, R.layout.fan_widget, this);
        Iterator<String> keysIterator = fanConfig.keys();
        toggleConfigs = new ArrayList<ToggleFeatureConfig>();
        while (keysIterator.hasNext()) {
            String k = keysIterator.next();

            try {
                // Each entry is parsed once to read its type, compared case-insensitively; unknown
                // types are ignored, and a later power, speed, mode or timer entry replaces an
                // earlier one, while toggles pile up in the list.
                FeatureConfig mConfig = new FeatureConfig(k, fanConfig.getJSONObject(k));
                if (mConfig.getType().equalsIgnoreCase("power")) {
                    this.powerConfig = new PowerAttribute(k, fanConfig.getJSONObject(k));
                } else if (mConfig.getType().equalsIgnoreCase("fanSpeed")) {
                    this.fanSpeedConfig = new FanSpeedCapability(k, fanConfig.getJSONObject(k));
                } else if (mConfig.getType().equalsIgnoreCase("mode")) {
                    this.modeConfig = new ModeSetting(k, fanConfig.getJSONObject(k));
                } else if (mConfig.getType().equalsIgnoreCase("timer")) {
                    this.timerConfig = new TimerFeatureConfig(k, fanConfig.getJSONObject(k));
                } else if (mConfig.getType().equalsIgnoreCase("toggle")) {
                    this.toggleConfigs.add(new ToggleFeatureConfig(k, fanConfig.getJSONObject(k)));
                }
            } catch (JSONException e) {
                // A bad entry is logged and skipped; the others are still processed.
                Logger.logException(e);
            }

        }
        setupViews();
    }

    private void onPowerToggled(ToggleEvent toggleEvent, boolean checked) {
        if (powerListener != null) {
            powerListener.onPowerChanged(checked);
        }
    }

    private void onTimerClicked(View v) {
        if (timerEditListener != null) {
            timerEditListener.onTimerEditClicked();
        }
    }

    private static void onEditClicked(FanEditListener l, View v) {
        l.onEditClicked();
    }

    /**
     * Only present sections are touched and the power switch is left alone; in icon timer mode the
     * icon is both disabled and greyed, in labels mode the chips are disabled.
     */
    public void disableControls() {
        if (modeConfig != null) {
            modesAdapter.disableAll();

        }
        if (timerConfig != null) {
            try {
                if (timerConfig.getData().has("labels")) {
                    timerAdapter.disableAll();
                } else {
                    timerIcon.setEnabled(false);
                    timerIcon.setColorFilter(getResources().getColor(R.color.disabled_timer_color));
                }
            } catch (JSONException e) {
                Logger.logException(e);
            }

        }

        if (fanSpeedConfig != null) {
            speedSeekBar.setEnabled(false);
        }

        if (toggleConfigs.size() > 0) {
            functionsAdapter.disableAll();
        }
    }

    /**
     * Sets the switch off, then disables the other controls.
     */
    public void turnOff() {
        powerSwitch.setOn(false);
        disableControls();

    }

    /**
     * Mirror of disableControls, but the timer icon's colour is not restored here; setTimer sets
     * it.
     */
    public void enableControls() {
        if (fanSpeedConfig != null) {
            speedSeekBar.setEnabled(true);
        }

        if (modeConfig != null) {
            modesAdapter.enableAll();
        }

        if (timerConfig != null) {
            try {
                if (timerConfig.getData().has("labels")) {
                    timerAdapter.enableAll();
                } else {
                    timerIcon.setEnabled(true);
                }
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }

        if (toggleConfigs.size() > 0) {
            functionsAdapter.enableAll();
        }

    }

    public String getFanKey() {
        return fanKey;
    }

    public String getFanLabel() {
        return fanLabel;
    }

    public PowerAttribute getFeatureConfigFanPower() {
        return powerConfig;
    }

    public FanSpeedCapability getFeatureConfigFanSpeed() {
        return fanSpeedConfig;
    }

    public ModeSetting getFeatureConfigMode() {
        return modeConfig;
    }

    public TimerFeatureConfig getTimerFeatureConfig() {
        return timerConfig;
    }

    public List<ToggleFeatureConfig> getToggleConfig() {
        return toggleConfigs;
    }

    /**
     * Enables the switch without setting it on, then re-enables all present sections.
     */
    public void turnOn() {
        powerSwitch.setEnabled(true);
        enableControls();
    }

    public void setupViews() {
        powerSwitch = findViewById(R.id.fan_widget_fan_power_button);

        RelativeLayout speedBarLayout = findViewById(R.id.fan_widget_speed_bar_RL);
        speedSeekBar = findViewById(R.id.fan_widget_fan_speed_Seekbar);
        LinearLayout modeLayout = findViewById(R.id.fan_widget_fanModes_linearLayout);
        RecyclerView modesRecycler = findViewById(R.id.fan_widget_modes_recyclerView);
        LinearLayout timerLayout = findViewById(R.id.fan_widget_thingSchedule_layout);
        editButton = findViewById(R.id.fan_widget_fan_edit_iv);
        fanLabelView = findViewById(R.id.fan_widget_fan_label_textView);
        // Shows the label passed to the constructor.
        fanLabelView.setText(this.getFanLabel());
        RecyclerView timerRecycler = findViewById(R.id.fan_widget_Timer_recyclerView);

        TextView minFanSpeedView = findViewById(R.id.fan_widget_min_fan_speed);
        TextView maxFanSpeedView = findViewById(R.id.fan_widget_max_fan_speed);
        timerIcon = findViewById(R.id.viewholder_switches_schedule_timer_icon_imageView);



        if (modeConfig != null) {
            modeLayout.setVisibility(VISIBLE);
            // Starts with empty state, so no mode is selected until setMode is called.
            modesAdapter = new ThingButtonAdapter(context, modeConfig, new JSONObject());
            modesRecycler.setLayoutManager(new GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false));
            modesRecycler.setAdapter(modesAdapter);


        } else {
            modeLayout.setVisibility(GONE);
        }

        LinearLayout functionsLayout = findViewById(R.id.fan_widget_functions_linearLayout);

        if (toggleConfigs.size() == 0) {
            functionsLayout.setVisibility(GONE);
        } else {
            functionsLayout.setVisibility(VISIBLE);
            // When called from the constructor, functionsListener is still null at this point.
            functionsAdapter = new FunctionAdapter(context, toggleConfigs, state, functionsListener);
            RecyclerView functionsRecycler = findViewById(R.id.fan_widget_functions_recyclerView);
            functionsRecycler.setLayoutManager(new GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false));
            functionsRecycler.setAdapter(functionsAdapter);
        }


        // Labels mode shows the chip grid; icon mode shows only the icon and leaves the grid
        // layout as the layout defines it.
        if (timerConfig != null) {
            try {
                if (timerConfig.getData().has("labels")) {
                    timerLayout.setVisibility(VISIBLE);
                    timerAdapter = new ThingLabelAdapter(context, timerConfig, state);
                    timerRecycler.setLayoutManager(new GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false));
                    timerRecycler.setAdapter(timerAdapter);

                } else {
                    timerIcon.setVisibility(VISIBLE);

                }
            } catch (JSONException e) {
                Logger.logException(e);
            }

        } else {
            timerLayout.setVisibility(GONE);
            timerIcon.setVisibility(GONE);

        }

        // Stays 0 when there is no speed config, so the clamp below never acts.
        int minSpeedLimit=0;
        if (fanSpeedConfig != null) {
            speedBarLayout.setVisibility(VISIBLE);
            try {
                JSONObject speedCap = fanSpeedConfig.getData();
                // Defaults to a range of 1 to 5; the lower end shows a text resource rather than
                // the number, and only the max is set on the bar, which starts at 0.
                int maxSpeed = speedCap.optInt("max", 5);
                minSpeedLimit = speedCap.optInt("min", 1);
                maxFanSpeedView.setText(String.valueOf(maxSpeed));
                minFanSpeedView.setText(context.getString(R.string.fan_widget_intensity_min_tv));
                speedSeekBar.setMax(maxSpeed);

            } catch (JSONException e) {
                Logger.logException(e);
            }

        } else {
            speedBarLayout.setVisibility(GONE);
        }

        if (powerConfig == null) {
            powerSwitch.setVisibility(GONE);
        } else {
            powerSwitch.setVisibility(VISIBLE);
        }

        // Copied into a final local so the anonymous listener can use it.
        int finalMinSpeedLimit = minSpeedLimit;
        speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Any progress below the minimum, user or programmatic, is pushed back up, e.g.
                // with min 1 a drag to 0 snaps to 1; the resulting callback carries 1 and passes.
                if (progress<finalMinSpeedLimit) {
                    seekBar.setProgress(finalMinSpeedLimit);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Speed is reported only on release, not during a drag, clamped again to the
                // minimum.
                int progress = seekBar.getProgress();

                if (progress<finalMinSpeedLimit) {
                    progress = finalMinSpeedLimit;
                }
                if (speedListener != null) {
                    speedListener.onSpeedChanged(progress);
                }
            }
        });

        // Attached even when the switch is hidden; toggles are forwarded only once setListeners
        // gives a power listener.
        powerSwitch.setOnToggledListener(this::onPowerToggled);
        // Always attached, but clicks are forwarded only when timerEditListener is set, which
        // setListeners does only in icon timer mode.
        timerIcon.setOnClickListener(this::onTimerClicked);

    }

    /**
     * Call after construction; each adapter listener is handed on only when its section exists, so
     * listeners for absent sections are ignored.
     */
    public void setListeners(FanSpeedListener speedListener,
                             FanPowerListener powerListener,
                             FunctionAdapter.FunctionListener functionsListener,
                             ThingLabelAdapter.OnLabelClickListener labelClickLister,
                             ThingButtonAdapter.OnButtonClickListener btnClickLister,
                             FanTimerEditListener timerListener,
                             FanEditListener editListener) {
        this.speedListener = speedListener;
        this.powerListener = powerListener;
        this.functionsListener = functionsListener;
        this.editListener = editListener;

        if (timerConfig != null) {
            try {
                if (timerConfig.getData().has("labels")) {
                    timerAdapter.setListener(labelClickLister);
                }
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }
        if (modeConfig != null) {
            modesAdapter.setListener(btnClickLister);
        }

        // The edit listener is held only by this lambda.
        editButton.setOnClickListener(v -> onEditClicked(editListener, v));
        if (timerConfig != null) {
            try {
                if (!timerConfig.getData().has("labels")) {
                    // In labels mode the timer edit listener is not kept, so icon clicks report
                    // nothing.
                    this.timerEditListener = timerListener;
                }
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }

        if (toggleConfigs.size() > 0) {
            // Replaces the null listener the adapter was built with in setupViews.
            functionsAdapter.setFunctionListener(functionsListener);
        }

    }

    public void setFanLabel(String fanLabel) {
        this.fanLabel = fanLabel;
        fanLabelView.setText(fanLabel);
    }

    public void setFanPower(boolean power) {
        powerSwitch.setOn(power);
    }

    public void setMode(JSONObject modeObject) {
        // Ignored when the fan has no mode entry.
        if (modeConfig != null) {
            modesAdapter.setState(modeObject);
        }
    }

    public void setSpeed(int speed) {
        // Passes through the seek bar handler, so a value below the minimum is raised to it.
        speedSeekBar.setProgress(speed);
    }

    /**
     * Labels mode highlights the matching chip; icon mode only recolours the icon, greyed for 0
     * and accent otherwise, with no time text.
     */
    public void setTimer(int timer) {
        // Labels
        if (timerConfig != null) {
            try {
                if (timerConfig.getData().has("labels")) {
                    timerAdapter.highlightSelected(timer);
                } else {
                    if (timer == 0) {
                        timerIcon.setColorFilter(getResources().getColor(R.color.disabled_timer_color));
                    } else {
                        timerIcon.setColorFilter(getResources().getColor(R.color.colorAccent));
                    }
                }
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }
    }

    public void setToggleFunctionsState(JSONObject state) {
        // Needs at least one toggle entry, since the functions adapter exists only then.
        functionsAdapter.setStatus(state);
    }

    public interface FanSpeedListener {
        void onSpeedChanged(int value);
    }

    public interface FanPowerListener {
        void onPowerChanged(boolean value);
    }

    public interface FanEditListener {
        void onEditClicked();
    }

    public interface FanTimerEditListener {
        void onTimerEditClicked();
    }


}
