/*
 * Shows one battery status line, refreshed from the host activity's device each time the fragment
 * starts and again on every device event. Whenever an event carries nothing usable, the text keeps
 * its last value.
 */
package wifitypeb;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvoza.bratelor.R;
import com.galvoza.db.dbModels.DeviceState;

import org.json.JSONException;
import org.json.JSONObject;

import app.adapter.BaseDashboardFragment;
import app.device.DeviceBaseActivity;

/**
 * Dashboard for the second battery device without Wi-Fi direct (type 25), beside the door
 * sensor's UnsupportedWifiTypeA: it shows the battery level code from the device JSON's "value"
 * object, 0 critical, 1 low, anything else good.
 */
public class UnsupportedWifiTypeB extends BaseDashboardFragment {

    private TextView batteryStatusText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_unsupported_wifi_type_b, container, false);
        batteryStatusText = view.findViewById(R.id.fragment_unsupported_wifi_type_b_battery_tv);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        DeviceBaseActivity host = (DeviceBaseActivity) getActivity();
        // A detached fragment has no activity, so it waits for the next event instead.
        if (host != null) onEvent(host.getDevice());
    }

    @Override
    public void onEvent(DeviceState device) {
        if (device == null || batteryStatusText == null) return;
        JSONObject value;
        try {
            value = device.getDataJson().optJSONObject("value");
        } catch (JSONException e) {
            // A data JSON that fails to parse leaves the text unchanged and is not logged.
            return;
        }
        // An absent or empty value object is skipped rather than read as critical.
        if (value == null || value.length() == 0) return;
        // A missing or non-numeric battery defaults to 0, so {"battery":"x"} shows critical while
        // {"battery":2} shows good. The door sensor's strings are reused here.
        int batteryLevel = value.optInt("battery", 0);
        batteryStatusText.setText(batteryLevel == 0 ? R.string.fragment_door_battery_status_critical_tv
                : batteryLevel == 1 ? R.string.fragment_door_battery_status_low_tv
                : R.string.fragment_door_battery_status_good_tv);
    }
}
