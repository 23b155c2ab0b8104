/*
 * Drives the account screens end to end under Robolectric, with a CloudStandIn started before each
 * test and stopped after it. Each test builds a real activity, fills its fields with type and
 * click, then waits with await for a visible layout, a new dialog or a queued activity launch.
 * Codes for the email and phone steps are read back from CloudStandIn.lastCode. Outcomes are
 * checked both on screen and in AppStore, which holds the session, the user id and the loaded
 * things and rooms.
 */
package com.galvoza.bratelor.user.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.galvoza.bratelor.R;
import com.galvoza.bratelor.TestSupport;
import com.galvoza.db.dbModels.Device;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.device.AppStore;
import stubs.cloud.CloudStandIn;

/** The account jobs through the real activities and IaceApi against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountFlowsTest {
    /**
     * Credentials of the account the cloud knows as user 1001; PHONE has no country prefix, and
     * the tests look up its code under "+91" followed by these digits.
     */
    private static final String EMAIL = "demo@example.com", PHONE = "9876543210", PASSWORD = "Demo1234";
    private static final String SPLASH = SplashActivity.class.getName();
    /**
     * The Robolectric application context, used to read AppStore and string resources.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private CloudStandIn cloud;

    /**
     * Runs before every test, so each one starts against a running cloud; stopCloud runs after
     * each test whether it passed or failed.
     */
    @Before
    public void startCloud() throws Exception {
        cloud = TestSupport.startCloud();
    }

    @After
    public void stopCloud() {
        cloud.stop();
    }

    @Test
    public void signUpWithEmailCode() throws Exception {
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are clicked.
        SignUpActivity a = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        click(a, R.id.activity_signup_SignUpWithEmail_button);
        type(a, R.id.activity_signup_registerEmail_editText, "new@example.com");
        click(a, R.id.activity_signup_verifyEmail_button);
        // The registration fields appear only after the cloud accepts the email, so waiting on
        // this layout keeps the later inputs behind that call.
        await(() -> shown(a, R.id.activity_signup_registerUser_relativeLayout));
        type(a, R.id.activity_signup_userName_editText, "New User");
        type(a, R.id.activity_signup_userPassword_editText, "Secret99");
        // The code the cloud issued for this email, which can only be read after verifyEmail has
        // been clicked.
        String code = CloudStandIn.lastCode("new@example.com");
        // Picks a code that surely differs from the issued one: 111111 if the cloud sent 000000,
        // otherwise 000000, so the first submit must fail.
        type(a, R.id.activity_signup_userOtp_editText, "000000".equals(code) ? "111111" : "000000");
        // Kept so the wait below can tell the error dialog apart from any dialog already showing
        // before the submit.
        Dialog sent = ShadowDialog.getLatestDialog();
        click(a, R.id.activity_signup_email_sign_in_btn);
        await(() -> ShadowDialog.getLatestDialog() != sent);
        assertEquals("The one-time code is wrong or has expired", dialogText());
        // The failed attempt must launch nothing; the same form is then reused with the real code.
        assertStays(a);
        type(a, R.id.activity_signup_userOtp_editText, code);
        click(a, R.id.activity_signup_email_sign_in_btn);
        assertOpens(a, SPLASH);
        assertEquals("New User", AppStore.getUserName(app));
    }

    @Test
    public void logInWithPassword() throws Exception {
        // logIn only submits the form; assertOpens waits for the splash launch and consumes it.
        assertOpens(logIn(EMAIL, PASSWORD), SPLASH);
        assertEquals("1001", AppStore.getUserId(app));
    }

    @Test
    public void logInWithPhoneCode() throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(a, R.id.activity_login_loginViaOTP_textView);
        type(a, R.id.activity_login_input_number_edittext, PHONE);
        click(a, R.id.activity_login_sendOtp_button);
        await(() -> shown(a, R.id.activity_login_enter_otp_layout));
        type(a, R.id.activity_login_enter_otp_edittext, CloudStandIn.lastCode("+91" + PHONE));
        click(a, R.id.activity_login_viaOtp_button);
        assertOpens(a, SPLASH);
        assertEquals("1001", AppStore.getUserId(app));
    }

    @Test
    public void resetPasswordThenLogInWithIt() throws Exception {
        // The extras choose the email path and carry the address, so the screen starts at the
        // send-code step.
        Intent intent = new Intent(app, ForgetPasswordActivity.class).putExtra("action", "email").putExtra("authId", EMAIL);
        ForgetPasswordActivity a = Robolectric.buildActivity(ForgetPasswordActivity.class, intent).setup().get();
        click(a, R.id.activity_forget_password_SendOtp_Button);
        await(() -> shown(a, R.id.activity_forget_password_update_relativelayout));
        type(a, R.id.activity_forget_password_UserOtp_EditText, CloudStandIn.lastCode(EMAIL));
        type(a, R.id.activity_forget_password_UserPassword_editText, "Changed77");
        click(a, R.id.activity_forget_password_update_button);
        // A successful reset returns to the login screen, and a fresh login then proves the new
        // password.
        assertOpens(a, LoginActivity.class.getName());
        assertOpens(logIn(EMAIL, "Changed77"), SPLASH);
    }

    @Test
    public void signedInSplashLoadsTheAccountAndOpensTheDashboard() throws Exception {
        assertOpens(logIn(EMAIL, PASSWORD), SPLASH);
        // The session stored by the login above is what lets the splash screen load the account.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertOpens(splash, "com.galvoza.bratelor.user.ui.UserDashboardActivity");
        List<String> udids = new ArrayList<>();
        for (Device d : AppStore.getAllThings(app)) udids.add(d.getUdid());
        // The demo account must load six things, one of them 100501, and two rooms, all written
        // into AppStore by the splash load.
        assertEquals(6, udids.size());
        assertTrue(udids.contains("100501"));
        assertEquals(2, AppStore.getAllRooms(app).size());
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStays() throws Exception {
        LoginActivity a = logIn(EMAIL, "Wrong1234");
        // The error arrives as a dialog once the cloud answers, so the test waits for any dialog
        // to appear.
        await(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Wrong email or password", dialogText());
        assertStays(a);
        assertNull(AppStore.getSessionId(app));
    }

    @Test
    public void invalidEmailOrPhoneShowsTheErrorAndStays() throws Exception {
        // A malformed email is caught on the form: the error is set on the email field's layout
        // and nothing launches.
        LoginActivity login = logIn("not-an-email", PASSWORD);
        assertEquals(app.getText(R.string.signup_err_invalid_email), error(login, R.id.activity_login_LoginEmail));
        assertStays(login);

        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        click(signUp, R.id.activity_signup_WithPhone_button);
        // Five digits are too few for a phone number here, so the phone error is shown.
        type(signUp, R.id.activity_signup_registerPhone_editText, "98765");
        click(signUp, R.id.activity_signup_VerifyPhone_button);
        assertEquals(app.getText(R.string.signup_err_invalid_phone), error(signUp, R.id.activity_signup_registerPhone_textinputLayout));
        assertStays(signUp);
        // No code exists for the short number, so validation stopped the request before it reached
        // the cloud.
        assertNull(CloudStandIn.lastCode("+9198765"));
    }

    @Test
    public void expiredSessionSignsOut() throws Exception {
        assertOpens(logIn(EMAIL, PASSWORD), SPLASH);
        // Invalidates the stored session at the cloud, so the next account load is rejected.
        CloudStandIn.expireSession(AppStore.getSessionId(app));
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash screen reacts to the rejected session by clearing it from AppStore, and then
        // launches nothing.
        await(() -> AppStore.getSessionId(app) == null);
        assertStays(splash);
    }

    // ---- helpers ----

    /** Fills the email-with-password form of a fresh login screen and submits it. */
    private static LoginActivity logIn(String email, String password) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Chooses the email path before its fields are filled.
        click(a, R.id.activity_login_loginWithEmail_button);
        type(a, R.id.activity_login_LoginEmail_editText, email);
        type(a, R.id.activity_login_userPassword_editText, password);
        click(a, R.id.activity_login_LoginBtn);
        return a;
    }

    /**
     * Sets the text in one step without key events; text-change listeners still fire.
     */
    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        // performClick runs the click listener synchronously; any work it posts runs only when the
        // looper is idled or awaited.
        a.findViewById(id).performClick();
    }

    /**
     * True only for VISIBLE; both INVISIBLE and GONE count as hidden.
     */
    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static CharSequence error(Activity a, int layoutId) {
        return ((TextInputLayout) a.findViewById(layoutId)).getError();
    }

    private static String dialogText() {
        // Reads the subtitle of the newest dialog, assuming that dialog uses the error layout; it
        // throws if no dialog has been shown.
        Dialog d = ShadowDialog.getLatestDialog();
        return ((TextView) d.findViewById(R.id.error_custom_dialog_subtitle)).getText().toString();
    }

    /** Runs the main looper (advancing its clock, for the splash poll) until done, at most ~5 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        TestSupport.await(250, 100, done);
    }

    private static void assertOpens(Activity a, String className) throws InterruptedException {
        // peek leaves the intent queued while polling; get then removes it, so a later assertStays
        // on the same activity does not see this launch.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(className, shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private static void assertStays(Activity a) {
        // Idling the main looper first runs any posted work that could still start an activity, so
        // the null check is not made too early.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
