/*
 * Shows one button per timer feature in a RecyclerView and reports taps to a TimerListener. Each
 * bind caches its holder under the feature name, so updateIndicator can later mark a timer on or
 * off by name. Each bind also reads the current device state from the activity to set the button's
 * icon and enabled state.
 */
package app.ac.dashboard;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.bratelor.R;

import app.device.DeviceBaseActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.TimerFeatureConfig;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.content.res.ResourcesCompat;
import logging.Logger;

public class TimerAdapter extends RecyclerView.Adapter<TimerAdapter.TimerViewHolder> {

    private final List<TimerFeatureConfig> items;
    private final TimerListener listener;
    private final DeviceBaseActivity device;
    /**
     * Stored here, but bind reads device.getDeviceState() instead.
     */
    private final JSONObject config;

    public static class TimerViewHolder extends RecyclerView.ViewHolder {
        private final Button toggleButton;

        public TimerViewHolder(@NonNull View itemView) {
            super(itemView);
            toggleButton = itemView.findViewById(R.id.fragment_switchBoard_dashboard_thingToggle_button);
        }
    }

    public interface TimerListener {
        void onTimerChanged(String toggleName, String newValue);
    }

    /**
     * Keyed by feature name, not by label, and updateIndicator expects that name.
     */
    private final Map<String, TimerViewHolder> buttonsByKey;
    private final String onTimerKey="ontimer";
    private final String offTimerKey="offtimer";
    private Drawable onDrawable, offDrawable;
    public TimerAdapter(DeviceBaseActivity device, List<TimerFeatureConfig> toggleList, JSONObject deviceState, TimerListener _listener) {
        this.config=deviceState;
        this.device=device;
        this.buttonsByKey = new HashMap<>();
        this.items= toggleList;
        this.listener =_listener;
    }


    private void onItemClicked(TimerFeatureConfig itemDetails,String key,View view){
        if (listener != null) {
            // Sends the feature name as toggleName and the button's label as newValue.
            listener.onTimerChanged(itemDetails.getName(),key);
        }
    }

    @Override
    public TimerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {View view = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.fragment_thing_dash_toggle_functions_rv, parent, false);
        return new TimerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TimerViewHolder holder, int position) {
        // Read the timer's label
        TimerFeatureConfig item = items.get(position);
        String name = "";

        try {
            name=(item.getLabel());
        } catch (JSONException e) {
            Logger.logException(e);
            name = "";
        }
        // Set button text
        holder.toggleButton.setText(name);

        // Cache reference for future updates
        String itemId = name;
        // A recycled holder is removed from its previous key first, so it is never cached under
        // two features.
        buttonsByKey.values().remove(holder);
        buttonsByKey.put(item.getName(), holder);

        // Register click listeners
        holder.toggleButton.setOnClickListener(i -> onItemClicked(item,itemId,i));
        onDrawable = ResourcesCompat.getDrawable(device.getResources(), R.drawable.ic_state_button_indicator_on, null);
        offDrawable = ResourcesCompat.getDrawable(device.getResources(), R.drawable.ic_state_button_indicator_off, null);

        JSONObject deviceState = device.getDeviceState();
        // With no state or power 0, indicators are reset and setButtonsEnabled(false) is called,
        // which by its loop disables only the button keyed offtimer.
        if(deviceState==null || deviceState.optInt("pow", 0)==0) {
            resetIndicators();
            setButtonsEnabled(false);
        }
        // Without any state, this row's icon is left as it was.
        if(deviceState==null){
            return;
        }
        // Any nonzero value under the timer's own key counts as on, and a missing key gives 0,
        // which is off.
        int currentValue=deviceState.optInt(item.getName(),0);

        if(currentValue == 0) {
            // off state
            holder.toggleButton.setCompoundDrawablesWithIntrinsicBounds(offDrawable, null, null, null);
        } else {
            // timer is on - highlight the corresponding button
            holder.toggleButton.setCompoundDrawablesWithIntrinsicBounds(onDrawable, null, null, null);
        }
        // setButtonsEnabled(true) disables every cached button, so a "clean" value of 1 leaves all
        // timers disabled.
        if(deviceState.optInt("clean", 0)==1){
            setButtonsEnabled(true);
        }
    }

    public void resetIndicators() {
        for (TimerViewHolder holder : buttonsByKey.values()) {
            holder.toggleButton.setCompoundDrawablesWithIntrinsicBounds(offDrawable, null, null, null);
        }
    }

    public void updateIndicator(String feature,int value) {
        TimerViewHolder holder = buttonsByKey.get(feature);
        if (holder != null) {
            // A feature that has not been bound has no holder and is ignored.
            if(value==0){
                holder.toggleButton.setCompoundDrawablesWithIntrinsicBounds(offDrawable, null, null, null);
            }else {
                holder.toggleButton.setCompoundDrawablesWithIntrinsicBounds(onDrawable, null, null, null);
            }
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // Disables every button when the flag is true, otherwise only the off-timer button
    public void setButtonsEnabled(boolean enable) {
        for(Map.Entry<String, TimerViewHolder> entry : buttonsByKey.entrySet()){
            if(!enable && !entry.getKey().equalsIgnoreCase("offtimer")){
                continue;
            }

            entry.getValue().toggleButton.setEnabled(false);
        }
    }
    public void enableAll() {
        for (TimerViewHolder holder : buttonsByKey.values()) {
            holder.toggleButton.setEnabled(true);
        }
    }
}
