package com.google.firebase.crashlytics.internal.settings;

/**
 * Stand-in for Firebase Crashlytics' internal SettingsProvider (firebase-crashlytics, not served).
 */
public interface SettingsProvider {
    Settings getSettingsSync();
}
