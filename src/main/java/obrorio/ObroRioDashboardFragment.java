/*
 * Builds a water purifier dashboard from the host activity's device status and keeps it in step
 * with device state events. onCreate sorts the status entries into a power attribute, a list of
 * metric attributes and a filter component array. onCreateView hides the power box or the filter
 * section when those are absent and attaches the two adapters with empty values. Each onEvent call
 * pushes the latest settings and data into the power controls, the tdsout reading and both
 * adapters; onResume fires it once directly before starting the polling timer that onDestroyView
 * stops. Tapping the power box sends the opposite of the stored power value back through the host.
 */
package obrorio;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.BaseDashboardFragment;
import app.chart.PollingHandler;
import app.device.DeviceBaseActivity;
import app.model.MetricAttribute;
import app.model.PowerAttribute;
import app.navigation.Navigator;
import logging.Logger;

import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.GroupDashboardActivity;
import com.galvoza.bratelor.things.ui.ThingDashboardActivity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment to display Water Purifier
 */

public class ObroRioDashboardFragment extends BaseDashboardFragment {

    private DeviceBaseActivity dashboardHost;
    /**
     * Null when the status has no entry of type power; the power box and its click listener then
     * never appear.
     */
    private PowerAttribute powerConfig;
    private List<MetricAttribute> metrics = new ArrayList<>();
    private JSONArray filtersConfig;
    /**
     * Only created for a ThingDashboardActivity host with at least one metric, so every use checks
     * for null.
     */
    private PollingHandler refreshTimer;
    /**
     * Stays null when no filters are configured, which onEvent checks before updating it.
     */
    private FilterAdapter filterAdapter;
    private AttributeAdapter attributeAdapter;
    private ImageView imageView;
    private TextView powerOffText;
    private ImageButton powerButton;
    private TextView showTimeText;
    private TextView valueLabel;
    private RelativeLayout feedbackLayout;
    /**
     * The dialog last built by showUcRoDialog, kept so a later call or the OK button can dismiss
     * it.
     */
    private Dialog errorDialog;

