/*
 * Finishes account linking with Alexa when the app is opened by a redirect URI. onCreate checks
 * the returned state against the one kept in AppStore, maps any error parameter to a failure
 * dialog, and passes an authorization code to verifyAuthCode. verifyAuthCode shows a progress
 * dialog and sends the code through IaceApi.authorizeAlexa. Its callbacks, onLinkResponse and
 * onLinkError, replace that dialog with a success, failure or error dialog. Every dialog is held
 * in the one dialog field, which each show method overwrites and onStop dismisses, and every
 * dialog button leads to the user dashboard.
 */
package com.galvoza.base;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.ClientError;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.galvoza.bratelor.R;

import app.device.AppStore;
import app.device.SessionActivity;

import app.rallelor.api.IaceApi;

import java.nio.charset.StandardCharsets;

import app.navigation.Navigator;

import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger;

public class AlexaAppLinkingActivity extends SessionActivity {

    /**
     * The dialog shown last; each show method replaces it, so the network callbacks and onStop
     * dismiss whatever was put up most recently.
     */
    private Dialog dialog;

    private void showErrorDialog(String errorMessage) {
        // Showing a Dialog on a finishing or destroyed activity fails with a bad window token, so
        // the message is dropped instead.
        if (isFinishing() || isDestroyed())
            return;

        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.error_custom_dialog);
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        // With no window the dialog is never shown, although it has already replaced the previous
        // one in the field.
        if (window == null)
            return;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        Button okButton = dialog.findViewById(R.id.error_custom_dialog_ok_button);
        TextView errorMessageTV = dialog.findViewById(R.id.error_custom_dialog_subtitle);
        errorMessageTV.setText(errorMessage);

        okButton.setOnClickListener(
                view -> onErrorOkClicked(view)
        );

