/*
 * Renders home-screen widgets that each show one saved room and turn a tap into a room power
 * toggle. buildViews reads the widget record saved by the configure activity, requires type 2,
 * finds the room whose id equals the record's label, and fills the layout with the room's name,
 * icon and a click PendingIntent carrying that room id. onUpdate redraws each widget through
 * buildViews, and onDeleted drops the stored records. The nested RunRoomService handles the tap:
 * it reads the cached state of the room's things and requests the opposite power state, stopping
 * itself once the request answers.
 */
package com.galvoza.bratelor.widgets.roomWidget;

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
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.db.dbModels.Room;
import com.galvoza.bratelor.R;

import app.device.AppStore;

import java.util.List;

import logging.Logger;

import bratelor.model.AppWidget;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of App Widget functionality.
 */
public class RoomWidget extends AppWidgetProvider {

    /**
     * Returns null when the record cannot be read, is absent, is not type 2, or names a room no
     * longer in AppStore; onUpdate and the configure activity pass that null straight to
     * updateAppWidget.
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
        // type 2 marks a room widget
        if (appWidget.getOrder() != 2) {
            return null;
        }
        List<Room> rooms = AppStore.getAllRooms(context);
        Room room = null;
        // There is no break, so if two rooms share the id, the later one in the list is used.
        for (int i = 0; i < rooms.size(); i++) {
            if (rooms.get(i).getId().equals(appWidget.getLabel())) {
                room = rooms.get(i);
            }
        }
        if (room == null) {
            Logger.error("Unable to read thing data");
            return null;
        }
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.room_widget);
        views.setTextViewText(R.id.home_screen_widget_appwidget_text, room.getName());
        // getIdentifier gives 0 when no drawable has the room's icon name, which selects the
        // generic board icon below.
        int resId = context.getResources().getIdentifier(room.getIconName(), "drawable", context.getPackageName());
        if (resId != 0) {
            views.setImageViewResource(R.id.home_screen_widget_appwidget_icon, resId);
        } else {
            views.setImageViewResource(R.id.home_screen_widget_appwidget_icon, R.drawable.ic_developer_board_black_48dp);
        }
        Intent i = new Intent(context, RunRoomService.class);
        i.putExtra("roomId", room.getId());
        // Using appWidgetId as the request code gives each widget its own PendingIntent; otherwise
        // widgets for different rooms would match the same PendingIntent, and a tap could carry
        // another widget's roomId.
        PendingIntent ppi = PendingIntent.getService(context, appWidgetId, i, Intent.FLAG_ACTIVITY_NEW_TASK | PendingIntent.FLAG_IMMUTABLE);
        views.setOnClickPendingIntent(R.id.appwidget_rl,ppi);
        return views;
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // A record that fails to remove is only logged, and the loop goes on to the next id.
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


    public static class RunRoomService extends Service {
        Room room;

        public RunRoomService() {
        }

        /**
         * A thing counts as on only when its cached state has a nonzero "pow"; a null state, null
         * object, missing key or any exception counts as off. For example, {"pow":1} gives true
         * and {} gives false.
         */
        private boolean isPowerOn(String thingId) {
            try {
                DeviceState deviceState = AppStore.getThingStatus(this.getApplicationContext(), thingId);
                if (deviceState == null) return false;
                JSONObject dataObj = deviceState.getState();
                if (dataObj == null) return false;
                return dataObj.optInt("pow", 0) != 0;
            } catch (Exception e) {
                Logger.warn(e.toString());
            }
            return false;
        }

        /**
         * Both callbacks call stopSelf, so the service lives only while the power request is
         * pending.
         */
        private void handleSuccess(String response) {
            Logger.debug(response);
            this.stopSelf();
        }

        private void handleError(VolleyError error) {
            Logger.debug("Room Run Error");
            this.stopSelf();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            Logger.debug("Onclick service started");
            // A missing roomId or an empty session stops the service before any request is made.
            String roomId = intent.getStringExtra("roomId");
            if (roomId == null) {
                Logger.error("Service parameters missing");
                this.stopSelf();
                return START_NOT_STICKY;
            }
            String session = AppStore.getSessionId(this);
            if(session == null || session.isEmpty()) {
                Logger.warn("User not logged-in");
                stopSelf();
                return START_NOT_STICKY;
            }

            List<Room> rooms = AppStore.getAllRooms(this.getApplicationContext());
            for (int i = 0; i < rooms.size(); i++) {
                if (rooms.get(i).getId().equals(roomId)) {
                    room = rooms.get(i);
                }
            }

            // The room counts as on if any thing is on, and once one is found the rest are not
            // queried. Things that are off, on, off give true, so the request asks for power off.
            // A room with no things gives false and asks for power on.
            boolean isOn = false;
            List<Device> things = AppStore.getThingsInRoom(this, roomId);
            for(Device thing: things) {
                if (!isOn) {
                    isOn = isPowerOn(thing.getThingId());
                }
            }

            try {
                IaceApi.setRoomPower(session, roomId, !isOn, response -> {handleSuccess(response);}, error -> {handleError(error);});
            } catch (JSONException e) {
                // If the request cannot be built, the exception is only logged.
                Logger.debug(e.toString());
            }

            // START_NOT_STICKY keeps the system from recreating the service after it is killed, so
            // it is not restarted with a null intent.
            return START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
