/*
 * Lets the user choose which routine a newly placed routines widget runs. onCreate reads the
 * widget id, sets the result to cancelled, and shows AppStore's automations in a two-column grid
 * only when a session exists. Picking one calls saveRoutine, which stores a type 3 record, draws
 * the widget through RoutinesWidget.buildViews and returns the id to the host.
 */
package com.galvoza.bratelor.widgets.routinesWidget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.bratelor.R;

import app.device.AppStore;
import app.device.BaseActivity;

import bratelor.model.AppWidget;

import org.json.JSONException;

import app.scenes.RoutineAdapter;

public class RoutinesWidgetConfigureActivity extends BaseActivity {
    private static final String TAG = RoutinesWidgetConfigureActivity.class.getSimpleName();

    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads the launching extra; saveRoutine uses
     * whatever value is here.
     */
    int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    public void saveRoutine(String routineID) {
        // Type 3 with the routine id as label matches what RoutinesWidget.buildViews checks and
        // looks up.
        AppWidget appWidget = new AppWidget(appWidgetId, 3, routineID);
        try {
            AppStore.saveAppWidget(this, appWidget);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            // On failure the cancelled result set in onCreate stays, so the host does not keep the
            // widget.
            return;
        }
        // It is the responsibility of the configuration activity to update the app widget
        RemoteViews views = RoutinesWidget.buildViews(this, appWidgetId);
        AppWidgetManager.getInstance(this).updateAppWidget(appWidgetId, views);
        // Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is set before anything else so that any early finish or back press reports
        // cancellation.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.routines_widget_configure);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            showToast(getString(R.string.home_screen_widgets_activity_unable_to_create_widget_txt), Toast.LENGTH_SHORT);
            finish();
            return;
        }
        String token = AppStore.getSessionId(this);
        // With no session, only the sign-in warning is shown, and no routines are listed.
        if(token == null || token.isEmpty()) {
            TextView warning = findViewById(R.id.home_screen_widget_configure_warning_msg);
            warning.setVisibility(View.VISIBLE);
            warning.setText(R.string.home_screen_widgets_sign_in_required_txt);
            return;
        }
        RecyclerView rvPlgs = findViewById(R.id.routines_widget_recycler);
        rvPlgs.setLayoutManager(new GridLayoutManager(this, 2));
        // Tapping a routine passes its id to saveRoutine through the method reference.
        rvPlgs.setAdapter(new RoutineAdapter(this, AppStore.getAllAutomations(this), null, this::saveRoutine));
    }
}
