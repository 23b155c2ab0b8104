/*
 * Lets the user choose which room a newly placed room widget shows. onCreate reads the widget id,
 * sets the result to cancelled, and lists AppStore's rooms in a two-column grid only when a
 * session exists. Choosing a room calls saveRoom, which stores a type 2 record, draws the widget
 * and hands the id back to the host.
 */
package com.galvoza.bratelor.widgets.roomWidget;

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
import app.device.SessionActivity;

import bratelor.model.AppWidget;

import org.json.JSONException;

import com.galvoza.bratelor.user.ui.RoomAdapter;

public class RoomWidgetConfigureActivity extends SessionActivity {
    private static final String TAG = RoomWidgetConfigureActivity.class.getSimpleName();

    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads the extra; saveRoom relies on it having been
     * set.
     */
    int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    public void saveRoom(String roomId) {
        // Type 2 with the room id as label is exactly what RoomWidget.buildViews checks and looks
        // up.
        AppWidget appWidget = new AppWidget(appWidgetId, 2, roomId);
        try {
            AppStore.saveAppWidget(this, appWidget);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            // Returning here leaves the cancelled result from onCreate in place, so the host does
            // not keep the widget.
            return;
        }
        // It is the responsibility of the configuration activity to update the app widget
        RemoteViews views = RoomWidget.buildViews(this, appWidgetId);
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
        // This is set first so that backing out, or any early finish, reports cancellation to the
        // widget host.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.room_widget_configure);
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
        // Without a session, the warning is shown instead of the list, and the activity stays open
        // with nothing to choose.
        if(token == null || token.isEmpty()) {
            TextView warning = findViewById(R.id.home_screen_widget_configure_warning_msg);
            warning.setVisibility(View.VISIBLE);
            warning.setText(R.string.home_screen_widgets_sign_in_required_txt);
            return;
        }
        RecyclerView rvPlgs = findViewById(R.id.rooms_widget_recycler);
        rvPlgs.setLayoutManager(new GridLayoutManager(this, 2));
        rvPlgs.setAdapter(new RoomAdapter(this, AppStore.getAllRooms(this), this::saveRoom));
    }
}
