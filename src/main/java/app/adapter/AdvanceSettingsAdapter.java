/*
 * Builds one row per setting and picks its control by the setting's type string: a new switch, the
 * seek bar from the row layout, or a new number field. Each bind records the key's reset default
 * in defaults and its control in views. The control's listener writes user edits into values.
 * Saved values come from the constructor's JSON, either directly or from a nested "value" object.
 * getFieldValue, getFieldView and resetField work only for keys that have been bound at least
 * once, since all three maps are filled during binding.
 */
package app.adapter;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.bratelor.R;

import app.model.AdvanceSetting;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;

public class AdvanceSettingsAdapter extends RecyclerView.Adapter<AdvanceSettingsAdapter.SettingViewHolder> {

    /**
     * May be null. Setting keys sit either at the top level or inside a "value" object, and each
     * bind picks the right level.
     */
    private final JSONObject savedValues;
    private final List<AdvanceSetting> settingFields;
    /**
     * Holds only values the user has changed: toggles as Integer 1 or 0, sliders as Integer, and
     * number fields as the String text. A key never touched gives null from getFieldValue.
     */
    private final Map<String, Object> values;
    /**
     * Holds the control from the latest bind of each key, for getFieldView and resetField.
     */
    private final Map<String, View> views;
    /**
     * Holds what resetField restores. For toggles it is the configured default, for sliders the
     * min, and for number fields the saved value if one exists, else the configured default.
     */
    private final Map<String, Object> defaults;

    /**
     * The settings list is kept by reference, so getItemCount follows any change made to it by the
     * caller.
     */
    AdvanceSettingsAdapter(List<AdvanceSetting> settingFields, JSONObject savedValues) {
        this.settingFields = settingFields;
        values = new HashMap<>();
        views = new HashMap<>();
        defaults = new HashMap<>();
        this.savedValues = savedValues;
    }

