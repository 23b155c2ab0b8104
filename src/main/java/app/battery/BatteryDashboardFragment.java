/*
 * Shows a device's battery percentage, charge state and voltage, and charts the percentage
 * history. onCreate collects the device's metric entries, and onCreateView binds the views and
 * sets up the chart unless history is disabled. onViewCreated then starts a paged history fetch
 * for the last three hours and fills the text from the current device state. Each history page
 * adds to batteryReadings and either asks for the next page with the returned cursor or plots the
 * collected points. Live updates arrive through onEvent, which refreshes the text and appends new
 * percentage points once the chart is visible.
 */
package app.battery;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.adapter.BaseDashboardFragment;
import app.device.DeviceBaseActivity;
import app.geometry.Point;
import com.jjoe64.graphview.series.LineGraphSeries;
import app.rallelor.api.IaceApi;
import app.model.FeatureConfig;
import app.model.MetricAttribute;

import com.android.volley.VolleyError;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.ThingDashboardActivity;
import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BatteryDashboardFragment extends BaseDashboardFragment {

    private final static String TAG = BatteryDashboardFragment.class.getSimpleName();

    private GraphView graphView;
    private RelativeLayout graphContainer;
    private TextView loadingText;
    private TextView percentText;
    private TextView chargeStatusText;
    private TextView voltageText;
    private ImageView batteryIndicator;
    /**
     * Null until the history has been plotted; onEvent appends live points only once it exists.
     */
    private LineGraphSeries<BatteryDataPoint> chartSeries;
    private DeviceBaseActivity thingActivity;
    /**
     * Metric entries from the device status, filled in onCreate; onEvent acts only on the keys
     * "p", "s" and "v" among them.
     */
    private final List<MetricAttribute> metrics = new ArrayList<>();
    /**
     * Points fetched from history across all pages; created in onCreate and cleared before each
     * new fetch. Live points from onEvent are not added here.
     */
    private List<BatteryDataPoint> batteryReadings;
    private MetricAttribute currentMetric;
    /**
     * Start of the history window, a UTC "yyyy-MM-dd HH:mm:00" string built in onViewCreated.
     */
    private String startTime;
    /**
     * Paging token from the last history response; empty means either the first page or no further
     * pages.
     */
    private String cursor;

    /**
     * Chart point with the timestamp as x and the percentage as y. Equality and hash use only the
     * timestamp, so two readings at the same time compare equal whatever their percentages.
     */
    private static class BatteryDataPoint extends Point {

        public BatteryDataPoint(double timestamp, double percent) {
            super(timestamp, percent);
        }

        public double getTimestamp() {
            return getX();
        }

        @Override
        public boolean equals(Object o) {

            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            BatteryDataPoint that = (BatteryDataPoint) o;
            return (that.getTimestamp() == getTimestamp());
        }

        @Override
        public int hashCode() {
            return Objects.hash(getTimestamp());
        }

        @NonNull
        @Override
        public String toString() {
            return "PercentOverTimeDP{" +
                    "timestamp=" + getX() +
                    ", percent=" + getY() +
                    '}';
        }
    }

    /**
     * Requests one page of state history for the thing, starting at startTime and continuing from
     * cursor. Nothing is sent unless the host is a ThingDashboardActivity. Results come back
     * through onHistoryReceived or onHistoryError.
     */
    private void requestHistory() {
        if (thingActivity instanceof ThingDashboardActivity) {
            IaceApi.getThingState(((ThingDashboardActivity) thingActivity).getThing().getUdid(), startTime, cursor, thingActivity.getInstance(), this::onHistoryReceived, this::onHistoryError);
        }
    }

    /**
     * Adds one page of readings, then decides whether to fetch another page or to plot. A JSON
     * error anywhere stops paging without plotting, so the loading text stays shown.
     */
    private void onHistoryReceived(@NonNull String response) {
        Log.d(TAG, response);
        try {
            JSONObject rootJson = new JSONObject(response);
            // A missing cursor becomes empty, which ends paging below.
            cursor = rootJson.optString("cursor", "");
            JSONArray messages = rootJson.optJSONArray("messages");
            Log.d(TAG, "battery state is =" + rootJson.toString());
            for (int i = 0; messages != null && i < messages.length(); i++) {
                JSONObject current = messages.getJSONObject(i);
                // Each message gives its "ts" as x and its data "p" as y, with y set to 0 when "p"
                // is absent. A missing "ts" or "data" throws and ends the handling of this page.
                BatteryDataPoint currentPoint = new BatteryDataPoint(current.getLong("ts"), current.getJSONObject("data").optInt("p", 0));
                batteryReadings.add(currentPoint);
            }
            // keep paging until the cursor runs out or 150 points are collected
            if (cursor.isEmpty() || (batteryReadings.size() >= 150)) {
                // Reverses the arrival order before plotting, because plotReadings appends points
                // to the series in list order.
                Collections.reverse(batteryReadings);
                plotReadings();
            } else {
                requestHistory();
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }

    }

    /**
     * Shows the HTTP status code as a toast. Errors without a network response are ignored, and
     * the loading text stays showing.
     */
    private void onHistoryError(VolleyError error) {
        if (error != null && error.networkResponse != null) {
            Log.d(TAG, String.valueOf(error.networkResponse.statusCode));
            thingActivity.showToast(String.valueOf(error.networkResponse.statusCode), Toast.LENGTH_LONG);
        }
    }

    /**
     * Swaps the loading text for the graph and builds a new series from batteryReadings.
     * appendData with a maximum of 150 caps the series at 150 points by dropping the oldest, and
     * scrollToEnd keeps the view on the newest.
     */
    private void plotReadings() {
        Log.d(TAG, "Total data points received = " + batteryReadings.size());
        loadingText.setVisibility(View.GONE);
        graphView.setVisibility(View.VISIBLE);
        chartSeries = new LineGraphSeries<>();
        for (BatteryDataPoint d: batteryReadings) {
            chartSeries.appendData(d, false, 150, true);
        }
        graphView.addSeries(chartSeries);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // History is fetched only when the host is a ThingDashboardActivity with history enabled,
        // the same condition under which onCreateView shows the graph container.
        if (thingActivity instanceof ThingDashboardActivity) {
            if (!(((ThingDashboardActivity) thingActivity).isHistoryDisabled())) {
                // 3 hours of history
                long threeHourSpanInMS = 3*3600*1000;
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(System.currentTimeMillis() - threeHourSpanInMS);
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                // The window start is formatted in UTC to the minute, with seconds fixed at zero;
                // for example, at 14:37:52 UTC the start time ends in "11:37:00".
                startTime = dateFormat.format(calendar.getTime()) + ":00";
                // Clearing the list and the cursor restarts paging from the first page whenever
                // the view is created again.
                batteryReadings.clear();
                cursor = "";
                graphView.setVisibility(View.GONE);
                loadingText.setVisibility(View.VISIBLE);
                requestHistory();
            }
        }
        // Fills the text views from the device's current state right away instead of waiting for
        // the next live event.
        onEvent(thingActivity.getDevice());
    }

    @Override
    public void onEvent(DeviceState event) {
        if (thingActivity == null || event == null) {
            return;
        }
        try {
            JSONObject eventDataJson = event.getDataJson();
            if (eventDataJson == null) {
                return;
            }
            long lastUpdatedTime = eventDataJson.optLong("ts");
            if (lastUpdatedTime == 0) {
                return;
            }
            JSONObject fData = eventDataJson.optJSONObject("value");
            if ((fData == null) || (fData.length() == 0)) return;

            // Each metric is matched by key, so a metric list without "p", "s" or "v" leaves the
            // matching views unchanged.
            for (MetricAttribute metric : metrics) {
                if (metric.getKey().equals("p")) {
                    // A missing "p" shows as "0 %".
                    int p = fData.optInt("p", 0);
                    String showChargeText = p + " %";
                    percentText.setText(showChargeText);
                    // Live points go onto the chart only after the history has been plotted and
                    // the graph is visible.
                    if ((chartSeries != null) && (graphView.getVisibility() == View.VISIBLE)) {
                        BatteryDataPoint current = new BatteryDataPoint(lastUpdatedTime, fData.optDouble("p"));
                        // Skips a reading whose timestamp matches a fetched history point, because
                        // equality compares timestamps only.
                        if (batteryReadings.contains(current)) {
                            continue;
                        }
                        chartSeries.appendData(current, false, 150, true);
                    }
                }
                if (metric.getKey().equals("s")) {
                    // The metric config's "labels" object maps state codes to display text. A code
                    // with no label throws JSONException, which is caught below and ends
                    // processing of the remaining metrics.
                    JSONObject labels = metric.getConfig().optJSONObject("labels");
                    String stateText = labels.getString(fData.optString("s"));
                    chargeStatusText.setText(stateText);
                    // Code 0 tints the indicator orange and code 1 tints it green; any other code
                    // keeps the previous tint.
                    if (fData.optInt("s") == 0) {
                        batteryIndicator.setColorFilter(ContextCompat.getColor(thingActivity, R.color.orange), PorterDuff.Mode.SRC_ATOP);
                    } else if (fData.optInt("s") == 1) {
                        batteryIndicator.setColorFilter(ContextCompat.getColor(thingActivity, R.color.green), PorterDuff.Mode.SRC_ATOP);
                    }
                }
                if (metric.getKey().equals("v")) {
                    // Voltage shows with two decimals, so 3.7 becomes "3.70 V", and a missing
                    // value gives "0.00 V".
                    String voltage = String.format("%.2f",fData.optDouble("v",0)) + " V";
                    voltageText.setText(voltage);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host is cast to DeviceBaseActivity, so the fragment must be attached to one. A null
        // host skips all setup and leaves batteryReadings null.
        thingActivity = ((DeviceBaseActivity) getActivity());
        if (thingActivity == null) {
            return;
        }
        // This is created only when the fragment is attached to a device activity; later methods
        // assume it is non-null.
        batteryReadings = new ArrayList<>();

        // Each device status entry whose FeatureConfig type is "metric" becomes a MetricAttribute.
        // An entry that is not a JSON object is logged and skipped.
        JSONObject thingConfig = thingActivity.getDeviceStatus();
        if (thingConfig != null) {
            Log.d(TAG, "thing config is" + thingConfig.toString());
            for (Iterator<String> iterator = thingConfig.keys(); iterator.hasNext(); ) {
                String key = iterator.next();
                try {
                    FeatureConfig feature = new FeatureConfig(key, thingConfig.getJSONObject(key));
                    if (feature.getType().equals("metric")) {
                        currentMetric = new MetricAttribute(key, thingConfig.getJSONObject(key));
                        metrics.add(currentMetric);
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                }
                Log.d(TAG, "thing config is" + metrics.toString());
            }
        }
    }

    /**
     * Binds the views and configures the chart. This runs after onCreate, so thingActivity is
     * already set when it checks whether history is disabled.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view =  inflater.inflate(R.layout.fragment_battery_dashboard, container, false);
        graphContainer = view.findViewById(R.id.fragment_battery_dashboard_graphView_rl);
        loadingText = view.findViewById(R.id.fragment_battery_dashboard_graph_loading_tv);
        graphView = view.findViewById(R.id.fragment_battery_dashboard_graphView);
        boolean historyDisabled = false;
        if (thingActivity instanceof ThingDashboardActivity) {
            historyDisabled = ((ThingDashboardActivity) thingActivity).isHistoryDisabled();
        }
        if (historyDisabled) {
            // Hiding the container keeps the chart and the loading text out of view when history
            // is off.
            graphContainer.setVisibility(View.GONE);
        } else {
            graphContainer.setVisibility(View.VISIBLE);
            // The y axis is fixed to 0–100 to match percentages, while the view can still be
            // scaled.
            graphView.getViewport().setYAxisBoundsManual(true);
            graphView.getViewport().setMinY(0.0);
            graphView.getViewport().setMaxY(100.0);
            graphView.getViewport().setScalable(true);
            graphView.getGridLabelRenderer().setNumHorizontalLabels(6);
            graphView.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {
                @Override
                public String formatLabel(double value, boolean isValueX) {
                    // X values are treated as epoch seconds and multiplied by 1000 for the
                    // formatter. They show as hours and minutes in the device's time zone, while y
                    // labels keep the default formatting.
                    if (isValueX) {
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
                        simpleDateFormat.setTimeZone(TimeZone.getDefault());
                        return (simpleDateFormat.format((long) value * 1000));
                    } else {
                        return super.formatLabel(value, isValueX);
                    }
                }
            });
        }
        percentText = view.findViewById(R.id.fragment_battery_dashboard_showTime_textView);
        chargeStatusText = view.findViewById(R.id.fragment_battery_dashboard_ShowCharge);
        batteryIndicator = view.findViewById(R.id.fragment_battery_dashboard_batteryIndicator);
        voltageText = view.findViewById(R.id.fragment_battery_dashboard_batteryVoltage);
        return view;
    }
}
