/*
 * Exercises the three home-screen widget kinds end to end. placeAndTap binds a widget id in the
 * shadow widget manager and picks a row on the widget's configure activity. It then redraws the
 * widget by calling the provider's onUpdate by hand, taps it, and runs the service the tap
 * started. Each test checks the effect on CloudStandIn's stored thing state, or on the started
 * service's intent. Every test logs in and runs the splash first, because the configure screens
 * list things, rooms and routines from AppStore. One server started by the class hooks serves all
 * tests, and each test uses its own widget ids.
 */
package com.galvoza.bratelor.widgets;

import static com.galvoza.bratelor.TestSupport.await;
import static com.galvoza.bratelor.TestSupport.logIn;
import static com.galvoza.bratelor.TestSupport.splash;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galvoza.bratelor.R;
import com.galvoza.bratelor.TestSupport;
import com.galvoza.bratelor.widgets.deviceWidget.HomeScreenWidgetConfigureActivity;
import com.galvoza.bratelor.widgets.deviceWidget.ThingWidgetProvider;
import com.galvoza.bratelor.widgets.roomWidget.RoomWidget;
import com.galvoza.bratelor.widgets.roomWidget.RoomWidgetConfigureActivity;
import com.galvoza.bratelor.widgets.routinesWidget.RoutinesWidget;
import com.galvoza.bratelor.widgets.routinesWidget.RoutinesWidgetConfigureActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import app.device.AppStore;
import stubs.cloud.CloudStandIn;

