/*
 * Draws home-screen widgets that each show one stored device, and turns a tap on a widget into a
 * power toggle. buildRemoteViews reads the widget record from AppStore, renders the device's name
 * and icon, and attaches a PendingIntent that starts OnClickService with the device udid.
 * OnClickService checks for a session and a cached device, fetches the device's live status and
 * stores it, then sends a new state in which pow is flipped and every other config key is null.
 * onDeleted removes the stored records of deleted widgets.
 */
package com.galvoza.bratelor.widgets.deviceWidget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.widget.RemoteViews;

import app.device.AppStore;

import com.android.volley.VolleyError;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.bratelor.R;

import app.rallelor.api.IaceApi;

import java.util.Iterator;

import bratelor.model.AppWidget;

import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;

public class ThingWidgetProvider extends AppWidgetProvider {


    public static class OnClickService extends Service {
        /**
         * Set in onStartCommand and read later by the status callback in handleDeviceStatus.
         */
        Device thing;
        DeviceState deviceStatus;

        /**
         * Success callback for the settings update; it logs the response and ends the service.
         */
        private void logAndStop(String log) {
            Logger.info(log);
            stopSelf();
        }

        private static void logVolleyError(VolleyError error) {
            Logger.warn(error.toString());
        }

        /**
         * Status callback: the response must contain a connection object, or a JSONException is
         * logged and the service stops, while the state object may be missing.
         */
        private void handleDeviceStatus(String udid, String sessionId, String response) {

            try {
                JSONObject json = new JSONObject(response);
                JSONObject state = json.optJSONObject("state");
                JSONObject connection = json.getJSONObject("connection");
                // A missing connected flag counts as online; only an explicit false stops the
                // service.
                if (!connection.optBoolean("connected", true)) {
                    stopSelf();
                    Logger.info("Device is offline");
                    return;
                }
                // When there was no cached status, a new one is created for this udid.
                if (deviceStatus == null)
                    deviceStatus = DeviceState.create(udid);

                deviceStatus.updateFromJson(state);
                deviceStatus.setConnectionFromJson(connection);
                AppStore.saveThingStatus(this.getApplicationContext(), deviceStatus);

                JSONObject newState = new JSONObject();
                // The keys come from the device's config rather than from the status, so only
                // configured settings are sent.
                Iterator<String> keys = thing.getConfig().keys();
                JSONObject settings = deviceStatus.getSettingsJson();
                if (settings == null) {
                    stopSelf();
                    return;
                }
                // toggle power, send null for every other setting
                while (keys.hasNext()) {
                    String key = keys.next();
                    // If pow in the current settings is 0 or missing, 1 is sent; any other value,
                    // for example 1, sends 0.
                    if (key.equals("pow")) {
                        int status = settings.optInt(key, 0);

                        if (status == 0) {
                            newState.put(key, 1);
                        } else {
                            newState.put(key, 0);
                        }
                    } else {
                        newState.put(key, JSONObject.NULL);
                    }
                }

                IaceApi.updateThingSettings(sessionId, thing.getUdid(), newState,
                        this::logAndStop,
                        OnClickService::logVolleyError);


            } catch (JSONException e) {
                Logger.error(e.toString());
                stopSelf();
            }

        }

        private static void logVolleyErrorSilently(VolleyError error) {
            Logger.error(error.toString());
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            Logger.info("Onclick service started");
            // The udid is put on the intent by buildRemoteViews.
            String udid = intent.getStringExtra("udid");
            if (udid == null) {
                Logger.warn("Service parameters missing");
                stopSelf();
                return START_NOT_STICKY;
            }
            String sessionId = AppStore.getSessionId(this);
            if (sessionId == null || sessionId.isEmpty()) {
                Logger.error("User not logged-in");
                stopSelf();
                return START_NOT_STICKY;
            }
            // thing may be null if the device is not cached; the service then stops here.
            thing = AppStore.getThingById(this, udid);
            if (thing == null) {
                Logger.warn("Unable to read thing data");
                stopSelf();
                return START_NOT_STICKY;
            }
            // This may be null; handleDeviceStatus creates a status when it is.
            deviceStatus = AppStore.getThingStatus(this, udid);

            IaceApi.getThingStatus(udid, sessionId,
                    (String response) -> {
                        handleDeviceStatus(udid, sessionId, response);
                    },
                    OnClickService::logVolleyErrorSilently
            );

            // START_NOT_STICKY means the system will not restart the service after killing it, so
            // an interrupted toggle is simply dropped.
            return START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }


    @Override
    public void onUpdate(Context context, android.appwidget.AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        for (int appWidgetId : appWidgetIds) {

            // Each widget is redrawn from its stored record.
            RemoteViews remoteViews = buildRemoteViews(context, appWidgetId);
            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, remoteViews);
        }

    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            try {
                // A failure for one widget is logged, and the loop carries on with the rest.
                AppStore.removeAppWidget(context, appWidgetId);
            } catch (JSONException e) {
                Logger.error(e.toString());
            }
        }
    }

    @Override
    public void onEnabled(Context context) {

    }

    @Override
    public void onDisabled(Context context) {

    }

    /**
     * Returns null when the record cannot be read or is missing, when its order is not 1, or when
     * the device is not cached.
     */
    public static RemoteViews buildRemoteViews(Context context, int appWidgetId) {
        AppWidget appWidget;
        try {
            appWidget = AppStore.getAppWidget(context, appWidgetId);
        } catch (JSONException e) {
            Logger.warn(e.toString());
            return null;
        }


        if (appWidget == null) {
            return null;
        }

        // only thing widgets (type 1) are supported
        if (appWidget.getOrder() != 1) {
            return null;
        }

        // The record's label is used as the device id for this lookup.
        Device selectedThing = AppStore.getThingById(context, appWidget.getLabel());
        if (selectedThing == null) {
            Logger.warn("Unable to read thing data");
            return null;
        }

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.home_screen_widget);
        views.setTextViewText(R.id.home_screen_widget_appwidget_text, selectedThing.getName());
        int imageId = context.getResources().getIdentifier(selectedThing.getIcon(), "drawable", context.getPackageName());
        if (imageId != 0) {
            views.setImageViewResource(R.id.home_screen_widget_appwidget_icon, imageId);
        } else {
            views.setImageViewResource(R.id.home_screen_widget_appwidget_icon, R.drawable.ic_developer_board_black_48dp);
        }

        Intent intent = new Intent(context, OnClickService.class);
        intent.putExtra("udid", selectedThing.getUdid());
        // The widget id is used as the request code because PendingIntent matching ignores extras,
        // so each widget keeps its own intent; FLAG_CANCEL_CURRENT replaces an older intent so the
        // udid is always the current one.
        PendingIntent pendingIntent = PendingIntent.getService(context, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.appwidget_rl, pendingIntent);
        return views;
    }

}
