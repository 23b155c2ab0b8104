/*
 * Checks and requests storage, microphone, fine location and notification permissions, and shows
 * custom dialogs when a request is denied or location services are off. The location, audio and
 * notification requests each use their own request code, and onRequestPermissionsResult sends a
 * denial with one of those codes to a rationale dialog. That dialog's single button either asks
 * again or opens the app's settings page, depending on whether the system still allows a
 * rationale. A granted location request goes on to check that location services are on and, if
 * they are off, shows a dialog that opens the location settings. All dialogs share one
 * permissionDialog field, and onStop dismisses it.
 */
package app.device;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvoza.bratelor.R;

import androidx.core.app.ActivityCompat;
import androidx.core.content.res.ResourcesCompat;
import android.widget.Toast;

public abstract class PermissionActivity extends SessionActivity {

    /**
     * The one dialog built by this class; each show method dismisses the one showing before
     * replacing it, and the button handlers close it through this field.
     */
    private Dialog permissionDialog;
    /**
     * Set in onCreate; while it is null, isLocationEnabled reports false.
     */
    private LocationManager locationManager;

    /**
     * Returns true only when read access to external storage is already granted. Otherwise it
     * starts a request, either directly or after the user taps yes in a rationale alert, and
     * returns false at once, so a caller must check again later rather than rely on this value.
     */
    public boolean checkStoragePermission() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(true);
                builder.setTitle("Permission necessary");
                builder.setMessage("External storage permission is necessary");
                builder.setPositiveButton(android.R.string.yes, (dialog, which) -> requestStoragePermission(dialog, which));
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
            }
            return false;
        } else {
            return true;
        }

    }

    /**
     * Positive-button callback of the storage alert; issues the same request, with the same code
     * 123, as the direct path in checkStoragePermission.
     */
    private void requestStoragePermission(DialogInterface dialog, int which) {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
    }

    /**
     * Grant checks only; none of these three starts a request or shows anything.
     */
    public boolean hasAudioPermission() {
        return androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasFineLocationPermission() {
        return androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasNotificationPermission() {
        return androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reports whether the device's location services are on, apart from whether this app holds a
     * location permission.
     */
    public boolean isLocationEnabled() {
        if (locationManager == null) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return locationManager.isLocationEnabled();
        }
        // Before Android P this counts as enabled when either provider is on; for example, GPS off
        // but network location on gives true.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * Button handler of the audio rationale dialog. With goToAppSettings true it opens this app's
     * system details page, where the permission can be granted by hand, and shows a hint toast;
     * otherwise it asks the system again. Either way the dialog closes; the view argument is not
     * read.
     */
    private void onAudioDialogAction(boolean goToAppSettings, View view) {
        if (goToAppSettings) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            // Started with code 199, the same value as the audio permission request; this class
            // does not override onActivityResult.
            startActivityForResult(intent, 199);
            showToast(R.string.app_perm_setting, Toast.LENGTH_LONG);
            permissionDialog.dismiss();
        } else {
            requestAudioPermission();
            permissionDialog.dismiss();
        }
    }

    /**
     * Same flow as the audio handler, with code 200 and the notification permission.
     */
    private void onNotificationDialogAction(boolean goToAppSettings, View view) {
        if (goToAppSettings) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivityForResult(intent, 200);
            showToast(R.string.app_perm_setting, Toast.LENGTH_LONG);
            permissionDialog.dismiss();
        } else {
            requestNotificationPermission();
            permissionDialog.dismiss();
        }
    }

    /**
     * Same flow for location with code 101; asking again goes through requestLocationPermission,
     * which checks location services instead if the permission is already held.
     */
    private void onLocationDialogAction(boolean goToAppSettings, View view) {
        if (goToAppSettings) {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivityForResult(intent, 101);
            showToast(R.string.app_perm_setting, Toast.LENGTH_LONG);
            permissionDialog.dismiss();
        } else {
            requestLocationPermission();
            permissionDialog.dismiss();
        }
    }

    /**
     * Yes button of the location sharing dialog; nothing in this class checks the setting again
     * when the user returns from the settings screen.
     */
    private void openLocationSettings(View view) {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        if (permissionDialog != null && permissionDialog.isShowing()) permissionDialog.dismiss();
    }

    /**
     * No button: showLocationPermissionDialog dismisses this dialog and builds an identical one,
     * so it stays on screen until the yes button is used or onStop closes it.
     */
    private void onLocationDeclined(View view) {
        showLocationPermissionDialog();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, which the system can deliver when a request is interrupted,
        // counts as a denial below. Only the first result is read, since each request from this
        // class asks for a single permission.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // When no rationale may be shown any more, the dialogs send the user to the app settings instead
        if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
            if (requestCode == 101) {
                // Example: after a first denial the system typically still allows a rationale, so
                // onlySettings is false and the button asks again; once further prompts are
                // blocked it returns false, so onlySettings is true and the button opens the app
                // settings.
                showLocationRationaleDialog(!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION));
            } else if (requestCode == 199) {
                showAudioRationaleDialog(!shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO));
            } else if (requestCode == 200) {
                // POST_NOTIFICATIONS exists only from Android 13, so on older releases a denial
                // with code 200 shows nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    showNotificationRationaleDialog(!shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS));
                }
            }
        } else {
            // Location granted but services off leads to the sharing dialog; granted audio,
            // notification or storage results need nothing more here.
            if (requestCode == 101) {
                if (!isLocationEnabled()) {
                    showLocationPermissionDialog();
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Closes the shared dialog when the activity stops, so no dialog stays attached to a
        // hidden activity; it is not rebuilt when the activity returns.
        if (permissionDialog != null && permissionDialog.isShowing()) permissionDialog.dismiss();
    }

    public void requestAudioPermission() {
        // Returns early when already granted, so callers may call it repeatedly; a denial comes
        // back with code 199.
        if (hasAudioPermission()) return;
        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 199);
    }

    public void requestLocationPermission() {
        // Requests the permission first; only once it is held are location services checked, and a
        // grant through the request reaches the same check via onRequestPermissionsResult.
        if (!hasFineLocationPermission()) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 101);
        } else if (!isLocationEnabled()) {
            showLocationPermissionDialog();
        }
    }

    public void requestNotificationPermission() {
        if (hasNotificationPermission()) return;
        requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 200);
    }

    private void showAudioRationaleDialog(boolean onlySettings) {
        if (permissionDialog != null && permissionDialog.isShowing()) permissionDialog.dismiss();

        // The field is replaced before the window check, so an early return below leaves
        // permissionDialog pointing at a dialog that was never shown.
        permissionDialog = new Dialog(this);
        permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        permissionDialog.setContentView(R.layout.error_custom_dialog);
        Window window = permissionDialog.getWindow();
        if(window == null){
            return;
        }
        // Not cancelable, so back presses and outside touches do not close it; only the button
        // handler or onStop does.
        permissionDialog.setCancelable(false);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Button dialogButton =  permissionDialog.findViewById(R.id.error_custom_dialog_ok_button);
        TextView titleTextView =  permissionDialog.findViewById(R.id.error_custom_dialog_title);
        TextView textView =  permissionDialog.findViewById(R.id.error_custom_dialog_subtitle);
        ImageView imageView = permissionDialog.findViewById(R.id.error_custom_dialog_image);
        imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_location,
                getTheme()));

        ViewGroup.MarginLayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixel values, so these margins do not scale with screen density.
        layoutParams.setMargins(18, 50, 18,
                18);
        imageView.setLayoutParams(layoutParams);
        titleTextView.setText(R.string.app_audio_permission_title);
        textView.setText(R.string.app_audio_permission_content);

        // onlySettings is captured when the dialog is built, so the button keeps that behaviour
        // even if the rationale state changes while it is open.
        dialogButton.setOnClickListener(v -> {
            onAudioDialogAction(onlySettings, v);
        });
        permissionDialog.show();
    }

    private void showNotificationRationaleDialog(boolean onlySettings) {
        if (permissionDialog != null && permissionDialog.isShowing()) permissionDialog.dismiss();

        permissionDialog = new Dialog(this);
        permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        permissionDialog.setContentView(R.layout.error_custom_dialog);
        Window window = permissionDialog.getWindow();
        if(window == null){
            return;
        }
        permissionDialog.setCancelable(false);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Button dialogButton =  permissionDialog.findViewById(R.id.error_custom_dialog_ok_button);
        TextView titleTextView =  permissionDialog.findViewById(R.id.error_custom_dialog_title);
        TextView textView =  permissionDialog.findViewById(R.id.error_custom_dialog_subtitle);
        ImageView imageView = permissionDialog.findViewById(R.id.error_custom_dialog_image);
        imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_notification,
                getTheme()));
        // Only the notification icon is tinted, with the theme's accent colour.
        imageView.setImageTintList(ColorStateList.valueOf(
                ResourcesCompat.getColor(getResources(), R.color.colorAccent, getTheme())));

        ViewGroup.MarginLayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(18, 50, 18,
                18);
        imageView.setLayoutParams(layoutParams);
        titleTextView.setText(R.string.app_notif_permission_title);
        textView.setText(R.string.app_notif_permission_content);

        dialogButton.setOnClickListener(v -> {
            onNotificationDialogAction(onlySettings, v);
        });
        permissionDialog.show();
    }

    public void showLocationRationaleDialog(boolean onlySettings) {
        if (permissionDialog != null && permissionDialog.isShowing()) permissionDialog.dismiss();

        permissionDialog = new Dialog(this);
        permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A different layout from the other rationale dialogs, but the same view ids are looked
        // up, so this layout must contain them or the calls below fail on null views.
        permissionDialog.setContentView(R.layout.location_permission_dialog);
        Window window = permissionDialog.getWindow();
        if(window == null){
            return;
        }
        permissionDialog.setCancelable(false);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Button dialogButton =  permissionDialog.findViewById(R.id.error_custom_dialog_ok_button);
        TextView titleTextView =  permissionDialog.findViewById(R.id.error_custom_dialog_title);
        TextView textView =  permissionDialog.findViewById(R.id.error_custom_dialog_subtitle);
        ImageView imageView = permissionDialog.findViewById(R.id.error_custom_dialog_image);
        imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_location,
                getTheme()));

        ViewGroup.MarginLayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(18, 50, 18,
                18);
        imageView.setLayoutParams(layoutParams);
        titleTextView.setText(R.string.app_location_perm_title);
        textView.setText(R.string.app_location_perm_content);

        dialogButton.setOnClickListener(v -> {
            onLocationDialogAction(onlySettings, v);
        });
        permissionDialog.show();
    }

    /**
     * Shown when location permission is held but location services are off; its buttons use the
     * ids of dialog_location_permission.
     */
    public void showLocationPermissionDialog() {
        if (permissionDialog != null && permissionDialog.isShowing()) permissionDialog.dismiss();

        permissionDialog = new Dialog(this);
        permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        permissionDialog.setContentView(R.layout.dialog_location_permission);
        permissionDialog.setCancelable(false);
        Window window = permissionDialog.getWindow();
        if(window == null){
            return;
        }
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Button yesTextView =  permissionDialog.findViewById(R.id.dialog_location_permission_yes_btn);
        Button noTextView =  permissionDialog.findViewById(R.id.dialog_location_permission_no_btn);
        TextView titleTextView =  permissionDialog.findViewById(R.id.dialog_location_permission_title);
        TextView textView =  permissionDialog.findViewById(R.id.dialog_location_permission_msg);

        titleTextView.setText(R.string.app_location_sharing_title);
        textView.setText(R.string.app_location_sharing_content);

        yesTextView.setOnClickListener(this::openLocationSettings);
        noTextView.setOnClickListener(this::onLocationDeclined);
        permissionDialog.show();
    }
}
