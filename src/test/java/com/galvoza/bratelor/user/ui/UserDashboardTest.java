package com.galvoza.bratelor.user.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galvoza.bratelor.R;
import com.galvoza.db.dbModels.Device;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import java.net.URI;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.device.AppStore;
import app.rallelor.api.IaceApi;
import stubs.cloud.CloudStandIn;

/** The signed-in dashboard against the cloud stand-in: tabs, a routine run, a rename, sign-out. */
@RunWith(RobolectricTestRunner.class)
// A tall screen, so every list lays out all its rows.
@Config(qualifiers = "w411dp-h2000dp")
public class UserDashboardTest {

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

    private static TextView findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private static boolean shows(UserDashboardActivity dash, String text) {
        return findText(dash.getWindow().getDecorView(), text) != null;
    }

    private static UserDashboardActivity signIn() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        AtomicReference<String> reply = new AtomicReference<>();
        IaceApi.login("email", "demo@example.com", new JSONObject().put("password_type", "password").put("password", "Demo1234"),
                reply::set, error -> reply.set(error.toString()));
        await(() -> reply.get() != null);
        JSONObject session = new JSONObject(reply.get());
        AppStore.saveSession(app, session.getString("session"), session.getString("name"), session.getString("id"));
        // The splash loads the account into the store, then opens the dashboard.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent[] next = new Intent[1];
        await(() -> next[0] != null || (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        assertEquals(UserDashboardActivity.class.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(UserDashboardActivity.class, next[0]).setup().get();
    }

    @Test
    public void dashboardShowsTheAccountRunsRoutinesRenamesAndSignsOut() throws Exception {
        UserDashboardActivity dash = signIn();
        BottomNavigationView nav = dash.findViewById(R.id.activity_user_things_bottomnavigationview);

        await(() -> shows(dash, "Ceiling Light") && shows(dash, "Bedroom Fan"));
        nav.setSelectedItemId(R.id.userroom);
        await(() -> shows(dash, "Living Room") && shows(dash, "Bedroom"));
        nav.setSelectedItemId(R.id.userroutines);
        await(() -> shows(dash, "Good Night"));

        // Tapping the routine runs it on the cloud: it turns the fan on.
        View row = findText(dash.getWindow().getDecorView(), "Good Night");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        await(() -> CloudStandIn.thingState("100503").contains("\"pow\":1"));

        // Rename: for a thing shared to the user as admin, the quick-action row renames; 2 to 15 chars.
        Device fan = null;
        for (Device d : AppStore.getAllThings(dash)) if (d.getUdid().equals("100503")) fan = d;
        assertNotNull(fan);
        fan.setPrimaryUser(false);
        TextView nameView = new TextView(dash);
        dash.showQuickActionsDialog(fan, nameView);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_device_quick_actions_moveToRoom_relativeLayout).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText nameEdit = rename.findViewById(R.id.dialog_change_device_name_edittext);
        nameEdit.setText("F");
        rename.findViewById(R.id.dialog_change_device_name_update_button).performClick();
        assertEquals(dash.getString(R.string.fragment_user_profile_minimum_chars_for_name_txt), nameEdit.getError().toString());
        nameEdit.setText("Nursery Fan");
        rename.findViewById(R.id.dialog_change_device_name_update_button).performClick();
        await(() -> "Nursery Fan".equals(nameView.getText().toString()));

        nav.setSelectedItemId(R.id.userprofile);
        await(() -> {
            EditText name = dash.findViewById(R.id.fragment_user_profile_name_editText);
            EditText contact = dash.findViewById(R.id.fragment_user_profile_contact_editText);
            return name != null && "Demo User".equals(name.getText().toString()) && "demo@example.com".equals(contact.getText().toString());
        });

        dash.findViewById(R.id.fragment_user_profile_sign_out_button).performClick();
        await(() -> AppStore.getSessionId(dash) == null);
        assertTrue(dash.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(dash).getNextStartedActivity().getComponent().getClassName());
    }
}
