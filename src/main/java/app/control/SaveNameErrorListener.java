/*
 * Handles a failed rename request sent by PowerStripFragment.saveComponentName. It first restores
 * the dialog's buttons. A NoConnectionError then queues the rename and applies it locally, the
 * same as the offline path. Timeout and client errors only change the message that is logged, and
 * the rename dialog is dismissed in every case.
 */
package app.control;

import android.util.Log;
import android.widget.Button;

import com.android.volley.ClientError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.galvoza.IACEApp;
import com.galvoza.db.AppDatabase;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.ThingDashboardActivity;

import app.device.AppStore;
import pending.store.PendingRequest;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the same values the request was built from, so a lost connection can requeue exactly that
 * rename.
 */
class SaveNameErrorListener implements Response.ErrorListener {
    final PowerStripFragment outer;
    final Button btnSave;
    final Button btnCancel;
    final ThingDashboardActivity thingDashboardActivity;
    final String name;
    final String componentName;

    SaveNameErrorListener(PowerStripFragment outer, Button btnSave, Button btnCancel, ThingDashboardActivity thingDashboardActivity, String name, String componentName) {
        this.outer = outer;
        this.btnSave = btnSave;
        this.btnCancel = btnCancel;
        this.thingDashboardActivity = thingDashboardActivity;
        this.name = name;
        this.componentName = componentName;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // Undoes the "updating" state that saveComponentName set before sending.
        btnSave.setText(outer.deviceActivity.getString(R.string.activity_thing_update_txt));
        btnSave.setEnabled(true);
        btnCancel.setEnabled(true);

        // Default message, replaced below for timeout and client errors.
        CharSequence errorMessage = outer.deviceActivity.getText(R.string.app_server_error);
        if (error instanceof NoConnectionError) {
            // Same steps as the offline branch of saveComponentName: a pending
            // "update_component_name" request, the local name change, the stored thing and the
            // sync job.
            JSONObject nameJsonBody = new JSONObject();
            try {
                nameJsonBody.put("sessionId", thingDashboardActivity.getSessionId());
                nameJsonBody.put("udid", thingDashboardActivity.getThing().getUdid());
                nameJsonBody.put("name", name);
                nameJsonBody.put("component", componentName);
                AppDatabase appDatabase = AppDatabase.getInstance(outer.deviceActivity);
                PendingRequest request = new PendingRequest("update_component_name", nameJsonBody.toString(), "thing");
                appDatabase.getPendingRequestDao().insert(request);
                outer.applyComponentName(componentName, name);
                JSONObject userConfig = thingDashboardActivity.getThing().getUserConfigJson();
                userConfig.put(componentName, name);
                AppStore.updateThing(outer.deviceActivity, thingDashboardActivity.getThing());
                //Schedule the sync service
                if (!IACEApp.getInstance().isJobScheduled(outer.deviceActivity)) {
                    IACEApp.getInstance().scheduleJob();
                }
            } catch (JSONException e) {
                Log.e(outer.tag, e.toString());
            }
        } else if (error instanceof TimeoutError) {
            errorMessage = outer.deviceActivity.getText(R.string.app_timeout_error);
        } else if (error instanceof ClientError) {
            // The server's error body is decoded as UTF-8 and used as the message; the message is
            // only logged, never shown.
            byte[] body = error.networkResponse.data;
            if (body != null) {
                errorMessage = new String(body, StandardCharsets.UTF_8);
                Log.e(outer.tag, errorMessage.toString());
            }
        }
        Log.e(outer.tag, errorMessage.toString());
        // Closes the shared dialog field, which holds the rename dialog unless another dialog
        // replaced it.
        outer.dialog.dismiss();
    }
}
