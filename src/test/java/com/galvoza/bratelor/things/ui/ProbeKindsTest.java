package com.galvoza.bratelor.things.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.user.ui.SplashActivity;

import org.json.JSONObject;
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
public class ProbeKindsTest {
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
    static void dump(View v, String ind, StringBuilder sb) {
        String id = v.getId() > 0 ? safe(v) : "";
        boolean vis = v.getVisibility() == View.VISIBLE;
        if (v instanceof TextView || v.hasOnClickListeners() || !id.isEmpty())
            sb.append(ind).append(v.getClass().getSimpleName()).append(" ").append(id).append(vis ? "" : " [hidden]")
              .append(v.hasOnClickListeners() ? " CLICK" : "").append(v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : "")
              .append(v instanceof android.widget.ProgressBar ? " p=" + ((android.widget.ProgressBar) v).getProgress() : "").append("\n");
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + " ", sb);
    }
    static String safe(View v) { try { return v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { return "#"; } }

    @Test
    public void probe() throws Exception {
        CloudStandIn cloud = CloudStandIn.start(URI.create(System.getProperty("iace.cloud.url")).getPort());
        Application app = RuntimeEnvironment.getApplication();
        AtomicReference<String> reply = new AtomicReference<>();
        IaceApi.login("email", "kinds@example.com", new JSONObject().put("password_type", "password").put("password", "Kinds1234"),
                reply::set, error -> reply.set(error.toString()));
        await(() -> reply.get() != null);
        JSONObject session = new JSONObject(reply.get());
        AppStore.saveSession(app, session.getString("session"), session.getString("name"), session.getString("id"));
        AppStore.setMi(app, session.getString("mi"));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        await(() -> AppStore.getThingById(app, "100712") != null);
        AWSIotMqttManager.subscribeToBroker("#", (t, d) -> System.out.println("BROKER " + t + " " + new String(d)));
        for (String udid : System.getProperty("probe.udids", "100601").split(",")) {
            StringBuilder sb = new StringBuilder("=== " + udid + "\n");
            try {
                Intent intent = new Intent(app, ThingDashboardActivity.class).putExtra("udid", udid);
                ThingDashboardActivity dash = Robolectric.buildActivity(ThingDashboardActivity.class, intent).setup().get();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
                Fragment shown = dash.getSupportFragmentManager().findFragmentById(R.id.activity_dashboard_fragment_container);
                sb.append("fragment ").append(shown == null ? null : shown.getClass().getName()).append("\n");
                if (shown != null && shown.getView() != null) dump(shown.getView(), "", sb);
                sb.append("state ").append(AppStore.getThingStatus(app, udid) == null ? null : AppStore.getThingStatus(app, udid).toJson()).append("\n");
            } catch (Throwable e) {
                java.io.StringWriter w = new java.io.StringWriter(); e.printStackTrace(new java.io.PrintWriter(w));
                sb.append("EXC ").append(w.toString(), 0, Math.min(3000, w.toString().length()));
            }
            System.out.println(sb);
        }
        cloud.stop();
    }
}
