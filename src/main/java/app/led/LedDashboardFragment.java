/*
 * Shows and controls one LED light, or a group of them, inside a host DeviceBaseActivity. onCreate
 * reads the feature specs from the host's device status and builds two palette lists of the same
 * length. onCreateView uses what onCreate found to decide which rows to show, so onCreate must run
 * first. User actions on the sliders, the palette, the picker dialog and the power row each build
 * a JSONObject and pass it to host.applyState. onEvent does the reverse and repaints the controls
 * from an incoming DeviceState. Device model "0" uses fixed keys such as r, g, b, hw, cw, pow and
 * i; other models use the ids of the parsed features.
 */
package app.led;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.GroupDashboardActivity;
import com.galvoza.bratelor.things.ui.ThingDashboardActivity;
import com.galvoza.bratelor.things.ui.features.color.ColorPickerView;

import app.adapter.BaseDashboardFragment;
import app.device.DeviceBaseActivity;
import app.model.BrightnessAttribute;
import app.model.ColorFeature;
import app.model.ColorTempFeature;
import app.model.FeatureConfig;
import app.model.PowerAttribute;

import colorpicker.ColorChangeListener;

import androidx.core.graphics.drawable.DrawableCompat;

import androidx.appcompat.content.res.AppCompatResources;

import androidx.core.app.ActivityCompat;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the parsed feature objects, the views found in onCreateView and the open picker dialog as
 * instance state. Most methods read the host field, so they assume onCreate found an activity.
 */
public class LedDashboardFragment extends BaseDashboardFragment {

    /**
     * Assigned only when showColorPicker runs, so it is null until the first picker is shown;
     * updateGradientBar checks for that.
     */
    public SeekBar saturationBar;
    /**
     * Static, so the value is shared by every instance. It holds max minus progress from the
     * picker's saturation bar, so progress 70 out of 100 gives 30. dismissPicker sets it back to
     * 0.
     */
    public static int saturation = 0;
    private static final String TAG = LedDashboardFragment.class.getSimpleName();
    /**
     * Holds the spec parsed in the current step of the onCreate loop; each feature overwrites it.
     */
    private FeatureConfig currentSpec;
    /**
     * Set only for device model "0", and chosen by the status key ("color" or "colorTemp") rather
     * than by type.
     */
    private FeatureConfig colorSpec, colorTempSpec;
    /**
     * For models other than "0", each of these four is chosen by the spec's type; if two features
     * share a type, the later one replaces the earlier.
     */
    private ColorTempFeature colorTempFeature;
    private BrightnessAttribute brightnessFeature;
    private PowerAttribute powerFeature;
    private ColorFeature colorFeature;
    /**
     * True when the colour-temperature feature has min equal to max, including when both are
     * missing and read as 0. It adds white to both palettes and hides the temperature row.
     */
    private boolean hasWhite = false;
    private DeviceBaseActivity host;
    private RecyclerView functionRecycler;
    private RelativeLayout colorTempLayout;
    private RelativeLayout feedbackLayout;
    private SeekBar whiteBar, brightnessBar;
    private ImageButton powerButton;
    private ColorAdapter colorAdapter;
    private ImageView statusImage;
    private TextView brightnessText, powerOffText;
    /**
     * These two lists are read as a pair by index: onEvent replaces a colour found at index i of
     * pickerColors with entry i of pickerColorsWhite.
     */
    private List<Integer> pickerColors, pickerColorsWhite;
    /**
     * At most one dialog is kept. showColorPicker dismisses the old one before it builds a new
     * one.
     */
    private Dialog pickerDialog;

    /**
     * Starts the system image picker only when the host allows it. Request code 2 goes through
     * host.startActivityForResult, so the result reaches the host activity, not this fragment.
     */
    private void openGallery(View view) {
        if (host.canPickImage()) {
            Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            host.startActivityForResult(pickPhotoIntent, 2);
        }
    }

    /**
     * Swaps the palette panel for the picker frame. The contrast row becomes INVISIBLE, keeping
     * its space, when the picker is shown, and GONE when the palette is shown. The icon is
     * switched to match the new panel.
     */
    private void toggleColorPanel(RelativeLayout colorPaletteLayout, FrameLayout colorPickerViewFrame, LinearLayout contrastLinearLayout, ImageView colorImageView, View v) {
        if (colorPaletteLayout.isShown()) {
            colorPaletteLayout.setVisibility(View.GONE);
            colorPickerViewFrame.setVisibility(View.VISIBLE);
            contrastLinearLayout.setVisibility(View.INVISIBLE);
            colorImageView.setImageDrawable(ResourcesCompat.getDrawable(host.getResources(),
                    R.drawable.ic_led_image_icon, null));
        } else {
            colorPaletteLayout.setVisibility(View.VISIBLE);
            colorPickerViewFrame.setVisibility(View.GONE);
            contrastLinearLayout.setVisibility(View.GONE);
            colorImageView.setImageDrawable(ResourcesCompat.getDrawable(host.getResources(),
                    R.drawable.ic_led_color_pallette, null));
        }
    }

