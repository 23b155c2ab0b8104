/*
 * Shows one button per selectable mode and marks the button matching the device's current mode.
 * The constructor builds name and value pairs from the mode setting's "values" and "labels". Each
 * bind maps the button's value to its holder and redraws all bound buttons from powerState.
 * setState swaps in a new state and rebinds every row, and clicks report the button's value to the
 * listener.
 */
package app.switchboard;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import app.model.ModeSetting;
import logging.Logger;

import com.galvoza.bratelor.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThingButtonAdapter extends RecyclerView.Adapter<ThingButtonAdapter.ButtonViewHolder> {
    private final List<JSONObject> items;
    /**
     * Device state read on each bind: a "pow" of 0 disables all buttons, and otherwise "mode"
     * picks the highlighted button.
     */
    private JSONObject powerState;
    private Context context;
    private OnButtonClickListener listener;
    private Drawable activeDrawable, inactiveDrawable;
    /**
     * Maps a mode value to the holder showing it, filled in as rows are bound.
     */
    private Map<Integer, ButtonViewHolder> holders;
    public ThingButtonAdapter(Context context, ModeSetting modeSetting, JSONObject powerState){
        this.context = context;
        this.powerState = powerState;
        holders = new HashMap<>();
        items=new ArrayList<>();
        try {
            JSONObject cfg = modeSetting.getConfig();
            // Only values that have a label under their string form become buttons. For values
            // [0,1,2] with labels for "0" and "2", buttons are made for 0 and 2. A "values" entry
            // that is not an array gives no buttons, and a JSON error keeps the buttons already
            // added.
            if (cfg.has("values") && cfg.has("labels")) {
                try {
                    if (cfg.get("values") instanceof JSONArray){
                        for (int x = 0; x< cfg.getJSONArray("values").length(); x++){
                            int fString = cfg.getJSONArray("values").getInt(x);
                            if (cfg.optJSONObject("labels").has(String.valueOf(fString))) {
                                JSONObject obj = new JSONObject();
                                obj.put("name", cfg.optJSONObject("labels").getString(String.valueOf(fString)));
                                obj.put("value", fString);
                                items.add(obj);
                            }
                        }
                    }
                } catch (JSONException e) {
                        Logger.logError(e);
                }
            }
        }
        catch (JSONException e) {
            Logger.logError(e);
        }
    }

    @Override
    public void onBindViewHolder(ButtonViewHolder holder, int position) {

        JSONObject item = items.get(position);
        int value = 0;
        String name = "";
        try {
            name = item.getString("name");
            value = item.getInt("value");
        } catch (JSONException e) {
            Logger.logWarning(e);
        }
        // Looks up a string resource named "app_thing_config_" plus the label. If one exists, its
        // text replaces the raw label, which is used otherwise.
        int identifier = context.getResources().getIdentifier("app_thing_config_" + name, "string", context.getApplicationContext().getPackageName());
        holder.button.setText(name);

        if (identifier != 0){
            holder.button.setText(identifier);
        } else {
            holder.button.setText(name);
        }

        final int buttonValue = value;
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(buttonValue);
                }
            }
        });
        // Drawables are reloaded on every bind and shared by all rows for the indicators.
        activeDrawable = context.getApplicationContext().getResources().getDrawable(R.drawable.ic_state_button_indicator_on);
        inactiveDrawable = context.getApplicationContext().getResources().getDrawable(R.drawable.ic_state_button_indicator_off);
        // The holder's older value mapping is dropped first, so a reused holder is found only
        // under its new value.
        holders.values().remove(holder);
        holders.put(value, holder);

        // resetInactive, enableAll and highlightSelected loop over all mapped holders, so each
        // bind redraws every bound button and not just this one. A missing "mode" gives -1, which
        // matches no button unless -1 is a listed value.
        if (powerState.optInt("pow", 0) == 0) {
            resetInactive();
            disableAll();
        }
        else {
            int currentMode = powerState.optInt("mode", -1);
            resetInactive();
            enableAll();
            highlightSelected(currentMode);
        }
    }

    @Override
    public ButtonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_thing_dash_toggle_functions_rv, parent, false);
        return new ButtonViewHolder(v);
    }

    public static class ButtonViewHolder extends RecyclerView.ViewHolder {
        private final Button button;
        public ButtonViewHolder(View v) {
            super(v);
            button = v.findViewById(R.id.fragment_switchBoard_dashboard_thingToggle_button);
        }
    }

    public void resetInactive(){
        for (ButtonViewHolder holder: holders.values()) {
            holder.button.setCompoundDrawablesWithIntrinsicBounds(inactiveDrawable, null, null, null);
        }
    }

    /**
     * Puts the active indicator on the bound button for the value, if there is one; callers reset
     * the other buttons first.
     */
    public void highlightSelected(int value){
        ButtonViewHolder holder = holders.get(value);
        if (holder != null) {
            holder.button.setCompoundDrawablesWithIntrinsicBounds(activeDrawable, null, null, null);
        }
    }

    /**
     * Replaces the state and rebinds every row, which redraws each indicator and each enabled
     * state.
     */
    public void setState(JSONObject current){
        this.powerState = current;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public interface OnButtonClickListener {
        void onItemClick(int buttonItem);
    }

    public void setListener(OnButtonClickListener listener){
        this.listener = listener;
    }

    public void disableAll(){
        for (ButtonViewHolder holder: holders.values()) {
            holder.button.setEnabled(false);
        }
    }

    public void enableAll() {
        for (ButtonViewHolder holder: holders.values()) {
            holder.button.setEnabled(true);
        }
    }
}
