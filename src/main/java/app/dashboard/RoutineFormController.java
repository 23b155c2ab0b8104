/*
 * The profile tab shows the stored user at once, then refreshes it from the server and shows it
 * again if the fragment is still attached. The name and contact edit texts are handed to
 * ActionClickListener together with the save button, and the static onSubmit checks and sends a
 * rename. The other buttons open account screens by class name, start voice service linking, show
 * the about text in a dialog, or sign out. Every server call reports failure as a toast, except
 * the profile refresh, which only logs.
 */
package app.dashboard;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galvoza.bratelor.R;
import com.galvoza.bratelor.user.ui.UserDashboardActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.joanzapata.iconify.widget.IconButton;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.AppStore;
import app.rallelor.api.IaceApi;
import logging.Logger;

/**
 * Dashboard profile tab: the signed-in account (name, email or phone), a save button that renames
 * the account, and one entry per account screen, the about text and sign-out.
 */
public class RoutineFormController extends CallbackFragment {

    /**
     * Set in onCreate. The cast means the host must be a UserDashboardActivity, and every server
     * call and store access goes through it.
     */
    private UserDashboardActivity activity;
    /**
     * Filled by showUser. The name field is also handed to the save listener.
     */
    private EditText nameEdit;
    private EditText contactEdit;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (UserDashboardActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_profile, container, false);
        nameEdit = v.findViewById(R.id.fragment_user_profile_name_editText);
        contactEdit = v.findViewById(R.id.fragment_user_profile_contact_editText);
        TextInputLayout nameLayout = v.findViewById(R.id.fragment_user_profile_name_textIL);
        TextInputLayout contactLayout = v.findViewById(R.id.fragment_user_profile_contact_textIL);
        IconButton saveButton = v.findViewById(R.id.fragment_user_profile_save_button);
        saveButton.setOnClickListener(new ActionClickListener(this, nameEdit, nameLayout, contactEdit, contactLayout, saveButton, null, null));

        // The cached profile is shown first, so the fields are not blank while the refresh is
        // pending.
        showUser(storedUser());
        // The response is stored before isAdded is checked, so the store is refreshed even when
        // the tab has already gone.
        IaceApi.getUser(activity.getInstance(), response -> {
            AppStore.setUserInfo(activity, response);
            if (isAdded()) showUser(storedUser());
        }, error -> Logger.error(error.toString()));

