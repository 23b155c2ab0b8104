/*
 * Shows an inverter's live state on a device dashboard: a state line, a load percentage and a grid
 * of attributes. onCreate keeps the host activity, and onCreateView builds the views and an
 * attribute adapter from the host's device status JSON. onResume sets the offline overlay and
 * replays the host's current device through onEvent. Each event parses the device's raw serial
 * string. It then updates the state line and load text and hands the parsed status to the adapter.
 */
package app.inverter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BaseDashboardFragment;
import app.device.DeviceBaseActivity;

import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.GroupDashboardActivity;
import com.galvoza.bratelor.things.ui.ThingDashboardActivity;

import java.text.ParseException;

import logging.Logger;

public class InverterDashboardFragment extends BaseDashboardFragment
{
    private TextView                   stateView;
    private TextView                   loadView;
    private DeviceBaseActivity         activity;
    private InverterStatus             status;
    private InverterAttributesAdapter  adapter;

    @Override
    public void onResume() {
        super.onResume();

        // Group dashboards never show the offline overlay. Any other host must be a
        // ThingDashboardActivity, or the cast throws.
        if (this.activity instanceof GroupDashboardActivity) {
            setOfflineState(true, this.activity.getDeviceUdid());
        }
        else {
            ThingDashboardActivity thingDashboard = (ThingDashboardActivity) this.activity;
            setOfflineState(!thingDashboard.isOffline(), this.activity.getDeviceUdid());
        }

        DeviceState device = this.activity.getDevice();
        onEvent(device);
    }

    @Override
    public void onEvent(DeviceState deviceState)
    {
        // A detached fragment has no host and no resources to read strings from, so the event is
        // dropped.
        if (getActivity() == null) return;

        if (deviceState == null) return;

        // Parsing can fail in three ways, and each keeps the previously shown values by returning
        // early. A short string overruns substring, non-hex text fails Integer.parseInt, and a
        // header, footer or checksum mismatch throws ParseException.
        try {
            this.status = new ParsedInverterStatus(deviceState.getRaw());
        } catch (ParseException e) {
            Logger.logError("Unable to parse raw string. Error = %s", e.getMessage());
            return;
        } catch (IndexOutOfBoundsException e) {
            Logger.logError("Full hex string not coming for device");
            return;
        } catch (NumberFormatException e) {
            Logger.logError("Unable to parse raw string. Error = %s", e.getMessage());
            return;
        }

        // Refreshes the host reference from the current activity.
        this.activity = (DeviceBaseActivity) getActivity();

        // Backup takes precedence: a status reporting both backup and mains shows the backup text.
        if (this.status.isOnBackup()) {
            stateView.setText(R.string.fragment_inverter_dash_on_backup_txt);
        }
        else if (this.status.isMainsConnected()) {
            stateView.setText(R.string.fragment_inverter_dash_on_mains_txt);
        }
        else {
            stateView.setText(R.string.fragment_inverter_dash_mains_battery_na_txt);
        }

        // Relies on onCreateView having set stateView, loadView and adapter. The load is already a
        // whole number capped at 100, so the int cast drops only the ".0".
        this.loadView.setText(getString(R.string.fragment_inverter_dash_load_percent_txt, (int) this.status.getLoadPercent()));
        this.adapter.setStatus(this.status);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here, before onCreateView uses it for the layout manager and the adapter data.
        this.activity = (DeviceBaseActivity)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inverter_dashboard, container, false);
        this.stateView = view.findViewById(R.id.fragment_inverter_dashboard_inverter_state_tv);
        this.loadView = view.findViewById(R.id.fragment_inverter_dashboard_load_tv);
        RecyclerView rv = view.findViewById(R.id.fragment_inverter_attributes_recyclerview);
        // Two attribute cells per row. The host's device status JSON decides which attributes get
        // cells.
        GridLayoutManager layoutManager = new GridLayoutManager(this.activity, 2);
        rv.setLayoutManager(layoutManager);
        this.adapter = new InverterAttributesAdapter(this.activity.getDeviceStatus());
        rv.setAdapter(this.adapter);
        return view;
    }
}
