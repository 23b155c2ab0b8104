/*
 * Records app analytics through one FirebaseAnalytics handle held by a lazily created singleton.
 * Each public log method fills a fresh Bundle with a fixed action string and the caller's
 * identifiers, then passes it to the private logEvent. logEvent uses the EventType constant's name
 * as the Firebase event name. Configuration steps report under
 * X_GALVOZA_THING_CONFIGURATION_EVENT, onboarding, binding and QC steps under
 * X_GALVOZA_THING_ONBOARDING_EVENT, and the link-opened event under X_GALVOZA_CAMPAIGN_CTA_EVENT,
 * so within one type only the action value tells events apart. No state is kept besides the
 * singleton and its analytics handle.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/* Usage guide:
   - get AnalyticsLogger instance : AnalyticsLogger instance = AnalyticsLogger.getInstance(Context);
   - call appropriate event type function, with required arguments
*/

public class AnalyticsLogger {
    /**
     * Created on the first getInstance call and reused for the life of the process; nothing resets
     * it.
     */
    private static AnalyticsLogger instance;
    /**
     * Obtained once, in the constructor, from the Context given to the first getInstance call.
     */
    private FirebaseAnalytics analytics;

    private AnalyticsLogger(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Synchronized so that two threads calling it first at the same time cannot each build an
     * instance. The Context is used only when the instance is created; on every later call the
     * argument is ignored.
     */
    public static synchronized AnalyticsLogger getInstance(Context context) {
        if (instance == null) {
            instance = new AnalyticsLogger(context);
        }
        return instance;
    }

    /**
     * Sends the bundle under the constant's name(), e.g.
     * EventType.X_GALVOZA_THING_ONBOARDING_EVENT is reported as
     * "X_GALVOZA_THING_ONBOARDING_EVENT", so renaming a constant changes the reported event name.
     * The parameter is a raw Enum, so any enum constant compiles here, not only EventType.
     */
    private void logEvent(Enum eventType, Bundle params) {
        analytics.logEvent(eventType.name(), params);
    }

    // Generic Events

    public void logLinkOpened(String refId, String userId) {
        // The only method that stores its label under event_name instead of action, and the only
        // one using the campaign event type.
        Bundle params = new Bundle();
        params.putString("event_name", "link_opened");
        params.putString("ref_id", refId);
        params.putString("user_id", userId);

        logEvent(EventType.X_GALVOZA_CAMPAIGN_CTA_EVENT, params);
    }

    /**
     * Every configuration method builds the same four keys, action, udid, user_id and attempt_id,
     * and differs only in the action string.
     */
    public void logThingWifiNearbyFailed(String udid, String userId, String attemptId) {
        Bundle params = new Bundle();
        params.putString("action", "thing_wifi_nearby_failed");
        params.putString("udid", udid);
        params.putString("user_id", userId);
        params.putString("attempt_id", attemptId);
        logEvent(EventType.X_GALVOZA_THING_CONFIGURATION_EVENT, params);
    }

    public void logPhoneThingConnFailed(String udid, String userId, String attemptId) {
        Bundle params = new Bundle();
        params.putString("action", "phone_thing_conn_failed");
        params.putString("udid", udid);
        params.putString("user_id", userId);
        params.putString("attempt_id", attemptId);
        logEvent(EventType.X_GALVOZA_THING_CONFIGURATION_EVENT, params);
    }

    public void logThingConfigSuccess(String udid, String userId, String attemptId) {
        Bundle params = new Bundle();
        params.putString("action", "thing_config_success");
        params.putString("udid", udid);
        params.putString("user_id", userId);
        params.putString("attempt_id", attemptId);
        logEvent(EventType.X_GALVOZA_THING_CONFIGURATION_EVENT, params);
    }

    public void logPhoneThingConfigSentSuccess(String udid, String userId, String attemptId) {
        Bundle params = new Bundle();
        params.putString("action", "phone_thing_config_sent_success");
        params.putString("udid", udid);
        params.putString("user_id", userId);
        params.putString("attempt_id", attemptId);
        logEvent(EventType.X_GALVOZA_THING_CONFIGURATION_EVENT, params);
    }

    public void logPhoneThingConfigSentFailed(String udid, String userId, String attemptId) {
        Bundle params = new Bundle();
        params.putString("action", "phone_thing_config_sent_failed");
        params.putString("udid", udid);
        params.putString("user_id", userId);
        params.putString("attempt_id", attemptId);
        logEvent(EventType.X_GALVOZA_THING_CONFIGURATION_EVENT, params);
    }

    public void logPhoneThingConnSuccess(String udid, String userId, String attemptId) {
        Bundle params = new Bundle();
        params.putString("action", "phone_thing_conn_success");
        params.putString("udid", udid);
        params.putString("user_id", userId);
        params.putString("attempt_id", attemptId);
        logEvent(EventType.X_GALVOZA_THING_CONFIGURATION_EVENT, params);
    }

    /**
     * Failures of different configuration stages are told apart only by the action string; the
     * bundle shape and event type are the same for all of them.
     */
    public void logThingWifiNetworkSaveFailed(String udid, String userId, String attemptId) {
        Bundle params = new Bundle();
        params.putString("action", "thing_wifi_network_save_failed");
        params.putString("udid", udid);
        params.putString("user_id", userId);
        params.putString("attempt_id", attemptId);
        logEvent(EventType.X_GALVOZA_THING_CONFIGURATION_EVENT, params);
    }

    public void logThingWifiNetworkEnableFailed(String udid, String userId, String attemptId) {
        Bundle params = new Bundle();
        params.putString("action", "thing_wifi_network_enable_failed");
        params.putString("udid", udid);
        params.putString("user_id", userId);
        params.putString("attempt_id", attemptId);
        logEvent(EventType.X_GALVOZA_THING_CONFIGURATION_EVENT, params);
    }

    public void logThingConfigFailed(String udid, String userId, String attemptId) {
        Bundle params = new Bundle();
        params.putString("action", "thing_config_failed");
        params.putString("udid", udid);
        params.putString("user_id", userId);
        params.putString("attempt_id", attemptId);
        logEvent(EventType.X_GALVOZA_THING_CONFIGURATION_EVENT, params);
    }

    /**
     * Onboarding events carry ref_id where configuration events carry udid. The puts are ordered
     * differently from method to method, which has no effect because a Bundle is keyed, not
     * ordered.
     */
    public void logVerificationFailed(String refId, String userId, String attemptId) {
        Bundle params = new Bundle();
        params.putString("action", "verification_failed");
        params.putString("ref_id", refId);
        params.putString("attempt_id", attemptId);
        params.putString("user_id", userId);
        logEvent(EventType.X_GALVOZA_THING_ONBOARDING_EVENT, params);
    }

    public void logVerificationSuccess(String refId, String userId, String attemptId) {
        Bundle params = new Bundle();
        params.putString("action", "verification_success");
        params.putString("ref_id", refId);
        params.putString("attempt_id", attemptId);
        params.putString("user_id", userId);
        logEvent(EventType.X_GALVOZA_THING_ONBOARDING_EVENT, params);
    }

    public void logVerificationInitiated(String refId, String userId, String attemptId) {
        Bundle params = new Bundle();
        params.putString("action", "verification_initiated");
        params.putString("attempt_id", attemptId);
        params.putString("ref_id", refId);
        params.putString("user_id", userId);
        logEvent(EventType.X_GALVOZA_THING_ONBOARDING_EVENT, params);
    }

    public void logBindingStarted(String refId, String userId, String attemptId) {
        Bundle params = new Bundle();
        params.putString("action", "binding_started");
        params.putString("ref_id", refId);
        params.putString("attempt_id", attemptId);
        params.putString("user_id", userId);
        logEvent(EventType.X_GALVOZA_THING_ONBOARDING_EVENT, params);
    }

    /**
     * Thing and cloud bind results are separate actions, each with a success and a failure form,
     * all under the onboarding event type.
     */
    public void logThingBindTaskSuccess(String refId, String userId, String attemptId) {
        Bundle params = new Bundle();
        params.putString("action", "thing_bind_task_success");
        params.putString("ref_id", refId);
        params.putString("user_id", userId);
        params.putString("attempt_id", attemptId);
        logEvent(EventType.X_GALVOZA_THING_ONBOARDING_EVENT, params);
    }

    public void logThingBindTaskFailed(String refId, String userId, String attemptId) {
        Bundle params = new Bundle();
        params.putString("action", "thing_bind_task_failed");
        params.putString("ref_id", refId);
        params.putString("user_id", userId);
        params.putString("attempt_id", attemptId);
        logEvent(EventType.X_GALVOZA_THING_ONBOARDING_EVENT, params);
    }

    public void logCloudBindTaskSuccess(String refId, String userId, String attemptId) {
        Bundle params = new Bundle();
        params.putString("action", "cloud_bind_task_success");
        params.putString("ref_id", refId);
        params.putString("user_id", userId);
        params.putString("attempt_id", attemptId);
        logEvent(EventType.X_GALVOZA_THING_ONBOARDING_EVENT, params);
    }

    public void logCloudBindTaskFailed(String refId, String userId, String attemptId) {
        Bundle params = new Bundle();
        params.putString("action", "cloud_bind_task_failed");
        params.putString("ref_id", refId);
        params.putString("user_id", userId);
        params.putString("attempt_id", attemptId);
        logEvent(EventType.X_GALVOZA_THING_ONBOARDING_EVENT, params);
    }

    // QC Events

    public void logQcConfigSent(String userId, String refId, String attemptId) {
        // Takes (userId, refId, attemptId), while the verification and binding methods take refId
        // first; all three are Strings, so swapped arguments still compile and land under the
        // wrong keys.
        Bundle params = new Bundle();
        params.putString("action", "qc_config_sent");
        params.putString("ref_id", refId);
        params.putString("attempt_id", attemptId);
        params.putString("user_id", userId);
        logEvent(EventType.X_GALVOZA_THING_ONBOARDING_EVENT, params);
    }

    /**
     * This and the remaining QC methods take no ref id and store an empty ref_id, so every QC
     * bundle still has the ref_id key that logQcConfigSent fills.
     */
    public void logQcConfigFailed(String userId, String attemptId) {
        Bundle params = new Bundle();
        params.putString("action", "qc_config_failed");
        params.putString("ref_id", "");
        params.putString("attempt_id", attemptId);
        params.putString("user_id", userId);
        logEvent(EventType.X_GALVOZA_THING_ONBOARDING_EVENT, params);
    }

    public void logQcWifiNotNearby(String userId, String attemptId) {
        Bundle params = new Bundle();
        params.putString("action", "qc_wifi_not_nearby");
        params.putString("ref_id", "");
        params.putString("attempt_id", attemptId);
        params.putString("user_id", userId);
        logEvent(EventType.X_GALVOZA_THING_ONBOARDING_EVENT, params);
    }

    public void logQcBroadcastStarted(String userId, String attemptId) {
        Bundle params = new Bundle();
        params.putString("action", "qc_broadcast_started");
        params.putString("ref_id", "");
        params.putString("attempt_id", attemptId);
        params.putString("user_id", userId);
        logEvent(EventType.X_GALVOZA_THING_ONBOARDING_EVENT, params);
    }

    public void logQcFailedNoDeviceResponse(String userId, String attemptId) {
        Bundle params = new Bundle();
        params.putString("action", "qc_failed_no_device_response");
        params.putString("ref_id", "");
        params.putString("attempt_id", attemptId);
        params.putString("user_id", userId);
        logEvent(EventType.X_GALVOZA_THING_ONBOARDING_EVENT, params);
    }

    public void logQcFailed5ghz(String userId, String attemptId) {
        Bundle params = new Bundle();
        params.putString("action", "qc_failed_5ghz");
        params.putString("ref_id", "");
        params.putString("attempt_id", attemptId);
        params.putString("user_id", userId);
        logEvent(EventType.X_GALVOZA_THING_ONBOARDING_EVENT, params);
    }

    public void logQcBroadcastCompleted(String userId, String attemptId) {
        Bundle params = new Bundle();
        params.putString("action", "qc_broadcast_completed");
        params.putString("ref_id", "");
        params.putString("user_id", userId);
        params.putString("attempt_id", attemptId);
        logEvent(EventType.X_GALVOZA_THING_ONBOARDING_EVENT, params);
    }

    /**
     * The only method with numeric parameters. The four ints are stored with putInt, not as
     * strings, under signal, channel, congestion and rssi; the last argument, poorRSSIThreshold,
     * is the one stored under rssi.
     */
    public void logQcCaptureWifiDetails(String userId, String attemptId, int signalStrength, int channel, int congestion, int poorRSSIThreshold) {
        Bundle params = new Bundle();
        params.putString("action", "qc_capture_wifi_details");
        params.putString("user_id", userId);
        params.putString("ref_id", "");
        params.putString("attempt_id", attemptId);
        params.putInt("signal", signalStrength);
        params.putInt("channel", channel);
        params.putInt("congestion", congestion);
        params.putInt("rssi", poorRSSIThreshold);
        logEvent(EventType.X_GALVOZA_THING_ONBOARDING_EVENT, params);
    }
}
