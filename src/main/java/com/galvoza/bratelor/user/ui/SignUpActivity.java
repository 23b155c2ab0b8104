/*
 * Runs a two-tab sign-up screen where a user registers by email or by phone, each in two stages. A
 * tab button reveals that tab's entry panel. Its verify button checks the address or number,
 * stores it in the email or phoneNumber field and asks the server for a one-time code. When the
 * server answers OTP_HAS_BEEN_SENT, the entry panels are hidden and the matching registration form
 * appears. That form's button checks name, password and code, then sends them with the stored
 * identifier through registerUser, which saves the returned session and moves on to the splash
 * screen. The verify step has to run before sign-up, because sign-up reads the identifier from the
 * fields that verification fills.
 */
package com.galvoza.bratelor.user.ui;

import android.animation.ValueAnimator;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.ClientError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.galvoza.bratelor.R;
import com.joanzapata.iconify.widget.IconButton;

import androidx.core.content.res.ResourcesCompat;

import app.device.AppStore;
import app.device.BaseActivity;
import app.rallelor.api.IaceApi;
import logging.Logger;
import app.navigation.Navigator;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends BaseActivity {
    /**
     * Tab buttons that switch between the email and phone flows; styleTabButtons gives both the
     * same look on every tab click.
     */
    private Button emailTabButton, phoneTabButton;
    /**
     * Each via layout holds the identifier input and its verify button, and each register layout
     * holds the name, code and password form shown after a code is sent. At most one of the four
     * is made visible by the click handlers.
     */
    private RelativeLayout viaEmailLayout, viaPhoneLayout, registerEmailLayout, registerPhoneLayout;
    private TextInputLayout emailInputLayout, emailNameInputLayout, emailOtpInputLayout, emailPasswordInputLayout, phoneNameInputLayout, phoneOtpInputLayout, phonePasswordInputLayout, phoneInputLayout;
    private TextInputEditText emailEditText, phoneEditText;
    /**
     * Identifier captured by the editor-action listeners or the OTP request methods and read later
     * by the sign-up buttons; after requestPhoneOtp, phoneNumber holds the number with the +91
     * prefix.
     */
    private String email, phoneNumber;
    private EditText emailNameEditText, emailOtpEditText, emailPasswordEditText, phoneNameEditText, phoneOtpEditText, phonePasswordEditText;
    /**
     * Icon buttons that are disabled while their network request is in flight and restored in its
     * callbacks.
     */
    private IconButton emailSignInButton,phoneSignInButton,verifyEmailButton,verifyPhoneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below, otherwise every lookup
        // returns null and the listener setup fails.
        setContentView(R.layout.activity_sign_up);
        emailTabButton = findViewById(R.id.activity_signup_SignUpWithEmail_button);
        viaEmailLayout = findViewById(R.id.activity_signup_SignupViaEmail_relativeLayout);
        registerEmailLayout = findViewById(R.id.activity_signup_registerUser_relativeLayout);
        verifyEmailButton=findViewById(R.id.activity_signup_verifyEmail_button);
        emailEditText=findViewById(R.id.activity_signup_registerEmail_editText);
        emailInputLayout=findViewById(R.id.activity_signup_RegisterEmail_textInputLayout);
        emailNameEditText=findViewById(R.id.activity_signup_userName_editText);
        emailNameInputLayout=findViewById(R.id.activity_signup_userName_textInputLayout);
        emailOtpEditText=findViewById(R.id.activity_signup_userOtp_editText);
        emailOtpInputLayout=findViewById(R.id.activity_signup_UserOtp_textInputLayout);
        emailPasswordEditText=findViewById(R.id.activity_signup_userPassword_editText);
        emailPasswordInputLayout=findViewById(R.id.activity_login_UserPassword_textInputLayout);
        emailSignInButton=findViewById(R.id.activity_signup_email_sign_in_btn);
        phoneTabButton = findViewById(R.id.activity_signup_WithPhone_button);
        viaPhoneLayout = findViewById(R.id.activity_signup_ViaPhone_relativeLayout);
        registerPhoneLayout = findViewById(R.id.activity_signup_RegisterUser_relativeLayout);
        phoneEditText=findViewById(R.id.activity_signup_registerPhone_editText);
        phoneInputLayout=findViewById(R.id.activity_signup_registerPhone_textinputLayout);
        verifyPhoneButton=findViewById(R.id.activity_signup_VerifyPhone_button);
        phoneNameEditText=findViewById(R.id.activity_signup_userName_edittext);
        phoneNameInputLayout=findViewById(R.id.activity_signup_UserName_textinputLayout);
        phoneOtpEditText=findViewById(R.id.activity_signup_UserOtp_editText2);
        phoneOtpInputLayout=findViewById(R.id.activity_signup_UserOtp_textInputLayout2);
        phonePasswordEditText=findViewById(R.id.activity_signup_UserPassword_editText);
        phonePasswordInputLayout=findViewById(R.id.activity_login_user_password_textinput_layout);
        phoneSignInButton=findViewById(R.id.activity_signup_phone_sign_in_btn);
        TextView userAlreadyRegisteredTextView = findViewById(R.id.activity_signup_userAlreadyRegistered_textView);
        // Restyles the tabs, shows the email entry panel and hides the other three, so switching
        // tabs also drops any registration form that was already open.
        emailTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                styleTabButtons();
                revealView(viaEmailLayout);
                viaPhoneLayout.setVisibility(View.GONE);
                registerEmailLayout.setVisibility(View.GONE);
                registerPhoneLayout.setVisibility(View.GONE);
            }
        });
        // Needs every EditText and TextInputLayout already looked up, which is why it runs after
        // all the findViewById calls.
        attachErrorClearing();
        phoneTabButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                styleTabButtons();
                revealView(viaPhoneLayout);
                viaEmailLayout.setVisibility(View.GONE);
                registerEmailLayout.setVisibility(View.GONE);
                registerPhoneLayout.setVisibility(View.GONE);
            }
        });
        verifyEmailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestEmailOtp();
            }
        });
        verifyPhoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {requestPhoneOtp();
            }
        });
        // Passes the email field rather than the current input text, so the address used is the
        // one stored at the last editor action or verify tap.
        emailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUpWithEmail(email);
            }
        });
        phoneSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signUpWithPhone(phoneNumber);
            }
        });
        userAlreadyRegisteredTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.openLogin(SignUpActivity.this);
            }
        });
        // Runs when the keyboard action key is pressed in the email box and records the trimmed
        // text into the email field. Returning false leaves the default editor action handling in
        // place, so focus can still move on.
        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(emailEditText.getText() == null) {
                    emailInputLayout.setError(getText(R.string.signin_err_invalid_email));
                }
                email = emailEditText.getText().toString().trim();
                // Uses the same platform email pattern as requestEmailOtp, so feedback while
                // typing matches the check done before a code is requested.
                boolean emailValidator = isValidEmail(email);
                if(!emailValidator){
                    emailInputLayout.setError(getText(R.string.signin_err_invalid_email));
                }
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    emailEditText.clearFocus();
                }
                return false;
            }
        });
        emailPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (emailPasswordEditText.getText() == null) {
                    emailPasswordInputLayout.setError(getText(R.string.signup_err_password_char_limit));
                }
                String password = emailPasswordEditText.getText().toString().trim();
                // Passwords need at least six characters after trimming; for example "abc12"
                // (five) shows the error and takes focus back.
                if (password.isEmpty() || password.length() < 6) {
                    emailPasswordEditText.requestFocus();
                    emailPasswordInputLayout.setError(getText(R.string.signup_err_password_char_limit));
                }
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    emailPasswordEditText.clearFocus();
                }
                return false;
            }
        });
        emailNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (emailNameEditText.getText() == null){
                    emailNameInputLayout.setError(getText(R.string.signin_err_no_name));
                }
                if (emailNameEditText.getText().toString().trim().isEmpty()){
                    emailNameEditText.requestFocus();
                    emailNameInputLayout.setError(getText(R.string.signin_err_no_name));
                }
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    emailNameEditText.clearFocus();
                }
                return false;
            }
        });
        // Only emptiness is checked for the code here, and focus is not cleared on the done action
        // as it is in the other fields.
        emailOtpEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (emailOtpEditText.getText().toString().trim().isEmpty()){
                    emailOtpEditText.requestFocus();
                    emailOtpInputLayout.setError(getText(R.string.signin_err_invalid_otp));
                }
                return false;
            }
        });
        // Stores the trimmed text into phoneNumber without the country prefix; requestPhoneOtp
        // adds the prefix later, when a code is requested.
        phoneEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (phoneEditText.getText() == null){
                    phoneInputLayout.setError(getText(R.string.signup_err_invalid_phone));
                }
                phoneNumber=phoneEditText.getText().toString().trim();
                // Accepts exactly ten digits: "9876543210" passes, while "+919876543210" fails on
                // both the plus sign and the length of 13.
                if (!TextUtils.isDigitsOnly(phoneNumber) || phoneNumber.length()!=10){
                    phoneEditText.requestFocus();
                    phoneInputLayout.setError(getText(R.string.signup_err_invalid_phone));
                }
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    phoneEditText.clearFocus();
                }
                return false;
            }
        });
        phonePasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (phonePasswordEditText.getText() == null){
                    phonePasswordInputLayout.setError(getText(R.string.signup_err_password_char_limit));
                }
                String password = phonePasswordEditText.getText().toString().trim();
                if (password.isEmpty() || password.length() < 6){
                    phonePasswordEditText.requestFocus();
                    phonePasswordInputLayout.setError(getText(R.string.signup_err_password_char_limit));
                }
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    phonePasswordEditText.clearFocus();
                }

                return false;
            }
        });
        phoneNameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (phoneNameEditText.getText() == null){
                    phoneNameInputLayout.setError(getText(R.string.signin_err_no_name));
                }
                if (phoneNameEditText.getText().toString().trim().isEmpty()){
                    phoneNameEditText.requestFocus();
                    phoneNameInputLayout.setError(getText(R.string.signin_err_no_name));
                }
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    phoneNameEditText.clearFocus();
                }
                return false;
            }
        });
        phoneOtpEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (phoneOtpEditText.getText().toString().trim().isEmpty()){
                    phoneOtpEditText.requestFocus();
                    phoneOtpInputLayout.setError(getText(R.string.signin_err_invalid_otp));
                }
                return false;
            }
        });
    }
    /**
     * Sends the final registration request and handles the reply. A type of "email", in any letter
     * case, uses the email sign-in button, and any other value uses the phone one. The button is
     * disabled so repeated taps cannot send duplicate requests before a callback arrives.
     */
    private void registerUser(String type,String id,JSONObject otp){
        IconButton button;
        if(type.equalsIgnoreCase("email")){
            button = emailSignInButton;
        }else{button=phoneSignInButton;}
        button.setEnabled(false);
        button.setText(R.string.app_signing_in_action_txt);

        IaceApi.signUp(type, id, otp, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // The reply must contain session, id and name; if any is missing, getString
                    // throws, the error is only logged, and the user stays on this screen with the
                    // button re-enabled.
                    JSONObject result = new JSONObject(response);
                    String session = result.getString("session");
                    String userId = result.getString("id");
                    String name = result.getString("name");
                    AppStore.saveSession(SignUpActivity.this, session, name, userId);
                    // save user's mi
                    String mi = result.optString("mi", "");
                    AppStore.setMi(SignUpActivity.this, mi);
                    // Finishing after starting the splash screen removes this screen from the back
                    // stack, so pressing back does not return to sign-up.
                    Navigator.startSplash(SignUpActivity.this);
                    SignUpActivity.this.finish();

                } catch (JSONException e) {
                    Logger.error(e.toString());
                }

                // Also runs on the success path; the activity is finishing by then, so the reset
                // only matters when parsing failed.
                button.setEnabled(true);
                button.setText(R.string.activity_splash_sign_up_btn);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                button.setEnabled(true);
                button.setText(R.string.activity_splash_sign_up_btn);

                // Picks the error text: a generic server error by default, localized text for no
                // connection or timeout, and the raw UTF-8 response body for a client error that
                // carries data.
                CharSequence message = SignUpActivity.this.getText(R.string.app_server_error);
                if (error instanceof NoConnectionError) {
                    message = SignUpActivity.this.getText(R.string.app_no_internet);
                } else if (error instanceof TimeoutError) {
                    message = SignUpActivity.this.getText(R.string.app_timeout_error);
                } else if (error instanceof ClientError && error.networkResponse.data != null) {
                    message = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                    Logger.error(message.toString());
                }
                // Tries to read the chosen text as JSON. A body like {"message":"User exists"}
                // shows "User exists", while localized strings and non-JSON bodies fail to parse
                // and are shown as they are.
                try {
                    JSONObject body = new JSONObject(message.toString());
                    Logger.error(message.toString());
                    showSimpleErrorDialog(body.getString("message"));
                } catch (JSONException e) {
                    showSimpleErrorDialog(message.toString());
                    Logger.error(e.toString());
                }

            }
        });
    }
    /**
     * The animator produces Float values, and each frame value is applied directly as the view's
     * vertical offset in pixels.
     */
    private static void setAnimatedTranslationY(View view, ValueAnimator animation) {
        Float val = (Float) animation.getAnimatedValue();
        view.setTranslationY(val);
    }
    /**
     * Gives both tab buttons the same plain rounded background and accent-coloured text and icon
     * tint, so the tabs do not differ visually after a click.
     */
    private void styleTabButtons() {
        phoneTabButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.rounded_plain_button, null));
        phoneTabButton.setTextColor(getResources().getColor(R.color.colorAccent));
        phoneTabButton.setCompoundDrawableTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent, null)));
        emailTabButton.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.rounded_plain_button, null));
        emailTabButton.setTextColor(getResources().getColor(R.color.colorAccent));
        emailTabButton.setCompoundDrawableTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorAccent, null)));

    }

    /**
     * Makes the panel visible at once, then animates its vertical offset from 0 to 1 pixel over
     * 2000 ms. With a repeat count of 1 this runs twice, about 4000 ms in all, and leaves the
     * offset at 1.
     */
    private void revealView(View view) {
        view.setVisibility(View.VISIBLE);

        ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        anim.setDuration(2000);
        anim.addUpdateListener(animation -> {
            setAnimatedTranslationY(view, animation);
        });
        anim.setRepeatCount(1);
        anim.start();
    }
    /**
     * Checks name, then password, then code, stopping at the first failure and moving focus to
     * that field. If all pass, it builds the JSON body and hands it to registerUser with the email
     * given as the identifier.
     */
    private void signUpWithEmail(String email) {
        if(emailNameEditText.getText() == null){
            emailNameInputLayout.setError(getText(R.string.signin_err_no_name));
            return;
        }
        String name = emailNameEditText.getText().toString().trim();
        if (name.isEmpty()) {
            emailNameEditText.requestFocus();
            emailNameInputLayout.setError(getText(R.string.signin_err_no_name));
            return;
        }
        if(emailPasswordEditText.getText() == null){
            emailPasswordInputLayout.setError(getText(R.string.signup_err_password_char_limit));
            return;
        }
        String password = emailPasswordEditText.getText().toString().trim();
        if (password.isEmpty() || password.length() < 6) {
            emailPasswordEditText.requestFocus();
            emailPasswordInputLayout.setError(getText(R.string.signup_err_password_char_limit));
            return;
        }
        if(emailOtpEditText.getText() == null){
            emailOtpInputLayout.setError(getText(R.string.signin_err_invalid_otp));
            return;
        }
        String otp = emailOtpEditText.getText().toString().trim();
        if(otp.isEmpty()){
            emailOtpEditText.requestFocus();
            emailOtpInputLayout.setError(getText(R.string.signin_err_invalid_otp));
            return;
        }
        // If a put throws, the exception is only logged, and registration still goes ahead with
        // whatever keys were already added.
        JSONObject params = new JSONObject();
        try {
            params.put("otp", otp);
            params.put("name", name);
            params.put("password", password);
            // Sends the device token stored in AppStore along with the credentials.
            params.put("fcm_id", AppStore.getFcmToken(this));
        } catch (JSONException e) {
            Logger.debug(e.toString());
        }
        registerUser("email",email,params);
    }

    /**
     * Mirrors signUpWithEmail for the phone form and passes the prefixed number, stored when the
     * code was requested, as the identifier.
     */
    private void signUpWithPhone(String phone) {
        if(phoneNameEditText.getText() == null) {
            phoneNameInputLayout.setError(getText(R.string.signin_err_no_name));
            return;
        }
        String name = phoneNameEditText.getText().toString().trim();
        if(name.isEmpty()){
            phoneNameEditText.requestFocus();
            phoneNameInputLayout.setError(getText(R.string.signin_err_no_name));
            return;
        }
        if(phonePasswordEditText.getText() == null){
            phonePasswordInputLayout.setError(getText(R.string.signup_err_password_char_limit));
            return;
        }
        String password = phonePasswordEditText.getText().toString().trim();
        if(password.isEmpty() || password.length() < 6){
            phonePasswordEditText.requestFocus();
            phonePasswordInputLayout.setError(getText(R.string.signup_err_password_char_limit));
            return;
        }
        if(phoneOtpEditText.getText() == null){
            phoneOtpInputLayout.setError(getText(R.string.signin_err_invalid_otp));
            return;
        }
        String otp = phoneOtpEditText.getText().toString().trim();
        if(otp.isEmpty()){
            phoneOtpEditText.requestFocus();
            phoneOtpInputLayout.setError(getText(R.string.signin_err_invalid_otp));
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("otp", otp);
            params.put("name",name);
            params.put("password", password);
            params.put("fcm_id",AppStore.getFcmToken(this));
        } catch (JSONException e) {
            Logger.debug(e.toString());
        }
        // The type string "phone" makes registerUser pick the phone sign-in button.
        registerUser("phone",phone,params);

    }
    /**
     * Validates the typed email and stores it in the email field before asking for a code. On
     * failure the button is left untouched and no request is sent.
     */
    private void requestEmailOtp(){

        if(emailEditText.getText() == null) {
            emailInputLayout.setError(getText(R.string.signup_err_invalid_email));
            return;
        }
        email = emailEditText.getText().toString().trim();
        boolean emailValidator = isValidEmail(email);
        if(!emailValidator){
            emailEditText.requestFocus();
            emailInputLayout.setError(getText(R.string.signup_err_invalid_email));
            return;
        }
        requestOtp(verifyEmailButton,"email",email);
    }
    /**
     * Uses the same ten-digit check as the phone editor listener, then stores and sends the
     * prefixed form of the number.
     */
    private void requestPhoneOtp(){

        if(phoneEditText.getText() == null) {
            phoneInputLayout.setError(getText(R.string.signup_err_invalid_phone));
            return;
        }
        phoneNumber=phoneEditText.getText().toString().trim();
        if (!TextUtils.isDigitsOnly(phoneNumber) || phoneNumber.length()!=10){
            phoneEditText.requestFocus();
            phoneInputLayout.setError(getText(R.string.signup_err_invalid_phone));
            return;
        }
        // Prepends +91 after validation, so "9876543210" becomes "+919876543210". This value is
        // used both for the code request and later as the sign-up identifier.
        phoneNumber="+91" + phoneNumber;
        requestOtp(verifyPhoneButton,"phone",phoneNumber);

    }
    /**
     * Matches the whole string against the platform email pattern, so an empty string fails.
     */
    private boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
    /**
     * Shared by both verify buttons: the caller passes its own button, the type ("email" or
     * "phone") and the identifier. The button shows the verifying text and is disabled until one
     * of the two listeners restores it.
     */
    private void requestOtp(IconButton button, String type, String id){
        button.setText(getString(R.string.app_verifying_action_txt));
        button.setEnabled(false);
        Response.Listener<String> successListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Logger.debug("sign up response is" + response);
                try {
                    JSONObject jsonResp = new JSONObject(response);
                    // Only the exact code OTP_HAS_BEEN_SENT moves on to the registration form. Any
                    // other code, or a reply without a code, shows the unable-to-send dialog
                    // instead.
                    if (jsonResp.getString("code").equals("OTP_HAS_BEEN_SENT")) {

                        viaEmailLayout.setVisibility(View.GONE);
                        viaPhoneLayout.setVisibility(View.GONE);
                        // Both entry panels are hidden before the form appears, and the type
                        // string is passed into the confirmation message so the dialog names the
                        // channel used.
                        showErrorDialog(getString(R.string.otp_dialog_comfirmation_title), getString(R.string.otp_dialog_confirmation_message, type));
                        if(type.equals("email")){
                            registerEmailLayout.setVisibility(View.VISIBLE);

                        }
                        else{registerPhoneLayout.setVisibility(View.VISIBLE);

                        }
                    } else {
                        showSimpleErrorDialog((getString(R.string.app_server_error_unable_to_send)));
                    }

                } catch (JSONException e) {
                    showSimpleErrorDialog((getString(R.string.app_server_error_unable_to_send)));
                    Logger.debug(e.toString());
                }
                // Reached on every success path, including the parse-failure catch, so the verify
                // button is always re-enabled.
                button.setText(getString(R.string.activty_signup_verify_btn));
                button.setEnabled(true);

            }
        };
        // Builds its message the same way as the registerUser error handler: it picks connection,
        // timeout or client-body text, then prefers a JSON "message" field when the text parses as
        // JSON.
        Response.ErrorListener failureListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                button.setText(getString(R.string.activty_signup_verify_btn));
                button.setEnabled(true);

                CharSequence message = SignUpActivity.this.getText(R.string.app_server_error);
                if (error instanceof NoConnectionError) {
                    message = SignUpActivity.this.getText(R.string.app_no_internet);
                } else if (error instanceof TimeoutError) {
                    message = SignUpActivity.this.getText(R.string.app_timeout_error);
                } else if (error instanceof ClientError && error.networkResponse.data != null) {
                    message = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                    Logger.error(message.toString());
                }
                try {
                    JSONObject body = new JSONObject(message.toString());
                    Logger.error(message.toString());
                    showSimpleErrorDialog(body.getString("message"));
                } catch (JSONException e) {
                    showSimpleErrorDialog(message.toString());
                    Logger.error(e.toString());
                }

            }
        };
        // The "signup" argument tells the OTP endpoint which flow is asking. The listeners run
        // later, so the button state set above stays until the server answers or fails.
        IaceApi.requestOtp("signup", type, id, successListener, failureListener);
    }
    /**
     * Registers a watcher that removes a shown error once the user edits the field, by setting the
     * error to an empty string rather than null.
     */
    void clearErrorOnTyping(EditText editText, final TextInputLayout layout) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only resets when an error is currently set, so ordinary typing does not keep
                // resetting an already clear layout.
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
     * Links each of the eight input fields to its own layout, so a correction in one field clears
     * only that field's error.
     */
    private void attachErrorClearing(){
        clearErrorOnTyping(emailEditText,emailInputLayout);
        clearErrorOnTyping(phoneEditText,phoneInputLayout);
        clearErrorOnTyping(emailNameEditText,emailNameInputLayout);
        clearErrorOnTyping(emailOtpEditText,emailOtpInputLayout);
        clearErrorOnTyping(emailPasswordEditText,emailPasswordInputLayout);
        clearErrorOnTyping(phoneNameEditText,phoneNameInputLayout);
        clearErrorOnTyping(phoneOtpEditText,phoneOtpInputLayout);
        clearErrorOnTyping(phonePasswordEditText,phonePasswordInputLayout);
    }
}
