/*
 * Guides the user through a firmware update of one device whose udid arrives in the launching
 * intent. onCreate loads the device from AppStore and asks the OTA status endpoint whether an
 * update is pending; if so, the release notes and proceed button appear, otherwise the device is
 * marked current and a message dialog is shown. Proceeding starts the update, shows a progress
 * dialog that cannot be cancelled and hands off to UpdateStatusHandler, which polls the status on
 * the main looper until ota reads false or ten polls have gone out. One dialog field holds
 * whichever dialog was shown last, and the message dialog's OK button leads to the user dashboard.
 */
package com.galvoza.bratelor.things.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.ClientError;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.galvoza.IACEApp;
import com.galvoza.db.dbModels.Device;
import com.galvoza.bratelor.R;

import app.device.AppStore;
import app.device.SessionActivity;
import app.rallelor.api.IaceApi;
import app.navigation.Navigator;

import logging.Logger;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

public class ThingUpdateActivity extends SessionActivity {
  /**
   * Passed to cancelAll by UpdateStatusHandler.cancelRequests.
   */
  private final String TAG = ThingUpdateActivity.class.getSimpleName();
  private ProgressBar progressBar;
  private TextView releaseNoteTitle, releaseNoteText;
  private LinearLayout contentLayout;
  private Button proceedButton;
  /**
   * Set from the first status response and written to the device by markUpdated; it is empty when
   * the response had no version.
   */
  private String firmwareVersion;
  private Device device;
  /**
   * Points to the most recently built dialog, progress or message; each show replaces the
   * reference, and onStop, the handler and the OK button act on whatever it points to.
   */
  private Dialog dialog;
  private UpdateStatusHandler statusHandler;

  /**
   * Polls the OTA status every 10 seconds, at most 10 times.
   */
  private static class UpdateStatusHandler extends Handler {
    /**
     * A weak reference lets a finished activity be collected while delayed messages are still
     * queued; handleMessage stops polling once it is cleared.
     */
    private final WeakReference<ThingUpdateActivity> activityRef;
    /**
     * Counts status requests since restartPolling; replies never reset it, so both still-pending
     * replies and errors use up the ten attempts.
     */
    private int retryCount;

    UpdateStatusHandler(ThingUpdateActivity activity) {
      super(Looper.getMainLooper());
      this.activityRef = new WeakReference<>(activity);
      this.retryCount = 0;
    }

    /**
     * A true ota flag means the device is still updating, so another poll is queued 10 seconds
     * out; false means done, so the progress dialog closes, the new version is saved locally and a
     * success message is shown. A JSON parse failure is only logged and queues no further poll.
     */
    private void checkUpdateStatus(ThingUpdateActivity activity, String json) {
      try {
        JSONObject root = new JSONObject(json);
        final boolean ota = root.getBoolean("ota");
        if (ota) {
          sendEmptyMessageDelayed(0, 10000);
        } else {
          if (activity.dialog != null && activity.dialog.isShowing()) {
            activity.dialog.dismiss();
          }
          final String title = activity.getString(R.string.activity_thing_update_txt);
          final String desc = activity.getString(R.string.activity_thing_update_succesful);
          activity.markUpdated();
          activity.showUpdateErrorDialog(title, desc);
        }
      } catch (JSONException e) {
        Logger.logException(e);
      }
    }

    private void onStatusError(VolleyError error) {
      Logger.logException(error);
      sendEmptyMessageDelayed(0, 10000);
    }

    /**
     * Clears queued polls before queuing the first one, so a second start does not run two polling
     * chains; the first request goes out 10 seconds after the update starts.
     */
    public void restartPolling() {
      retryCount = 0;
      removeCallbacksAndMessages(null);
      sendEmptyMessageDelayed(0, 10000);
    }

    public void cancelRequests() {
      ThingUpdateActivity activity = activityRef.get();
      if (activity != null) {
        IACEApp.getInstance().cancelAll(activity.TAG);
      }
      removeCallbacksAndMessages(null);
    }

    @Override
    public void handleMessage(Message msg) {
      // Each message is one poll: while retryCount is 0 through 9 a status request goes out, so at
      // most ten requests are sent and the eleventh message shows the failure dialog instead.
      ThingUpdateActivity activity = activityRef.get();
      if (activity == null) {
        cancelRequests();
        return;
      }
      if (retryCount < 10) {
        // The reply arrives later through these callbacks, which queue the next message;
        // retryCount is raised as soon as the request is sent.
        IaceApi.getOtaStatus(activity.getInstance(), activity.device.getUdid(),
            response -> checkUpdateStatus(activity, response),
            this::onStatusError);
        retryCount++;
      } else {
        if (activity.dialog != null && activity.dialog.isShowing()) {
          activity.dialog.dismiss();
        }
        activity.showUpdateErrorDialog(
            activity.getString(R.string.app_error_dialog_title),
            activity.getString(R.string.activity_thing_update_failure));
      }
    }
  }

