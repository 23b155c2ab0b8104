/*
 * Completes a successful rename sent by PowerStripFragment.saveComponentName. It applies the name
 * to the plug view and the thing's user config, stores the thing, and closes the rename dialog.
 */
package app.control;

import android.util.Log;

import com.android.volley.Response;
import com.galvoza.bratelor.things.ui.ThingDashboardActivity;

import app.device.AppStore;

import org.json.JSONException;
import org.json.JSONObject;

class SaveNameSuccessListener implements Response.Listener<String> {
    final PowerStripFragment outer;
    final String componentName;
    final String name;
    final ThingDashboardActivity thingDashboardActivity;
    SaveNameSuccessListener(PowerStripFragment outer, String componentName, String name, ThingDashboardActivity thingDashboardActivity) {
        this.outer = outer;
        this.componentName = componentName;
        this.name = name;
        this.thingDashboardActivity = thingDashboardActivity;
    }
    @Override
    public void onResponse(String response) {
        // applyComponentName already writes the name into the user config; the put below repeats
        // it on the config the thing currently returns.
        outer.applyComponentName(componentName, name);
        try {
            JSONObject userConfig = thingDashboardActivity.getThing().getUserConfigJson();
            userConfig.put(componentName, name);
            AppStore.updateThing(outer.deviceActivity, thingDashboardActivity.getThing());
        } catch (JSONException e) {
            Log.w(outer.tag, e.toString());
        }
        // A JSON failure is only logged, and the dialog still closes.
        outer.dialog.dismiss();
    }
}
