/*
 * Resets a forgotten password in two steps: request a one-time code by email or phone, then submit
 * that code with a new password. onCreate needs intent extras: "action" picks the phone or email
 * form, and "authId" pre-fills it when it is valid. A send button checks its field and calls
 * requestOtp. When the server answers OTP_HAS_BEEN_SENT, onOtpResponse hides both request forms
 * and shows the update form. submitPasswordReset then checks the code and password and sends them
 * under the same identifier, choosing phone or email by whether the phone field was set. Success
 * opens the login screen, and failures show a dialog built from the Volley error.
 */
package com.galvoza.bratelor.user.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.ClientError;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.galvoza.bratelor.R;
import com.joanzapata.iconify.widget.IconButton;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.BaseActivity;
import app.rallelor.api.IaceApi;
import app.navigation.Navigator;
import logging.Logger;

public class ForgetPasswordActivity extends BaseActivity {

    private RelativeLayout emailLayout, updateLayout;
    private TextInputEditText otpEditText, passwordEditText, emailEditText;
    /**
     * updateButton submits the reset. The two send buttons each request a code for their own form,
     * and the OTP callbacks restore them.
     */
    private IconButton updateButton, sendEmailOtpButton;
    private TextInputLayout emailInputLayout, otpInputLayout, passwordInputLayout;

    // *****************************FOR PHONE****************
    private TextInputEditText phoneEditText;
    private TextInputLayout phoneInputLayout;
    private RelativeLayout phoneLayout;
    private IconButton sendPhoneOtpButton;
    /**
     * Set by sendPhoneOtp and by the phone field's editor action, without the country prefix. When
     * it is non-null, submitPasswordReset resets by phone.
     */
    private String phone;
    /**
     * Set by sendEmailOtp and by the email field's editor action, and used as the identifier for
     * an email reset.
     */
    private String email;
    // ********************************************************

    private void onUpdateClicked(View view) {
        submitPasswordReset();
    }

    private void onBackToLoginClicked(View view) {
        Navigator.openLogin(this);
    }

    /**
     * The response body is not read; any success goes back to login.
     */
    private void onPasswordUpdated(String s) {
        Navigator.openLogin(this);
    }

    /**
     * Restores the update button, then picks a message. No-connection and timeout errors get their
     * own strings, a ClientError with a body uses that body decoded as UTF-8, and anything else
     * keeps the generic server error.
     */
    private void onPasswordUpdateError(VolleyError volleyError) {
        updateButton.setText(getString(R.string.activity_thing_update_txt));
        updateButton.setEnabled(true);
        CharSequence errorMsg = getText(R.string.app_server_error);
        if (volleyError instanceof NoConnectionError) {
            errorMsg = getText(R.string.app_no_internet);
        } else if (volleyError instanceof TimeoutError) {
            errorMsg = getText(R.string.app_timeout_error);
        } else if (volleyError instanceof ClientError) {
            // Only a ClientError's body is read; other Volley errors keep the message picked
            // above.
            if (volleyError.networkResponse.data != null) {
                errorMsg = new String(volleyError.networkResponse.data, StandardCharsets.UTF_8);
                Logger.error(errorMsg.toString());
            }
        }
        // The chosen text is tried as JSON, so a server body like {"message":"Invalid OTP"} shows
        // just Invalid OTP. A plain string resource fails to parse and is shown as it is.
        try {
            JSONObject jsonObject = new JSONObject(errorMsg.toString());
            Logger.error(errorMsg.toString());
            showSimpleErrorDialog(jsonObject.getString("message"));
        } catch (JSONException e) {
            showSimpleErrorDialog(errorMsg.toString());
            Logger.error(e.toString());
        }
    }

    /**
     * authBy and authId name the account, and jsonObject carries otp and password. The button
     * stays disabled until a callback runs, and only the error path enables it again.
     */
    private void updatePassword(String authBy, String authId, JSONObject jsonObject) {
        updateButton.setText(getString(R.string.app_updating_action_txt));
        updateButton.setEnabled(false);
        IaceApi.setPassword(authBy, authId, jsonObject, response ->
                        onPasswordUpdated(response),
                volleyError -> onPasswordUpdateError(volleyError));

    }

