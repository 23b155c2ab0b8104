// Stand-in for the device checks of Firebase Crashlytics' internal CommonUtils
// (firebase-crashlytics is not served here). isRooted answers from the device itself.
package com.google.firebase.crashlytics.internal.common;

import android.os.Build;

import java.io.File;

public final class CommonUtils {

    private CommonUtils() {
    }

    public static boolean isEmulator() {
        return Build.PRODUCT.contains("sdk") || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu");
    }

    /** True on a device signed with test keys or carrying a su binary; never on an emulator. */
    public static boolean isRooted() {
        if (isEmulator()) {
            return false;
        }
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        return new File("/system/app/Superuser.apk").exists() || new File("/system/xbin/su").exists();
    }
}