        dialog.show();
    }

    /**
     * Dismisses the error dialog and then opens the dashboard; the activity itself is not finished
     * here.
     */
    private void onErrorOkClicked(View view) {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        Navigator.openUserDashboard(this);
    }

    private void onFailureButtonClicked(View view) {
        Navigator.openUserDashboard(AlexaAppLinkingActivity.this);
    }

    private void onSuccessOkClicked(View view) {
        Navigator.openUserDashboard(AlexaAppLinkingActivity.this);
    }

    /**
     * Only a "code" of STATUS_SUCCESS shows the success dialog; any other code shows the linking
     * failed dialog, while a body that is not JSON just closes the progress dialog and leaves the
     * screen with no message.
     */
    private void onLinkResponse(String response) {
        // Removes the progress dialog from verifyAuthCode, which is still held in the field when
        // the server answers.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        try {
            JSONObject responseObject = new JSONObject(response);
            // optString does not throw when "code" is missing, so such a body also takes the
            // failure branch.
            String statusCode = responseObject.optString("code");
            if (statusCode.equals("STATUS_SUCCESS")) {
                showLinkingSuccessDialog();
            } else {
                showLinkingFailedDialog(R.string.alexa_app_linking_error_server_error);
            }
        } catch (JSONException ex) {
            Logger.error(ex.toString());
        }
    }

    private void onLinkError(VolleyError error) {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();

        // Any error type not matched below, including a ClientError with no body, keeps this
        // generic server error text.
        CharSequence errorMessage = getText(R.string.app_server_error);

        if (error instanceof NoConnectionError) {
            errorMessage = getText(R.string.app_no_internet);
        } else if (error instanceof TimeoutError) {
            errorMessage = getText(R.string.app_timeout_error);
        } else if (error instanceof ClientError) {
            // ClientError covers 4xx responses, so networkResponse carries the server's body,
            // decoded here as UTF-8.
            byte[] data = error.networkResponse.data;
            if (data != null) {
                errorMessage = new String(data, StandardCharsets.UTF_8);
                Logger.info(errorMessage.toString());
            }
        }

        // The server may answer with a JSON body carrying a readable message
        try {
            JSONObject errorObject = new JSONObject(errorMessage.toString());
            Logger.info(errorMessage.toString());
            // getString throws when "message" is absent, which also lands in the catch. For
            // example, a body {"message":"Code expired"} shows Code expired, while the no-internet
            // text is not JSON and is shown as it is.
            showErrorDialog(errorObject.getString("message"));
        } catch (JSONException ex) {
            showErrorDialog(errorMessage.toString());
            Logger.info(ex.toString());
        }
    }

    /**
     * Takes a string resource id for the subtitle, while the title is always the unable-to-link
     * text. The button listener is attached before the window check, so with no window the dialog
     * is built but never shown.
     */
    private void showLinkingFailedDialog(int errorMessage) {
        if (isFinishing() || isDestroyed())
            return;
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_alexa_linking_failed);
        dialog.setCancelable(false);
        TextView titleTV = dialog.findViewById(R.id.dialog_wifi_error_title);
        titleTV.setText(R.string.alexa_app_linking_unable_to_link_txt);

        TextView subtitleTV = dialog.findViewById(R.id.dialog_wifi_error_subtitle);
        subtitleTV.setText(errorMessage);

        Button okButton = dialog.findViewById(R.id.dialog_wifi_error_button);
        okButton.setOnClickListener(
                view -> onFailureButtonClicked(view)
        );

        Window window = dialog.getWindow();
        if (window == null)
            return;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();
    }

    private void showLinkingSuccessDialog() {
        if (isFinishing() || isDestroyed())
            return;
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dailog_alexa_linking_successs);

        Button okButton = dialog.findViewById(R.id.dialog_alexa_linking_success_ok_btn);
        okButton.setOnClickListener(
                view -> onSuccessOkClicked(view)
        );

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        dialog.setCancelable(false);

        dialog.show();
    }

    /**
     * The progress dialog is stored in the field before the request is sent, so onLinkResponse and
     * onLinkError find and dismiss it. It is not cancelable, so the user waits for one of them.
     */
    private void verifyAuthCode(String code) {
        if (isFinishing() || isDestroyed())
            return;
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dailog_verify_alexa_to_app_linking);
        IaceApi.authorizeAlexa(getInstance(),
                response -> onLinkResponse(response),
                error -> onLinkError(error),
                code);

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        dialog.setCancelable(false);
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alexa_app_linking);

        // Without redirect data there is nothing to check, so the screen closes and the dashboard
        // opens.
        if (getIntent().getData() == null) {
            finish();
            Navigator.openUserDashboard(this);
            return;
        }

        Uri uri = Uri.parse(getIntent().getData().toString());

        String state = uri.getQueryParameter("state");

        // The returned state must match the one stored when linking was started
        String stateInfo = AppStore.getAlexaStateInfo(AlexaAppLinkingActivity.this);
        // The stored state is cleared whether or not it matches, so it serves only this one
        // redirect.
        AppStore.removeAlexaState(AlexaAppLinkingActivity.this);

        // A missing or empty state, or one that differs in more than letter case, is reported as
        // access denied.
        if (state == null || state.isEmpty() || !state.equalsIgnoreCase(stateInfo)) {
            showLinkingFailedDialog(R.string.alexa_app_linking_error_access_denied);
            return;
        }

        String errorCode = uri.getQueryParameter("error");
        if (errorCode != null && !errorCode.isEmpty()) {
            // Each error value maps to one message. For example, "temporarily_unavailable" shares
            // the server error text, and an unlisted value such as "invalid_scope" gets the
            // invalid request text.
            switch (errorCode) {
                case "server_error":
                case "temporarily_unavailable":
                    showLinkingFailedDialog(R.string.alexa_app_linking_error_server_error);
                    break;
                case "access_denied":
                    showLinkingFailedDialog(R.string.alexa_app_linking_error_access_denied);
                    break;
                default:
                    showLinkingFailedDialog(R.string.alexa_app_linking_error_invalid_request);
                    break;
            }
        }

        // Nothing returns after the error switch, so this check runs in either case. With neither
        // an error nor a code, the activity stays on its own layout with no dialog.
        String authCode = uri.getQueryParameter("code");
        if (authCode != null && !authCode.isEmpty())
            verifyAuthCode(authCode);

    }

    @Override
    protected void onStop() {
        // Dismisses whichever dialog the field holds when the activity leaves the screen.
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        super.onStop();
    }
}
