/*
 * Drives the signed-in dashboard end to end under Robolectric, against one CloudStandIn server
 * that the class hooks start once and share across tests. signIn logs in, runs the splash and
 * builds the dashboard from the intent the splash returns. The single test then does these steps
 * in order: it switches bottom-navigation tabs and waits with await for each tab's rows, runs a
 * routine, renames a thing through its quick-action dialogs, checks the profile fields and signs
 * out. The order matters. The rename reads the thing list the splash stored, and sign-out has to
 * come last because it clears the session and finishes the activity.
 */
package com.galvoza.bratelor.user.ui;

import static com.galvoza.bratelor.TestSupport.await;
import static com.galvoza.bratelor.TestSupport.dashboard;
import static com.galvoza.bratelor.TestSupport.findText;
import static com.galvoza.bratelor.TestSupport.logIn;
import static com.galvoza.bratelor.TestSupport.shows;
import static com.galvoza.bratelor.TestSupport.splash;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galvoza.bratelor.R;
import com.galvoza.bratelor.TestSupport;
import com.galvoza.db.dbModels.Device;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.device.AppStore;
import stubs.cloud.CloudStandIn;

/** The signed-in dashboard against the cloud stand-in: tabs, a routine run, a rename, sign-out. */
@RunWith(RobolectricTestRunner.class)
// A tall screen, so every list lays out all its rows.
@Config(qualifiers = "w411dp-h2000dp")
public class UserDashboardTest {

    private static CloudStandIn cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        cloud = TestSupport.startCloud();
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    private static UserDashboardActivity signIn() throws Exception {
        logIn("demo@example.com", "Demo1234", false);
        // The splash loads the account into the store, then opens the dashboard.
        Intent next = splash();
        // Fails here, not later, if the splash routed anywhere other than the dashboard, for
        // example when the login left no usable session.
        assertEquals(UserDashboardActivity.class.getName(), next.getComponent().getClassName());
        return dashboard(next);
    }

    @Test
    public void dashboardShowsTheAccountRunsRoutinesRenamesAndSignsOut() throws Exception {
        UserDashboardActivity dash = signIn();
        BottomNavigationView nav = dash.findViewById(R.id.activity_user_things_bottomnavigationview);

        // Checks the home tab's thing names before any tab switch, because selecting another tab
        // replaces the visible content.
        await(() -> shows(dash, "Ceiling Light") && shows(dash, "Bedroom Fan"));
        nav.setSelectedItemId(R.id.userroom);
        await(() -> shows(dash, "Living Room") && shows(dash, "Bedroom"));
        nav.setSelectedItemId(R.id.userroutines);
        await(() -> shows(dash, "Good Night"));

        // Tapping the routine runs it on the cloud: it turns the fan on.
        View row = findText(dash.getWindow().getDecorView(), "Good Night");
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        // The matched text view has no listener of its own, so the loop above climbs to the first
        // ancestor that has one, and the click fires that row's handler.
        row.performClick();
        // thingState gives the stored JSON text for udid 100503, so the check is a plain substring
        // match on the power field.
        await(() -> CloudStandIn.thingState("100503").contains("\"pow\":1"));

        // Rename: for a thing shared to the user as admin, the quick-action row renames; 2 to 15 chars.
        Device fan = null;
        for (Device d : AppStore.getAllThings(dash)) if (d.getUdid().equals("100503")) fan = d;
        assertNotNull(fan);
        // Clears the primary-user flag on the Device read from the store, so the dialog is built
        // for the shared-as-admin case the comment above describes.
        fan.setPrimaryUser(false);
        // A detached TextView receives the new name, so the result can be read without locating
        // the fan's card in the list.
        TextView nameView = new TextView(dash);
        dash.showQuickActionsDialog(fan, nameView);
        // The row clicked is the one with the moveToRoom id; the rename dialog it opens becomes
        // the latest dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_device_quick_actions_moveToRoom_relativeLayout).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        EditText nameEdit = rename.findViewById(R.id.dialog_change_device_name_edittext);
        nameEdit.setText("F");
        rename.findViewById(R.id.dialog_change_device_name_update_button).performClick();
        // "F" is one character, below the two-character minimum, so the update is refused and the
        // minimum-chars message is set as the field's error.
        assertEquals(dash.getString(R.string.fragment_user_profile_minimum_chars_for_name_txt), nameEdit.getError().toString());
        nameEdit.setText("Nursery Fan");
        rename.findViewById(R.id.dialog_change_device_name_update_button).performClick();
        // "Nursery Fan" has 11 characters, inside 2 to 15, so the update goes through and the name
        // view takes the new text.
        await(() -> "Nursery Fan".equals(nameView.getText().toString()));

        nav.setSelectedItemId(R.id.userprofile);
        // The fields are looked up inside the lambda because the profile fragment may not be
        // attached yet; a null name view just means keep polling.
        await(() -> {
            EditText name = dash.findViewById(R.id.fragment_user_profile_name_editText);
            EditText contact = dash.findViewById(R.id.fragment_user_profile_contact_editText);
            return name != null && "Demo User".equals(name.getText().toString()) && "demo@example.com".equals(contact.getText().toString());
        });

        dash.findViewById(R.id.fragment_user_profile_sign_out_button).performClick();
        // Sign-out is complete once AppStore holds no session id; only then are the finishing
        // state and the next activity checked.
        await(() -> AppStore.getSessionId(dash) == null);
        assertTrue(dash.isFinishing());
        // After sign-out the next started activity must be the splash, not the login or the
        // dashboard again.
        assertEquals(SplashActivity.class.getName(), shadowOf(dash).getNextStartedActivity().getComponent().getClassName());
    }
}
