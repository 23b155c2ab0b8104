/*
 * Drives a freezer dashboard: a power toggle, voltage, current, power and power-factor readings, a
 * temperature text, and a two-column grid of other metric attributes. onCreate reads the host
 * activity's device status description to find the power attribute and the grid's metric
 * attributes. onCreateView must follow it, because the power card's visibility and the adapter's
 * list depend on those results. Live values arrive through onEvent, which reads power from the
 * settings JSON and readings from the data JSON; onResume calls it once with the host's current
 * device. togglePower sends the opposite power value through the host, and a PollingHandler, made
 * only for ThingDashboardActivity hosts, runs between onResume and onPause.
 */
package app.freezer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.GroupDashboardActivity;
import com.galvoza.bratelor.things.ui.ThingDashboardActivity;

import app.device.DeviceBaseActivity;

import app.chart.PollingHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.model.MetricAttribute;
import app.model.PowerAttribute;

import app.adapter.BaseDashboardFragment;

import app.navigation.Navigator;

import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;

public class FreezerDashboardFragment extends BaseDashboardFragment {
    private ImageView powerImage;
    private TextView powerOffText;
    private TextView temperatureText;
    private ConstraintLayout feedbackLayout;
    private TextView voltageLabel;
    private TextView voltageValueView;
    private TextView powerLabel;
    private TextView powerValueView;
    private TextView currentLabel;
    private TextView currentValueView;
    private TextView powerFactorLabel;
    private TextView powerFactorValueView;
    private ImageButton powerButton;

    /**
     * Filled in onCreate; excludes the power entry and the five keys that have dedicated views.
     */
    private List<MetricAttribute> attributeList;
    /**
     * Null when the status description has no power-type entry. In that case the power card is
     * hidden, and onEvent skips power and reading updates.
     */
    private PowerAttribute powerAttribute;
    /**
     * Set in onCreate and reassigned from getActivity() on every onEvent.
     */
    private DeviceBaseActivity host;
    private FreezerAttributesAdapter attributesAdapter;
    /**
     * Stays null unless the host is a ThingDashboardActivity, so onResume and onPause skip it for
     * other hosts.
     */
    private PollingHandler poller;

    /**
     * Reads the current power value from the host's device state and sends the opposite. A value
     * of 0 or a missing key sends 1, and any other value sends 0; e.g. {k: 2} sends {k: 0}. It is
     * registered as a listener only when powerAttribute is set, so powerAttribute is non-null
     * here.
     */
    private void togglePower(View view) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject deviceState;
            try{
                deviceState = host.getDeviceState();
            }catch (NullPointerException e ) {
                // A NullPointerException while getting the state is logged and treated as an empty
                // state, which reads as off and so sends 1.
                Logger.logException(e);
                deviceState = new JSONObject();
            }
            int pState = deviceState.optInt(powerAttribute.getKey(), 0);
            if (pState == 0) {
                jsonObject.put(powerAttribute.getKey(), 1);
            } else {
                jsonObject.put(powerAttribute.getKey(), 0);
            }

