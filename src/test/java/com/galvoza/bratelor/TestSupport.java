package com.galvoza.bratelor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.galvoza.bratelor.user.ui.SplashActivity;
import com.galvoza.bratelor.user.ui.UserDashboardActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

import app.device.AppStore;
import app.rallelor.api.IaceApi;
import stubs.cloud.CloudStandIn;

/** Helpers the screen tests share: the cloud stand-in, waiting on the main looper, signing in, the splash, views. */
public final class TestSupport {

    private TestSupport() {
    }

    /** The cloud stand-in on the port of the `iace.cloud.url` system property. */
    public static CloudStandIn startCloud() throws Exception {
        // The URL must carry an explicit port, because URI.getPort returns -1 when it has none.
        return CloudStandIn.start(URI.create(System.getProperty("iace.cloud.url")).getPort());
    }

    /** Runs the main looper, advancing its clock 100 ms a round, until done, at most 300 rounds. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Advancing the clock lets delayed posts such as timers and retries fire, not only tasks
        // that are already due.
        await(300, 100, done);
    }

    /** Runs the main looper (its clock left as it is) until done, at most 300 rounds. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Only tasks already due run, so a callback posted with a delay never fires while waiting
        // here.
        await(300, 0, done);
    }

    /**
     * Runs the main looper until done, at most `rounds` rounds of 20 ms (or 15 s, on a busy machine),
     * advancing its clock `stepMillis` a round (0: not).
     */
    public static void await(int rounds, long stepMillis, BooleanSupplier done) throws InterruptedException {
        // The loop goes on while rounds remain or the 15 s deadline is still ahead. It ends when
        // done holds, or when both the rounds and the 15 s have run out. 300 rounds of at least 20
        // ms take about 6 s, so with the defaults the deadline usually decides.
        long deadline = System.nanoTime() + 15_000_000_000L;
        for (int i = 0; (i < rounds || System.nanoTime() < deadline) && !done.getAsBoolean(); i++) {
            if (stepMillis > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
            else shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // done is asked once more here, so a condition that turned true during the last round
        // still passes.
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Answer of one IaceApi call: the reply text, or the error's text. */
    public static String call(BiConsumer<Response.Listener<String>, Response.ErrorListener> request) throws InterruptedException {
        AtomicReference<String> reply = new AtomicReference<>();
        // An error is prefixed with "error " so a caller can tell it apart from a reply; either
        // listener ends the wait.
        request.accept(reply::set, error -> reply.set("error " + error));
        await(() -> reply.get() != null);
        return reply.get();
    }

    /** Signs in through IaceApi and stores the session (and, if asked, the MQTT identity `mi`) as LoginActivity does; the login reply. */
    public static JSONObject logIn(String email, String password, boolean withMi) throws Exception {
        JSONObject bundle = new JSONObject().put("password_type", "password").put("password", password);
        JSONObject session = new JSONObject(call((ok, err) -> IaceApi.login("email", email, bundle, ok, err)));
        // The reply must have session, name and id, plus mi when withMi is set, or getString
        // throws JSONException.
        AppStore.saveSession(RuntimeEnvironment.getApplication(), session.getString("session"), session.getString("name"), session.getString("id"));
        if (withMi) AppStore.setMi(RuntimeEnvironment.getApplication(), session.getString("mi"));
        return session;
    }

    /** The next activity this one starts. */
    public static Intent next(Activity from) throws InterruptedException {
        Intent[] next = new Intent[1];
        // The found intent is kept in next[0] because getNextStartedActivity removes what it
        // returns, and await asks the condition once more at the end; a second poll would come
        // back null.
        await(() -> next[0] != null || (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Runs the splash (it loads the signed-in account into the store) until it opens its next screen: that screen's intent. */
    public static Intent splash() throws InterruptedException {
        // The splash is built with no intent and taken through create, start and resume before the
        // wait begins.
        return next(Robolectric.buildActivity(SplashActivity.class).setup().get());
    }

    /** The user dashboard, set up from the intent that opens it. */
    public static UserDashboardActivity dashboard(Intent next) {
        return Robolectric.buildActivity(UserDashboardActivity.class, next).setup().get();
    }

    /** The text view under v (v included) that shows exactly this text, or null. */
    public static TextView findText(View v, String text) {
        // Only a match on the whole text counts, and the search is depth-first in child order, so
        // the first match in layout order wins.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Taps a view as a finger would, through whatever lies over it. */
    public static void tap(View root, View target) {
        int[] at = new int[2], origin = new int[2];
        target.getLocationInWindow(at);
        root.getLocationInWindow(origin);
        // Centre of the target in the root's coordinates: both window positions are subtracted, so
        // the point is right even when the root is not at the window's origin.
        float x = at[0] - origin[0] + target.getWidth() / 2f, y = at[1] - origin[1] + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Dispatched through the root, the touch reaches whichever view is on top at that point,
        // such as an overlay, instead of calling the target's click directly.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Same down time as the DOWN event and 50 ms later, so the pair reads as one short tap.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // A click is posted when the finger lifts, so the looper is run 500 ms ahead to deliver it
        // and anything it schedules.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /**
     * Whether any text view in the activity's window shows exactly this text.
     */
    public static boolean shows(Activity a, String text) {
        return findText(a.getWindow().getDecorView(), text) != null;
    }

    /** The session of an account signed in straight over HTTP. */
    public static String cloudSession(String email, String password) throws Exception {
        return new JSONObject(http("POST", "/iua/app/login", null, new JSONObject().put("auth_type", "email").put("auth_id", email)
                .put("bundle", new JSONObject().put("password_type", "password").put("password", password)).toString())).getString("session");
    }

    /** One HTTP call to the cloud stand-in: the reply's body (an error status throws). */
    public static String http(String method, String path, String session, String body) throws Exception {
        // HttpURLConnection.getInputStream throws an IOException for a 4xx or 5xx status, which is
        // how an error status reaches the caller.
        try (InputStream in = send(method, path, session, body).getInputStream()) {
            return read(in);
        }
    }

    /** One HTTP call to the cloud stand-in: the reply's JSON body, an error's too. */
    public static JSONObject httpJson(String method, String path, String session, String body) throws Exception {
        HttpURLConnection c = send(method, path, session, body);
        // Statuses of 400 and above are read from the error stream, so error bodies are parsed as
        // JSON instead of thrown.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(read(in));
        }
    }

    private static HttpURLConnection send(String method, String path, String session, String body) throws Exception {
        // path is appended to the property as it is, so it must begin with a slash.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("iace.cloud.url") + path).openConnection();
        c.setRequestMethod(method);
        if (session != null) c.setRequestProperty("X-GALVOZA-SESSION", session);
        if (body != null) {
            // Output must be enabled before getOutputStream; the body goes out as UTF-8, and the
            // caller reads the response later.
            c.setDoOutput(true);
            try (OutputStream os = c.getOutputStream()) {
                os.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return c;
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The whole stream is collected before decoding, so a multi-byte UTF-8 character split
        // across reads stays whole.
        in.transferTo(out);
        return out.toString("UTF-8");
    }
}
