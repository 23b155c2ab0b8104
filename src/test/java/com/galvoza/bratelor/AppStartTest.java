/*
 * Starts the app signed out and follows the launcher path. The launch intent must resolve to the
 * splash, the splash must show both its login and sign-up buttons, and each button must start its
 * own screen.
 */
package com.galvoza.bratelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;

import com.galvoza.IACEApp;
import com.galvoza.bratelor.user.ui.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void signedOutStartOffersLoginAndSignUp() {
        IACEApp app = (IACEApp) RuntimeEnvironment.getApplication();
        // The app's static instance must be the very application object Robolectric created for
        // this test.
        assertTrue(app == IACEApp.getInstance());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();

        Button login = splash.findViewById(R.id.activity_splash_login_button);
        Button signUp = splash.findViewById(R.id.activity_splash_signup_button);
        // A fresh test application has no stored session, so both entry buttons must be visible.
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals(View.VISIBLE, signUp.getVisibility());

        // getNextStartedActivity removes the intent it returns, so sign-up is checked before login
        // is clicked and each assertion sees only its own button's activity.
        signUp.performClick();
        assertEquals("com.galvoza.bratelor.user.ui.SignUpActivity",
                Shadows.shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        login.performClick();
        assertEquals("com.galvoza.bratelor.user.ui.LoginActivity",
                Shadows.shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
