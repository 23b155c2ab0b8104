/*
 * Shows a thermostat's current temperature in one text view. The view is filled from the host
 * activity's device on resume and again on each state event.
 */
package thermostat;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.os.Bundle;
import android.widget.TextView;

import com.galvoza.bratelor.R;
import com.galvoza.db.dbModels.DeviceState;

import org.json.JSONException;

import logging.Logger;

import app.adapter.BaseDashboardFragment;
import app.device.DeviceBaseActivity;

/**
 * Dashboard for a thermostat (type 23): shows the current temperature it reports as "ctemp".
 */
public class ThermostatDashboardFragment extends BaseDashboardFragment {

    private TextView temperatureText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_thermostat_dashboard, container, false);
        temperatureText = view.findViewById(R.id.fragment_thermostat_dashboard_temperature_tv);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        DeviceBaseActivity host = (DeviceBaseActivity) getActivity();
        // Shows the state the host already has instead of waiting for the next event; a detached
        // fragment has no activity and skips this.
        if (host != null) onEvent(host.getDevice());
    }

    @Override
    public void onEvent(DeviceState state) {
        // Events that arrive with no state, or before the view exists, are ignored.
        if (state == null || temperatureText == null) return;
        try {
            // A missing or non-numeric ctemp shows as 0 with the Celsius sign. A parse failure is
            // logged and leaves the previous text in place.
            temperatureText.setText(state.getDataJson().optInt("ctemp", 0) + " \u2103");
        } catch (JSONException e) {
            Logger.logException(e);
        }
    }
}
