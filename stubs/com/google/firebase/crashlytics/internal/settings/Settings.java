package com.google.firebase.crashlytics.internal.settings;

/**
 * Stand-in for Firebase Crashlytics' internal Settings (firebase-crashlytics, not served): the one
 * setting read here, how many on-demand crash reports may be sent a minute (and so wait at once).
 */
public class Settings {
    public final double onDemandUploadRatePerMinute;

    public Settings(double onDemandUploadRatePerMinute) {
        this.onDemandUploadRatePerMinute = onDemandUploadRatePerMinute;
    }
}