  private void loadUpdateInfo() {
    // Before the update the same status endpoint supplies the release notes, the version and
    // whether an update is pending.
    IaceApi.getOtaStatus(getInstance(), device.getUdid(),
        this::onUpdateInfoLoaded,
        this::onUpdateInfoError);
  }

  private void onUpdateInfoLoaded(String response) {
    try {
      JSONObject root = new JSONObject(response);
      // optString and optBoolean fall back to defaults, so missing fields do not throw; a missing
      // ota field reads as no update pending.
      final String notes = root.optString("notes", "");
      firmwareVersion = root.optString("version", "");
      final boolean ota = root.optBoolean("ota", false);
      if (ota) {
        contentLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        // Empty notes hide both release note views; otherwise the title is formatted with the
        // firmware version.
        if (notes.isEmpty()) {
          releaseNoteTitle.setVisibility(View.GONE);
          releaseNoteText.setVisibility(View.GONE);
        } else {
          releaseNoteText.setText(notes);
          releaseNoteTitle.setText(getString(R.string.activity_thing_update_release_notes, firmwareVersion));
        }
      } else {
        final String title = getString(R.string.activity_thing_update_txt);
        final String desc = getString(R.string.actvity_thing_update_already_update_txt);
        // No pending update means the device already runs current firmware, so that is saved
        // before the dialog appears.
        markUpdated();
        showUpdateErrorDialog(title, desc);
      }
    } catch (JSONException e) {
      // The content is revealed even on a parse failure so the screen does not stay on the spinner
      // behind the error dialog.
      contentLayout.setVisibility(View.VISIBLE);
      progressBar.setVisibility(View.GONE);
      showUpdateErrorDialog(getString(R.string.app_error_dialog_title),
          getString(R.string.create_routine_activity_went_wrong_txt));
      Logger.logException(e);
    }
  }