    /**
     * Does the same swap as toggleColorPanel but leaves the contrast row as it is.
     */
    private void toggleImagePanel(RelativeLayout colorPaletteLayout, FrameLayout colorPickerViewFrame, ImageView colorImageView, View v) {
        if (colorPaletteLayout.isShown()) {
            colorPaletteLayout.setVisibility(View.GONE);
            colorPickerViewFrame.setVisibility(View.VISIBLE);
            colorImageView.setImageDrawable(ResourcesCompat.getDrawable(host.getResources(),
                    R.drawable.ic_led_image_icon, null));
        } else {
            colorPaletteLayout.setVisibility(View.VISIBLE);
            colorPickerViewFrame.setVisibility(View.GONE);
            colorImageView.setImageDrawable(ResourcesCompat.getDrawable(host.getResources(),
                    R.drawable.ic_led_color_pallette, null));
        }
    }

    /**
     * Ignores changes that did not come from the user, so colours set in code are not sent back to
     * the device. The saturation bar is read directly: progress 100 of 100 sends saturation 0,
     * which means the colour is not lightened.
     */
    private void onColorSelected(LinearLayout linearLayout, @ColorInt int selectedColor, boolean fromUser) {
        if (!fromUser) {
            return;
        }
        linearLayout.setVisibility(View.VISIBLE);
        updateGradientBar(selectedColor);
        sendColor(selectedColor, saturationBar.getMax() - saturationBar.getProgress());
    }

    /**
     * Resets the shared static saturation before closing the dialog. The OK button calls this.
     */
    private void dismissPicker(View v) {
        saturation = 0;

        if (pickerDialog != null && pickerDialog.isShowing())
            pickerDialog.dismiss();
    }

    /**
     * Copies the recycler's solid colour onto the feedback area; it runs when the recycler itself
     * is clicked.
     */
    private void applySolidColor(View linearLayout) {
        int color = functionRecycler.getSolidColor();
        feedbackLayout.setBackgroundColor(color);
    }

