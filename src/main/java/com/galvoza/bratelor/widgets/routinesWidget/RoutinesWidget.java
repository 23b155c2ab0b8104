/*
 * Renders home-screen widgets that each show one saved routine and run it when tapped. buildViews
 * reads the stored widget record, requires type 3, loads the routine named by the record's label,
 * and fills the layout with its name, icon and a click PendingIntent carrying the routine id.
 * onUpdate redraws through buildViews, and onDeleted drops the stored records. The nested
 * RunRoutineService receives the tap and, when a session exists, sends a run request through
 * IaceApi.
 */
package com.galvoza.bratelor.widgets.routinesWidget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import app.rallelor.api.IaceApi;

import com.android.volley.VolleyError;
import com.galvoza.db.dbModels.Device2;
import com.galvoza.bratelor.R;

import app.device.AppStore;

import logging.Logger;

import bratelor.model.AppWidget;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of App Widget functionality.
 */
public class RoutinesWidget extends AppWidgetProvider {

    /**
     * Returns null when the record cannot be read, is absent, is not type 3, or its label matches
     * no routine in AppStore; callers pass that null on to updateAppWidget.
     */
    public static RemoteViews buildViews(Context context, int appWidgetId) {
        AppWidget appWidget;
        try {
            appWidget = AppStore.getAppWidget(context, appWidgetId);
        } catch (JSONException e) {
            Logger.error(e.toString());
            return null;
        }
        if (appWidget == null) {
            return null;
        }
        // type 3 marks a routine widget
        if (appWidget.getOrder() != 3) {
            return null;
        }
        Device2 routine = AppStore.getAutomation(context, appWidget.getLabel());
        if (routine == null) {
            return null;
        }
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.routines_widget);
        views.setTextViewText(R.id.home_screen_widget_appwidget_text, routine.getName());
        // A 0 from getIdentifier means no drawable has the routine's icon name, so the generic
        // board icon is used.
        int resId = context.getResources().getIdentifier(routine.getIco(), "drawable", context.getPackageName());
        if (resId != 0) {
            views.setImageViewResource(R.id.home_screen_widget_appwidget_icon, resId);
        } else {
            views.setImageViewResource(R.id.home_screen_widget_appwidget_icon, R.drawable.ic_developer_board_black_48dp);
        }
        Intent i = new Intent(context, RunRoutineService.class);
        i.putExtra("routineID", routine.getId());
        // The widget id as request code keeps a separate PendingIntent per widget, so each tap
        // carries its own routineID.
        PendingIntent ppi = PendingIntent.getService(context, appWidgetId, i, Intent.FLAG_ACTIVITY_NEW_TASK | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.appwidget_rl,ppi);
        return views;
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // A record that fails to remove is only logged, and the remaining ids are still processed.
        for (int appWidgetId : appWidgetIds) {
            try {
                AppStore.removeAppWidget(context, appWidgetId);
            } catch (JSONException e) {
                Logger.warn(e.toString());
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for(int appWidgetId: appWidgetIds) {
            RemoteViews views = buildViews(context, appWidgetId);
            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Enter relevant functionality for when the first widget is created
    }

    @Override
    public void onDisabled(Context context) {
        // Enter relevant functionality for when the last widget is disabled
    }


    public static class RunRoutineService extends Service {

        public RunRoutineService() {
        }

        /**
         * The reply is only logged. A body that is not JSON, or has no "code" key, goes to
         * logException, and any code other than "STATUS_SUCCESS" is passed over without another
         * log line.
         */
        private static void handleResponse(String response) {
            Logger.debug(response);
            try {
                JSONObject responseObj = new JSONObject(response);
                if (responseObj.getString("code").equals("STATUS_SUCCESS")) {
                    Logger.debug("routine run");
                }
            } catch (JSONException e) {
                Logger.logException(e);
            }
        }
        private static void handleError(VolleyError error) {
        Logger.debug("Routine Run Error");
        }
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            Logger.debug("Onclick service started");
            // A missing routineID or an empty session stops the service before a request is sent.
            String routineID = intent.getStringExtra("routineID");
            if (routineID == null) {
                Logger.error("Service parameters missing");
                this.stopSelf();
                return START_NOT_STICKY;
            }
            String session = AppStore.getSessionId(this);
            if(session == null || session.isEmpty()) {
                Logger.warn("User not logged-in");
                this.stopSelf();
                return START_NOT_STICKY;
            }
            // The request runs asynchronously, so onStartCommand returns before either callback
            // runs.
            IaceApi.runRoutine(session, routineID, (response) -> {handleResponse(response);}, (error) -> {handleError(error);});
            return START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