    /**
     * Rejects a null text, or a trimmed value that does not match the platform email pattern,
     * before asking for a code.
     */
    private void sendEmailOtp() {
        if (emailEditText.getText() == null) {
            emailInputLayout.setError(getText(R.string.signup_err_invalid_email));
            return;
        }
        email = emailEditText.getText().toString().trim();
        if (!isValidEmail(email)) {
            emailEditText.requestFocus();
            emailInputLayout.setError(getText(R.string.signup_err_invalid_email));
            return;
        }

        requestOtp(sendEmailOtpButton, "email", email);
    }

    private void sendPhoneOtp() {
        if (phoneEditText.getText() == null) {
            phoneInputLayout.setError(getText(R.string.signup_err_invalid_phone));
            return;
        }
        phone = phoneEditText.getText().toString().trim();
        // Needs exactly ten digits. An empty string passes isDigitsOnly but fails the length test.
        // A valid 9876543210 is sent as +919876543210.
        if (!TextUtils.isDigitsOnly(phone) || phone.length() != 10) {
            phoneEditText.requestFocus();
            phoneInputLayout.setError(getText(R.string.signup_err_invalid_phone));
            return;
        }
        requestOtp(sendPhoneOtpButton, "phone", "+91" + phone);
    }

    /**
     * The code must be non-empty and the trimmed password at least 6 characters long. Each failure
     * marks its own field and stops.
     */
    private void submitPasswordReset() {
        if (otpEditText.getText() == null) {
            otpInputLayout.setError(getText(R.string.signin_err_invalid_otp));
            return;
        }
        String otp = otpEditText.getText().toString().trim();
        if (otp.isEmpty()) {
            otpEditText.requestFocus();
            otpInputLayout.setError(getText(R.string.signin_err_invalid_otp));
            return;
        }
        if (passwordEditText.getText() == null) {
            passwordInputLayout.setError(getText(R.string.signup_err_password_char_limit));
            return;
        }
        String password = passwordEditText.getText().toString().trim();
        if (password.isEmpty() || password.length() < 6) {
            passwordEditText.requestFocus();
            passwordInputLayout.setError(getText(R.string.signup_err_password_char_limit));
            return;
        }
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("otp", otp);
            jsonObject.put("password", password);
        } catch (JSONException e) {
            Logger.debug(e.toString());
        }
        // The reset uses the same identifier the code was sent to, so the phone path adds back the
        // +91 prefix that the stored phone lacks.
        if (phone == null) {
            updatePassword("email", email, jsonObject);
        } else {
            updatePassword("phone", "+91" + phone, jsonObject);
        }
    }

    private boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Shared by both forms. The purpose is fixed to set_password, and the button that started the
     * request is passed along so the matching callback can restore it.
     */
    private void requestOtp(IconButton button, String authType, String authId) {
        button.setText(getString(R.string.app_requesting_action_txt));
        button.setEnabled(false);
        IaceApi.requestOtp("set_password", authType, authId,
                response -> onOtpResponse(authType, button, response),
                volleyError -> onOtpError(button, volleyError));
    }

    /**
     * Any reply whose code is not OTP_HAS_BEEN_SENT (matched ignoring case), or a reply that is
     * not JSON, shows the unable-to-send message and leaves the request form in place.
     */
    private void onOtpResponse(String authType, IconButton button, String otpResponse) {
        Logger.debug(" response is %s", otpResponse);
        try {
            JSONObject jsonObject = new JSONObject(otpResponse);
            String code = jsonObject.getString("code");
            if (code.equalsIgnoreCase("OTP_HAS_BEEN_SENT")) {
                // The confirmation uses the error-dialog helper, with the auth type (email or
                // phone) filled into its message.
                showErrorDialog(getString(R.string.otp_dialog_comfirmation_title),
                        getString(R.string.otp_dialog_confirmation_message, authType));
                // Hides both request forms, whichever one was used, leaving only the code and
                // password form.
                emailLayout.setVisibility(View.GONE);
                phoneLayout.setVisibility(View.GONE);
                updateLayout.setVisibility(View.VISIBLE);
            } else {
                showSimpleErrorDialog(getString(R.string.app_server_error_unable_to_send));
            }
        } catch (JSONException e) {
            showSimpleErrorDialog(getString(R.string.app_server_error_unable_to_send));
            Logger.debug(e.toString());
        }
        // Runs after every outcome, so the button can be used again whether or not the code was
        // sent.
        button.setText(R.string.signin_activity_btn_request_otp);
        button.setEnabled(true);
    }

    /**
     * Picks the message the same way as onPasswordUpdateError, but restores the request button
     * instead of the update button.
     */
    private void onOtpError(IconButton button, VolleyError volleyError) {
        button.setText(R.string.signin_activity_btn_request_otp);
        button.setEnabled(true);
        CharSequence errorMsg = getText(R.string.app_server_error);
        if (volleyError instanceof NoConnectionError) {
            errorMsg = getText(R.string.app_no_internet);
        } else if (volleyError instanceof TimeoutError) {
            errorMsg = getText(R.string.app_timeout_error);
        } else if (volleyError instanceof ClientError) {
            if (volleyError.networkResponse.data != null) {
                errorMsg = new String(volleyError.networkResponse.data, StandardCharsets.UTF_8);
                Logger.error(errorMsg.toString());
            }
        }
        try {
            JSONObject jsonObject = new JSONObject(errorMsg.toString());
            Logger.error(errorMsg.toString());
            showSimpleErrorDialog(jsonObject.getString("message"));
        } catch (JSONException e) {
            showSimpleErrorDialog(errorMsg.toString());
            Logger.error(e.toString());
        }
    }

    private void onEmailOtpButtonClicked(View view) {
        sendEmailOtp();
    }

    private void onPhoneOtpButtonClicked(View view) {
        sendPhoneOtp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without extras the method returns before setContentView, so no layout, views or
        // listeners are set up.
        Bundle intentBundle = getIntent().getExtras();
        if (intentBundle == null) {
            return;
        }
        // Either value may be null; each use below checks for that.
        String linkedAuthBy = intentBundle.getString("action");
        String authId = intentBundle.getString("authId");
        setContentView(R.layout.activity_forget_password);

        emailLayout = findViewById(R.id.activity_forget_password_email_relativelayout);
        updateLayout = findViewById(R.id.activity_forget_password_update_relativelayout);
        emailEditText = findViewById(R.id.activity_forget_password_InputEmail_editText);
        emailInputLayout = findViewById(R.id.activity_forget_password_inputLayout);
        // ********************For Phone Number***************
        phoneEditText = findViewById(R.id.activityForgetPasswordNumberinputEditText);
        phoneInputLayout = findViewById(R.id.activity_forget_password_InputPhoneLayout);
        phoneLayout = findViewById(R.id.activity_forget_password_relative_layout);
        //********************************************************
        otpEditText = findViewById(R.id.activity_forget_password_UserOtp_EditText);
        otpInputLayout = findViewById(R.id.activity_forget_password_UserOtp);
        passwordEditText = findViewById(R.id.activity_forget_password_UserPassword_editText);
        passwordInputLayout = findViewById(R.id.activity_forget_password_textinputlayout);
        sendEmailOtpButton = findViewById(R.id.activity_forget_password_SendOtp_Button);
        sendPhoneOtpButton = findViewById(R.id.activity_forget_password_sendotp_btn);
        updateButton = findViewById(R.id.activity_forget_password_update_button);
        TextView backToLogin = findViewById(R.id.activity_forget_password_BackToLogin_textView);
        // Error clearing is attached to the email, phone and password fields; the code field is
        // not given it.
        clearErrorOnTextChange(emailEditText, emailInputLayout);
        clearErrorOnTextChange(phoneEditText, phoneInputLayout);
        clearErrorOnTextChange(passwordEditText, passwordInputLayout);
        // Any action other than phone, including a missing one, shows the email form.
        if (linkedAuthBy != null && linkedAuthBy.equals("phone")) {
            phoneLayout.setVisibility(View.VISIBLE);
            emailLayout.setVisibility(View.GONE);
            // The identifier is pre-filled only when it would pass the matching send-time check.
            if (authId != null && TextUtils.isDigitsOnly(authId) && authId.length() == 10) {
                phoneEditText.requestFocus();
                phoneEditText.setText(authId);
            }
        } else {
            phoneLayout.setVisibility(View.GONE);
            emailLayout.setVisibility(View.VISIBLE);
            if (authId != null && isValidEmail(authId)) {
                emailEditText.requestFocus();
                emailEditText.setText(authId);
            }
        }


        // Editor actions only check the field and mark errors. Returning false lets the keyboard's
        // default action run, and Done also drops focus. Nothing is submitted from here.
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (passwordEditText.getText() == null) {
                    passwordInputLayout.setError(getText(R.string.signup_err_password_char_limit));
                }
                String password = passwordEditText.getText().toString().trim();
                if (password.isEmpty() || password.length() < 6) {
                    passwordEditText.requestFocus();
                    passwordInputLayout.setError(getText(R.string.signup_err_password_char_limit));
                }
                if (actionId == EditorInfo.IME_ACTION_DONE) passwordEditText.clearFocus();
                return false;
            }
        });

        // Follows the same pattern as the password field, but only checks that the code is not
        // empty.
        otpEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (otpEditText.getText() == null) {
                    otpInputLayout.setError(getText(R.string.signin_err_invalid_otp));
                }
                String otp = otpEditText.getText().toString().trim();
                if (otp.isEmpty()) {
                    otpEditText.requestFocus();
                    otpInputLayout.setError(getText(R.string.signin_err_invalid_otp));
                }
                if (actionId == EditorInfo.IME_ACTION_DONE) otpEditText.clearFocus();
                return false;
            }
        });


        // Also stores the trimmed text in email, even when that text fails the check.
        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (emailEditText.getText() == null) {
                    emailInputLayout.setError(getText(R.string.signin_err_invalid_email));
                }
                email = emailEditText.getText().toString().trim();
                if (!isValidEmail(email)) {
                    emailInputLayout.setError(getText(R.string.signup_err_invalid_email));
                }
                if (i == EditorInfo.IME_ACTION_DONE) emailEditText.clearFocus();
                return false;
            }
        });

        // Stores the trimmed text in phone, the field that submitPasswordReset uses to choose the
        // phone path.
        phoneEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (phoneEditText.getText() == null) {
                    phoneInputLayout.setError(getText(R.string.signup_err_invalid_phone));
                }
                phone = phoneEditText.getText().toString().trim();
                if (!TextUtils.isDigitsOnly(phone) || phone.length() != 10) {
                    phoneEditText.requestFocus();
                    phoneInputLayout.setError(getText(R.string.signup_err_invalid_phone));
                }
                if (i == EditorInfo.IME_ACTION_DONE) phoneEditText.clearFocus();
                return false;
            }
        });

        sendEmailOtpButton.setOnClickListener(view -> onEmailOtpButtonClicked(view));

        sendPhoneOtpButton.setOnClickListener(view -> onPhoneOtpButtonClicked(view));

        updateButton.setOnClickListener(view -> onUpdateClicked(view));

        backToLogin.setOnClickListener(v -> onBackToLoginClicked(v));
    }

    /**
     * Clears the layout's error on the first edit after one is shown, so the message goes away
     * once the user starts correcting the field.
     */
    void clearErrorOnTextChange(final EditText editText, final TextInputLayout inputLayout) {

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (inputLayout.getError() != null && inputLayout.getError() != "") {
                    inputLayout.setError("");
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
}
