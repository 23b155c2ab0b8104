package com.galvoza.bratelor.things.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.galvoza.bratelor.user.ui.SplashActivity;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.URI;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.device.AppStore;
import app.rallelor.api.IaceApi;
import stubs.cloud.CloudStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class ThingDashboardsTest {

    private static CloudStandIn cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = CloudStandIn.start(URI.create(System.getProperty("iace.cloud.url")).getPort());
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void signIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AtomicReference<String> reply = new AtomicReference<>();
        IaceApi.login("email", "demo@example.com", new JSONObject().put("password_type", "password").put("password", "Demo1234"),
                reply::set, error -> reply.set(error.toString()));
        await(() -> reply.get() != null);
        JSONObject session = new JSONObject(reply.get());
        AppStore.saveSession(app, session.getString("session"), session.getString("name"), session.getString("id"));
        AppStore.setMi(app, session.getString("mi"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] next = new Intent[1];
        await(() -> next[0] != null || (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        await(() -> AppStore.getThingById(app, "100505") != null);
    }

    @Test
    public void probe() throws Exception {
        signIn();
        for (String udid : new String[]{"100501", "100505", "100504", "100503", "100502"}) {
            try {
                Intent open = new Intent(RuntimeEnvironment.getApplication(), ThingDashboardActivity.class).putExtra("udid", udid);
                ThingDashboardActivity dash = Robolectric.buildActivity(ThingDashboardActivity.class, open).setup().get();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                System.out.println("PROBE " + udid + " fragments " + dash.getSupportFragmentManager().getFragments()
                        + " finishing " + dash.isFinishing() + " next " + shadowOf(dash).getNextStartedActivity());
            } catch (Throwable t) {
                System.out.println("PROBE " + udid + " FAILED");
                t.printStackTrace(System.out);
            }
        }
    }
}