        // Screens are started by full class name in this app's package, so a wrong name only fails
        // when the button is clicked.
        openOnClick(v, R.id.fragment_user_profile_shared_devices_button, "com.galvoza.bratelor.user.ui.SharedDevicesActivity");
        openOnClick(v, R.id.fragment_user_profile_request_callback_button, "com.galvoza.bratelor.user.ui.UserRequestCallbackActivity");
        v.findViewById(R.id.fragment_user_profile_alexa_button).setOnClickListener(view -> linkAlexa());
        v.findViewById(R.id.fragment_user_profile_about_button).setOnClickListener(view -> showAbout());
        v.findViewById(R.id.fragment_user_profile_sign_out_button).setOnClickListener(view -> signOut());
        return v;
    }

    /** Email if the account has one, otherwise phone; a JSON null shows as empty. */
    /** The stored profile; one that can't be read shows as empty, as on the callback-request screen. */
    private JSONObject storedUser() {
        // Any exception yields an empty object, which showUser turns into blank fields.
        try {
            return AppStore.getUserInfo(activity);
        } catch (Exception e) {
            Logger.error(e.toString());
            return new JSONObject();
        }
    }

    private void showUser(JSONObject user) {
        // A missing name gives an empty field.
        nameEdit.setText(user.optString("name", ""));
        // isNull is true for a missing key as well as a JSON null. For example, {"phone": "123"}
        // shows 123, while an object with both email and phone shows the email.
        contactEdit.setText(user.isNull("email") ? (user.isNull("phone") ? "" : user.optString("phone")) : user.optString("email"));
    }

    private void openOnClick(View root, int buttonId, String className) {
        root.findViewById(buttonId).setOnClickListener(view ->
                startActivity(new Intent().setClassName(activity, className)));
    }

    /**
     * Alexa linking: the server gives the voice service's authorization page and the state that the
     * app link (AlexaAppLinkingActivity) must bring back with the code.
     */
    private void linkAlexa() {
        // The state is stored before the page opens, so it is available when the app link comes
        // back. A response without "state" only logs. A response with state but no "url" stores
        // the state and opens nothing.
        IaceApi.getAlexaInfo(activity.getInstance(), response -> {
            try {
                JSONObject info = new JSONObject(response);
                AppStore.setAlexaStateInfo(activity, info.getString("state"));
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(info.getString("url"))));
            } catch (JSONException e) {
                Logger.error(e.toString());
            }
        }, error -> activity.showToast(activity.getString(R.string.app_something_bad), Toast.LENGTH_SHORT));
    }

    private void showAbout() {
        IaceApi.getAbout(activity.getInstance(), response -> {
            // isAdded prevents a dialog from being built for a tab that is gone. The response text
            // is shown unchanged as the message.
            if (isAdded()) new AlertDialog.Builder(activity).setTitle(R.string.fragment_user_profile_about_txt)
                    .setMessage(response).setPositiveButton(android.R.string.ok, null).show();
        }, error -> activity.showToast(activity.getString(R.string.app_something_bad), Toast.LENGTH_SHORT));
    }

    /** Ends the session on the server, then clears it here and returns to the splash screen. */
    private void signOut() {
        // The local session is cleared only after the server confirms. On failure the user stays
        // signed in here and only sees a toast.
        IaceApi.signOut(activity.getInstance(), response -> {
            AppStore.clearUserSession(activity);
            // NEW_TASK combined with CLEAR_TASK removes every activity in the task, so back cannot
            // return to the dashboard.
            activity.startActivity(new Intent().setClassName(activity, "com.galvoza.bratelor.user.ui.SplashActivity")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            activity.finish();
        }, error -> activity.showToast(activity.getString(R.string.app_something_bad), Toast.LENGTH_SHORT));
    }

    /**
     * Save: the account name must be 2 to 15 characters after trimming, like a device name. The
     * stored user info takes the new name once the server has it.
     */
    public static void onSubmit(RoutineFormController owner, EditText nameEdit, TextInputLayout nameLayout,
                                EditText valueEdit, TextInputLayout valueLayout, IconButton saveButton,
                                String deviceId, String deviceType, View view) {
        // For example, "  A  " trims to "A", length 1, so the error is shown and nothing is sent.
        // A 16-character name fails the same way.
        String name = nameEdit.getText().toString().trim();
        if (name.length() < 2 || name.length() > 15) {
            nameLayout.setError(owner.getString(R.string.fragment_user_profile_minimum_chars_for_name_txt));
            return;
        }
        nameLayout.setError(null);
        // Disabling the button stops a second submit while the request is pending. Both callbacks
        // enable it again.
        saveButton.setEnabled(false);
        UserDashboardActivity activity = owner.activity;
        IaceApi.updateUser(activity.getInstance(), name, response -> {
            saveButton.setEnabled(true);
            try {
                // The stored profile is read again at response time and only its name is replaced,
                // so other fields are kept. A JSON failure only logs, and the saved toast still
                // shows.
                AppStore.setUserInfo(activity, AppStore.getUserInfo(activity).put("name", name).toString());
            } catch (JSONException e) {
                Logger.error(e.toString());
            }
            activity.showToast(activity.getString(R.string.fragment_user_profile_name_saved_txt), Toast.LENGTH_SHORT);
        }, error -> {
            saveButton.setEnabled(true);
            activity.showToast(activity.getString(R.string.app_something_bad), Toast.LENGTH_SHORT);
        });
    }

    /**
     * None of the three CallbackFragment actions does anything on this tab.
     */
    @Override
    public void onPrimaryAction(String id) {
    }

    @Override
    public void onSecondaryAction(String id) {
    }

    @Override
    public void onTertiaryAction(String id) {
    }
}
