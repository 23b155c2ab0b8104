/*
 * Runs a login screen with two password paths, email or 10-digit phone, and two one-time-code
 * paths, where a code is first requested for an email or phone and then typed in. onCreate binds
 * every view, attaches error clearers and registers all click and editor listeners. Panels are
 * switched by hiding the other RelativeLayout panels and revealing the chosen one through
 * animateViewIn. Each submit validates its fields, builds a JSON body with password_type, password
 * and the token from AppStore.getFcmToken, and hands it to requestSignIn, which calls
 * IaceApi.login and, on success, stores the session through AppStore and opens the splash screen
 * through Navigator. The emailAddress and phoneNumber fields are shared across paths: text
 * watchers and OTP requests write them, and the OTP panels, forgot-password links and OTP sign-in
 * read them back.
 */
package com.galvoza.bratelor.user.ui;

import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.android.volley.ClientError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.galvoza.bratelor.R;
import com.joanzapata.iconify.widget.IconButton;

import app.rallelor.api.IaceApi;
import app.device.AppStore;
import app.device.BaseActivity;
import logging.Logger;
import app.navigation.Navigator;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {


    /**
     * Top-level panels for the email-and-password and phone-and-password paths; only one panel is
     * meant to be visible at a time, so every switch hides the others first.
     */
    private RelativeLayout emailLayout, phoneLayout;
    private Button loginWithEmailButton, phoneLoginButton;
    private EditText emailEditText, passwordEditText;
    private TextInputLayout emailInputLayout, passwordInputLayout, phoneInputLayout, phonePasswordInputLayout;
    /**
     * Created in onCreate and only checked and dismissed in onStop within this class.
     */
    private ProgressDialog progressDialog;
    private EditText phoneEditText, phonePasswordEditText;
    private IconButton emailLoginSubmitButton, phoneLoginSubmitButton;
    /**
     * Panels where the user types the email or phone that a one-time code is requested for.
     */
    private RelativeLayout emailEntryLayout, phoneEntryLayout;
    /**
     * Panels holding the code field and submit button, revealed by requestOtp only after the
     * server confirms a code was sent.
     */
    private RelativeLayout emailOtpLayout, phoneOtpLayout;
    private TextInputEditText signInEmailEditText, signInPhoneEditText, emailOtpEditText, phoneOtpEditText;
    private TextInputLayout signInEmailInputLayout, signInPhoneInputLayout, emailOtpInputLayout, phoneOtpInputLayout;
    /**
     * Edit icons shown after a code is sent; tapping one unlocks the locked entry field so another
     * address or number can be used.
     */
    private ImageView changeEmailImage, changeNumberImage;
    private IconButton emailOtpButton, phoneOtpButton, phoneSendOtpButton, emailSendOtpButton;
    /**
     * Bare digits of the last phone number typed or requested, with no prefix; "+91" is prepended
     * only when sending to IaceApi. Cleared to empty when the OTP panel finds it is not exactly 10
     * digits.
     */
    private String phoneNumber = "";
    /**
     * Last email typed in the password form, entered in the OTP form, or requested; OTP sign-in
     * and the email forgot-password link read this value rather than the field.
     */
    private String emailAddress = "";

    /**
     * setContentView must come before any findViewById, and every listener below relies on the
     * fields being bound first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        
        emailLayout        = findViewById(R.id.activity_login_LoginVaiEmail_relativeLayout);
        loginWithEmailButton       = findViewById(R.id.activity_login_loginWithEmail_button);
        phoneLoginButton        = findViewById(R.id.activity_login_WithPhone_button);
        emailEditText      = findViewById(R.id.activity_login_LoginEmail_editText);
        emailInputLayout   = findViewById(R.id.activity_login_LoginEmail);
        passwordEditText   = findViewById(R.id.activity_login_userPassword_editText);
        passwordInputLayout = findViewById(R.id.activity_login_UserPassword_textInputLayout);
        phoneLayout = findViewById(R.id.activity_login_VaiPhone_relativeLayout);
        phoneEditText        = findViewById(R.id.activity_login_Phone_edittext);
        phoneInputLayout         = findViewById(R.id.activity_login_Phone_textinput_layout);
        changeEmailImage = findViewById(R.id.activity_login_change_email_iv);
        changeNumberImage = findViewById(R.id.activity_login_change_number_iv);
        signInPhoneInputLayout  = findViewById(R.id.activity_login_inputLayout_phone);
        phonePasswordEditText = findViewById(R.id.activity_login_user_password_editText);
        phonePasswordInputLayout = findViewById(R.id.activity_login_user_password_textinput_layout);
        // Built with the activity as context so it is tied to this window's lifecycle.
        progressDialog = new ProgressDialog(LoginActivity.this);
        emailLoginSubmitButton= findViewById(R.id.activity_login_LoginBtn);
        phoneLoginSubmitButton = findViewById(R.id.activity_login_Login_button);
        phoneOtpLayout = findViewById(R.id.activity_login_enter_otp_layout);
        emailOtpLayout = findViewById(R.id.activity_login_otp_layout);
        emailEntryLayout = findViewById(R.id.activity_login_enter_relativeLayout);
        phoneEntryLayout = findViewById(R.id.activity_login_enterNumber_relativeLayout);
        // These TextViews stay local because they are used only to register click listeners here.
        TextView loginViaOtpTextView = findViewById(R.id.activity_login_loginViaOTP_textView);
        TextView loginViaSmsTextView = findViewById(R.id.activity_login_LoginViaSms_textView);
        TextView forgetPasswordEmailTextView = findViewById(R.id.activity_login_forgetPassword_textView);
        TextView forgetPasswordPhoneTextView = findViewById(R.id.activity_login_forgetPassword_textView_2);
        emailOtpButton = findViewById(R.id.activity_login_ViaOtp_button);
        phoneOtpButton = findViewById(R.id.activity_login_viaOtp_button);
        signInEmailEditText = findViewById(R.id.activity_login_email_input_editText);
        signInEmailInputLayout = findViewById(R.id.activity_login_inputLayout);
        signInPhoneEditText = findViewById(R.id.activity_login_input_number_edittext);
        emailOtpEditText = findViewById(R.id.activity_login_EnterOtp_InputEditText);
        emailOtpInputLayout = findViewById(R.id.activity_login_EnterOtp_InputLayout);
        phoneOtpEditText = findViewById(R.id.activity_login_enter_otp_edittext);
        phoneOtpInputLayout = findViewById(R.id.activity_login_enter_otp_inputlayout);
        emailSendOtpButton = findViewById(R.id.activity_login_SendOtp_button);
        phoneSendOtpButton = findViewById(R.id.activity_login_sendOtp_button);
        TextView notRegisteredTextView = findViewById(R.id.activity_login_notRegistered_signIn_textView);

        // Runs after all views are bound, because it registers watchers on these fields and would
        // fail on any field still null.
        attachErrorClearers();

        loginViaSmsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phoneLayout.setVisibility(View.GONE);
                emailLayout.setVisibility(View.GONE);
                emailOtpLayout.setVisibility(View.GONE);
                phoneOtpLayout.setVisibility(View.GONE);
                signInEmailEditText.setEnabled(true);
                emailSendOtpButton.setVisibility(View.VISIBLE);
                changeEmailImage.setVisibility(View.INVISIBLE);
                animateViewIn(emailEntryLayout);
                if(isValidEmail(emailAddress)) {
                    signInEmailEditText.requestFocus();
                    signInEmailEditText.setText(emailAddress);
                }else {
                  emailAddress = "";
                }
            }
        });

        // Opens the phone OTP entry panel and undoes what a successful requestOtp changed: field
        // locked, send button hidden and prefix tinted. The black prefix colour restores the
        // default look.
        loginViaOtpTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phoneLayout.setVisibility(View.GONE);
                emailLayout.setVisibility(View.GONE);
                emailOtpLayout.setVisibility(View.GONE);
                phoneOtpLayout.setVisibility(View.GONE);
                signInPhoneEditText.setEnabled(true);
                phoneSendOtpButton.setVisibility(View.VISIBLE);
                signInPhoneInputLayout.setPrefixTextColor(ColorStateList.valueOf(getResources().getColor(R.color.black)));
                changeNumberImage.setVisibility(View.INVISIBLE);
                animateViewIn(phoneEntryLayout);
                signInPhoneEditText.requestFocus();
                // The prefill needs exactly 10 digits: "9876543210" is restored, while "98765"
                // fails the length test and phoneNumber is reset. An empty string passes
                // isDigitsOnly but fails the length test.
                if (TextUtils.isDigitsOnly(phoneNumber) && phoneNumber.length() == 10) {
                    signInPhoneEditText.requestFocus();
                    signInPhoneEditText.setText(phoneNumber);
                }else {
                    phoneNumber = "";
                }
            }
        });

        // Shows the email-and-password panel and hides every OTP panel, so a code flow left half
        // done is simply hidden, not reset.
        loginWithEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Gives both tab buttons the same plain style.
                resetTabStyles();
                phoneLayout.setVisibility(View.GONE);
                emailOtpLayout.setVisibility(View.GONE);
                phoneOtpLayout.setVisibility(View.GONE);
                emailEntryLayout.setVisibility(View.GONE);
                phoneEntryLayout.setVisibility(View.GONE);
                animateViewIn(emailLayout);
            }
        });

        // Same switching as the email tab, then puts focus on the phone field so typing can start
        // at once.
        phoneLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetTabStyles();
                emailLayout.setVisibility(View.GONE);
                emailEntryLayout.setVisibility(View.GONE);
                phoneOtpLayout.setVisibility(View.GONE);
                emailOtpLayout.setVisibility(View.GONE);
                phoneEntryLayout.setVisibility(View.GONE);
                animateViewIn(phoneLayout);
                phoneEditText.requestFocus();
            }
        });
        
        // Opens the sign-up screen through Navigator; this activity is not finished here.
        notRegisteredTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Navigator.openSignUp (LoginActivity.this);
            }
        });

        // The second argument is the login type string that requestSignIn forwards to
        // IaceApi.login.
        emailLoginSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptEmailLogin(emailLoginSubmitButton, "email");
            }
        });

        phoneLoginSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptPhoneLogin(phoneLoginSubmitButton, "phone");
            }
        });

        // Validation and the request itself live in attemptEmailOtpRequest.
        emailSendOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptEmailOtpRequest();
            }
        });

        phoneSendOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptPhoneOtpRequest();
            }
        });

        // Passes the stored bare phoneNumber without the "+91" prefix; it may be empty if nothing
        // has been typed yet.
        forgetPasswordPhoneTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Navigator.openForgetPassword(LoginActivity.this, "phone", phoneNumber);
            }
        });

        // Passes the stored emailAddress as it stands, which may be empty or not yet validated.
        forgetPasswordEmailTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Navigator.openForgetPassword(LoginActivity.this, "email", emailAddress);
            }
        });

        // Submits the email one-time code. Only emptiness after trim is checked here. The address
        // sent is the stored emailAddress, not a fresh read of the locked entry field.
        emailOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String otp = emailOtpEditText.getText().toString().trim();
                if (otp.isEmpty()) {
                    emailOtpEditText.requestFocus();
                    emailOtpInputLayout.setError(getText(R.string.signin_err_invalid_otp));
                } else {
                    // The body differs from password login only in password_type being "otp".
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("password_type", "otp");
                        jsonObject.put("password",  otp);
                        jsonObject.put("fcm_id", AppStore.getFcmToken(LoginActivity.this));
                    }catch (JSONException jsonObjerr) {
                        Logger.debug(jsonObjerr.toString());
                    }
                    requestSignIn(emailOtpButton, "email", emailAddress, jsonObject);
                }
            }
        });

        // Phone counterpart of the email OTP submit. getText is null-checked before trim, and the
        // stored phoneNumber gets the "+91" prefix, e.g. "9876543210" becomes "+919876543210".
        phoneOtpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (phoneOtpEditText.getText() == null) {
                    phoneOtpEditText.requestFocus();
                    phoneOtpInputLayout.setError(getText(R.string.signin_err_invalid_otp));
                } else {
                    String otp = phoneOtpEditText.getText().toString().trim();
                    if (otp.isEmpty()) {
                        phoneOtpEditText.requestFocus();
                        phoneOtpInputLayout.setError(getText(R.string.signin_err_invalid_otp));
                    } else {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("password_type", "otp");
                            jsonObject.put("password",  otp);
                            jsonObject.put("fcm_id", AppStore.getFcmToken(LoginActivity.this));
                        }catch (JSONException jsonObjerr) {
                            Logger.debug(jsonObjerr.toString());
                        }
                        requestSignIn(phoneOtpButton, "phone", "+91" + phoneNumber, jsonObject);
                    }
                }
            }
        });

        // Raising the icon above overlapping siblings in its RelativeLayout lets it receive taps.
        changeNumberImage.bringToFront();
        // Unlocks the number for editing: the OTP panel is hidden, the field re-enabled, the send
        // button shown and the prefix colour reset. phoneEntryLayout is left visible, so the user
        // has to request a new code.
        changeNumberImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phoneLayout.setVisibility(View.GONE);
                emailLayout.setVisibility(View.GONE);
                emailOtpLayout.setVisibility(View.GONE);
                phoneOtpLayout.setVisibility(View.GONE);
                emailEntryLayout.setVisibility(View.GONE);
                signInPhoneEditText.setEnabled(true);
                phoneSendOtpButton.setVisibility(View.VISIBLE);
                signInPhoneInputLayout.setPrefixTextColor(ColorStateList.valueOf(getResources().getColor(R.color.black)));
                changeNumberImage.setVisibility(View.INVISIBLE);
            }
        });

        // Same z-order raise as the phone icon, so taps reach it.
        changeEmailImage.bringToFront();
        // Email counterpart: hides the code panel and reopens the locked address field so a new
        // code can be requested.
        changeEmailImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                phoneLayout.setVisibility(View.GONE);
                emailLayout.setVisibility(View.GONE);
                emailOtpLayout.setVisibility(View.GONE);
                phoneOtpLayout.setVisibility(View.GONE);
                phoneEntryLayout.setVisibility(View.GONE);
                signInEmailEditText.setEnabled(true);
                emailSendOtpButton.setVisibility(View.VISIBLE);
                changeEmailImage.setVisibility(View.INVISIBLE);
            }
        });

        // Validate email when user leaves the email field
        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                String email = emailEditText.getText().toString().trim();
                if (!isValidEmail(email)) {
                    emailInputLayout.setError(getText(R.string.signup_err_invalid_email));
                }

                // Focus is cleared only for the Done action, so Next still moves focus forward
                // normally.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    textView.clearFocus();
                }
                return false;
            }
        });

        // Validate password when user leaves the password field
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Same six-character rule that attemptEmailLogin enforces on submit.
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                String password = passwordEditText.getText().toString().trim();
                // The length is measured after trim: "abc12 " trims to "abc12", five characters,
                // and shows the error.
                if (password.isEmpty() || password.length() < 6 ) {
                    passwordInputLayout.setError(getText(R.string.signup_err_password_char_limit));
                }
                return false;
            }
        });

        // On every editor action, the trimmed field text is copied into emailAddress even when
        // invalid, so a later OTP sign-in uses whatever was last stored.
        signInEmailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (signInEmailEditText.getText() == null) {
                    signInEmailInputLayout.setError(getText(R.string.signin_err_invalid_email));
                }
                emailAddress = signInEmailEditText.getText().toString().trim();
                if (!isValidEmail(emailAddress)) {
                    signInEmailInputLayout.setError(getText(R.string.signin_err_invalid_email));
                }
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    textView.clearFocus();
                }
                return false;
            }
        });

        // Validate phone number when user leaves the phone number field
        phoneEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // The same digits-only, length-10 rule that attemptPhoneLogin enforces.
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                String phone = phoneEditText.getText().toString().trim();

                // trim removes only outer spaces, so "98765 43210" still fails isDigitsOnly
                // because of the inner space.
                if (!TextUtils.isDigitsOnly(phone) || phone.length() != 10) {
                    phoneEditText.requestFocus();
                    phoneInputLayout.setError(getText(R.string.signup_err_invalid_phone));
                }
                return false;
            }
        });

        // Validate password when user leaves the password field
        phonePasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Same six-character minimum as the email password field.
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                String password = phonePasswordEditText.getText().toString().trim();
                if (password.isEmpty() || password.length() < 6) {
                    phonePasswordInputLayout.setError(getText(R.string.signup_err_password_char_limit));
                }
                return false;
            }
        });

        // Unlike the email entry listener, this one validates without writing phoneNumber;
        // phoneNumber is updated for this field only in attemptPhoneOtpRequest.
        signInPhoneEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (signInPhoneEditText.getText() == null) {

                    signInPhoneInputLayout.setError(getText(R.string.signup_err_invalid_phone));
                }
                String phone = signInPhoneEditText.getText().toString().trim();
                if (!TextUtils.isDigitsOnly(phone) || phone.length() != 10) {
                    signInPhoneEditText.requestFocus();
                    signInPhoneInputLayout.setError(getText(R.string.signup_err_invalid_phone));
                }
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    signInEmailEditText.clearFocus();
                }
                return false;
            }
        });

        // Keeps emailAddress in step with the password-tab email field after each edit, so
        // switching to the OTP panel can prefill it.
        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                emailAddress = emailEditText.getText().toString().trim();
            }
        });

        // Mirrors the phone field into phoneNumber after each edit, for prefill and for the
        // forgot-password link.
        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                phoneNumber = phoneEditText.getText().toString().trim();
            }
        });

    }

    /**
     * Checks in a fixed order, email first and then password, and stops at the first failure with
     * focus on the offending field. Only when both pass is a request sent.
     */
    private void attemptEmailLogin(IconButton submitButton, String type) {
        if (emailEditText.getText() == null) {
            emailInputLayout.setError(getText(R.string.signup_err_invalid_email));
        } else {
            String email = emailEditText.getText().toString().trim();
            if (!isValidEmail(email)) {
                emailEditText.requestFocus();
                emailInputLayout.setError(getText(R.string.signup_err_invalid_email));
            } else {
                if (passwordEditText.getText() == null) {
                    passwordInputLayout.setError(getText(R.string.signup_err_password_char_limit));
                } else {
                    String password = passwordEditText.getText().toString().trim();
                    if (password.isEmpty() || password.length() < 6) {
                        passwordEditText.requestFocus();
                        passwordInputLayout.setError(getText(R.string.signup_err_password_char_limit));
                    } else {
                        // A JSONException from put is only logged, and the request still goes out
                        // with whatever keys were added.
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("password_type", "password");
                            jsonObject.put("password",  password);
                            jsonObject.put("fcm_id", AppStore.getFcmToken(LoginActivity.this));
                        }catch (JSONException jsonObjerr) {
                            Logger.debug(jsonObjerr.toString());
                        }
                        requestSignIn(submitButton, type, email, jsonObject);
                    }
                }
            }
        }
    }

    /**
     * Phone password login, e.g. "9876543210" with password "secret1" sends the identifier
     * "+919876543210" and password_type "password". Validation order is phone, then password.
     */
    private void attemptPhoneLogin(IconButton submitButton, String type) {
        if (phoneEditText.getText() == null) {
            phoneInputLayout.setError(getText(R.string.signup_err_invalid_phone));
        } else {
            String phone = phoneEditText.getText().toString().trim();
            if (!TextUtils.isDigitsOnly(phone) || phone.length() != 10) {
                phoneEditText.requestFocus();
                phoneInputLayout.setError(getText(R.string.signup_err_invalid_phone));
            } else {
                if (phonePasswordEditText.getText() == null) {
                    phonePasswordInputLayout.setError(getText(R.string.signup_err_password_char_limit));
                } else {
                    String password = phonePasswordEditText.getText().toString().trim();

                    if (password.isEmpty() || password.length() < 6) {
                        phonePasswordEditText.requestFocus();
                        phonePasswordInputLayout.setError(getText(R.string.signup_err_password_char_limit));
                    } else {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("password_type", "password");
                            jsonObject.put("password",  password);
                            jsonObject.put("fcm_id", AppStore.getFcmToken(LoginActivity.this));
                        }catch (JSONException jsonObjerr) {
                            Logger.debug(jsonObjerr.toString());
                        }
                        requestSignIn(submitButton, type, "+91" + phone, jsonObject);
                    }
                }
            }
        }
    }

    /**
     * Pairs each of the eight editable fields with the layout that shows its error, so any edit
     * hides a stale message.
     */
    private void attachErrorClearers() {
        clearErrorOnChange(emailEditText, emailInputLayout);
        clearErrorOnChange(passwordEditText, passwordInputLayout);
        clearErrorOnChange(phoneEditText, phoneInputLayout);
        clearErrorOnChange(phonePasswordEditText, phonePasswordInputLayout);
        clearErrorOnChange(signInEmailEditText, signInEmailInputLayout);
        clearErrorOnChange(signInPhoneEditText, signInPhoneInputLayout);
        clearErrorOnChange(emailOtpEditText, emailOtpInputLayout);
        clearErrorOnChange(phoneOtpEditText, phoneOtpInputLayout);
    }


    /**
     * Attaches a watcher that clears the layout's error on the first text change after an error
     * was set, by setting it to an empty string.
     */
    void clearErrorOnChange(final EditText editText, final TextInputLayout layout) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (layout.getError() != null && layout.getError() != "") {
                    layout.setError("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Uses the platform EMAIL_ADDRESS pattern with matches(), so the whole string must match and
     * surrounding spaces make it fail.
     */
    private boolean isValidEmail(String email) {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Shows the signing-in text and disables the button so it cannot be tapped again while the
     * request runs. The button is re-enabled on success and in the error listener.
     */
    private void requestSignIn(final IconButton button, String type, final String emailOrPhone, JSONObject jsonObject) {
        button.setText(getString(R.string.app_signing_in_action_txt));
        button.setEnabled(false);
        IaceApi.login(type, emailOrPhone, jsonObject,  new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // "session", "id" and "name" are required: getString throws if any is missing,
                    // which jumps to the catch and only logs.
                    JSONObject jsonObject = new JSONObject(response);
                    String session = jsonObject.getString("session");
                    String iaceId = jsonObject.getString("id");
                    String userName  = jsonObject.getString("name");
                    AppStore.saveSession(LoginActivity.this, session, userName, iaceId);
                    // "mi" is optional and falls back to an empty string before being stored.
                    String masterId = jsonObject.optString("mi", "");
                    AppStore.setMi(LoginActivity.this, masterId);
                    button.setEnabled(true);
                    // The splash screen runs only after the session is saved.
                    Navigator.startSplash (LoginActivity.this);
                } catch (JSONException jsonErr) {
                    Logger.debug(jsonErr.toString());
                }
            }
        },  new Response.ErrorListener() {
            // Picks a message by error type: no connection, timeout, a client error's body decoded
            // as UTF-8, or a generic server error for anything else.
            @Override
            public void onErrorResponse(VolleyError error) {
                button.setText(getString(R.string.activity_splash_log_in_btn));
                button.setEnabled(true);
                String message = getText(R.string.app_server_error).toString();
                if (error instanceof NoConnectionError) {
                    message = getText(R.string.app_no_internet).toString();
                } else if (error instanceof TimeoutError) {
                    message = getText(R.string.app_timeout_error).toString();
                } else if (error instanceof ClientError ) {
                    if (error.networkResponse.data != null) {
                        message = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                        Logger.error(message.toString());
                    }
                }
                // Tries the chosen text as JSON with a "message" key: a body of {"message":"Wrong
                // password"} shows "Wrong password", while plain text such as the no-internet
                // string fails to parse and is shown unchanged.
                try {
                    JSONObject jsonObject = new JSONObject(message.toString());
                    Logger.error(message.toString());
                    String errorText = jsonObject.getString("message");
                    showSimpleErrorDialog(errorText);

                } catch (JSONException jsonErr) {
                    showSimpleErrorDialog(message.toString());
                    Logger.error(jsonErr.toString());
                }
            }
        });
    }

    /**
     * Requests a one-time code, where type is the purpose ("login" here) and otpType is "email" or
     * "phone". The button is disabled and relabelled while the request is pending.
     */
    private void requestOtp(final IconButton button, String type, String otpType, String emailOrPhone, final View viewToShow) {
        button.setText(getString(R.string.app_requesting_action_txt));
        button.setEnabled(false);
        IaceApi.requestOtp(type, otpType, emailOrPhone,  new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.debug("sign up response is %s", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.getString("code");
                    // Only the exact code "OTP_HAS_BEEN_SENT" counts as success; any other value
                    // shows the unable-to-send dialog and the panels stay as they were.
                    if (status.equals("OTP_HAS_BEEN_SENT")) {
                        emailLayout.setVisibility(View.GONE);
                        phoneLayout.setVisibility(View.GONE);
                        // The confirmation message has otpType formatted into it, so the user sees
                        // whether the code went by email or phone.
                        showErrorDialog(getString(R.string.otp_dialog_comfirmation_title), getString(R.string.otp_dialog_confirmation_message, otpType));
                        // Any otpType other than "email" takes the phone branch, which locks the
                        // number field, tints its prefix and shows the change-number icon.
                        if (otpType.equals("email")) {
                            emailEntryLayout.setVisibility(View.VISIBLE);
                            phoneEntryLayout.setVisibility(View.GONE);
                            changeEmailImage.setVisibility(View.VISIBLE);
                            signInEmailEditText.setEnabled(false);

                        } else {
                            phoneEntryLayout.setVisibility(View.VISIBLE);
                            emailEntryLayout.setVisibility(View.GONE);
                            signInPhoneEditText.setEnabled(false);
                            signInPhoneInputLayout.setPrefixTextColor(ColorStateList.valueOf(getResources().getColor(R.color.schedule_error_image_tint)));
                            changeNumberImage.setVisibility(View.VISIBLE);
                        }
                        // The send button is hidden so a second code cannot be requested until the
                        // change icon or the OTP tab link restores it.
                        button.setVisibility(View.GONE);
                        animateViewIn(viewToShow);
                    } else {
                        showSimpleErrorDialog(getString(R.string.app_server_error_unable_to_send));
                    }
                } catch (JSONException e) {
                    showSimpleErrorDialog(getString(R.string.app_server_error_unable_to_send));
                    Logger.debug(e.toString());
                }
                // Runs after success and failure alike, so the label and enabled state are always
                // restored, even though a successful send has already hidden the button.
                button.setText(getString(R.string.signin_activity_btn_request_otp));
                button.setEnabled(true);
            }
        }, new Response.ErrorListener() {
            // Same error-message choice and JSON "message" extraction as the sign-in error
            // listener, except the button label goes back to the request-OTP text.
            @Override
            public void onErrorResponse(VolleyError error) {
                button.setText(getString(R.string.signin_activity_btn_request_otp));
                button.setEnabled(true);
                String message = getText(R.string.app_server_error).toString();
                if (error instanceof NoConnectionError) {
                    message = getText(R.string.app_no_internet).toString();
                } else if (error instanceof TimeoutError) {
                    message = getText(R.string.app_timeout_error).toString();
                } else if (error instanceof ClientError ) {
                    if (error.networkResponse.data != null) {
                        message = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                        Logger.error(message.toString());
                    }
                }
                try {
                    JSONObject jsonObject = new JSONObject(message.toString());
                    Logger.error(message.toString());
                    String errorText = jsonObject.getString("message");
                    showSimpleErrorDialog(errorText);

                } catch (JSONException jsonErr) {
                    showSimpleErrorDialog(message.toString());
                    Logger.error(jsonErr.toString());
                }
            }
        });
    }

    /**
     * Reads the animator's current float value and applies it directly as the view's vertical
     * translation in pixels.
     */
    private static void applyTranslationY(View view, ValueAnimator valueAnimator) {
        float valueTranslationY = (Float) valueAnimator.getAnimatedValue();
        view.setTranslationY(valueTranslationY);
    }

    /**
     * Gives both tab buttons the same rounded plain background, accent text colour and accent icon
     * tint.
     */
    private void resetTabStyles() {
        phoneLoginButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.rounded_plain_button, null));
        phoneLoginButton.setTextColor(getResources().getColor(R.color.colorAccent));
        phoneLoginButton.setCompoundDrawableTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));

        loginWithEmailButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.rounded_plain_button, null));
        loginWithEmailButton.setTextColor(getResources().getColor(R.color.colorAccent));
        loginWithEmailButton.setCompoundDrawableTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent)));
    }

    /**
     * Makes the view visible first, then animates translationY from 0 to 1 over 500 ms.
     * setRepeatCount(1) plays it a second time, so the whole run lasts 1000 ms.
     */
    private void animateViewIn(View viewToShow) {
        viewToShow.setVisibility(View.VISIBLE);
        ValueAnimator translationY = ValueAnimator.ofFloat(0, 1);
        translationY.setDuration(500);
        translationY.addUpdateListener(valueAnimator -> applyTranslationY(viewToShow, valueAnimator));
        translationY.setRepeatCount(1);
        translationY.start();
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }


    /**
     * Reads the entry field without trim and stores it in emailAddress before validating, so even
     * invalid text replaces the stored address. On success the OTP panel to reveal is
     * emailOtpLayout.
     */
    private void attemptEmailOtpRequest() {
        if (signInEmailEditText.getText() == null) {
            signInEmailInputLayout.setError(getText(R.string.signin_err_invalid_email));
        } else {
            emailAddress = signInEmailEditText.getText().toString();
            if (!isValidEmail(emailAddress)) {
                signInEmailEditText.requestFocus();
                signInEmailInputLayout.setError(getText(R.string.signin_err_invalid_email));
            } else {
                requestOtp(emailSendOtpButton, "login", "email", emailAddress, emailOtpLayout);
            }
        }
    }

    /**
     * Phone counterpart: phoneNumber is overwritten with the untrimmed text before the 10-digit
     * check. The request carries the "+91" prefix, while phoneNumber keeps the bare digits for
     * later OTP sign-in.
     */
    private void attemptPhoneOtpRequest() {
        if (signInPhoneEditText.getText() == null) {
            signInPhoneInputLayout.setError(getText(R.string.signin_err_invalid_phone));
        } else {
            phoneNumber = signInPhoneEditText.getText().toString();
            if (!TextUtils.isDigitsOnly(phoneNumber) || phoneNumber.length() != 10) {
                signInPhoneEditText.requestFocus();
                signInPhoneInputLayout.setError(getText(R.string.signin_err_invalid_phone));
            } else {
                requestOtp(phoneSendOtpButton, "login", "phone", "+91" + phoneNumber, phoneOtpLayout);
            }
        }
    }

    /**
     * Only delegates to the base class.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Passes every result to the base class without handling any request code here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Dismisses a showing progress dialog before the base onStop, so the dialog does not remain
     * attached to a window that is no longer visible.
     */
    @Override
    protected void onStop() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onStop();
    }
}
