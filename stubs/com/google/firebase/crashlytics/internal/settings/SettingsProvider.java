package com.google.firebase.crashlytics.internal.settings;

/**
 * Stand-in for Firebase Crashlytics' internal SettingsProvider (firebase-crashlytics, not served;
 * shrunk to f8.i_2 in the app's build; CrashlyticsTransport names the parameter fileStore).
 */
public interface SettingsProvider {
    Settings getSettingsSync();
}
