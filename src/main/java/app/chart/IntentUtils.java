/*
 * Helpers for launching intents and reacting to a device-accept result. One wraps an intent in an
 * immutable PendingIntent and fires it, one opens a host in the browser over plain http, and one
 * either shows a confirmation toast or asks the remote API to remove a share.
 */
package app.chart;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import app.rallelor.api.IaceApi;

import com.android.volley.Response;

import logging.Logger;

public class IntentUtils {

    public static void sendPendingIntent(Context context, Intent intent) {
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse one PendingIntent
        // slot and replace its extras. FLAG_IMMUTABLE keeps the receiver from altering the intent.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context,  0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled intent is only logged, and the caller gets no signal.
            Logger.debug(e.toString());
        }
    }

    public static void openInBrowser(Context context, String host) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+host));
        context.startActivity(intent);
    }

    public static void handleDeviceAccept(Context context, String udid, boolean justAccepted, String domain, Response.Listener<String> successListener, Response.ErrorListener errorListener) {
        if (justAccepted) {
            Toast.makeText(context, "Device Accepted", Toast.LENGTH_SHORT).show();
        } else {
            // When the device was not just accepted, the share for this udid on the domain is
            // removed, and the given listeners receive the API result.
            IaceApi.removeShared(domain, udid, successListener, errorListener);
        }
    }
}