/** The three home-screen widgets: set up through their configure screens, then tapped. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class WidgetsTest {

    /**
     * Shared by all tests through the static class hooks.
     */
    private static CloudStandIn cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = TestSupport.startCloud();
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    /**
     * Searches depth-first for a TextView whose text equals text exactly, then climbs ancestors to
     * the first one with a click listener. A match with no clickable ancestor yields null, and the
     * search goes on with later siblings.
     */
    private static View clickable(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
            return v;
        }
        // Children are searched in index order, so the first matching row in layout order wins.
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = clickable(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        // Null when nothing under v matches; placeAndTap would then fail with a
        // NullPointerException on the click.
        return null;
    }

    /**
     * Places widget `id` as the launcher does (bound, no views yet: the provider draws nothing until configured), picks
     * `choice` on its configure screen, checks what the provider then shows, taps it and runs the service the tap starts.
     */
    private static void placeAndTap(Application app, int id, Class<? extends AppWidgetProvider> provider,
                                    Class<? extends Activity> configure, String choice, Class<? extends Service> service) throws Exception {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        ShadowAppWidgetManager home = shadowOf(manager);
        // Binding gives the id a provider but no views, so getViewFor has nothing to show before
        // onUpdate runs.
        home.bindAppWidgetId(id, new ComponentName(app, provider));
        Activity screen = Robolectric.buildActivity(configure,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        // Runs work the configure screen posted during setup, such as filling its list, before
        // rows are searched.
        shadowOf(Looper.getMainLooper()).idle();
        View row = clickable(screen.getWindow().getDecorView(), choice);
        row.performClick();
        // The configure screen must return RESULT_OK and finish, which is how a launcher learns
        // the widget was set up.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());

        // A fresh provider instance is updated by hand for just this id, so it draws the
        // now-configured widget into the shadow manager.
        provider.newInstance().onUpdate(app, manager, new int[]{id});
        View widget = home.getViewFor(id);
        // The widget's label must read exactly the chosen name, such as "Kettle Plug".
        assertEquals(choice, ((TextView) widget.findViewById(R.id.home_screen_widget_appwidget_text)).getText().toString());
        widget.findViewById(R.id.appwidget_rl).performClick();
        // The tap's pending intent starts a service, and getNextStartedService takes that intent
        // from the queue.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), started.getComponent().getClassName());
        // Builds the service from the exact intent the tap sent and delivers one start command
        // with flags 0 and start id 1; the service's cloud call happens from here.
        Robolectric.buildService(service, started).create().startCommand(0, 1);
    }

    @Test
    public void widgetsShowTheirChoiceAndTheirTapReachesTheCloud() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        logIn("demo@example.com", "Demo1234", false);
        // The splash loads things, rooms and routines into the store, then opens the dashboard.
        splash();

        // A thing's widget: the tap flips its power (the plug is on in the seed).
        placeAndTap(app, 1, ThingWidgetProvider.class, HomeScreenWidgetConfigureActivity.class,
                "Kettle Plug", ThingWidgetProvider.OnClickService.class);
        // The seed has the plug on, so one toggle must leave pow at 0.
        await(() -> CloudStandIn.thingState("100504").contains("\"pow\":0"));

        // The routines widget runs "Good Night", which turns the bedroom fan on.
        placeAndTap(app, 2, RoutinesWidget.class, RoutinesWidgetConfigureActivity.class,
                "Good Night", RoutinesWidget.RunRoutineService.class);
        // Running the routine goes through the cloud; await polls until the fan's stored state
        // shows pow 1.
        await(() -> CloudStandIn.thingState("100503").contains("\"pow\":1"));

        // A room's widget: the stored ceiling light is on, so the tap turns the whole room off, each thing's own
        // power and the switchboard's switches, though the light reports a scene too.
        CloudStandIn.setThingState("100501", "{\"settings\":{\"pow\":1,\"scene\":{\"value\":\"0\"}},\"data\":{}}");
        placeAndTap(app, 3, RoomWidget.class, RoomWidgetConfigureActivity.class,
                "Living Room", RoomWidget.RunRoomService.class);
        // Joins the three states into one string, so a single contains check proves none of the
        // light, the switchboard or the plug still reports pow 1.
        await(() -> !(CloudStandIn.thingState("100501") + CloudStandIn.thingState("100502") + CloudStandIn.thingState("100504")).contains("\"pow\":1"));
    }

    @Test
    public void twoThingWidgetsEachTapTheirOwnThing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        logIn("demo@example.com", "Demo1234", false);
        splash();
        placeAndTap(app, 4, ThingWidgetProvider.class, HomeScreenWidgetConfigureActivity.class,
                "Bedroom AC", ThingWidgetProvider.OnClickService.class);
        // A second thing widget is bound after the first, so the later binding must not overwrite
        // the first widget's tap.
        placeAndTap(app, 5, ThingWidgetProvider.class, HomeScreenWidgetConfigureActivity.class,
                "Bedroom Fan", ThingWidgetProvider.OnClickService.class);
        // The first widget's tap still reaches its own thing.
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(4).findViewById(R.id.appwidget_rl).performClick();
        // Pending intents that differ only in extras can match one another; the udid extra proves
        // widget 4 still carries 100505 and not the fan from widget 5.
        assertEquals("100505", shadowOf(app).getNextStartedService().getStringExtra("udid"));
    }

    /** A thing's widget tapped after the thing was removed from the store stops its service and sends the thing nothing. */
    @Test
    public void tapOnAWidgetWhoseThingWasRemovedSendsNothing() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        logIn("demo@example.com", "Demo1234", false);
        splash();
        placeAndTap(app, 6, ThingWidgetProvider.class, HomeScreenWidgetConfigureActivity.class,
                "Reading Lamp", ThingWidgetProvider.OnClickService.class);
        // The first tap, run inside placeAndTap, turns the lamp on; the state is then saved as the
        // baseline for the later tap.
        await(() -> CloudStandIn.thingState("100508").contains("\"pow\":1"));
        String before = CloudStandIn.thingState("100508");
        // The lamp is removed from the account, so the store drops it; its widget stays on the home screen.
        AppStore.removeThing(app, "100508");
        shadowOf(AppWidgetManager.getInstance(app)).getViewFor(6).findViewById(R.id.appwidget_rl).performClick();
        // Runs the service by hand from the intent the second tap started, as placeAndTap does.
        ServiceController<ThingWidgetProvider.OnClickService> service = Robolectric.buildService(
                ThingWidgetProvider.OnClickService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // The service has to stop itself rather than hang, and the cloud state must still equal
        // the saved baseline.
        await(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(before, CloudStandIn.thingState("100508"));
    }
}