    @NonNull
    @Override
    public SettingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_advance_settings, parent, false);
        return new SettingViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final SettingViewHolder holder, int position) {
        final AdvanceSetting setting = settingFields.get(position);

        holder.label.setText(setting.getLabel());
        // Hidden on every bind and shown again only for sliders, so a recycled slider row shows no
        // bar for other types.
        holder.seekBarLayout.setVisibility(View.GONE);
        if (holder.control != null) {
            holder.container.removeView(holder.control);
            holder.control = null;
        }

        // One params object per bind; each type adds its own rules before the control is added
        // with it.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(10, 10, 10, 10);
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.CENTER_VERTICAL);

        // Unwraps saved values. With {"value":{"k":1}} the inner object is used, and with {"k":1}
        // the object is used as is. If "value" is not an object, optJSONObject gives null and no
        // saved value applies.
        JSONObject savedValues = null;
        if(this.savedValues!=null && this.savedValues.has("value")){
            savedValues = this.savedValues.optJSONObject("value");
        }else{
            savedValues = this.savedValues;
        }

        switch (setting.getType()) {
            case "field_toggle":
                Switch aSwitch = new Switch(holder.itemView.getContext());
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                // The control added on a previous bind is removed first, so a recycled holder
                // holds only one control.
                holder.container.addView(aSwitch, params);
                holder.control = aSwitch;

                // A toggle is off (0) unless the config has an int "default". A bad value is
                // logged and leaves 0.
                int defaultValue = 0;
                if (setting.getConfig().has("default")) {
                    try {
                        defaultValue = setting.getConfig().getInt("default");
                    } catch (JSONException e) {
                        Logger.logError(e.toString());
                    }
                }
                // Stored before the saved override, so resetField returns the switch to the
                // configured default, not the saved state.
                defaults.put(setting.getKey(), defaultValue);

                if(savedValues!=null && savedValues.has(setting.getKey())) {
                    defaultValue = savedValues.optInt(setting.getKey(), 0);
                }
                // Only exactly 1 counts as on; for example 2 leaves the switch unchecked.
                aSwitch.setChecked(defaultValue == 1);

                // For code "1000" the switch is enabled only when its value is 1, so an off switch
                // of that kind cannot be turned on here. Other switches keep the default enabled
                // state of a new Switch.
                if(setting.getCode().equalsIgnoreCase("1000")){
                    aSwitch.setEnabled(defaultValue!=1 ? false : true);
                }

                // Attached after setChecked, so the initial state does not fire the listener and
                // is not written into values.
                aSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
                        storeToggleValue(setting, buttonView, isChecked));

                views.put(setting.getKey(), aSwitch);

                break;

            case "field_slider":
                holder.seekBarLayout.setVisibility(View.VISIBLE);

                // min stays 0 if the config has no "min". "max" is read first, so if it is
                // missing, min is not read and setMax is skipped, leaving the bar at its current
                // max.
                int minValue = 0;
                try {
                    JSONObject conf = setting.getValues();
                    int maxValue = conf.getInt("max");
                    minValue = conf.getInt("min");
                    holder.seekBar.setMax(maxValue);
                } catch (JSONException e) {
                    Logger.log(e.toString());
                }

                // Progress is set after setMax, so a saved value up to the configured max is kept.
                if(savedValues!=null && savedValues.has(setting.getKey())){
                    try {
                        int defValue = savedValues.getInt(setting.getKey());
                        holder.seekBar.setProgress(defValue);
                    } catch (JSONException e) {
                        Logger.logError(e.toString());
                    }
                }

                // The slider's reset value is its min, not the saved progress.
                defaults.put(setting.getKey(), minValue);

                final int finalMinValue = minValue;
                // Only the release of a drag records a value, once per drag. A SeekBar starts at
                // 0, so a value below the configured min is raised to the min before storing. With
                // min 10 and release at 4, the stored value is 10 while the bar still shows 4.
                holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        int val = seekBar.getProgress();
                        if (val < finalMinValue) val = finalMinValue;
                        values.put(setting.getKey(), val);
                    }
                });
                // The seek bar belongs to the row layout, so this maps the key to the holder's own
                // bar.
                views.put(setting.getKey(), holder.seekBar);
                break;

            case "field_number":
                final EditText editText = new EditText(holder.itemView.getContext());
                editText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                editText.setTextSize(16);
                // A plain number class, so the field accepts digits without a sign or decimal
                // point.
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);

                editText.setMaxLines(1);

                int value = 0;

                // optInt falls back to 0 if "default" is not a number.
                if (setting.getConfig().has("default")) {
                    value = setting.getConfig().optInt("default", 0);
                }

                // A saved value overrides the default; if it is not an int, the error is logged
                // and the config default stays.
                if(savedValues!=null && savedValues.has(setting.getKey())) {
                    try {
                        value = savedValues.getInt(setting.getKey());
                    } catch (JSONException e) {
                        Logger.logError(e.toString());
                    }
                }

                // Set before the watcher is attached, so the starting text is not written into
                // values.
                editText.setText(String.valueOf(value));

                // Stored after the saved override, so for this type resetField restores the saved
                // value.
                defaults.put(setting.getKey(), value);

                params.addRule(RelativeLayout.ALIGN_BASELINE);
                holder.container.addView(editText, params);
                holder.control = editText;

                editText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if(s!=null && !s.toString().equals("")) {
                            // An empty field records nothing. A number too large to parse counts
                            // as out of range.
                            long value_;
                            try {
                                // Parsed as long so input beyond int range still compares
                                // correctly with the int bounds.
                                value_ = Long.parseLong(s.toString());
                            } catch (NumberFormatException e) {
                                value_ = Long.MAX_VALUE;
                            }
                            int maxValue;
                            int minValue;

                            // Bounds are read again on every change, from a nested "values" object
                            // if present, else from the top level. optInt gives 0 for a missing
                            // bound, so with no bounds only 0 passes. With
                            // {"values":{"min":1,"max":10}}, "5" is stored and "12" shows the
                            // error.
                            if (setting.getConfig().has("values")) {
                                maxValue = setting.getConfig().optJSONObject("values").optInt("max");
                                minValue = setting.getConfig().optJSONObject("values").optInt("min");
                            } else {
                                maxValue = setting.getConfig().optInt("max");
                                minValue = setting.getConfig().optInt("min");
                            }

                            // Both bounds are inclusive.
                            if (value_ <= maxValue && value_ >= minValue) {
                                editText.setError(null);
                                // Stored as text, unlike toggles and sliders, so callers of
                                // getFieldValue must handle a String here.
                                values.put(setting.getKey(), editText.getText().toString());
                            } else {
                                // An out-of-range entry leaves the last valid value in values.
                                editText.setError("Value should be between " + minValue + " and " + maxValue);
                            }
                        }
                    }
                });

                views.put(setting.getKey(), editText);
                break;
        }
    }

    @Override public int getItemCount() {
        return settingFields.size();
    }

    /**
     * 1 for checked and 0 for unchecked, the same encoding the bind reads from saved values and
     * defaults.
     */
    private void storeToggleValue(AdvanceSetting setting, CompoundButton buttonView, boolean isChecked) {
        values.put(setting.getKey(), isChecked ? 1 : 0);
    }

    /**
     * Returns null until the user changes the field with that key.
     */
    public Object getFieldValue(String key) {
        return values.get(key);
    }

    public View getFieldView(String key){
        return views.get(key);
    }

    static class SettingViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout container;
        TextView label;
        SeekBar seekBar;
        RelativeLayout seekBarLayout;
        /**
         * Set only for toggles and number fields, whose controls are added at bind time, so the
         * next bind can remove them. For sliders it stays null.
         */
        View control;

        SettingViewHolder(@NonNull View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.advance_settings_view_layout);
            label = itemView.findViewById(R.id.viewholder_advance_settings_label_textView);
            seekBar = itemView.findViewById(R.id.fragment_led_advance_setting_Seekbar);
            seekBarLayout = itemView.findViewById(R.id.fragment_led_advance_setting_seekbar_rl);
        }
    }

    /**
     * Does nothing for a key that has never been bound. setChecked fires the switch listener only
     * if the state changes. setText fires the watcher, so an in-range default is written into
     * values. setProgress does not call onStopTrackingTouch, so a slider reset leaves values
     * unchanged.
     */
    public void resetField(String key) {
        View view = views.get(key);
        Object val = defaults.get(key);
        if(val == null) {
            return;
        }

        if(view instanceof Switch){
            ((Switch) view).setChecked(val.equals(1));
        } else if (view instanceof EditText) {
            ((EditText) view).setText(val.toString());
        } else if (view instanceof  SeekBar) {
            ((SeekBar) view).setProgress(Integer.parseInt(val.toString()));
        }
    }
}
