/*
 * Checks two event paths. In the first, an AnalyticsBridge receives its connector later through a
 * deferred handler, and a breadcrumb listener is registered before that happens. In the second, a
 * MeasurementWrapper's listener stops hearing events once measurement is disabled.
 */
package app.analytics2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import analytics.wrapper.MeasurementWrapper;
import android.os.Bundle;
import com.google.android.gms.internal.measurement.MeasurementClient;
import connector.AnalyticsConnector;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Analytics events reach their listeners: through AnalyticsBridge, and through MeasurementWrapper. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AnalyticsBridgeTest {

    /** A connector that reports each logged event back to its listener, as the analytics SDK does. */
    static final class EchoConnector implements AnalyticsConnector {
        /**
         * Set by registerListener; calling logEvent before any registration throws
         * NullPointerException.
         */
        Listener listener;

        @Override
        public void logEvent(String origin, String name, Bundle params) {
            // Copies the parameters so that adding the "_o" origin key leaves the caller's bundle
            // unchanged.
            Bundle withOrigin = new Bundle(params);
            withOrigin.putString("_o", origin);
            Bundle message = new Bundle();
            message.putString("name", name);
            message.putBundle("params", withOrigin);
            // The message has the same name and params layout that the message helper builds, and
            // is sent with type 1.
            listener.onMessage(1, message);
        }

        @Override
        public ListenerRegistration registerListener(String origin, Listener listener) {
            this.listener = listener;
            return new ListenerRegistration() { };
        }
    }

    @Test
    public void appEventReachesABreadcrumbListenerAddedBeforeTheConnector() throws Exception {
        EchoConnector connector = new EchoConnector();
        List<deferred.Deferred.DeferredHandler<AnalyticsConnector>> waiting = new ArrayList<>();
        // The bridge hands its deferred handler to waiting::add, so the test decides when the
        // connector becomes available.
        AnalyticsBridge bridge = new AnalyticsBridge(waiting::add);
        List<String> crumbs = new ArrayList<>();
        // Registered while no connector exists, so the bridge has to keep the listener until the
        // connector is handled.
        bridge.getListenerAdder().register(crumbs::add);
        // get(0) relies on the bridge having asked for the connector during construction.
        waiting.get(0).handle(() -> connector); // the connector becomes available

        Bundle params = new Bundle();
        params.putString("screen", "home");
        // Bypasses logEvent, so these params carry no "_o" key.
        connector.listener.onMessage(1, message("screen_view", params)); // an app event
        bridge.getEventLogger().log("_ae", new Bundle()); // a Crashlytics event: not a breadcrumb

        // Only the screen_view message became a crumb: JSON text holding its name, with its params
        // under "parameters".
        assertEquals(1, crumbs.size());
        JSONObject crumb = new JSONObject(crumbs.get(0));
        assertEquals("screen_view", crumb.getString("name"));
        assertEquals("home", crumb.getJSONObject("parameters").getString("screen"));
    }

    private static Bundle message(String name, Bundle params) {
        Bundle message = new Bundle();
        message.putString("name", name);
        message.putBundle("params", params);
        return message;
    }

    @Test
    public void measurementEventsReachTheWrappersListener() {
        MeasurementWrapper wrapper = new MeasurementWrapper(new MeasurementClient());
        List<String> seen = new ArrayList<>();
        wrapper.registerOnEventListener((origin, name, params, at) -> seen.add(origin + ":" + name));
        wrapper.logEvent("app", "opened", new Bundle());
        // Events logged after this call are expected to reach no listener, so "ignored" is never
        // seen.
        wrapper.setMeasurementEnabled(false);
        wrapper.logEvent("app", "ignored", new Bundle());
        assertEquals(1, seen.size());
        assertTrue(seen.contains("app:opened"));
    }
}