    public ObroRioDashboardFragment() {
        //Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a host activity no model is built, so the fields keep their defaults for the rest
        // of the lifecycle.
        dashboardHost = (DeviceBaseActivity) getActivity();
        if (dashboardHost == null) {
            return;
        }

        JSONObject config = dashboardHost.getDeviceStatus();
        // A missing status logs a warning, calls Navigator.openUserDashboard and builds nothing.
        if (config == null) {
            Logger.warn("No Config defined. UI cannot be generated");
            Navigator.openUserDashboard(dashboardHost);
            return;
        }

        // Extract metrics
        metrics = new ArrayList<>();
        JSONObject data;
        // Each top-level entry whose value is an object with a type is sorted by that type, and
        // other types are ignored. Entries that are not objects or lack a type throw JSONException
        // and are skipped. With several power entries, the last one read wins.
        Iterator<String> iterator = config.keys();
        while (iterator.hasNext()) {
            final String key = iterator.next();
            try {
                data = config.getJSONObject(key);
                final String type = data.getString("type");
                if (type.equalsIgnoreCase("power")) {
                    powerConfig = new PowerAttribute(key, config.getJSONObject(key));
                } else if (type.equalsIgnoreCase("metric")) {
                    // tdsout is kept out of the attribute grid because onEvent shows it on its own
                    // in showTimeText.
                    if (!key.equalsIgnoreCase("tdsout")) {
                        metrics.add(new MetricAttribute(key, data));
                    }
                }
            } catch (JSONException ignored) {

            }
        }

        // Extract filters
        filtersConfig = config.optJSONArray("components");

        // PollingHandler gets the thing's udid and 60000. A host of another type, or one with no
        // metrics, never polls.
        if (dashboardHost instanceof ThingDashboardActivity) {
            if (!metrics.isEmpty()) {
                // Start Timer only if metrics present
                refreshTimer = new PollingHandler(((ThingDashboardActivity) dashboardHost).getThing().getUdid(), 60000);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_water_purifier_dashboard, container, false);

        imageView = view.findViewById(R.id.fragment_obroRio_dashboard_imageView);
        powerOffText = view.findViewById(R.id.fragment_obroRio_dashboard_powerOff_textView);
        powerButton = view.findViewById(R.id.fragment_obroRio_dashboard_powerOnOff);
        feedbackLayout = view.findViewById(R.id.fragment_obroRio_dashboard_feedbackLayout);
        showTimeText = view.findViewById(R.id.fragment_obroRio_dashboard_showTime_textView);
        valueLabel = view.findViewById(R.id.fragment_obroRio_dashboard_value_label);

        // Handle Power (Hide box if there is no power value)
        CardView powerButtonBox = view.findViewById(R.id.fragment_obroRio_dashboard_powerOnOff_cardView);
        // Click handling is attached to the inner layout only when a power attribute exists, so
        // togglePower can rely on powerConfig being set.
        if (powerConfig == null) {
            powerButtonBox.setVisibility(View.GONE);
        } else {
            LinearLayout powerButtonLayout = view.findViewById(R.id.fragment_obroRio_dashboard_PowerButton_linearLayout);
            powerButtonBox.setVisibility(View.VISIBLE);
            powerButtonLayout.setOnClickListener(this::togglePower);
        }

        // Set Attributes
        RecyclerView attributeRecyclerView = view.findViewById(R.id.fragment_water_purifier_attributes_recyclerview);
        attributeRecyclerView.setLayoutManager(new GridLayoutManager(dashboardHost, 2));
        // Starting from an empty value object, every attribute shows "-" until the first onEvent
        // supplies data.
        attributeAdapter = new AttributeAdapter(metrics, new JSONObject());
        attributeRecyclerView.setAdapter(attributeAdapter);

        // Set Filters
        LinearLayout filterLabel = view.findViewById(R.id.fragment_water_purifier_filters_linearlayout);
        RecyclerView filterRecyclerView = view.findViewById(R.id.fragment_water_purifier_filter_recyclerview);

        if (filtersConfig == null || filtersConfig.length() == 0) {
            filterLabel.setVisibility(View.GONE);
            filterRecyclerView.setVisibility(View.GONE);
        } else {
            filterLabel.setVisibility(View.VISIBLE);
            filterRecyclerView.setVisibility(View.VISIBLE);
            filterRecyclerView.setLayoutManager(new GridLayoutManager(dashboardHost, 2));
            // Filters also start empty: until data arrives, each gauge is computed from a reading
            // of 0.
            filterAdapter = new FilterAdapter(filtersConfig, new JSONObject());
            filterRecyclerView.setAdapter(filterAdapter);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Group hosts are always shown as online. Any other host is cast to ThingDashboardActivity
        // and must be one, or the cast throws ClassCastException.
        if (dashboardHost instanceof GroupDashboardActivity) {
            setOfflineState(true, dashboardHost.getDeviceUdid());
        } else {
            setOfflineState(((ThingDashboardActivity) dashboardHost).isOnline(), dashboardHost.getDeviceUdid());
            // The UC RO notice is shown on every resume while the thing's udid occurs within this
            // fixed comma-separated string; the test is a plain substring match.
            if ("5640250007224320,5725896654716928,5755434486988800,5758670845509632".contains(((ThingDashboardActivity) dashboardHost).getThing().getUdid())) {
                Logger.info("This is a UC RO");
                showUcRoDialog();
            }
        }

        // Renders the host's current device state right away instead of waiting for the first poll
        // or event.
        onEvent(dashboardHost.getDevice());

        // Follow up refresh
        if (refreshTimer != null) {
            refreshTimer.start();
        }
    }

    @Override
    public void onDestroyView() {
        if (refreshTimer != null) {
            refreshTimer.stop();
        }
        super.onDestroyView();
    }

    @Override
    public void onEvent(DeviceState settings) {
        // Events that arrive while the fragment has no activity, or that carry no state, are
        // dropped.
        if (getActivity() == null) {
            return;
        }
        if (settings == null) {
            return;
        }

        // Handle update settings events
        dashboardHost = (DeviceBaseActivity) getActivity();

        // Settings and data are parsed separately. Either one that throws falls back to an empty
        // object, so the rest of the update still runs.
        JSONObject settingsObject;
        try {
            settingsObject = settings.getSettingsJson();
        } catch (JSONException | NullPointerException e) {
            Logger.warn(e.toString());
            settingsObject = new JSONObject();
        }

        JSONObject dataObject;
        try {
            dataObject = settings.getDataJson();
        } catch (JSONException | NullPointerException e) {
            dataObject = new JSONObject();
        }

        // Stays true when there is no power attribute, so the tdsout text is always refreshed
        // then. A missing power key reads as 0 and counts as off.
        boolean powerOn = true;
        if (powerConfig != null) {
            final int powerState = settingsObject.optInt(powerConfig.getKey(), 0);
            updatePowerState(powerState);
            if(powerState == 0) {
                powerOn = false;
            }
        }

        if (powerOn) {
            // A tdsout of 350 shows "350 PPM", and a missing or non-numeric value shows "0 PPM".
            // While power is off the text keeps its last value, but updatePowerState has hidden
            // it.
            final String showtime = dataObject.optInt("tdsout", 0) + " PPM";
            showTimeText.setText(showtime);
        }
        // Update metrics
        attributeAdapter.updateSettings(dataObject);
        // The filter list is only set up when filters are configured
        if (filterAdapter != null) {
            filterAdapter.updateSettings(dataObject);
        }
    }

    /**
     * Toggle power state
     */
    private void togglePower(View v) {
        JSONObject newSettings = new JSONObject();
        try {
            JSONObject deviceSettings;
            try {
                // The current power value is read back from the host's state rather than from the
                // last event. A NullPointerException from that lookup is treated as an empty
                // state, which means off.
                deviceSettings = dashboardHost.getDeviceState();
            } catch (NullPointerException e) {
                Logger.error(e.toString());
                deviceSettings = new JSONObject();
            }
            int powerSettings = deviceSettings.optInt(powerConfig.getKey(), 0);

            // 0 or missing becomes 1 and any other value becomes 0, so a stored 2 is turned into
            // 0. Only the power key is sent.
            if (powerSettings == 0)
                newSettings.put(powerConfig.getKey(), 1);
            else
                newSettings.put(powerConfig.getKey(), 0);

            dashboardHost.applyState(newSettings);
        } catch (JSONException e) {
            Logger.error(e.toString());
        }

    }

    private void updatePowerState(int powerState) {
        // Off hides the image, the tdsout text and its label, shows the power-off text and uses a
        // flat background color. On restores them with the gradient background.
        if (powerState == 0) {
            powerButton.setColorFilter(ContextCompat.getColor(dashboardHost, R.color.powerOffColor));
            powerOffText.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.INVISIBLE);
            showTimeText.setVisibility(View.GONE);
            valueLabel.setVisibility(View.GONE);
            feedbackLayout.setBackgroundColor(getResources().getColor(R.color.feedbackViewOff));
        } else {
            powerButton.setColorFilter(ContextCompat.getColor(dashboardHost, R.color.powerOnColor));
            powerOffText.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            showTimeText.setVisibility(View.VISIBLE);
            valueLabel.setVisibility(View.VISIBLE);
            feedbackLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.dashboard_feedback_view_gradient, null));
        }
    }

    private void showUcRoDialog() {
        // Nothing is shown while the host is finishing or destroyed, or while the fragment is
        // being removed.
        if (dashboardHost.isFinishing())
            return;
        if (dashboardHost.isDestroyed())
            return;
        if (isRemoving())
            return;
        // Close a dialog that is still showing
        if (errorDialog != null) {
            // A dialog still showing from an earlier resume is dismissed first so dialogs do not
            // stack.
            if (errorDialog.isShowing()) {
                errorDialog.dismiss();
            }
        }

        errorDialog = new Dialog(getContext());
        errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        errorDialog.setContentView(R.layout.error_custom_dialog);
        Window window = errorDialog.getWindow();
        // Without a window the new dialog is never shown, although errorDialog already points to
        // it.
        if (window == null)
            return;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Button no = errorDialog.findViewById(R.id.error_custom_dialog_ok_button);
        TextView title = errorDialog.findViewById(R.id.error_custom_dialog_title);
        TextView subtitle = errorDialog.findViewById(R.id.error_custom_dialog_subtitle);
        title.setText(R.string.fragment_water_purifier_uc_ro_info_title);
        subtitle.setText(R.string.fragment_water_purifier_uc_ro_info_content);
        errorDialog.setCancelable(true);
        // Both the OK button and, since the dialog is cancelable, the back press close it.
        no.setOnClickListener(this::dismissErrorDialog);
        errorDialog.show();
    }

    private void dismissErrorDialog(View v) {
        // Does nothing when no dialog was built or it is already closed.
        if (errorDialog != null) {
            if (errorDialog.isShowing()) {
                errorDialog.dismiss();
            }
        }
    }
}