  private void onUpdateInfoError(VolleyError error) {
    Logger.logException(error);
    CharSequence message = error.toString();
    // Starts from the error's toString and replaces it with a readable text for no connection or a
    // timeout; for a client error that carries a body, the body is shown as UTF-8 text.
    if (error instanceof NoConnectionError) {
      message = getText(R.string.app_no_internet);
    } else if (error instanceof TimeoutError) {
      message = getText(R.string.app_timeout_error);
    } else if (error instanceof ClientError) {
      if (error.networkResponse.data != null) {
        message = new String(error.networkResponse.data, StandardCharsets.UTF_8);
      }
    }
    showUpdateErrorDialog(getString(R.string.app_error_dialog_title), message.toString());
    contentLayout.setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.GONE);
  }

  private void onProceedClicked(View view) {
    // Disabling the button blocks repeat taps while the start request is out; onUpdateStarted and
    // onUpdateError enable it again.
    proceedButton.setEnabled(false);
    proceedButton.setText(R.string.activity_thing_update_proceeding_txt);
    startUpdate();
  }

  private void onLaterClicked(String udid, View view) {
    Navigator.openThingDashboard(this, udid);
  }

  /**
   * Opens the user dashboard for any message dialog, success or failure, but only while that
   * dialog is showing.
   */
  private void onDialogOkClicked(View view) {
    if (dialog != null && dialog.isShowing()) {
      Navigator.openUserDashboard(this);
      dialog.dismiss();
    }
  }

  /**
   * The response body is not read; a successful start is enough to begin polling.
   */
  private void onUpdateStarted(String response) {
    proceedButton.setEnabled(true);
    proceedButton.setText(R.string.activity_thing_update_proceed_btn);
    showProgressDialog(this);
    statusHandler.restartPolling();
  }

  private void onUpdateError(VolleyError error) {
    Logger.logException(error);
    proceedButton.setEnabled(true);
    proceedButton.setText(R.string.activity_thing_update_proceed_btn);
    // Unlike onUpdateInfoError, the default text here is a generic server error. The chosen text
    // is then parsed as JSON and its message field shown when present; plain text such as the
    // no-internet string fails to parse, is shown as it is, and the parse exception is logged.
    CharSequence message = getText(R.string.app_server_error);
    if (error instanceof NoConnectionError) {
      message = getText(R.string.app_no_internet);
    } else if (error instanceof TimeoutError) {
      message = getText(R.string.app_timeout_error);
    } else if (error instanceof ClientError) {
      if (error.networkResponse.data != null) {
        message = new String(error.networkResponse.data, StandardCharsets.UTF_8);
      }
    }
    try {
      JSONObject object = new JSONObject(message.toString());
      message = object.getString("message");
      showSimpleErrorDialog(message.toString());
    } catch (JSONException e) {
      showSimpleErrorDialog(message.toString());
      Logger.logException(e);
    }
  }

  private void showProgressDialog(Context context) {
    // No dialog is built once the activity is finishing or destroyed, so none is attached to a
    // screen that is going away.
    if(!isFinishing() && !isDestroyed()) {
      dialog = new Dialog(context);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      // Cannot be cancelled by the user; it is closed when polling ends, fails, or the activity
      // stops.
      dialog.setCancelable(false);
      Window window = dialog.getWindow();
      // Without a window the dialog is created but never shown.
      if(null == window) return;
      window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      window.setGravity(Gravity.CENTER);
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      dialog.setContentView(R.layout.dialog_fragment_settings_update_firmware);
      dialog.show();
    }
  }

  private void startUpdate() {
    IaceApi.startOtaUpdate(getInstance(), device.getUdid(),
        this::onUpdateStarted,
        this::onUpdateError);
  }

  /**
   * Mark the firmware in local db
   */
  private void markUpdated() {
    // The saved device gets the version from the status response and its ota flag cleared, and is
    // stored through AppStore.
    device.setFirmware(firmwareVersion);
    device.setOta(false);
    AppStore.updateThing(this, device);
  }

  @Override
  public void onBackPressed() {
    // device is null when onCreate stopped early, in which case only the default back handling
    // runs.
    if (device != null) {
      Navigator.openThingDashboard(this, device.getUdid());
    }
    super.onBackPressed();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_thing_update);
    final Bundle bundle = getIntent().getExtras();
    if (bundle == null) {
      Logger.logError("Bundle is null");
      // finish closes the screen; the onBackPressed that follows runs with device still null, so
      // it opens no dashboard.
      finish();
      onBackPressed();
    } else {
      final String udid = bundle.getString("udid");
      if (udid == null || udid.isEmpty()) {
        Logger.logError("UDID not found");
        finish();
        onBackPressed();
      } else {
        // An udid unknown to AppStore ends the screen, and the return keeps the view setup below
        // from running.
        device = AppStore.getThingById(this, udid);
        if (device == null) {
          finish();
          onBackPressed();
          return;
        }
        TextView noticeView = findViewById(R.id.activity_thing_update_firmware_notice_textView);
        TextView titleView = findViewById(R.id.activity_thing_update_firmware_title);
        contentLayout = findViewById(R.id.activity_thing_update_linearLayout);
        proceedButton = findViewById(R.id.activity_thing_update_proceed_button);
        Button laterButton = findViewById(R.id.activity_thing_update_later_button);
        releaseNoteTitle = findViewById(R.id.activity_thing_update_firmware_release_note_title_textView);
        releaseNoteText = findViewById(R.id.activity_thing_update_firmware_release_note_textView);
        progressBar = findViewById(R.id.activity_thing_update_progressBar);
        String thingName = device.getDisplayName();
        titleView.setText(getString(R.string.activity_thing_update_firmware_notice_txt, thingName));
        noticeView.setText(getString(R.string.activity_thing_update_notice_txt, thingName, thingName));
        proceedButton.setOnClickListener(this::onProceedClicked);
        laterButton.setOnClickListener(v -> onLaterClicked(udid, v));
        // The content stays invisible behind the spinner until the status response decides what to
        // show.
        contentLayout.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        loadUpdateInfo();
        // Created after the status request is issued; it is first used in onUpdateStarted, which
        // can run only after a tap on proceed.
        statusHandler = new UpdateStatusHandler(this);
      }
    }
  }

  @Override
  protected void onStop() {
    // Closes whichever dialog is showing when the screen is no longer visible.
    if (dialog != null && dialog.isShowing()) {
      dialog.dismiss();
    }
    super.onStop();
  }

  /**
   * Shows a message dialog with the given title and text on the screen
   */
  public void showUpdateErrorDialog(String title, String errorMessage) {
    // Also used for success texts, from checkUpdateStatus and onUpdateInfoLoaded; it is skipped
    // once the activity is finishing or destroyed.
    if(!isFinishing() && !isDestroyed()) {
      dialog = new Dialog(this);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(R.layout.error_custom_dialog);
      Window window = dialog.getWindow();
      if(null == window) return;
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      Button dialogButton = dialog.findViewById(R.id.error_custom_dialog_ok_button);
      TextView dialogTitle = dialog.findViewById(R.id.error_custom_dialog_title);
      TextView dialogSubTitle = dialog.findViewById(R.id.error_custom_dialog_subtitle);
      dialogTitle.setText(title);
      dialogSubTitle.setText(errorMessage);
      dialogButton.setOnClickListener(this::onDialogOkClicked);
      dialog.show();
    }
  }
}