            // Only the power key is sent. The views are not changed here; they follow the next
            // state passed to onEvent.
            host.applyState(jsonObject);
        } catch (JSONException e) {
            Logger.logException(e);
        }
    }

    /**
     * Switches the panel between off and on. Off hides every reading and the temperature, shows
     * the off text and sets a flat background color. The image is made INVISIBLE rather than GONE,
     * so it keeps its layout space. On shows every reading, and onEvent then hides any reading the
     * status description lacks.
     */
    private void updatePowerState(int pState) {
        if (pState == 0) {
            powerButton.setColorFilter(ContextCompat.getColor(host, R.color.powerOffColor));
            powerOffText.setVisibility(View.VISIBLE);
            powerImage.setVisibility(View.INVISIBLE);
            temperatureText.setVisibility(View.GONE);
            voltageLabel.setVisibility(View.GONE);
            voltageValueView.setVisibility(View.GONE);
            powerLabel.setVisibility(View.GONE);
            powerValueView.setVisibility(View.GONE);
            currentLabel.setVisibility(View.GONE);
            currentValueView.setVisibility(View.GONE);
            powerFactorLabel.setVisibility(View.GONE);
            powerFactorValueView.setVisibility(View.GONE);
            feedbackLayout.setBackgroundColor(getResources().getColor(R.color.feedbackViewOff));
        } else {
            powerButton.setColorFilter(ContextCompat.getColor(host, R.color.powerOnColor));
            powerOffText.setVisibility(View.GONE);
            powerImage.setVisibility(View.VISIBLE);
            temperatureText.setVisibility(View.VISIBLE);
            voltageLabel.setVisibility(View.VISIBLE);
            voltageValueView.setVisibility(View.VISIBLE);
            powerLabel.setVisibility(View.VISIBLE);
            powerValueView.setVisibility(View.VISIBLE);
            currentLabel.setVisibility(View.VISIBLE);
            currentValueView.setVisibility(View.VISIBLE);
            powerFactorLabel.setVisibility(View.VISIBLE);
            powerFactorValueView.setVisibility(View.VISIBLE);
            feedbackLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.dashboard_feedback_view_gradient, null));
        }
    }

    @Override
    public void onPause() {
        // Stops polling before the fragment pauses; onResume starts it again.
        if (poller != null) {
            poller.stop();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Group hosts are always shown as online. Any other host is cast to
        // ThingDashboardActivity, so a different DeviceBaseActivity subclass throws
        // ClassCastException here.
        if(host instanceof GroupDashboardActivity){
            setOfflineState(true, host.getDeviceUdid());
        }else {
            setOfflineState(((ThingDashboardActivity) host).isOnline(), host.getDeviceUdid());
        }
        // Fills the views from the host's current device at once instead of waiting for the next
        // update.
        onEvent(host.getDevice());
        if (poller != null) {
            poller.start();
        }
    }

    @Override
    public void onEvent(DeviceState deviceState) {
        // An update that arrives while the fragment is detached, or with no state, is ignored.
        if (getActivity() == null) return;

        if (deviceState == null) return;

        host = (DeviceBaseActivity) getActivity();
        JSONObject deviceStateSettings;
        JSONObject deviceStateData;
        try {
            // Settings or data that are missing or cannot be parsed fall back to empty objects.
            // Power then reads as 0 (off) and readings as 0, instead of the update failing.
            deviceStateSettings = deviceState.getSettingsJson();
        } catch (JSONException | NullPointerException e) {
            deviceStateSettings = new JSONObject();
        }
        try {
            deviceStateData = deviceState.getDataJson();
        } catch (JSONException | NullPointerException e) {
            deviceStateData = new JSONObject();
        }
        // Stays true when there is no power attribute, so in that case the temperature is always
        // updated.
        boolean pState = true;
        if (powerAttribute != null) {
            int powerState = deviceStateSettings.optInt(powerAttribute.getKey(), 0);
            updatePowerState(powerState);
            if (powerState == 0) {
                pState = false;
            } else {
                // Whether a reading is shown depends on its key being in the status description.
                // Its value comes from the data JSON and defaults to 0.0 when the data lacks it.
                JSONObject normalData = host.getDeviceStatus();
                if (normalData.has("mv")) {
                    Double voltage = deviceStateData.optDouble("mv", 0.0);
                    voltageLabel.setVisibility(View.VISIBLE);
                    voltageValueView.setVisibility(View.VISIBLE);
                    // Locale.ENGLISH keeps a dot as the decimal separator; 229.6 is rounded to
                    // "230 V".
                    voltageValueView.setText(String.format(Locale.ENGLISH, "%.0f", voltage) + " V");
                } else {
                    voltageLabel.setVisibility(View.GONE);
                    voltageValueView.setVisibility(View.GONE);
                }
                if (normalData.has("mi")) {
                    Double current = deviceStateData.optDouble("mi", 0.0);
                    currentLabel.setVisibility(View.VISIBLE);
                    currentValueView.setVisibility(View.VISIBLE);
                    // One decimal: 0.456 shows as "0.5 A".
                    currentValueView.setText(String.format(Locale.ENGLISH, "%.1f", current) + " A");
                } else {
                    currentLabel.setVisibility(View.GONE);
                    currentValueView.setVisibility(View.GONE);
                }
                if (normalData.has("mp")) {
                    Double power = deviceStateData.optDouble("mp", 0.0);
                    powerLabel.setVisibility(View.VISIBLE);
                    powerValueView.setVisibility(View.VISIBLE);
                    powerValueView.setText(String.format(Locale.ENGLISH, "%.1f", power) + " W");
                } else {
                    powerLabel.setVisibility(View.GONE);
                    powerValueView.setVisibility(View.GONE);
                }
                if (normalData.has("mpf")) {
                    Double powerFactor = deviceStateData.optDouble("mpf", 0.0);
                    powerFactorLabel.setVisibility(View.VISIBLE);
                    powerFactorValueView.setVisibility(View.VISIBLE);
                    // Two decimals and no unit: 0.876 shows as "0.88".
                    powerFactorValueView.setText(String.format(Locale.ENGLISH, "%.2f", powerFactor));
                } else {
                    powerFactorLabel.setVisibility(View.GONE);
                    powerFactorValueView.setVisibility(View.GONE);
                }
            }
        }

        // Skipped when off, since the temperature view is already GONE then. optInt truncates
        // toward zero, so -18.7 shows as -18 followed by the unit sign.
        if (pState) {
            String temp = deviceStateData.optInt("ctemp", 0) + " \u2103";
            temperatureText.setText(temp);
        }

        // The grid gets the data JSON on every event, even when off, so its values refresh
        // whatever the power state.
        attributesAdapter.setAttributes(deviceStateData);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host = (DeviceBaseActivity) getActivity();
        // Without a host, attributeList stays null and nothing else is set up.
        if (host == null) return;
        JSONObject json = host.getDeviceStatus();
        // With no status description there is nothing to build, so the user is sent to the user
        // dashboard.
        if (json == null) {
            Navigator.openUserDashboard(host);
            return;
        }

        attributeList = new ArrayList<>();

        Iterator<String> keys = json.keys();

        // Each entry must be an object with a type string; an entry without one throws
        // JSONException and is skipped. A power-type entry becomes powerAttribute, and a later one
        // replaces an earlier one. Metric-type entries go to the grid unless their key matches,
        // ignoring case, one of the five keys with dedicated views. Entries of any other type are
        // dropped.
        while (keys.hasNext()) {
            String key = keys.next();

            try {
                JSONObject jsonObject = json.getJSONObject(key);
                String type = jsonObject.getString("type");

                if (type.equalsIgnoreCase("power")) {
                    powerAttribute = new PowerAttribute(key, json.getJSONObject(key));
                    continue;
                }

                // Power metrics and temperature have their own views
                if (type.equalsIgnoreCase("metric") &&
                        !key.equalsIgnoreCase("mp") &&
                        !key.equalsIgnoreCase("mpf") &&
                        !key.equalsIgnoreCase("mi") &&
                        !key.equalsIgnoreCase("mv") &&
                        !key.equalsIgnoreCase("ctemp")) {
                    attributeList.add(new MetricAttribute(key, jsonObject));
                }
            } catch (JSONException e) {
                continue;
            }
        }

        if (host instanceof ThingDashboardActivity) {
            // The poller is keyed by the udid from the host's device ref.
            poller = new PollingHandler(((ThingDashboardActivity) host).getDeviceRef().getUdid());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_freezer_dashboard, container, false);
        powerImage = view.findViewById(R.id.fragment_freezer_dashboard_imageView);
        powerOffText = view.findViewById(R.id.fragment_freezer_dashboard_PowerOff_textView);
        temperatureText = view.findViewById(R.id.fragment_freezer_dash_temperature_tv);
        feedbackLayout = view.findViewById(R.id.fragment_freezer_dashboard_feedbackLayout);
        voltageLabel = view.findViewById(R.id.fragment_freezer_voltage);
        voltageValueView = view.findViewById(R.id.fragment_freezer_voltage_value_tv);
        powerLabel = view.findViewById(R.id.fragment_freezer_power);
        powerValueView = view.findViewById(R.id.fragment_freezer_power_value_tv);
        currentLabel = view.findViewById(R.id.fragment_freezer_current);
        currentValueView = view.findViewById(R.id.fragment_freezer_current_value_tv);
        powerFactorLabel = view.findViewById(R.id.fragment_freezer_power_factor);
        powerFactorValueView = view.findViewById(R.id.fragment_freezer_power_factor_value_tv);

        CardView powerButtonLayout = view.findViewById(R.id.fragment_freezer_dashboard_powerOnOff_cardView);
        powerButton = view.findViewById(R.id.fragment_freezer_dashboard_powerOnOff);
        // With no power attribute, the whole power card is hidden and no click listener is set.
        if (powerAttribute == null) {
            powerButtonLayout.setVisibility(View.GONE);
        } else {
            LinearLayout linearLayout = view.findViewById(R.id.fragment_freezer_dashboard_btnPower_linearLayout);
            powerButtonLayout.setVisibility(View.VISIBLE);
            // Clicks are taken on the surrounding linear layout, not on the image button itself.
            linearLayout.setOnClickListener(this::togglePower);
        }

        RecyclerView recyclerView = view.findViewById(R.id.fragment_freezer_attributes_recyclerview);

        GridLayoutManager layoutManager = new GridLayoutManager(host, 2);
        recyclerView.setLayoutManager(layoutManager);
        // Starts with an empty value map, so every row shows "-" until the first onEvent.
        attributesAdapter = new FreezerAttributesAdapter(attributeList, new JSONObject());
        recyclerView.setAdapter(attributesAdapter);

        return view;
    }
}
