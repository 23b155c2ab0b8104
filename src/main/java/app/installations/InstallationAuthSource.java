/*
 * Declares asynchronous retrieval of an installation's auth token, which can be forced, and of its
 * ID.
 */
package app.installations;

import com.google.firebase.installations.InstallationTokenResult;

import com.google.android.gms.tasks.Task;

public interface InstallationAuthSource {
    Task<InstallationTokenResult> getAuthToken(boolean isForced);
    Task<String> getId();
}
