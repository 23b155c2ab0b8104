/*
 * Door-sensor dashboard that shows whether the door is open and how much battery is left, using
 * the device's JSON state. onCreate casts the host to DeviceBaseActivity and gathers the device
 * status entries whose type is "metric". onCreateView binds the four views, and onEvent reads the
 * "value" object to set icons, texts and battery tint. The fragment lifecycle runs onCreate, then
 * onCreateView, then onStart, so the views exist before onStart first calls onEvent.
 */
package doorsensor;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.bratelor.R;

import app.adapter.BaseDashboardFragment;
import app.device.DeviceBaseActivity;
import app.model.FeatureConfig;
import app.model.MetricAttribute;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UnsupportedWifiTypeA extends BaseDashboardFragment {

    private static final String TAG = UnsupportedWifiTypeA.class.getSimpleName();

    private DeviceBaseActivity activity;

    private TextView doorStatusText;
    private TextView batteryStatusText;
    private ImageView batteryIcon;
    private ImageView doorIcon;

    private MetricAttribute lastThing;
    private List<MetricAttribute> thingList;

    @Override
    public void onStart() {
        super.onStart();
        // Draws the device's current state as soon as the fragment starts, before any later event
        // arrives.
        onEvent(activity.getDevice());
    }

    @Override
    public void onEvent(DeviceState device) {
        if (device == null) return;

        try {
            // never runs; keeps the JSONException handler below valid for the compiler
            if (false) {
                throw (JSONException) null;
            }
            JSONObject deviceState = device.getDataJson();
            // A missing state or an empty "value" object returns early and leaves the views as
            // they were.
            if (deviceState == null) return;

            JSONObject deviceValue = deviceState.optJSONObject("value");
            if (deviceValue == null || deviceValue.length() == 0) return;

            // optInt falls back to 0, so a missing "door" key shows the closed lock; any non-zero
            // value shows open.
            int doorState = deviceValue.optInt("door", 0);
            if (doorState == 0) {
                doorIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_door_lock_closed, null));
                doorStatusText.setText(R.string.fragment_door_closed_tv);
            } else {
                doorIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_door_lock_open, null));
                doorStatusText.setText(R.string.fragment_door_open_tv);
            }

            // Battery 0, or a missing key, is critical and tinted red, 1 is low and yellow, and
            // every other number (2, 100, -1) is good and green.
            int batteryLevel = deviceValue.optInt("battery", 0);
            if (batteryLevel == 0) {
                batteryIcon.setColorFilter(ContextCompat.getColor(activity, R.color.red), PorterDuff.Mode.SRC_ATOP);
                batteryStatusText.setText(R.string.fragment_door_battery_status_critical_tv);
            } else if (batteryLevel == 1) {
                batteryStatusText.setText(R.string.fragment_door_battery_status_low_tv);
                batteryIcon.setColorFilter(ContextCompat.getColor(activity, R.color.yellow), PorterDuff.Mode.SRC_ATOP);
            } else {
                batteryStatusText.setText(R.string.fragment_door_battery_status_good_tv);
                batteryIcon.setColorFilter(ContextCompat.getColor(activity, R.color.green), PorterDuff.Mode.SRC_ATOP);
            }
        } catch (JSONException e) {
            Log.d(TAG, e.toString());
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Throws ClassCastException under another host; a detached fragment gets null and skips
        // collecting metrics.
        activity = (DeviceBaseActivity) getActivity();
        if (activity == null) return;

        thingList = new ArrayList<>();
        JSONObject deviceStatus = activity.getDeviceStatus();
        if (deviceStatus != null) {
            Iterator<String> iterator = deviceStatus.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();

                try {
                    // getJSONObject throws JSONException when the entry isn't an object; catching
                    // it per key lets the loop go on with the remaining keys.
                    FeatureConfig featureConfig = new FeatureConfig(key, deviceStatus.getJSONObject(key));
                    boolean isMetricType = featureConfig.getType().equals("metric");
                    if (isMetricType) {
                        // lastThing always holds the most recently added metric attribute.
                        lastThing = new MetricAttribute(key, deviceStatus.getJSONObject(key));
                        thingList.add(lastThing);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                }

                // This sits inside the loop, so the list is logged once per key as it grows.
                Log.d(TAG, "thing config is" + thingList.toString());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Only looks up and stores the views; their content is filled in later by onEvent.
        View inflate = layoutInflater.inflate(R.layout.fragment_door, viewGroup, false);
        doorStatusText = inflate.findViewById(R.id.fragment_door_sensor_status);
        batteryStatusText = inflate.findViewById(R.id.fragment_battery_dashboard_Show_status);
        batteryIcon = inflate.findViewById(R.id.fragment_battery_dashboard_batteryIndicator);
        doorIcon = inflate.findViewById(R.id.fragment_door_sensor_dashboard_imageView);
        return inflate;
    }
}
