package app.installations;

import com.google.firebase.installations.InstallationTokenResult;

import app.tasks.LiveValue;

/**
 * Supplies the installation auth token and id as observable values.
 */
public interface InstallationAuthSource {
    LiveValue<InstallationTokenResult> getAuthToken(boolean isForced);
    LiveValue<String> getId();
}
