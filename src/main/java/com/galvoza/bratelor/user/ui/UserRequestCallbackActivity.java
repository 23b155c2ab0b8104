/*
 * Collects a callback request (name, phone, email and message) and sends it to the server.
 * onCreate prefills the name, email and phone from the stored profile and disables the email and
 * phone fields when they are present. On submit the fields are checked in a fixed order: either
 * the request is sent, or error text is set on the matching input layout and cleared again on the
 * next edit. A response with code SUPPORT_EMAIL_SENT shows a toast and returns to the user
 * profile, while a network error only shows a failure toast.
 */
package com.galvoza.bratelor.user.ui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;
import com.galvoza.bratelor.R;

import app.rallelor.api.IaceApi;
import app.device.AppStore;
import app.device.SessionActivity;
import logging.Logger;
import app.navigation.Navigator;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class UserRequestCallbackActivity extends SessionActivity {

    private JSONObject userProfile;

    private EditText mPhoneEditText;
    private EditText mEmailEditText;

    private boolean isEmpty(EditText etText) {
        // Whitespace-only text counts as empty.
        return etText.getText().toString().trim().length() == 0;
    }

    private boolean isValidEmail(String target) {
        return (!TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

    private boolean isValidPhone(String phone) {
        // Accepts exactly 10 characters that are not all letters: "9876543210" and "98-765-432"
        // pass, while "abcdefghij" and a 9-digit number fail.
        boolean check = false;
        if (!Pattern.matches("[a-zA-Z]+", phone) && phone.length() == 10) {
            check = true;
        }
        return check;
    }

    private void onBackClicked(final View v) {
        Navigator.openUserProfile(this);
    }

    private void onSubmitClicked(EditText nameEditText, EditText messageEditText, TextInputLayout emailIL, TextInputLayout phoneIL,
                                 TextInputLayout nameIL, TextInputLayout messageIL, final View v) {

        // Branches are checked in order, so one tap shows only one kind of error: with a bad email
        // and an empty name, only the email error is set. Values are sent untrimmed.
        if (!isEmpty(nameEditText) && !isEmpty(mPhoneEditText) && !isEmpty(mEmailEditText) && !isEmpty(messageEditText)
                && (isValidEmail(mEmailEditText.getText().toString())) &&
                (isValidPhone(mPhoneEditText.getText().toString()))) {
            sendCallbackRequest(nameEditText.getText().toString(), mEmailEditText.getText().toString(), mPhoneEditText.getText().toString(),
                    messageEditText.getText().toString());
        } else if (!isEmpty(mEmailEditText) && !isValidEmail(mEmailEditText.getText().toString())) {
            emailIL.setError(getString(R.string.invalid_email));
            clearErrorOnTextChange(mEmailEditText, emailIL);
        } else if (!isEmpty(mPhoneEditText) && !isValidPhone(mPhoneEditText.getText().toString())) {
            phoneIL.setError(getString(R.string.invalid_phone));
            clearErrorOnTextChange(mPhoneEditText, phoneIL);
        } else {
            // Reached when the email and phone are each empty or valid but some field is empty;
            // only the empty fields get "Required Field!".
            markFieldRequired(nameEditText, nameIL);
            markFieldRequired(mPhoneEditText, phoneIL);
            markFieldRequired(mEmailEditText, emailIL);
            markFieldRequired(messageEditText, messageIL);
        }
    }

    private void onCallbackResponse(String response) {
        try {
            JSONObject respJson = new JSONObject(response);
            // A missing code throws JSONException, which is only logged; any other code leaves the
            // user on this screen with no message.
            String status = respJson.getString("code");
            if (status.equals("SUPPORT_EMAIL_SENT")) {
                showToast(R.string.fragment_user_profile_user_request_contact_shortly_txt, Toast.LENGTH_LONG);
                Navigator.openUserProfile(this);
            }
        } catch (JSONException je) {
            Logger.error(je.toString());
        }
    }

    private void onCallbackError(VolleyError obj) {
        showToast(R.string.fragment_user_profile_user_request_fail_txt, Toast.LENGTH_LONG);
        Logger.debug("User callback Request not sent %s", obj.getMessage());
    }

    private void sendCallbackRequest(String customerName,String emailId,String phone,String message){

        // The lambdas route the server's reply to onCallbackResponse and a Volley failure to
        // onCallbackError.
        IaceApi.requestCallback(getInstance(),customerName,emailId,phone,message,
                response -> onCallbackResponse(response),
                error -> onCallbackError(error));
    }

    void markFieldRequired(EditText editText, TextInputLayout textInputLayout) {
        // The clearing watcher is attached even when the field is filled and no error is set.
        if (isEmpty(editText))
            textInputLayout.setError("Required Field!");
        clearErrorOnTextChange(editText, textInputLayout);
    }

    void clearErrorOnTextChange(EditText editText, final TextInputLayout textInputLayout) {
        // Each call adds another watcher, and earlier ones stay attached. On the next edit, a set
        // error is replaced by an empty string.
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (textInputLayout.getError() != null && textInputLayout.getError() != "")
                    textInputLayout.setError("");
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_request);

        ImageView backImageView = findViewById(R.id.activity_user_request_back_imageView);
        backImageView.setOnClickListener((v) -> onBackClicked(v));


        EditText nameEditText = findViewById(R.id.activity_user_request_request_name_editText);
        TextInputLayout nameIL = findViewById(R.id.activity_user_request_request_name_editText_textIL);

        mPhoneEditText = findViewById(R.id.activity_user_request_phone_editText);
        TextInputLayout phoneIL = findViewById(R.id.activity_user_request_phone_editText_textIL);

        mEmailEditText = findViewById(R.id.activity_user_request_address_editText);
        TextInputLayout emailIL = findViewById(R.id.activity_user_request_address_editText_textIL);

        EditText messageEditText = findViewById(R.id.activity_user_request_query_editText);
        TextInputLayout messageIL = findViewById(R.id.activity_user_request_query_editText_textIL);

        Button submitButton = findViewById(R.id.activity_user_request_submit_button);
        submitButton.setOnClickListener((v) -> onSubmitClicked(nameEditText, messageEditText, emailIL, phoneIL, nameIL, messageIL, v));

        // If reading the profile throws, userProfile is an empty object and email and phone stay editable.
        try {
            userProfile = AppStore.getUserInfo(this);
        } catch (Exception e) {
            Logger.error(e.toString());
            userProfile = new JSONObject();
        }

        String userName = "";
        userName = AppStore.getUserName(this);

        nameEditText.setText(userName);

        String emailId = "";
        String phone = "";
        // isNull is true both for a missing key and for JSON null, so either leaves the value
        // empty and the field editable.
        if (!userProfile.isNull("email")){
            emailId = userProfile.optString("email");
        }
        if (!userProfile.isNull("phone")){
            phone = userProfile.optString("phone");
        }

        if(!TextUtils.isEmpty(emailId)){
            mEmailEditText.setText(emailId);
            // Fields filled from the profile are disabled for editing but still validated on
            // submit.
            mEmailEditText.setEnabled(false);
        }
        else{
            mEmailEditText.setEnabled(true);
        }
        if(!TextUtils.isEmpty(phone)){
            // Drops the first three characters of the stored phone, so a 13-character stored value
            // leaves the 10 characters isValidPhone requires.
            mPhoneEditText.setText(phone.substring(3));
            mPhoneEditText.setEnabled(false);
        }
        else{
            mPhoneEditText.setEnabled(true);
        }
    }
}