    /**
     * Model "0" sends key "i". Other models send under the brightness feature's id, and nothing is
     * sent when there is no brightness feature. A JSON error is only logged.
     */
    private void sendBrightness(int brightness) {
        JSONObject state = new JSONObject();

        try {
            if (host.getDeviceModel().equalsIgnoreCase("0"))
                state.put("i", brightness);
            else if (brightnessFeature != null)
                state.put(brightnessFeature.getId(), brightness);
            else
                return;

            host.applyState(state);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Dark text and icons are used on the light feedback background shown when the device is on,
     * and white when it is off. Nothing happens before the view exists. All seven ids are expected
     * in this fragment's layout.
     */
    private void tintActionBar(boolean isLightDeviceState) {
        if (getView() != null) {
            TextView deviceNameText = getView().findViewById(R.id.fragment_dash_actionBar_view_deviceName);
            TextView locationNameText = getView().findViewById(R.id.fragment_dash_actionBar_view_Label_textView);
            ImageView relativeLayoutImageView = getView().findViewById(R.id.fragment_dash_actionBar_relativeLayout);
            ImageView wifiImageView = getView().findViewById(R.id.fragment_dash_actionBar_view_wifiDirectMode);
            ImageView internetModeImageView = getView().findViewById(R.id.fragment_dash_actionBar_view_internetMode);
            TextView wifiTextView = getView().findViewById(R.id.fragment_dash_actionbar_textView);
            LinearLayout wifiLayout = getView().findViewById(R.id.fragment_dash_actionBar_view_wifiAction_layout);

            if (isLightDeviceState) {
                deviceNameText.setTextColor(Color.BLACK);
                locationNameText.setTextColor(Color.BLACK);
                relativeLayoutImageView.setColorFilter(Color.BLACK);
                wifiImageView.setColorFilter(Color.BLACK);
                internetModeImageView.setColorFilter(Color.BLACK);
                wifiTextView.setTextColor(Color.BLACK);
                wifiLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.rounded_black_outline, null));
            } else {
                deviceNameText.setTextColor(Color.WHITE);
                locationNameText.setTextColor(Color.WHITE);
                relativeLayoutImageView.setColorFilter(Color.WHITE);
                wifiImageView.setColorFilter(Color.WHITE);
                internetModeImageView.setColorFilter(Color.WHITE);
                wifiTextView.setTextColor(Color.WHITE);
                wifiLayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.rounded_white_outline, null));
            }
        }
    }

    /**
     * Greys out the controls for the powered-off state. The palettes are only touched when a
     * colour feature exists, because only then does onCreateView create colorAdapter.
     */
    private void disableWhiteControls() {
        brightnessText.setVisibility(View.GONE);
        brightnessBar.setEnabled(false);
        whiteBar.setEnabled(false);
        // Null tint mode and tint list remove the orange tint that enableWhiteControls applies.
        whiteBar.setProgressTintMode(null);
        whiteBar.setProgressTintList(null);
        // The colour adapter exists only when a colour feature was found; see onCreateView.
        if (colorSpec != null || colorFeature != null) colorAdapter.disablePalettes();
    }

    /**
     * Returns the drawable's own bitmap when it has one. Otherwise it draws the drawable onto a
     * new ARGB_8888 bitmap of its intrinsic size, or onto a 1x1 bitmap when it reports no size, as
     * a plain colour drawable does.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap;

        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            // Single color bitmap will be created of 1x1 pixel
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // The bounds must match the canvas, or the drawable would draw at its old bounds and leave
        // the bitmap partly empty.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Reverses disableWhiteControls. The brightness label stays hidden here as well; onEvent sets
     * its text afterwards.
     */
    private void enableWhiteControls() {
        brightnessText.setVisibility(View.GONE);
        brightnessBar.setEnabled(true);
        whiteBar.setEnabled(true);
        whiteBar.setProgressTintMode(PorterDuff.Mode.SRC_OVER);
        whiteBar.setProgressTintList(getActivity().getColorStateList(R.color.orange));
        if (colorSpec != null || colorFeature != null) colorAdapter.enablePalettes();
    }

    /**
     * Request code 1 goes to launchCamera; the gallery uses 2.
     */
    private void onCameraClick(View view) {
        launchCamera(1);
    }

    /**
     * Uses the led_seekbar drawable only for its size, then overwrites every pixel with a
     * horizontal gradient of the chosen colour. The result becomes the picker's saturation bar
     * background.
     */
    public void updateGradientBar(@ColorInt int selectedColor) {
        Bitmap progressBMP = drawableToBitmap(DrawableCompat.wrap(AppCompatResources.getDrawable(host, R.drawable.led_seekbar)));
        int originalWidth = progressBMP.getWidth(), originalHeight = progressBMP.getHeight();

        int[] gradientColors = new int[originalHeight * originalWidth];
        // Row i-1 is filled from its right end, because index (i*w - j) - 1 is column w-1-j.
        // padding*j/originalWidth is integer division, so for w=200 column j=0 gets factor 0 at
        // the right edge and j=199 gets 19900/200 = 99 at the left. The colour is therefore
        // lightest on the left and unchanged on the right.
        for (int i = 1; i <= originalHeight; i++) {
            for (int j = 0; j < originalWidth; j++) {
                int padding = 100; // 100 % padding
                float factor = padding * j / originalWidth;

                gradientColors[(i * originalWidth - j) - 1] = ColorMath.lightenEased(selectedColor, (int) factor);
            }
        }

        // A stride equal to the width matches the row-major layout filled above.
        progressBMP.setPixels(gradientColors, 0, originalWidth, 0, 0, originalWidth, originalHeight);
        Drawable progressDrawable = new BitmapDrawable(getResources(), progressBMP);

        if (saturationBar != null) {
            saturationBar.setProgressDrawable(progressDrawable);
        }
    }

    /**
     * Model "0" sends separate r, g and b channels mixed with saturation. It also zeroes both
     * white channels and sets pow to 1, so picking a colour turns whites off and power on. Other
     * models set colour temperature to 0 and send the colour as one integer.
     */
    public void sendColor(@ColorInt int color, int saturation) {
        JSONObject state = new JSONObject();

        try {
            if (host.getDeviceModel().equalsIgnoreCase("0")) {

                state.put("r", ColorMath.mixRedChannel(color, saturation));
                state.put("g", ColorMath.mixGreenChannel(color, saturation));
                state.put("b", ColorMath.mixBlueChannel(color, saturation));
                state.put("hw", 0);
                state.put("cw", 0);
                state.put("pow", 1);

            } else {

                if (colorTempFeature != null) {
                    state.put(colorTempFeature.getId(), 0);
                }

                //Generates hex for RGB color
                String hex = String.format("#%06X", 0xFFFFFF & ColorMath.lighten(color, saturation));

                //Converts hex to int for the RGB channels
                int d = Integer.valueOf(hex.substring(1), 16);

                // The format and parse above only strip alpha: d is the lower 24 bits of the
                // lightened colour, so 0xFFFF8000 becomes "#FF8000" and then 16744448.
                state.put(colorFeature.getId(), d);
            }
            host.applyState(state);

        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Model "0" splits the value between two white channels, so 100 gives hw 100 and cw 155, and
     * turns RGB off and power on. Other models turn the value into a Kelvin temperature and set
     * the colour to 0.
     */
    public void sendWhiteTemperature(int temperature) {
        JSONObject state = new JSONObject();

        try {

            if (host.getDeviceModel().equalsIgnoreCase("0")) {

                state.put("cw", 255 - temperature);
                state.put("hw", temperature);
                state.put("pow", 1);
                state.put("r", 0);
                state.put("g", 0);
                state.put("b", 0);
            } else {

                if (colorTempFeature != null) {

                    JSONObject settings = colorTempFeature.getSettings();
                    // When the settings lack max or min, 6000 and 3000 are used. onEvent reads
                    // missing values as 0, so the two methods only agree when both are present.
                    int maxTemp = settings.optInt("max", 6000);
                    int minTemp = settings.optInt("min", 3000);
                    // Slider 0 maps to max and 100 maps to min. With 6000/3000 and a value of 25:
                    // 6000 - 3000*25/100 = 5250.
                    temperature = maxTemp - ((maxTemp - minTemp) * temperature) / 100;
                    state.put(colorTempFeature.getId(), temperature);
                }

                if (colorFeature != null) {
                    state.put(colorFeature.getId(), 0);
                }
            }

            host.applyState(state);

        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Sets the offline overlay each time the fragment becomes visible, then repaints from the
     * host's current device.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Group dashboards never show the offline overlay; single devices use the activity's
        // reported state.
        if (host instanceof GroupDashboardActivity)
            setOfflineState(true, host.getDeviceUdid());
        else {
            // Any host that is not a GroupDashboardActivity is cast to ThingDashboardActivity, so
            // other host types are not expected here.
            boolean offlineDevice = ((ThingDashboardActivity) host).isOfflineDevice();
            setOfflineState(!offlineDevice, host.getDeviceUdid());
        }

        onEvent(host.getDevice());
    }

    /**
     * Closes the picker so it does not stay on screen while the fragment is stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (pickerDialog != null && pickerDialog.isShowing())
            pickerDialog.dismiss();
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
    }

    /**
     * Repaints the whole dashboard from one device state. A settings payload that is missing or
     * cannot be parsed becomes an empty object, so every lookup falls back to its default and the
     * device is drawn as off. Nothing is drawn while the fragment has no context.
     */
    @Override
    public void onEvent(DeviceState event) {
        if (host != null && event != null) {
            Resources resources = null;

            JSONObject deviceStatus;
            try {
                deviceStatus = event.getSettingsJson();
            } catch (JSONException | NullPointerException e) {
                Log.w(TAG, e.toString());
                deviceStatus = new JSONObject();
            }

            Context context = getContext();
            if (context != null)
                resources = context.getResources();
            else
                Log.w(TAG, "Context lost");

            if (resources == null) return;

            if (host.getDeviceModel().equalsIgnoreCase("0")) {

                // A missing "pow" leaves this at 0, so a state without it is drawn as off.
                int isOn = 0;
                try {
                    isOn = deviceStatus.getInt("pow");
                } catch (JSONException e) {
                    Log.w(TAG, e.toString());
                }

                int red = deviceStatus.optInt("r", 0);
                int green = deviceStatus.optInt("g", 0);
                int blue = deviceStatus.optInt("b", 0);

                // A sum of 0 means black, or no colour set. The gradient below then gets no
                // colours, and the feedback area stays plain when the device is on.
                int rgbColorSum = red + green + blue;
                int hex = Color.rgb(red, green, blue);

                // Colours that match a palette entry are swapped for the paired entry at the same
                // index. This relies on pickerColors and pickerColorsWhite having the same length
                // and order, which onCreate keeps by adding white or the dark-green/sea-green pair to
                // both lists together.
                for (int i = 0; i < pickerColors.size(); i++) {

                    if (hex == pickerColors.get(i)) {
                        hex = pickerColorsWhite.get(i);
                    }
                }

                GradientDrawable gradientDrawable = new GradientDrawable();
                if (rgbColorSum != 0) {

                    // Create the Color Turbo feedback gradient
                    gradientDrawable.setColors(new int[]{Color.WHITE, hex, Color.WHITE});
                    gradientDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
                    // The same radial white-colour-white gradient with radius 300 is used in both
                    // branches, so the two device models look alike.
                    gradientDrawable.setGradientRadius(300);
                }

                if (isOn == 0) {

                    powerButton.setColorFilter(resources.getColor(R.color.powerOffColor));
                    statusImage.setVisibility(View.GONE);
                    powerOffText.setVisibility(View.VISIBLE);
                    feedbackLayout.setBackgroundColor(resources.getColor(R.color.feedbackViewOff));
                    disableWhiteControls();
                    tintActionBar(false);
                } else {

                    powerButton.setColorFilter(resources.getColor(R.color.powerOnColor));
                    statusImage.setVisibility(View.VISIBLE);
                    powerOffText.setVisibility(View.GONE);
                    feedbackLayout.setBackground(gradientDrawable);
                    enableWhiteControls();
                    tintActionBar(true);

                    // The white slider mirrors the "hw" channel, the same key sendWhiteTemperature
                    // writes the raw value to.
                    int cw = deviceStatus.optInt("hw", 0);

                    whiteBar.setProgress(cw);

                    // Brightness defaults to 1, not 0, matching the lower bound the brightness
                    // slider enforces.
                    int intensity = deviceStatus.optInt("i", 1);

                    brightnessBar.setProgress(intensity);

                    String brightnessLabel = getString(R.string.fragment_led_dashboard_brightness) + intensity;
                    brightnessText.setText(brightnessLabel);
                }
            } else {
                // Without a power feature this model cannot be drawn, so the view keeps its
                // previous look.
                if (powerFeature == null)
                    return;

                int powerStatus = 0;
                try {
                    powerStatus = deviceStatus.getInt(powerFeature.getId());
                } catch (JSONException e) {
                    Log.w(TAG, e.toString());
                }

                int hex = 0, colorSum = 0;
                if (colorFeature != null) {
                    // A missing value reads as 0. The 24-bit hex string is split into channels:
                    // 0x00FF8000 gives "#FF8000", so red 255, green 128 and blue 0.
                    int _hex = deviceStatus.optInt(colorFeature.getId());
                    String hexString = String.format("#%06X", 0xFFFFFF & _hex);
                    int red = Integer.valueOf(hexString.substring(1, 3), 16);
                    int green = Integer.valueOf(hexString.substring(3, 5), 16);
                    int blue = Integer.valueOf(hexString.substring(5, 7), 16);

                    colorSum = red + green + blue;
                    hex = Color.rgb(red, green, blue);

                    for (int i = 0; i < pickerColors.size(); i++) {

                        if (hex == pickerColors.get(i)) {
                            hex = pickerColorsWhite.get(i);
                        }
                    }
                }

                GradientDrawable gradientDrawable = new GradientDrawable();
                // A colour takes priority. Only when it is black or absent is the colour
                // temperature used, through ColorMath.kelvinToRgb, and a temperature of 0 leaves
                // the gradient empty.
                if (colorSum != 0) {

                    // Create the Color Turbo feedback gradient
                    gradientDrawable.setColors(new int[]{Color.WHITE, hex, Color.WHITE});
                    gradientDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
                    gradientDrawable.setGradientRadius(300);
                } else {

                    if (colorTempFeature != null) {
                        int colorTemp = deviceStatus.optInt(colorTempFeature.getId(), 0);

                        if (colorTemp != 0) {

                            gradientDrawable.setColors(new int[]{Color.WHITE, ColorMath.kelvinToRgb(colorTemp), Color.WHITE});
                            gradientDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
                            gradientDrawable.setGradientRadius(300);
                        }
                    }
                }

                if (powerStatus == 0) {

                    powerButton.setColorFilter(resources.getColor(R.color.powerOffColor));
                    statusImage.setVisibility(View.GONE);
                    powerOffText.setVisibility(View.VISIBLE);
                    feedbackLayout.setBackgroundColor(resources.getColor(R.color.feedbackViewOff));
                    disableWhiteControls();
                    tintActionBar(false);
                } else {

                    powerButton.setColorFilter(resources.getColor(R.color.powerOnColor));
                    statusImage.setVisibility(View.VISIBLE);
                    powerOffText.setVisibility(View.GONE);
                    feedbackLayout.setBackground(gradientDrawable);
                    enableWhiteControls();
                    tintActionBar(true);

                    if (colorTempFeature != null) {
                        try {
                            JSONObject settings = colorTempFeature.getSettings();
                            int maxTemp = settings.optInt("max", 0);
                            int minTemp = settings.optInt("min", 0);

                            // A colour-temperature feature whose min equals max has no adjustable
                            // range; it is treated as a plain white channel and its slider is
                            // hidden. The same rule is applied in onCreate, so the picker lists and this
                            // layout agree.
                            if (maxTemp == minTemp) {
                                hasWhite = true;
                                colorTempLayout.setVisibility(View.GONE);
                            }

                            // This reverses the mapping in sendWhiteTemperature. With min 3000,
                            // max 6000 and 5250: 100 - 2250*100/3000 = 25. The min != max check
                            // prevents division by zero.
                            int currentTemp = deviceStatus.optInt(colorTempFeature.getId(), 0);
                            if (currentTemp == 0) {
                                whiteBar.setProgress(currentTemp);
                            } else if (maxTemp != minTemp) {
                                whiteBar.setProgress(100 - ((currentTemp - minTemp) * 100) / (maxTemp - minTemp));
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, e.toString());
                        }
                    }

                    if (brightnessFeature != null) {
                        // Missing brightness shows as 1, and the label is refreshed along with the
                        // bar.
                        int brightness = deviceStatus.optInt(brightnessFeature.getId(), 1);

                        brightnessBar.setProgress(brightness);
                        String brightnessLabel = getString(R.string.fragment_led_dashboard_brightness) + brightness;
                        brightnessText.setText(brightnessLabel);
                    }
                }
            }
        }
    }

    /**
     * Runs before onCreateView and fills the feature fields and palette lists that it reads. When
     * there is no activity it returns before the lists are created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        host = (DeviceBaseActivity) getActivity();
        if (host == null)
            return;

        pickerColors = new ArrayList<>();
        pickerColorsWhite = new ArrayList<>();

        // Reads feature specs before the view is created: onCreateView uses colorSpec, colorFeature,
        // colorTempFeature and hasWhite to decide which layouts to show. A spec that fails to
        // parse is logged and skipped.
        JSONObject featuresObject = host.getDeviceStatus();
        Iterator<String> featureIdIterator;
        if (featuresObject != null) {
            // Every key of the host's device status is treated as a feature id whose value is a
            // JSON spec.
            featureIdIterator = featuresObject.keys();

            while (featureIdIterator.hasNext()) {
                String id = featureIdIterator.next();

                try {

                    currentSpec = new FeatureConfig(id, featuresObject.getJSONObject(id));

                    // Model "0" sorts features by key; other models sort by the spec's type. A key
                    // whose value is not an object throws, and it is logged and skipped by the
                    // catch below.
                    if (host.getDeviceModel().equalsIgnoreCase("0")) {

                        if (id.equalsIgnoreCase("color")) {

                            colorSpec = currentSpec;
                        } else if (id.equalsIgnoreCase("colorTemp")) {

                            colorTempSpec = currentSpec;
                        }

                    } else {

                        if (currentSpec.getType().equalsIgnoreCase("colorRGB") || currentSpec.getType().equalsIgnoreCase("colorHSV")) {

                            colorFeature = new ColorFeature(id, featuresObject.getJSONObject(id));
                        } else if (currentSpec.getType().equalsIgnoreCase("colorTemp")) {

                            colorTempFeature = new ColorTempFeature(id, featuresObject.getJSONObject(id));

                            JSONObject settings = colorTempFeature.getSettings();
                            int maxTemp = settings.optInt("max", 0);
                            int minTemp = settings.optInt("min", 0);

                            if (maxTemp == minTemp)
                                hasWhite = true;
                        } else if (currentSpec.getType().equalsIgnoreCase("brightness")) {

                            brightnessFeature = new BrightnessAttribute(id, featuresObject.getJSONObject(id));
                        } else if (currentSpec.getType().equalsIgnoreCase("power")) {

                            powerFeature = new PowerAttribute(id, featuresObject.getJSONObject(id));
                        }
                    }
                } catch (JSONException e) {
                    Log.w(TAG, e.toString());
                }
            }
        }

        //init colors array
        if (hasWhite) {
            pickerColors.add(getResources().getColor(R.color.white));
        }
        pickerColors.add(getResources().getColor(R.color.blue));
        pickerColors.add(getResources().getColor(R.color.green));
        pickerColors.add(getResources().getColor(R.color.yellow));
        pickerColors.add(getResources().getColor(R.color.red));
        pickerColors.add(getResources().getColor(R.color.cyan));
        pickerColors.add(getResources().getColor(R.color.majenta));
        pickerColors.add(getResources().getColor(R.color.violet));
        pickerColors.add(getResources().getColor(R.color.orange));
        //if white not present, add dark green
        if (!hasWhite) {
            pickerColors.add(getResources().getColor(R.color.darkgreen));
        }
        pickerColors.add(getResources().getColor(R.color.black));

        //init colorswhite array
        if (hasWhite) {
            pickerColorsWhite.add(getResources().getColor(R.color.white));
        }
        pickerColorsWhite.add(getResources().getColor(R.color.blue));
        pickerColorsWhite.add(getResources().getColor(R.color.green));
        pickerColorsWhite.add(getResources().getColor(R.color.yellow));
        pickerColorsWhite.add(getResources().getColor(R.color.red));
        pickerColorsWhite.add(getResources().getColor(R.color.cyan));
        pickerColorsWhite.add(getResources().getColor(R.color.majenta));
        pickerColorsWhite.add(getResources().getColor(R.color.violet));
        pickerColorsWhite.add(getResources().getColor(R.color.orange));
        //if white not present, add sea green
        if (!hasWhite) {
            pickerColorsWhite.add(getResources().getColor(R.color.seagreen));
        }
        pickerColorsWhite.add(getResources().getColor(R.color.black));
    }

    /**
     * Builds a new picker dialog each time. It wires the saturation bar, the camera and gallery
     * rows, the panel toggles and the colour view, then shows it. A non-zero featureSelect opens
     * straight onto the picker frame, optionally with storedBitmap as its palette. If the dialog
     * has no window it is never shown.
     */
    public void showColorPicker(@Nullable Bitmap storedBitmap, int featureSelect) {
        if (pickerDialog != null && pickerDialog.isShowing())
            pickerDialog.dismiss();

        pickerDialog = new Dialog(host);
        pickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        pickerDialog.setContentView(R.layout.layout_dialog_colorpicker);

        Window window = pickerDialog.getWindow();
        if (window == null) {
            return;
        }
        window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        RelativeLayout colorPaletteLayout = pickerDialog.findViewById(R.id.layout_select_color_from_image);
        FrameLayout colorPickerViewFrame = pickerDialog.findViewById(R.id.colorPickerViewFrame);
        ImageView colorImageView = pickerDialog.findViewById(R.id.layout_dialog_select_option_iv);
        ImageView colorImageView1 = pickerDialog.findViewById(R.id.layout_dialog_select_color_iv);
        Button okButton = pickerDialog.findViewById(R.id.layout_dialog_colorpicker_ok_btb);
        ColorPickerView colorSlider = pickerDialog.findViewById(R.id.ColorPickerView);
        RelativeLayout loadCamera = pickerDialog.findViewById(R.id.layout_dialog_color_camera_RL);
        RelativeLayout loadFile = pickerDialog.findViewById(R.id.layout_dialog_color_file_RL);
        LinearLayout contrastLinearLayout = pickerDialog.findViewById(R.id.layout_dialog_color_picker_contrast_linearLayout);

        saturationBar = pickerDialog.findViewById(R.id.layout_dialog_colorpicker_seekbar);
        TextView saturationTextView = pickerDialog.findViewById(R.id.layout_dialog_colorpicker_saturation_seekbar_tv);

        // The bar runs from 0 to 100 and starts at 100, which means saturation 0, so the first
        // colour is sent unlightened.
        saturationBar.setMax(100);
        saturationBar.setProgress(100);
        String text = saturationBar.getProgress() + " %";
        saturationTextView.setText(text);


        // While dragging, only the label changes. The colour is sent once, when the bar is
        // released.
        saturationBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                String text = seekBar.getProgress() + " %";
                saturationTextView.setText(text);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saves the inverted value into the shared static, so releasing at 60 sends
                // saturation 40 with the colour view's current colour.
                saturation = seekBar.getMax() - seekBar.getProgress();
                String text = seekBar.getProgress() + " %";
                saturationTextView.setText(text);

                int selectedColor = colorSlider.getColor();
                sendColor(selectedColor, saturation);
            }
        });

        loadCamera.setOnClickListener(this::onCameraClick);
        loadFile.setOnClickListener(this::openGallery);
        colorImageView.setOnClickListener(new ToggleClickListener(this, colorPaletteLayout, colorPickerViewFrame, contrastLinearLayout, colorImageView));
        // Reads the frame's visibility as inflated from the layout, before the featureSelect
        // branch below can change it.
        if (colorPickerViewFrame.getVisibility() == View.VISIBLE) {
            colorImageView.setVisibility(View.VISIBLE);
            colorImageView1.setVisibility(View.GONE);
        }
        colorImageView1.setOnClickListener((v) -> toggleImagePanel(colorPaletteLayout, colorPickerViewFrame, colorImageView, v));

        // INVISIBLE rather than GONE keeps the toggle's space in the dialog layout.
        if (host instanceof ThingDashboardActivity && ((ThingDashboardActivity) host).isImageSelectionDisabled()) {
            colorImageView.setVisibility(View.INVISIBLE);
        }

        if (featureSelect != 0) {
            colorPaletteLayout.setVisibility(View.GONE);
            colorPickerViewFrame.setVisibility(View.VISIBLE);
            contrastLinearLayout.setVisibility(View.GONE);

            if (storedBitmap != null) {
                colorSlider.setPaletteDrawable(new BitmapDrawable(host.getResources(), storedBitmap));
            }
        }

        // The cast picks the ColorChangeListener interface for the lambda. Each user pick then
        // goes to onColorSelected, which shows the contrast row.
        colorSlider.setColorListener((ColorChangeListener) (selectedColor, fromUser) -> onColorSelected(contrastLinearLayout, selectedColor, fromUser));

        // The contrast row stays hidden until the user picks a colour, whatever the branches above
        // set.
        contrastLinearLayout.setVisibility(View.INVISIBLE);

        okButton.setOnClickListener(this::dismissPicker);

        pickerDialog.setCanceledOnTouchOutside(true);
        pickerDialog.setCancelable(true);
        pickerDialog.show();
    }

    /**
     * Relies on the fields set in onCreate and on host being non-null. Whether the colour and
     * temperature rows appear depends on which features onCreate parsed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_led_dashboard, container, false);
        LinearLayout powerLayout = view.findViewById(R.id.fragment_LED_dashboard_PowerLayout_linearLayout);
        functionRecycler = view.findViewById(R.id.fragment_LED_dashboard_Function_recyclerView);
        LinearLayout colorsLayout = view.findViewById(R.id.fragment_LED_dashboard_ColorsLayout);
        powerButton = view.findViewById(R.id.fragment_LED_dashboard_powerOnOff_imageView);
        brightnessBar = view.findViewById(R.id.fragment_LED_dashboard_Intensity_Seekbar);
        whiteBar = view.findViewById(R.id.fragment_LED_dashboard_WhiteGradient_Seekbar);
        feedbackLayout = view.findViewById(R.id.fragment_LED_dashboard_feedbackLayout);
        statusImage = view.findViewById(R.id.fragment_LED_dashboard_ImageView);
        brightnessText = view.findViewById(R.id.fragment_LED_dashboard_BrightnessTV);
        powerOffText = view.findViewById(R.id.fragment_LED_dashboard_powerOff_textView);

        // Device types 8, 9 and 19 have their own icon; every other type uses the _1 icon.
        int deviceIcon = host.getDeviceType() == 8 ? R.drawable.ic_thing_dark_8
                : host.getDeviceType() == 9 ? R.drawable.ic_thing_dark_9
                : host.getDeviceType() == 19 ? R.drawable.ic_thing_dark_19
                : R.drawable.ic_thing_dark_1;
        statusImage.setImageDrawable(ContextCompat.getDrawable(host, deviceIcon));

        RelativeLayout colorTempRelativeLayout = view.findViewById(R.id.fragment_LED_dashboard_ColorTemp_linearLayout);
        colorTempLayout = colorTempRelativeLayout;
        // The temperature row shows for a model "0" colorTemp spec, or for another model's
        // colour-temperature feature whose min and max differ.
        if (colorTempSpec == null && (colorTempFeature == null || hasWhite)) {
            colorTempRelativeLayout.setVisibility(View.GONE);
        } else {
            colorTempRelativeLayout.setVisibility(View.VISIBLE);
        }

        // Without a colour feature, colorAdapter is never created; enableWhiteControls and
        // disableWhiteControls check for this.
        if (colorSpec == null && colorFeature == null) {
            colorsLayout.setVisibility(View.GONE);
        } else {
            colorsLayout.setVisibility(View.VISIBLE);
            functionRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 5, GridLayoutManager.VERTICAL, false));
            colorAdapter = new ColorAdapter(host, pickerColorsWhite, pickerColors, host.getCurrentState(), new ColorAdapter.FunctionListener() {
                @Override
                public void onColorSelected(int color, RecyclerView recycler) {
                    // Alpha is masked out, so any black entry, which is the last one in both
                    // lists, opens the custom colour picker instead of sending black.
                    if (String.format("#%06X", 0xFFFFFF & color).equals("#000000")) {
                        // Inflating with attachToRoot false returns a view with no parent, so the
                        // else branch is the one that runs.
                        View dialogView = host.getLayoutInflater().inflate(R.layout.dialog_led_dash_color, recycler, false);
                        if (dialogView.getParent() != null) {
                            ((ViewGroup) dialogView.getParent()).removeView(dialogView);
                        } else {
                            // These static fields on ColorPickerView are filled before
                            // showColorPicker inflates the dialog that contains that view.
                            ColorPickerView.activity = host;
                            ColorPickerView.colorFeature = colorFeature;
                            ColorPickerView.colorTempFeature = colorTempFeature;
                            showColorPicker(null, 0);
                        }
                    } else {
                        // Any other palette entry is sent with saturation 0, so the colour goes
                        // out unlightened.
                        sendColor(color, 0);
                    }
                }

                @Override
                public void onAddRequested() {
                    // Sets colour temperature to its max, or 0 when max is missing, and clears the
                    // colour, in one state update.
                    JSONObject state = new JSONObject();
                    try {
                        if (colorTempFeature != null) {
                            int maxTemp = colorTempFeature.getSettings().optInt("max", 0);
                            state.put(colorTempFeature.getId(), maxTemp);
                        }
                        if (colorFeature != null) {
                            state.put(colorFeature.getId(), 0);
                        }
                        host.applyState(state);
                    } catch (JSONException e) {
                        Log.e(TAG, e.toString());
                    }
                }
            });
            functionRecycler.setAdapter(colorAdapter);
            functionRecycler.setOnClickListener(this::applySolidColor);
        }

        // Throttle updates sent while the bar is being dragged
        long[] lastWhiteUpdate = {0L};
        // onStartTrackingTouch stamps the time, so the first send during a drag comes more than
        // 500 ms after touch-down and later sends are at least 500 ms apart. Release always sends
        // the final value. The fromUser check keeps setProgress calls from onEvent from being sent
        // back.
        whiteBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (System.currentTimeMillis() - lastWhiteUpdate[0] > 500L && fromUser) {
                    sendWhiteTemperature(progress);
                    lastWhiteUpdate[0] = System.currentTimeMillis();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                lastWhiteUpdate[0] = System.currentTimeMillis();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                sendWhiteTemperature(seekBar.getProgress());
            }
        });

        // The brightness bar works on 0 to 100, but 0 is never sent: both handlers raise it to at
        // least 1.
        brightnessBar.setMax(100);
        long[] lastBrightnessUpdate = {0L};
        brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (System.currentTimeMillis() - lastBrightnessUpdate[0] > 500L && fromUser) {
                    int brightness = progress < 1 ? 1 : progress;
                    sendBrightness(brightness);
                    lastBrightnessUpdate[0] = System.currentTimeMillis();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                lastBrightnessUpdate[0] = System.currentTimeMillis();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                // Snaps the bar back to 1 as well, so the bar and its label match what was sent.
                if (progress < 1) {
                    seekBar.setProgress(1);
                    progress = 1;
                }
                sendBrightness(progress);
                String brightnessLabel = host.getString(R.string.fragment_led_dashboard_brightness) + progress;
                brightnessText.setText(brightnessLabel);
            }
        });

        // Toggles from the host's current state, not from this view. A missing power key reads as
        // 0, so a press then sends "on".
        powerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    JSONObject state = new JSONObject();
                    JSONObject currentState = host.getCurrentState();
                    if (host.getDeviceModel().equalsIgnoreCase("0")) {
                        if (currentState.optInt("pow", 0) == 0) {
                            state.put("pow", 1);
                        } else {
                            state.put("pow", 0);
                        }
                    } else if (powerFeature == null) {
                        return;
                    } else if (currentState.optInt(powerFeature.getId(), 0) == 0) {
                        state.put(powerFeature.getId(), 1);
                    } else {
                        state.put(powerFeature.getId(), 0);
                    }
                    host.applyState(state);
                } catch (JSONException e) {
                    Log.w(TAG, e.toString());
                }
            }
        });

        return view;
    }

    /**
     * Launch Camera
     */
    public void launchCamera(int requestCode) {

        // With permission, the capture starts with the caller's request code. Without it, only the
        // permission request is made with that same code, and no capture starts in this branch.
        if (ContextCompat.checkSelfPermission(this.host, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {

            // it has permission
            Intent pictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            //Start the camera activity to capture an image
            host.startActivityForResult(pictureIntent, requestCode);
        } else {

            // do not have permission to access camera..ask for permission
            String permission[] = {Manifest.permission.CAMERA};
            ActivityCompat.requestPermissions(this.host, permission, requestCode);
        }
    }

    /**
     * A static entry point that lets code holding a fragment reference run the private
     * toggleColorPanel.
     */
    public static void toggleColorPanelFor(LedDashboardFragment fragment, RelativeLayout colorPaletteLayout, FrameLayout colorPickerViewFrame,
            LinearLayout contrastLinearLayout, ImageView colorImageView, View v) {
        fragment.toggleColorPanel(colorPaletteLayout, colorPickerViewFrame, contrastLinearLayout, colorImageView, v);
    }
}
