/*
 * Configuration screen for a home-screen widget that is being added: it reads the widget id from
 * the launch intent and shows a pager with a single device-picker page. saveWidgetSelection stores
 * the chosen device under that id, draws the widget through ThingWidgetProvider and returns
 * RESULT_OK with the id. Because onCreate sets RESULT_CANCELED first, any exit that does not go
 * through a successful save reports a cancel. Without a session, the screen shows a sign-in
 * message and stops there.
 */
package com.galvoza.bratelor.widgets.deviceWidget;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import app.device.AppStore;
import app.device.BaseActivity;

import pager.DeviceSelectFragment;
import app.dashboard.RoutinePagerAdapter;

import com.galvoza.bratelor.R;

import bratelor.model.AppWidget;

import org.json.JSONException;

public class HomeScreenWidgetConfigureActivity extends BaseActivity {
    private static final String TAG = HomeScreenWidgetConfigureActivity.class.getSimpleName();
    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads a real id from the launch extras.
     */
    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    ViewPager viewPager;

    /**
     * Uses the appWidgetId that onCreate read.
     */
    public void saveWidgetSelection(int widgetType, String thingId) {
        AppWidget appWidget = new AppWidget(appWidgetId, widgetType, thingId);
        try {
            AppStore.saveAppWidget(this, appWidget);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
            // A failed save returns without setting RESULT_OK, so the RESULT_CANCELED from
            // onCreate stands and the screen stays open.
            return;
        }
        // type 1 is the thing widget
        if (widgetType == 1) {
            // buildRemoteViews reads back the record that was just saved, so the save has to come
            // first.
            RemoteViews views = ThingWidgetProvider.buildRemoteViews(this, appWidgetId);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } else {
            Log.e(TAG, "Unsupported widget type");
        }

        // The host expects the widget id in the result before it accepts the widget.
        Intent resultIntent = new Intent();
        resultIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultIntent);
        finish();

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else, so pressing back or any early return reports a cancel to the
        // host.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.home_screen_widget_configure);
        viewPager = findViewById(R.id.home_screen_widget_configure_viewPager);
        String sessionId = AppStore.getSessionId(this);
        if (sessionId == null || sessionId.isEmpty()) {
            TextView messageTv = findViewById(R.id.home_screen_widget_configure_warning_msg);
            messageTv.setVisibility(View.VISIBLE);
            messageTv.setText(R.string.home_screen_widgets_sign_in_required_txt);
            return;
        }

        Bundle extras = getIntent().getExtras();
        // When there are no extras at all, this is handled the same way as a missing id.
        if (extras == null)
            appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
        else
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);

        // Without a valid id there is nothing to configure, so the screen closes with the cancel
        // result already set.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            showToast(getString(R.string.home_screen_widgets_activity_unable_to_create_widget_txt), Toast.LENGTH_SHORT);
            finish();
            return;
        }

        RoutinePagerAdapter tabPagerAdapter = new RoutinePagerAdapter(getSupportFragmentManager());
        DeviceSelectFragment roomSelectFragment = new DeviceSelectFragment();
        tabPagerAdapter.addFragment(roomSelectFragment, "Select a Device");
        viewPager.setAdapter(tabPagerAdapter);
    }

}
