/*
 * Shows a plug's energy use as today's kWh figure, a kWh total for a chosen date range, and a line
 * graph of daily kWh. When the view is created it requests today's usage and the "This Week" range
 * through IaceApi. The success callbacks parse the JSON and fill the text views and graph, while
 * failures log the error and may show a no-data message. Tapping the graph title opens a
 * single-choice dialog; submitting stores the index in selectedDuration, relabels the title and
 * reloads the range.
 */
package app.energy;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.galvoza.IACEApp;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.ThingDashboardActivity;
import com.jjoe64.graphview.DefaultLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GridLabelRenderer;
import com.joanzapata.iconify.widget.IconTextView;

import app.adapter.BaseDashboardFragment;
import com.jjoe64.graphview.series.LineGraphSeries;
import app.geometry.Point;
import app.rallelor.api.IaceApi;
import logging.Logger;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlugEnergyStatsFragment extends BaseDashboardFragment {

    /**
     * Indexes 0, 1 and 2 must stay in the same order as the branches in loadStats, which picks the
     * start date by index.
     */
    private static final String[] DURATION_LABELS = {"This Week", "Last 7 days", "Last 30 days"};

    private ThingDashboardActivity activity;
    private TextView todayValueView;
    private TextView totalConsumedView;
    private TextView durationView;
    private IconTextView loadingView;
    private AlertDialog durationDialog;
    private GraphView graphView;
    /**
     * Starts at 0, matching the loadStats(0) call made in onViewCreated.
     */
    private int selectedDuration;

    private void onStatsLoaded(String str) {
        // Responses can arrive after the fragment starts leaving, so updates are skipped while it
        // is being removed or is detached.
        if (isRemoving() || isDetached()) {
            return;
        }
        try {
            parseStats(new JSONObject(str));
        } catch (JSONException e) {
            Logger.error(e);
        }
    }

    private void onStatsError(VolleyError volleyError) {
        Logger.error(volleyError);
        // The graph stays hidden because loadStats hid it before the request, so only this message
        // is visible.
        this.loadingView.setText(R.string.app_no_data_from_server);
    }

    private void onTodayUsageLoaded(String str) {
        if (isRemoving() || isDetached()) {
            return;
        }
        try {
            // A missing or non-numeric "kwh" throws JSONException, which is logged and leaves the
            // previous text in place.
            double d = new JSONObject(str).getDouble("kwh");
            Locale locale = Locale.ENGLISH;
            // The English locale keeps '.' as the decimal mark; for example 2.345 is shown as
            // "2.3".
            this.todayValueView.setText(String.format(locale, "%.1f", Double.valueOf(d)));
        } catch (JSONException e) {
            Logger.error(e);
        }
    }

    private static void onTodayUsageError(VolleyError volleyError) {
        Logger.error(volleyError);
    }

    private void onDurationTitleClick(View view) {
        showDurationDialog();
    }

    /**
     * Runs on each item tap and only records the index in the shared array, so nothing reloads
     * until submit.
     */
    private static void onDurationChecked(int[] selection, DialogInterface dialogInterface, int i) {
        selection[0] = i;
    }

    private void onDurationSubmitted(int[] selection, DialogInterface dialogInterface, int i) {
        this.selectedDuration = selection[0];
        this.durationView.setText(DURATION_LABELS[this.selectedDuration]);
        loadStats(this.selectedDuration);
    }

    /**
     * The list must be non-empty, because the first and last points set the X bounds, and must be
     * in ascending day order for appendData.
     */
    private void drawGraph(List<Point> list) {
        this.loadingView.setVisibility(View.GONE);
        this.graphView.removeAllSeries();
        LineGraphSeries<Point> graphSeries = new LineGraphSeries<>();
        graphSeries.setDrawDataPoints(true);
        // Returning here leaves the series cleared and the loading text already hidden.
        if (getContext() == null) {
            return;
        }
        graphSeries.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        // Starting at the lowest int value means the first kWh value always replaces it, so d ends
        // as the largest Y.
        double d = -2.147483648E9;
        for (Point point : list) {
            // The max point count equals the list size, so no point is dropped.
            graphSeries.appendData(point, false, list.size(), true);
            if (point.getY() > d) {
                d = point.getY();
            }
        }
        this.graphView.addSeries(graphSeries);
        GridLabelRenderer gridLabelRenderer = this.graphView.getGridLabelRenderer();
        GridLabelRenderer.GridStyle gridStyle = GridLabelRenderer.GridStyle.BOTH;
        gridLabelRenderer.setGridStyle(gridStyle);
        this.graphView.getViewport().setScalable(true);
        this.graphView.getViewport().setXAxisBoundsManual(true);
        this.graphView.getViewport().setMinX(list.get(0).getX());
        this.graphView.getViewport().setMaxX(list.get(list.size() - 1).getX());
        // If every value is zero or negative, the top is forced to 1 so the viewport keeps a
        // positive height; a week of 0.0 kWh draws a flat line under Y = 1.
        if (d <= 0.0d) {
            d = 1.0d;
        }
        this.graphView.getViewport().setMaxY(d);
        // For example, 31 daily points give 10 labels and 5 points give 5.
        this.graphView.getGridLabelRenderer().setNumHorizontalLabels(Math.min(list.size(), 10));
        this.graphView.getGridLabelRenderer().setHorizontalLabelsAngle(135);
        this.graphView.getGridLabelRenderer().setLabelFormatter(new DefaultLabelFormatter() {
            @Override
            public String formatLabel(double d2, boolean z) {
                // Only X labels become dates; Y labels keep the default number format.
                if (!z) {
                    return super.formatLabel(d2, z);
                }
                // x values are days since the epoch
                return new SimpleDateFormat("MM/dd", Locale.ENGLISH).format(new Date((long) d2 * 86400000L));
            }
        });
        this.graphView.setVisibility(View.VISIBLE);
    }

    /**
     * Both end dates use the app's clock, formatted as yyyyMMdd; the end is always today and the
     * index chooses the start.
     */
    private void loadStats(int i) {
        String startDate;
        Logger.info("Selected Duration = %s", DURATION_LABELS[i]);
        Date date = new Date(IACEApp.getInstance().getCurrentTimeMillis());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        String endDate = simpleDateFormat.format(date);
        Calendar instance = Calendar.getInstance();
        instance.setTime(date);
        if (i == 0) {
            // Steps back to the start of the current week. If today is Wednesday (4) and weeks
            // start on Sunday (1), (4-1+7)%7 = 3 days back. The +7 keeps the value non-negative
            // when today is Sunday and weeks start on Monday: (1-2+7)%7 = 6.
            instance.add(5, -((instance.get(Calendar.DAY_OF_WEEK) - instance.getFirstDayOfWeek() + 7) % 7));
        } else if (i == 1) {
            instance.add(5, -7);
        } else if (i == 2) {
            instance.add(5, -30);
        } else {
            return;
        }
        startDate = simpleDateFormat.format(instance.getTime());
        Logger.info("Start Date = %s, End Date = %s", startDate, endDate);
        // The old graph is hidden behind the loading text until drawGraph or a failure path
        // replaces it.
        this.graphView.setVisibility(View.GONE);
        this.loadingView.setText(R.string.app_loading_action_txt);
        this.loadingView.setVisibility(View.VISIBLE);
        IaceApi.getEnergyStatsRange(this.activity.getAuthToken(), this.activity.getThing().getUdid(), startDate, endDate,
                str -> onStatsLoaded(str), volleyError -> onStatsError(volleyError));
    }

    /**
     * Requests a single day's stats for today's date.
     */
    private void loadTodayUsage() {
        Date date = new Date(IACEApp.getInstance().getCurrentTimeMillis());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
        IaceApi.getEnergyStats(this.activity.getAuthToken(), this.activity.getThing().getUdid(), simpleDateFormat.format(date),
                str -> onTodayUsageLoaded(str), volleyError -> onTodayUsageError(volleyError));
    }

    /**
     * Each "data" entry becomes one point: x is whole days since the epoch, the same unit
     * formatLabel turns back into a date, and y is its kWh. The kWh values are also summed for the
     * total.
     */
    private void parseStats(JSONObject jSONObject) {
        List<Point> arrayList = new ArrayList<>();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        // Parsing in UTC puts each date at exact midnight, so toDays gives a whole count; for
        // example "1970-01-03" becomes 2.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            JSONArray jSONArray = jSONObject.getJSONArray("data");
            String str = "kwh";
            double total = 0.0d;
            for (int i = 0; i < jSONArray.length(); i++) {
                JSONObject entry = jSONArray.getJSONObject(i);
                // A bad entry, such as one with a missing field or an unparseable date, is logged
                // at debug and skipped while the other entries are still used. A non-object entry
                // fails earlier and reaches the outer catch instead.
                try {
                    Date parse = simpleDateFormat.parse(entry.getString("dt"));
                    if (parse != null) {
                        double kwh = entry.getDouble(str);
                        total += kwh;
                        arrayList.add(new Point(Duration.between(Instant.EPOCH, parse.toInstant()).toDays(), kwh));
                    }
                } catch (Exception e) {
                    Logger.debug(e);
                }
            }
            // With no usable entries, the loading view shows no-data text, the graph stays hidden
            // and the total is left unchanged.
            if (arrayList.size() == 0) {
                this.loadingView.setText(R.string.app_no_data_from_server);
                return;
            }
            this.totalConsumedView.setText(String.format(Locale.ENGLISH, "%.1f", Double.valueOf(total)));
            drawGraph(arrayList);
        } catch (JSONException e2) {
            Logger.error(e2);
            this.loadingView.setText(R.string.app_no_data_from_server);
        }
    }

    private void showDurationDialog() {
        Activity activity = this.activity;
        // Skips the dialog when the host activity is gone or closing, since the builder needs a
        // live window.
        if (activity == null || activity.isFinishing() || this.activity.isDestroyed()) {
            return;
        }
        Dialog dialog = this.durationDialog;
        // Dismissing any open dialog first keeps at most one open.
        if (dialog != null && dialog.isShowing()) {
            this.durationDialog.dismiss();
        }
        // The array lets the lambda write the choice back. It starts at selectedDuration, so
        // submitting without tapping an item keeps the pre-checked range.
        final int[] selection = {this.selectedDuration};
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle("Select Duration");
        builder.setSingleChoiceItems(DURATION_LABELS, this.selectedDuration,
                (dialogInterface, i) -> onDurationChecked(selection, dialogInterface, i));
        // Cancel just closes the dialog, so a tapped but unsubmitted choice is discarded.
        builder.setNegativeButton(R.string.app_option_cancel, null);
        builder.setPositiveButton(R.string.app_option_submit,
                (dialogInterface, i) -> onDurationSubmitted(selection, dialogInterface, i));
        this.durationDialog = builder.create();
        this.durationDialog.show();
    }

    @Override
    public void onDestroyView() {
        // Dismissing here keeps the dialog from outliving the views that its submit handler writes
        // to.
        Dialog dialog = this.durationDialog;
        if (dialog != null && dialog.isShowing()) {
            this.durationDialog.dismiss();
        }
        super.onDestroyView();
    }

    /**
     * Device state events are ignored, so stats refresh only on view creation or a range change.
     */
    @Override
    public void onEvent(DeviceState deviceState) {
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        loadTodayUsage();
        loadStats(0);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The host must be a ThingDashboardActivity or this cast throws; the loaders read the auth
        // token and thing udid from it.
        this.activity = (ThingDashboardActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // The views bound here are used by the loaders that onViewCreated starts. The title row's
        // click listener opens the duration dialog.
        View inflate = layoutInflater.inflate(R.layout.fragment_plug_energy_stats, viewGroup, false);
        this.todayValueView = inflate.findViewById(R.id.fragment_plug_energy_stats_today_value_tv);
        ((RelativeLayout) inflate.findViewById(R.id.fragment_plug_energy_stats_graph_title_rl))
                .setOnClickListener(view -> onDurationTitleClick(view));
        this.durationView = inflate.findViewById(R.id.fragment_plug_energy_duration_tv);
        this.totalConsumedView = inflate.findViewById(R.id.fragment_plug_energy_stats_total_consumed_value_tv);
        this.loadingView = inflate.findViewById(R.id.fragment_plug_energy_stats_graph_loading_tv);
        this.graphView = inflate.findViewById(R.id.fragment_plug_energy_stats_graph);
        return inflate;
    }
}
