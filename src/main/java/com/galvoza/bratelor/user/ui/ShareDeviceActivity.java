/*
 * Lets the user share one device, identified by the "udid" intent extra, with another account
 * found by a 10-digit phone number or an email address. searchUser validates the input and
 * checkUser then queries the cloud checkUser endpoint. handleUserResponse shows the matched user
 * and wires the share button to that user's id, and onShareClicked sends the share with the chosen
 * access level through IaceApi.shareThing. Views are bound once in onCreate, and the callbacks
 * switch their visibility between searching, found, error and success states. Below API 30 a
 * contacts picker can fill the input through onActivityResult with request code 1.
 */
package com.galvoza.bratelor.user.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.ClientError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputLayout;
import com.galvoza.bratelor.R;

import app.device.SessionActivity;
import app.rallelor.api.IaceApi;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareDeviceActivity extends SessionActivity {
	private final String logTag = getClass().getSimpleName();
	private EditText phoneOrEmailInput;
	private TextView userInitialsText, userTypeText, warningText,administratorTextView,normalUserTextView;
	private Button shareButton;
	private TextInputLayout phoneOrEmailLayout;
	/**
	 * Device identifier read from the "udid" extra in onCreate and sent with every share request;
	 * it stays null if the extra is absent.
	 */
	private String deviceUdid;
	private LinearLayout userInfoLayout, contactsLayout,radioButtonsLayout;
	private View successView;
	private ProgressBar progressBar;
	private ImageButton searchUserButton;
	private RadioGroup shareRadioGroup;
	private RadioButton adminRadioButton, normalUserRadioButton;
	private ImageView backImage;

	/**
	 * Handles a failed user lookup by stopping the spinner, restoring the search button, hiding
	 * any earlier user card and showing a message in warningText. The message defaults to the
	 * generic server error and is narrowed by error type. A ClientError with a body gets a fixed
	 * not-found text rather than the server's body.
	 */
	private void showError(VolleyError ex) {
		Log.e(logTag, ex.toString());
		progressBar.setVisibility(View.INVISIBLE);
		searchUserButton.setVisibility(View.VISIBLE);
		userInfoLayout.setVisibility(View.INVISIBLE);
		warningText.setVisibility(View.VISIBLE);
		CharSequence errMsg = getText(R.string.app_server_error);
		if (ex instanceof NoConnectionError) {
			errMsg = getText(R.string.app_no_internet);
		} else if (ex instanceof TimeoutError) {
			errMsg = getText(R.string.app_timeout_error);
		} else if (ex instanceof ClientError && ex.networkResponse.data != null) {
			errMsg = "Invalid Input or User doesn't exists";
			Log.e(logTag, errMsg.toString());
		}
		warningText.setText(errMsg);
	}




	private void closeActivity(View v){
		finish();
	}
	private void onSearchClicked(View v) {
		searchUser();
	}

	/**
	 * Reacting only to ACTION_DOWN keeps one Enter press, which sends both down and up events,
	 * from searching twice. Returning true consumes the event so the field does not also handle
	 * Enter.
	 */
	private boolean onEnterKey(View v, int keyCode, KeyEvent ev) {
		if ((ev.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
			searchUser();
			return true;
		}
		return false;
	}

	/**
	 * True unless the string is exactly 10 digits. For example, "1234567890" counts as a phone,
	 * while "+911234567890" or "12345" does not.
	 */
	private boolean isNotPhoneNumber(String phoneOrMail) {
		return !TextUtils.isDigitsOnly(phoneOrMail) || phoneOrMail.length() != 10;
	}

	/**
	 * Opens the contact picker limited to phone entries, and the result returns in
	 * onActivityResult under request code 1. If no app can handle the intent, nothing happens.
	 */
	private void pickContact() {
		Intent contactPickerIntent = new Intent(Intent.ACTION_PICK);
		contactPickerIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
		if (contactPickerIntent.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(contactPickerIntent, 1);
		}
	}

	/**
	 * Fades the view in while moving it up 50 px over 700 ms. After 2 s on the current thread's
	 * looper it hands the view to hideWithAnimation.
	 */
	private void showSuccessAnimation(View sv) {
		sv.setAlpha(0);
		sv.animate().alpha(1).translationYBy(-50).setDuration(700L);

		Handler handler = new Handler();
		handler.postDelayed(() -> {
			hideWithAnimation(sv);
		}, 2000);
	}

	/**
	 * Trimmed input must be a 10-digit phone or a pattern-matched email; otherwise the field gets
	 * an error and focus. Before the request it hides the previous success view and clears the
	 * access-level choice, so each new user needs a fresh selection.
	 */
	private void searchUser() {
		if (phoneOrEmailInput.getText() == null) {
			phoneOrEmailLayout.setError(getText(R.string.signin_err_invalid_phone_or_email));
			return;
		}
		String phoneOrMail = phoneOrEmailInput.getText().toString().trim();
		if (isNotPhoneNumber(phoneOrMail) && !isEmail(phoneOrMail)) {
			phoneOrEmailInput.requestFocus();;
			phoneOrEmailLayout.setError(getText(R.string.signin_err_invalid_phone_or_email));
			return;
		}
		successView.setVisibility(View.INVISIBLE);
		shareRadioGroup.clearCheck();
		hideKeyboard(ShareDeviceActivity.this);
		checkUser(phoneOrMail);
	}

	private boolean isEmail(String str) {
		return Patterns.EMAIL_ADDRESS.matcher(str).matches();
	}

	/**
	 * isAdmin is 1 or 0. On success the share button and access-level row are hidden and the
	 * success view animates. On failure the button is re-enabled and shown, and the text is chosen
	 * as in showError, except that a ClientError body is decoded as UTF-8.
	 */
	private void shareDeviceWithUser(long userId, int isAdmin) {
		IaceApi.shareThing(userId, deviceUdid, getInstance(), isAdmin, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.d(logTag, "response is" + response);
				shareButton.setEnabled(true);
				shareButton.setVisibility(View.GONE);
				radioButtonsLayout.setVisibility(View.INVISIBLE);
				successView.setVisibility(View.VISIBLE);
				showSuccessAnimation(successView);
			}

		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(logTag, error.toString());
				successView.setVisibility(View.GONE);
				shareButton.setEnabled(true);
				shareButton.setVisibility(View.VISIBLE);

				CharSequence cs = getText(R.string.app_server_error);
				if (error instanceof NoConnectionError) {
					cs = getText(R.string.app_no_internet);
				} else if (error instanceof TimeoutError) {
					cs = getText(R.string.app_timeout_error);
				} else if (error instanceof ClientError && error.networkResponse.data != null) {
					cs = new String(error.networkResponse.data, StandardCharsets.UTF_8);
					Log.e(logTag, cs.toString());
				}
				// If the text is JSON with a "message" field, that field is shown. Otherwise,
				// including for the plain localized strings, parsing throws and the raw text is
				// shown.
				try {
					JSONObject json = new JSONObject(cs.toString());
					Log.e(logTag, cs.toString());
					showSimpleErrorDialog(json.getString("message"));
				} catch (JSONException ex) {
					showSimpleErrorDialog(cs.toString());
					Log.e(logTag, ex.toString());
				}
			}
		});
	}

	private void checkUser(String auth_id) {
		// The type is "email" when the pattern matches and "phone" otherwise. Phones get the +91
		// prefix, so "1234567890" is sent as "+911234567890", which URL-encodes to
		// "%2B911234567890".
		String extra_auth_id = isEmail(auth_id) ? "email" : "phone";
		if (extra_auth_id.equals("phone")) auth_id = "+91" + auth_id;
		// The base URL comes from the system property iace.cloud.url, with a built-in fallback
		// when it is unset.
		String url = String.format(System.getProperty("iace.cloud.url", "https://cloud.example") + "/iua/app/checkUser?auth_id=%1$s&type=%2$s", URLEncoder.encode(auth_id), extra_auth_id);
		// The spinner replaces the search button until handleUserResponse or showError swaps them
		// back.
		progressBar.setVisibility(View.VISIBLE);
		searchUserButton.setVisibility(View.INVISIBLE);
		IaceApi.fetchUrl(url, getInstance(), response -> handleUserResponse(response), error -> showError(error));
	}

	/**
	 * Static, so it needs only an Activity, and it hides the soft keyboard using the window token
	 * of whichever view is found below.
	 */
	public static void hideKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		//Find the currently focused view, so we can grab the correct window token from it.
		View view = activity.getCurrentFocus();
		//If no view currently has focus, create a new one, just so we can grab a window token from it
		if (view == null) {
			view = new View(activity);
		}
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Resets alpha to 1, starts a 700 ms fade-out moving 50 px down, then sets the view GONE.
	 */
	private static void hideWithAnimation(View sv) {
		sv.setAlpha(1);
		sv.animate().alpha(0).translationYBy(50).setDuration(700L);
		sv.setVisibility(View.GONE);
	}


	/**
	 * Shows a toast unless one access-level button is checked. Disabling the share button blocks
	 * repeat requests until a callback in shareDeviceWithUser re-enables it. Admin maps to 1 and
	 * normal user to 0.
	 */
	private void onShareClicked(long userId, View button) {
		if(!adminRadioButton.isChecked() && !normalUserRadioButton.isChecked()){
			showToast(getString(R.string.share_device_activity_access_level), Toast.LENGTH_LONG);
		}
		else {
			shareButton.setEnabled(false);
			// check for whether the button is Checked
			if (adminRadioButton.isChecked()){
				shareDeviceWithUser(userId, 1);
			} else {
				shareDeviceWithUser(userId, 0);
			}

		}
	}

	/**
	 * Parses the lookup response, shows the user card and access-level row, and binds the share
	 * button to the returned id.
	 */
	private void handleUserResponse(String response) {
		try {
			Log.d(logTag, "response json is=" + response);
			JSONObject root = new JSONObject(response);

			JSONObject userJson = root.getJSONObject("user");
			// If the response has no "user" object, getJSONObject throws a JSONException, which
			// the handler below catches.
			long userId = userJson.optLong("id", 0);
			String nameHint = userJson.optString("name_hint");
			String nameInitials = userJson.optString("name_initials");
			progressBar.setVisibility(View.INVISIBLE);
			searchUserButton.setVisibility(View.VISIBLE);
			userInfoLayout.setVisibility(View.VISIBLE);
			radioButtonsLayout.setVisibility(View.VISIBLE);
			warningText.setVisibility(View.GONE);

			// With an id but no initials, a placeholder "U" and the generic user label are shown.
			if (userId != 0 && nameInitials.isEmpty()) {
				String str = "U";
				userInitialsText.setText(str);
				userTypeText.setText(getText(R.string.dialog_share_device_user_tv));
				shareButton.setVisibility(View.VISIBLE);
			}


			if (!nameInitials.isEmpty()) {
				// Initials of two or more characters are cut to their first character after
				// trimming, so "AB" becomes "A". A one-character value is kept as is.
				if (nameInitials.length() >= 2) {
					nameInitials = nameInitials.trim().substring(0, 1);
				}

				userInitialsText.setText(nameInitials);
				userTypeText.setText(nameHint);
			}

			if (!nameHint.isEmpty()) {
				shareButton.setVisibility(View.VISIBLE);
			}

			// After this check the share button is visible on every successful parse, whatever the
			// earlier branches did.
			if(shareButton.getVisibility() == View.GONE || shareButton.getVisibility() == View.INVISIBLE){
				shareButton.setVisibility(View.VISIBLE);
			}

			// Each lookup replaces the click listener, so a share always targets the most recently
			// found user id.
			shareButton.setOnClickListener(view -> {
				onShareClicked(userId, view);
			});
		} catch (JSONException e) {
			// On a parse failure only the spinner and search button are swapped back, and the rest
			// of the card state stays as it was.
			progressBar.setVisibility(View.INVISIBLE);
			searchUserButton.setVisibility(View.VISIBLE);
			Log.e(logTag, e.toString());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Handles only the contact picker's result, request code 1 with RESULT_OK.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			if (data != null && data.getData() != null) {
				Uri contactUri = data.getData();

				String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};

				Cursor cursor = getContentResolver().query(contactUri, projection, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					int numberColumnIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
					String number = cursor.getString(numberColumnIndex);
					// Normalises to the 10-digit form searchUser expects by stripping a leading
					// +91, then a leading 0, then spaces and dashes. For example, "+91
					// 12345-67890" becomes " 12345-67890" and then "1234567890".
					if (number.startsWith("+91")) {
						number = number.substring(3);
					}
					number = number.startsWith("0") ? number.substring(1) : number;
					number = number.replaceAll("\\s", "");
					number = number.replaceAll("-", "");
					phoneOrEmailInput.setText(number);

				}
			}
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share_device);
		// A missing "udid" extra leaves deviceUdid null.
		if (getIntent() != null) {
			deviceUdid = getIntent().getStringExtra("udid");
		} else {
			finish();
		}

		phoneOrEmailInput = findViewById(R.id.activity_share_device_enter_phoneNum_Email_EditText);
		phoneOrEmailLayout = findViewById(R.id.activity_share_device_enter_phoneNum_Email_EditText_textIL);
		searchUserButton = findViewById(R.id.activity_share_device_SearchUser_button);
		shareRadioGroup = findViewById(R.id.activity_share_device_shareDevice_radioGroup);
		contactsLayout = findViewById(R.id.select_from_contacts_linear_layout);
		adminRadioButton = findViewById(R.id.activity_share_device_shareDeviceActivityAdmin_radioButton);
		normalUserRadioButton = findViewById(R.id.activity_share_device_shareDeviceActivityNormalUser_radioButton);
		backImage = findViewById(R.id.activity_share_device_back_imageView);
		radioButtonsLayout = findViewById(R.id.activity_share_device_set_access_level_ll);
		normalUserTextView = findViewById(R.id.activity_share_device_normal_user_tv);
		administratorTextView = findViewById(R.id.activity_share_device_administrator_tv);
		backImage.setOnClickListener(view -> {
			closeActivity(view);
		});

		// The contacts entry is hidden on API 30 and above, so the picker is reachable only on
		// older versions.
		int androidVersion = Build.VERSION.SDK_INT;
		if(androidVersion>=30){
			contactsLayout.setVisibility(View.GONE);
		}

		// Tapping a label checks its radio button, which widens the tap target.
		administratorTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				adminRadioButton.setChecked(true);
			}
		});
		normalUserTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				normalUserRadioButton.setChecked(true);
			}
		});

		if(androidVersion>=30){
			contactsLayout.setVisibility(View.GONE);
		}

		contactsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// warningText is bound further down in onCreate, which still runs before any click
				// can happen.
				warningText.setText("");
				pickContact();
			}
		});

		userInfoLayout = findViewById(R.id.activity_share_device_dialogShareDeviceUserInfo);
		// The user card and the warning start hidden until a lookup finishes.
		userInfoLayout.setVisibility(View.GONE);

		warningText = findViewById(R.id.activity_share_device_warning_text);
		warningText.setVisibility(View.GONE);

		successView = findViewById(R.id.activity_share_device_successfully_button);
		userInitialsText = findViewById(R.id.activity_share_device_dialogSharedDeviceUserHint);
		userTypeText = findViewById(R.id.activity_share_device_dialogSharedDeviceInvalidCredentials_textView);
		shareButton = findViewById(R.id.activity_share_device_dialogSharedDevice_button);

		progressBar = findViewById(R.id.activity_share_device_ShareProgressBar);
		progressBar.setVisibility(View.INVISIBLE);

		searchUserButton.setOnClickListener(view -> {
			onSearchClicked(view);
		});
		phoneOrEmailInput.setOnKeyListener((view, keyCode, keyEvent) -> {
			return onEnterKey(view, keyCode, keyEvent);
		});

		phoneOrEmailInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any edit hides the previously found user's card and clears a field error that is
				// showing.
				userInfoLayout.setVisibility(View.GONE);
				if(phoneOrEmailLayout.getError() != null && phoneOrEmailLayout.getError() != ""){
					phoneOrEmailLayout.setError("");
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}
}
