/*
 * Shows the splash screen and decides where the app goes at startup. With no session it only sets
 * the app language, possibly through a dialog, and shows the sign-up and login buttons. With a
 * session, onResume starts several IaceApi requests, and each success or error callback sets its
 * own loaded flag. The success callbacks also save the results through AppStore. SplashHandler
 * checks those flags on the main looper and opens the user dashboard once all six are true. onStop
 * cancels the checks, and onResume starts the requests and checks again.
 */
package com.galvoza.bratelor.user.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.galvoza.IACEApp;
import com.galvoza.db.AppDatabase;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.bratelor.R;

import app.device.AppStore;
import app.device.SessionActivity;
import app.rallelor.api.IaceApi;
import app.navigation.Navigator;
import logging.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends SessionActivity {
    private static final String TAG = "SplashActivity";
    private TextView errorTextView;
    private ProgressBar progressBar;
    private ProgressDialog progressDialog;
    /**
     * Each loaded flag becomes true when its request has answered, whether with success or error.
     * SplashHandler reads these flags to decide when to leave. A flag is never reset to false, so
     * a second onResume only re-sends requests that are already counted as done.
     */
    private boolean roomsLoaded;
    private boolean routinesLoaded;
    private boolean locationLoaded;
    private boolean statusLoaded;
    private boolean groupsLoaded;
    private Dialog languageDialog;
    private SplashHandler splashHandler;
    private boolean meshesLoaded;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Holds the activity through a WeakReference so that queued messages do not keep a destroyed
     * activity alive. A message whose activity has already been collected stops all further
     * checks.
     */
    private static class SplashHandler extends Handler {
        private final WeakReference<SplashActivity> activityRef;

        SplashHandler(SplashActivity activity) {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<>(activity);
        }

        /**
         * The first check runs 2000 ms after the call. Each later check is queued 500 ms after the
         * one before, until every flag is true.
         */
        public void startDelayedCheck() {
            sendEmptyMessageDelayed(0, 2000);
        }

        /**
         * Passing null removes every pending message and callback on this handler, which stops the
         * polling loop.
         */
        public void cancelChecks() {
            removeCallbacksAndMessages(null);
        }

        @Override
        public void handleMessage(Message msg) {
            SplashActivity activity = activityRef.get();
            if (activity == null) {
                cancelChecks();
                return;
            }

            // The progress bar is shown again on every tick while the checks wait.
            activity.progressBar.setVisibility(View.VISIBLE);

            // Leave the splash screen only once every startup request has answered
            if (activity.roomsLoaded && activity.routinesLoaded && activity.locationLoaded
                    && activity.statusLoaded && activity.groupsLoaded && activity.meshesLoaded) {
                cancelChecks();
                Navigator.openUserDashboardFromSplash(activity);
                activity.finish();
            } else {
                sendEmptyMessageDelayed(0, 500);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The value 1 is the platform's portrait orientation constant.
        setRequestedOrientation(1);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A stored version below 86 triggers restoreFcmToken. Any stored version other than 198,
        // the code shown in initViews, is then overwritten.
        int storedVersion = AppStore.getAppVersion(this);
        if (storedVersion < 86) {
            AppStore.restoreFcmToken(this);
        }

        if (storedVersion != 198) {
            AppStore.setAppVersion(this);
        }


        String systemLanguage;
        // Android N added a locale list, where entry 0 is the primary locale. Older releases
        // expose a single locale field instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            systemLanguage = Resources.getSystem().getConfiguration().getLocales().get(0)
                    .getLanguage();
        } else {
            systemLanguage = Resources.getSystem().getConfiguration().locale.getLanguage();
        }
        Logger.debug("System Language = %s", systemLanguage);
        String currentAppLanguage;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            currentAppLanguage = getResources().getConfiguration().getLocales().get(0)
                    .getLanguage();
        } else {
            currentAppLanguage = getResources().getConfiguration().locale.getLanguage();
        }
        Logger.debug("Current App Language = %s", currentAppLanguage);
        String storedLanguage = AppStore.getLocale(this);
        Logger.debug("Saved Language = %s", storedLanguage);
        // When the saved language differs from the one the resources use, changeLanguage finishes
        // this instance and starts a fresh one. The return skips initViews and handler creation
        // for the finished instance.
        if (storedLanguage != null && !currentAppLanguage.equalsIgnoreCase(storedLanguage)) {
            changeLanguage(storedLanguage);
            return;
        }
        initViews();
        // A null getInstance() is the case where the sign-up and login buttons are shown and no
        // startup requests are made.
        if (getInstance() == null) {
            if (storedLanguage == null) {
                // On a first run with no saved language, the dialog is offered only when the app
                // is not already in English and the system language appears in the translated
                // list. In every other case the current app language is stored as is.
                if (!currentAppLanguage.equalsIgnoreCase("en") && isLanguageSupported(systemLanguage)) {
                    showLanguageDialog(systemLanguage);
                } else {
                    AppStore.setLocale(this, currentAppLanguage);
                }
            }
        } else {
            if (storedLanguage == null) {
                AppStore.setLocale(this, currentAppLanguage);
            }
            // The session value and home id are attached to Crashlytics reports. The unread count
            // is loaded here once, and no flag waits for it.
            FirebaseCrashlytics.getInstance().setCustomKey("sessionId", getInstance());
            FirebaseCrashlytics.getInstance().setUserId(getHomeId());
            loadUnreadCount();
        }
        // The handler is created last. Any path that returns early leaves it null, which is why
        // onResume and onStop check it.
        splashHandler = new SplashHandler(this);
    }

    private void loadUnreadCount() {
        IaceApi.getUnreadNotifications(getInstance(),
                this::onUnreadCountLoaded,
                SplashActivity::onUnreadCountError
        );
    }

    private void loadSetupStatus() {
        IaceApi.getUser(getInstance(), this::onStatusLoaded, this::onStatusError);
    }

    private void loadRoutines() {
        IaceApi.getRoutines(getInstance(), this::onRoutinesLoaded, this::onRoutinesError);
    }

    private void loadRoomsAndThings() {
        IaceApi.getThings(getInstance(), this::onRoomsLoaded, this::onRoomsError);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears an error message left over from an earlier visit before the new requests go out.
        if (errorTextView != null) {
            errorTextView.setText("");
        }

        if (getInstance() != null) {
            // Groups are not requested here. onRoomsLoaded asks for them only after the things
            // list is known.
            loadRoomsAndThings();
            loadLocationData();
            loadMeshes();
            loadRoutines();
            loadSetupStatus();
            if (splashHandler != null) {
                // Starts the flag checks only when a session exists. Without a session, the splash
                // waits for the user to press a button.
                splashHandler.startDelayedCheck();
            }
        }
    }

    private void initViews() {
        setContentView(R.layout.activity_splash);
        TextView versionText = findViewById(R.id.activity_splash_app_version_textview);
        String version = "10.1.2";
        // This code matches the value that onCreate compares against the stored app version.
        int code = 198;
        versionText.setText(getString(R.string.splash_activity_app_version_tv, version, code));
        errorTextView = findViewById(R.id.activity_splash_error_msg_textview);
        progressBar = findViewById(R.id.activity_splash_progressbar);
        progressDialog = new ProgressDialog(this);
        Button loginButton = findViewById(R.id.activity_splash_signup_button);
        Button signUpButton = findViewById(R.id.activity_splash_login_button);
        // The two buttons are shown only when there is no session.
        if (getInstance() == null) {
            loginButton.setVisibility(View.VISIBLE);
            signUpButton.setVisibility(View.VISIBLE);
        } else {
            loginButton.setVisibility(View.GONE);
            signUpButton.setVisibility(View.GONE);
        }
        loginButton.setOnClickListener(this::onSignUpClicked);
        signUpButton.setOnClickListener(this::onLoginClicked);
    }

    /**
     * Saves the language chosen in the dialog before restarting with it. A later onCreate then
     * finds the saved and current languages equal and does not prompt again.
     */
    private void onLanguageConfirmed(String lang, View view) {
        AppStore.setLocale(this, lang);
        changeLanguage(lang);
        languageDialog.dismiss();
    }

    private void onEnglishSelected(View v) {
        AppStore.setLocale(this, "en");
        changeLanguage("en");
        languageDialog.dismiss();
    }

    private void onLocationLoaded(String json) {
        // The flag is set before parsing, so a malformed body still counts as loaded and cannot
        // stall the splash.
        locationLoaded = true;
        try {
            JSONObject jsonObject = new JSONObject(json);
            String code = jsonObject.getString("code");
            // A code of LOCATION_DATA_AVAILABLE saves the whole response as the weather
            // preference. Any other code clears the stored preference.
            if (code.equals("LOCATION_DATA_AVAILABLE")) {
                AppStore.saveWeatherPref(this, jsonObject);
            } else {
                AppStore.clearWeatherPref(this);
            }
        } catch (JSONException e) {
            Logger.exception(e);
        }
    }

    private void onLocationError(VolleyError e) {
        locationLoaded = true;
    }

    private void onGroupsLoaded(String response) {
        try {
            JSONObject json = new JSONObject(response);
            Logger.debug("groups json = %s", json.toString());
            JSONArray array = json.getJSONArray("groups");
            AppStore.replaceGroups(this, array);
        } catch (JSONException e) {
            Logger.error(e.toString());
        }
        // The flag is set after the try block, so it becomes true even when parsing fails.
        groupsLoaded = true;

    }


    private void onGroupsError(VolleyError error) {
        groupsLoaded = true;
    }

    public void loadGroups() {
        IaceApi.getGroups(getInstance(), this::onGroupsLoaded, this::onGroupsError);

    }

    /**
     * A missing or non-integer unread_count is logged and leaves the stored count unchanged.
     */
    private void onUnreadCountLoaded(String json) {
        try {
            JSONObject object = new JSONObject(json);
            int unreadCount = object.getInt("unread_count");
            AppStore.setUnreadNotifCount(this, unreadCount);
        } catch (JSONException e) {
            Logger.error(e.toString());
        }
    }

    private static void onUnreadCountError(VolleyError e) {
        Logger.error(e.toString());
    }

    public void loadMeshes() {
        IaceApi.getMeshInfoList(getInstance(), this::onMeshesLoaded, this::onMeshesError);
    }

    private void onMeshesLoaded(String response) {
        try {
            JSONObject object = new JSONObject(response);
            JSONArray lampAttributes = object.getJSONArray("meshes");
            AppStore.replaceMeshes(this, lampAttributes);
        } catch (JSONException e) {
            Logger.exception(e);
        }
        // Set whether or not the meshes array parsed, so a bad body does not block navigation.
        meshesLoaded = true;
    }

    private void onMeshesError(VolleyError volleyError) {
        Logger.exception(volleyError);
        meshesLoaded = true;
    }

    /**
     * The raw body is stored unparsed as the user info.
     */
    private void onStatusLoaded(String body) {
        statusLoaded = true;
        AppStore.setUserInfo(this, body);
    }

    private void onStatusError(VolleyError error) {
        Logger.exception(error);
        statusLoaded = true;
    }

    private void onRoutinesLoaded(String body) {
        routinesLoaded = true;
        try {
            JSONObject obj = new JSONObject(body);
            JSONArray routinesArray = obj.getJSONArray("routines");
            AppStore.replaceAutomations(getApplicationContext(), routinesArray);
        } catch (JSONException e) {
            Logger.exception(e);
        }
    }

    private void onRoutinesError(VolleyError error) {
        routinesLoaded = true;
    }

    /**
     * Builds Device objects from the things array and gives each one a state from the states
     * object, keyed by udid. Room ids are then set from each room's udids list, and the devices
     * replace the stored things. This callback also decides whether the groups request is needed.
     */
    private void onRoomsLoaded(String roomsJsonResponse) {
        try {
            JSONObject json = new JSONObject(roomsJsonResponse);
            JSONArray thingsArray = json.getJSONArray("things");
            JSONObject roomsObject = json.getJSONObject("rooms");
            JSONObject statesData = json.getJSONObject("states");
            Logger.debug("ROOMS = %s", roomsObject.toString());
            // Rooms are replaced before the device loop runs. If parsing a device throws, the new
            // rooms are already saved but the old things remain.
            AppStore.replaceRooms(this, roomsObject);
            Map<String, Device> devicesMap = new HashMap<>(thingsArray.length());

            for (int i = 0; i < thingsArray.length(); i++) {
                Device device = new Device(thingsArray.getJSONObject(i));
                DeviceState state;

                // A udid with no entry in states gets the default from DeviceState.create. A udid
                // that has an entry gets its optional state and connection objects, either of
                // which may be null.
                if (statesData.has(device.getUdid())) {
                    JSONObject stateData = statesData.getJSONObject(device.getUdid());
                    state = new DeviceState(
                            device.getUdid(),
                            stateData.optJSONObject("state"),
                            stateData.optJSONObject("connection")
                    );
                } else {
                    state = DeviceState.create(device.getUdid());
                }

                device.setState(state);
                devicesMap.put(device.getUdid(), device);
            }

            Logger.debug("UDIDS = %s", devicesMap.keySet().toString());

            // Rooms are scanned by key. A udid listed by a room but absent from things is ignored.
            // A udid listed by two rooms ends up with the id of whichever room the iterator
            // reaches last.
            Iterator<?> keys = roomsObject.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                try {
                    JSONObject roomObject = roomsObject.getJSONObject(key);
                    JSONArray roomDeviceArray = roomObject.optJSONArray("udids");
                    if (roomDeviceArray == null) continue;

                    for (int j = 0; j < roomDeviceArray.length(); j++) {
                        String udid = roomDeviceArray.getString(j);
                        Device device = devicesMap.get(udid);
                        if (device != null) {
                            device.setRoomId(key);
                        }

                    }
                } catch (JSONException e) {
                    // A malformed room entry is logged and skipped, and the remaining rooms are
                    // still processed.
                    Logger.warn(e.toString());
                }
            }
            AppStore.replaceThings(this, new ArrayList<>(devicesMap.values()));
            // With zero things there is nothing to group, so the groups flag is set directly
            // instead of waiting on a request that is never sent.
            if (thingsArray.length() > 0)
                loadGroups();
            else
                groupsLoaded = true;
            IACEApp.getInstance().getConnectionManager().refreshThings();
        } catch (JSONException e) {
            Logger.error(e.toString());
            // A parse failure before this point means loadGroups was never called, so its flag is
            // set here to let polling finish.
            groupsLoaded = true;
        }
        roomsLoaded = true;
    }

    private void onRoomsError(VolleyError error) {
        // Both flags are set because the groups request starts only from a successful rooms
        // response. Once the other requests answer, the checks can still open the dashboard while
        // this error text is showing.
        roomsLoaded = true;
        groupsLoaded = true;
        if (error instanceof NetworkError) {
            showError(getString(R.string.activity_splash_network_error));
        } else if (error instanceof TimeoutError) {
            showError(getString(R.string.activity_splash_slow_network));
        } else if (error instanceof AuthFailureError) {
            // An authentication failure stops the checks, clears the session and every database
            // table, and recreates the activity so that it starts over with the session cleared.
            splashHandler.cancelChecks();
            AppStore.clearUserSession(this);
            AppDatabase.getInstance(this).clearAllTables();
            showToast(R.string.app_logout_success, Toast.LENGTH_SHORT);
            recreate();
        } else {
            showError(getString(R.string.activity_splash_unknown_error));
        }
    }


    private void onSignUpClicked(View v) {
        Navigator.openSignUp(this);
    }

    private void onLoginClicked(View v) {
        Navigator.openLogin(this);
    }

    private void showError(String msg) {
        errorTextView.setVisibility(View.VISIBLE);
        errorTextView.setText(msg);
        errorTextView.setTextColor(Color.BLACK);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (languageDialog != null && languageDialog.isShowing()) {
            languageDialog.dismiss();
        }
        if (splashHandler != null) {
            splashHandler.cancelChecks();
        }
        // Asks the app to cancel work registered under this activity's TAG. onResume re-issues the
        // requests and restarts the checks if the screen returns.
        IACEApp.getInstance().cancelAll(TAG);
    }

    /**
     * Sets the JVM default locale and the resources' configuration to the given language code,
     * then restarts this activity with its original intent so its layout is inflated again.
     */
    private void changeLanguage(String lang) {
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, dm);
        finish();
        startActivity(getIntent());
    }

    private boolean isLanguageSupported(String deviceLanguageCode) {
        String[] supportedLanguages = getResources().getStringArray(R.array.languages_translated);
        for (String item : supportedLanguages) {
            // Keeps the text after the first hyphen, so an entry such as "Name-fr" yields "fr". An
            // entry with no hyphen gives indexOf -1, so substring(0) compares the whole entry.
            String code = item.substring(item.indexOf("-") + 1);
            if (code.equalsIgnoreCase(deviceLanguageCode)) return true;
        }
        return false;
    }

    private void loadLocationData() {
        IaceApi.getLatLongInfo(getInstance(), this::onLocationLoaded, this::onLocationError);
    }

    public void showLanguageDialog(String lang) {
        Locale localeFr = new Locale(lang);
        // The language name is rendered in that same language, for display in the confirmation
        // text.
        String displayName = localeFr.getDisplayLanguage(localeFr);
        languageDialog = new Dialog(SplashActivity.this);
        languageDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog cannot be cancelled, so the user must choose either the offered language or
        // English.
        languageDialog.setCancelable(false);
        languageDialog.setContentView(R.layout.dailog_choose_default_language);

        Window window = languageDialog.getWindow();
        // Without a window the dialog is never shown, and no language is saved on this launch.
        if (window == null) return;

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView confirmLabel = languageDialog.findViewById(R.id.dialog_choose_language_default_language_textview);
        confirmLabel.setText(getString(R.string.dailog_language_confirmation_txt, displayName));

        Button confirmBtn = languageDialog.findViewById(R.id.dialog_choose_language_default_language_yes_button);
        Button englishBtn = languageDialog.findViewById(R.id.dialog_choose_language_default_language_no_button);

        confirmBtn.setOnClickListener(v -> onLanguageConfirmed(lang, v));
        englishBtn.setOnClickListener(this::onEnglishSelected);
        languageDialog.show();
    }
}
