/*
 * Drives a light's dashboard screen. onCreate reads the host's device status to find which keys
 * control power, brightness, color and metrics. onViewCreated wires the power row, the brightness
 * slider and the color grid, and onEvent repaints those views from each reported device state.
 * Each user action becomes a small JSON object passed to the host's applyState; devices of model
 * "0" use the fixed keys pow, i, r, g and b instead of parsed attributes. A dialog adds a free
 * color picker and a saturation slider whose result also goes through sendColor. The other methods
 * rely on onCreate having set dashboardHost and the parsed attributes first.
 */
package app.pelviro;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.bratelor.R;
import com.galvoza.bratelor.things.ui.GroupDashboardActivity;
import com.galvoza.bratelor.things.ui.ThingDashboardActivity;
import com.galvoza.bratelor.things.ui.features.color.ColorPickerView;

import app.led.ColorMath;
import app.led.ColorAdapter;

import colorpicker.ColorChangeListener;

import app.chart.PollingHandler;
import app.device.DeviceBaseActivity;
import app.model.FeatureConfig;
import app.model.BrightnessAttribute;
import app.model.MetricAttribute;
import app.model.PowerAttribute;
import app.model.ColorFeature;

import app.adapter.BaseDashboardFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PelviRoFragment extends BaseDashboardFragment {
    private static final String TAG = PelviRoFragment.class.getSimpleName();
    /**
     * Static, so one value is shared by every instance. It is set from the dialog slider as max
     * minus progress, so 0 means the slider is at full, and closeColorDialog resets it to 0.
     */
    public static int saturation = 0;
    private RecyclerView functionRecyclerView;
    private ImageView brightnessIcon, powerIcon, temperatureIcon;
    private TextView brightnessText, temperatureText, powerOffText;
    private RelativeLayout feedbackLayout;
    private SeekBar intensitySeekBar;
    /**
     * Created in onViewCreated only when a color attribute exists. Code that touches it repeats
     * that same null check on legacyColorAttribute and colorModeAttribute.
     */
    private ColorAdapter functionAdapter;
    private ImageButton powerButton;
    /**
     * Holds every metric-type attribute from onCreate in parse order. onEvent scans it for
     * temperature readings.
     */
    private List<MetricAttribute> metricAttributes;
    /**
     * paletteColors and displayColors are parallel ten-entry lists filled in onCreate. A reported
     * color equal to paletteColors[i] is drawn as displayColors[i].
     */
    private List<Integer> paletteColors;
    private List<Integer> displayColors;
    private DeviceBaseActivity dashboardHost;
    private PollingHandler refreshTimer;
    private Dialog colorPickerDialog;
    private BrightnessAttribute brightnessAttribute;
    private PowerAttribute powerAttribute;
    /**
     * Holds only the last metric seen; the full set is in metricAttributes.
     */
    private MetricAttribute lastMetricAttribute;
    private ColorFeature colorModeAttribute;
    /**
     * Set only for model "0" devices, and only from a status key named "color".
     */
    private FeatureConfig legacyColorAttribute;
    /**
     * Reassigned each time showColorPickerDialog builds a dialog. onColorChanged reads it, so that
     * callback assumes a dialog has been built.
     */
    public SeekBar saturationSeekBar;

    /**
     * Swaps the dialog between the image-source layout and the picker frame. isShown is true only
     * when the view and all its ancestors are visible. Showing the picker also hides the contrast
     * row without freeing its space, and the icon switches to ic_led_image_icon. Going back to the
     * image-source layout removes the contrast row and sets the icon to ic_led_color_pallette.
     */
    void toggleColorSource(RelativeLayout relativeLayout, FrameLayout frameLayout, LinearLayout linearLayout, ImageView imageView, View view) {
        if (relativeLayout.isShown()) {
            relativeLayout.setVisibility(View.GONE);
            frameLayout.setVisibility(View.VISIBLE);
            linearLayout.setVisibility(View.INVISIBLE);
            Drawable imageSelected = androidx.core.content.res.ResourcesCompat.getDrawable(dashboardHost.getResources(), R.drawable.ic_led_image_icon, null);
            imageView.setImageDrawable(imageSelected);
        } else {
            relativeLayout.setVisibility(View.VISIBLE);
            frameLayout.setVisibility(View.GONE);
            linearLayout.setVisibility(View.GONE);
            Drawable imageSelected = androidx.core.content.res.ResourcesCompat.getDrawable(dashboardHost.getResources(), R.drawable.ic_led_color_pallette, null);
            imageView.setImageDrawable(imageSelected);
        }
    }

    /**
     * Does the same swap as toggleColorSource but leaves the contrast row's visibility unchanged.
     * It is wired to the back icon rather than the option icon.
     */
    private void applyImageSelectMode(RelativeLayout relativeLayout, FrameLayout frameLayout, ImageView imageView, View view) {
        if (relativeLayout.isShown()) {
            relativeLayout.setVisibility(View.GONE);
            frameLayout.setVisibility(View.VISIBLE);
            Drawable imageSelected = androidx.core.content.res.ResourcesCompat.getDrawable(dashboardHost.getResources(), R.drawable.ic_led_image_icon, null);
            imageView.setImageDrawable(imageSelected);
        } else {
            relativeLayout.setVisibility(View.VISIBLE);
            frameLayout.setVisibility(View.GONE);
            Drawable imageSelected = androidx.core.content.res.ResourcesCompat.getDrawable(dashboardHost.getResources(), R.drawable.ic_led_color_pallette, null);
            imageView.setImageDrawable(imageSelected);
        }
    }

    /**
     * Programmatic color changes are ignored, so only a user's drag sends a command. The first
     * user pick also reveals the contrast row that showColorPickerDialog starts hidden. The amount
     * sent is inverted from the slider: at progress 70 of 100, sendColor gets 30.
     */
    private void onColorChanged(LinearLayout linearLayout, int color, boolean fromUser) {
        if (!fromUser) {
            return;
        }
        linearLayout.setVisibility(View.VISIBLE);

        updateGradientBar(color);
        sendColor(color, saturationSeekBar.getMax() - saturationSeekBar.getProgress());
    }

    /**
     * Resetting the shared saturation here means the next dialog starts from 0, which matches its
     * slider opening at full progress.
     */
    private void closeColorDialog(View view) {
        saturation = 0;
        if (colorPickerDialog != null) {
            if (colorPickerDialog.isShowing()) {
                colorPickerDialog.dismiss();
            }
        }
    }

    private void applyRecyclerColor(View view) {
        int color = functionRecyclerView.getSolidColor();
        feedbackLayout.setBackgroundColor(color);
    }

    /**
     * A key missing from the current state reads as 0, so the tap then sends 1 to switch the light
     * on. The command carries only the power key, and the UI changes only when onEvent later
     * reports the new state.
     */
    private void togglePower(View view) {
        try {
            JSONObject data = new JSONObject();
            JSONObject deviceStateJson = dashboardHost.getDeviceState();

            // Model "0" uses fixed keys. Other models need a power attribute parsed in onCreate;
            // without one the tap does nothing.
            if (dashboardHost.getDeviceModel().equalsIgnoreCase("0")) {
                if (deviceStateJson.optInt("pow", 0) == 0) {
                    data.put("pow", 1);
                } else {
                    data.put("pow", 0);
                }
            } else if (powerAttribute != null) {
                if (deviceStateJson.optInt(powerAttribute.getKey(), 0) == 0) {
                    data.put(powerAttribute.getKey(), 1);
                } else {
                    data.put(powerAttribute.getKey(), 0);
                }
            } else {
                return;
            }

            dashboardHost.applyState(data);
        } catch (JSONException ex) {
            Log.w(TAG, ex.toString());
        }
    }

    /**
     * Sends only the brightness key, using "i" for model "0" and the parsed attribute's key
     * otherwise. Without either, nothing is sent. The slider listener clamps progress to at least
     * 1 before calling here.
     */
    private void setBrightness(int progress) {
        JSONObject state = new JSONObject();
        try {
            if (dashboardHost.getDeviceModel().equalsIgnoreCase("0")) {
                state.put("i", progress);
            } else if (brightnessAttribute != null) {
                state.put(brightnessAttribute.getKey(), progress);
            } else {
                return;
            }
            dashboardHost.applyState(state);
        } catch (JSONException ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Does nothing before the view exists or after it is destroyed. When the light is on the
     * action-bar text, icons and outline are black; when it is off they are white.
     */
    private void updateActionBarTheme(boolean isOn) {
        if (getView() != null) {
            TextView deviceNameTV = getView().findViewById(R.id.fragment_dash_actionBar_view_deviceName);
            TextView labelTV = getView().findViewById(R.id.fragment_dash_actionBar_view_Label_textView);
            ImageView deviceImageIV = getView().findViewById(R.id.fragment_dash_actionBar_relativeLayout);
            ImageView wifiDirectModeIV = getView().findViewById(R.id.fragment_dash_actionBar_view_wifiDirectMode);
            ImageView internetModeIV = getView().findViewById(R.id.fragment_dash_actionBar_view_internetMode);
            TextView actionbarTitleTV = getView().findViewById(R.id.fragment_dash_actionbar_textView);
            LinearLayout wifiActionLayout = getView().findViewById(R.id.fragment_dash_actionBar_view_wifiAction_layout);

            if (isOn) {
                deviceNameTV.setTextColor(Color.BLACK);
                labelTV.setTextColor(Color.BLACK);
                deviceImageIV.setColorFilter(Color.BLACK);
                wifiDirectModeIV.setColorFilter(Color.BLACK);
                internetModeIV.setColorFilter(Color.BLACK);
                actionbarTitleTV.setTextColor(Color.BLACK);
                Drawable background = androidx.core.content.res.ResourcesCompat.getDrawable(dashboardHost.getResources(), R.drawable.rounded_black_outline, null);
                wifiActionLayout.setBackground(background);
            } else {
                deviceNameTV.setTextColor(Color.WHITE);
                labelTV.setTextColor(Color.WHITE);
                deviceImageIV.setColorFilter(Color.WHITE);
                wifiDirectModeIV.setColorFilter(Color.WHITE);
                internetModeIV.setColorFilter(Color.WHITE);
                actionbarTitleTV.setTextColor(Color.WHITE);
                Drawable background = androidx.core.content.res.ResourcesCompat.getDrawable(dashboardHost.getResources(), R.drawable.rounded_white_outline, null);
                wifiActionLayout.setBackground(background);
            }
        }
    }

    /**
     * Grays out brightness input and, when the grid exists, its palettes. It is the counterpart of
     * enableControls, and onEvent calls one or the other on each update.
     */
    private void disableControls() {
        brightnessText.setVisibility(View.GONE);
        intensitySeekBar.setEnabled(false);

        if (legacyColorAttribute != null || colorModeAttribute != null) {
            functionAdapter.disablePalettes();
        }
    }

    /**
     * A BitmapDrawable's own bitmap is returned as is, so pixels written by the caller go into
     * that bitmap. A drawable with no intrinsic size, such as a shape without a set size, is
     * rendered into a 1x1 bitmap. In that case updateGradientBar fills a single pixel.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }

        Bitmap bitmap;

        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private void enableControls() {
        brightnessText.setVisibility(View.VISIBLE);
        intensitySeekBar.setEnabled(true);
        if (legacyColorAttribute != null || colorModeAttribute != null) {
            functionAdapter.enablePalettes();
        }
    }

    /**
     * Request code 1 is used both for the capture intent and for the permission request. The
     * result goes to the host activity, not to this fragment.
     */
    private void onCameraClicked(View view) {

        requestCameraCapture(1);
    }

    /**
     * Only launches the gallery when the host reports storage permission; otherwise the tap does
     * nothing here. Request code 2 reaches the host activity's result handling.
     */
    private void onGalleryClicked(View view) {

        if (dashboardHost.checkStoragePermission()) {
            Intent getGalleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            dashboardHost.startActivityForResult(getGalleryIntent, 2);
        }
    }

    /**
     * Repaints the saturation slider's track as a ramp of the picked color. The loop writes each
     * row right to left: for row y (1-based) and step x, the pixel index is width*y - x - 1. So
     * with width 200, x=0 fills column 199 with amount 0 and x=100 fills column 99 with amount 50.
     * The amount therefore rises toward the left edge, matching sendColor's amount of max minus
     * progress, so the track color under the thumb matches what is sent.
     */
    public void updateGradientBar(int color) {
        Drawable drawable = androidx.appcompat.content.res.AppCompatResources.getDrawable(dashboardHost, R.drawable.led_seekbar);
        Bitmap drawableToBitmap = drawableToBitmap(androidx.core.graphics.drawable.DrawableCompat.wrap(drawable));
        int intHeight = drawableToBitmap.getHeight() * drawableToBitmap.getWidth();
        int[] intArray = new int[intHeight];
        for (int intYPoint = 1; intYPoint <= drawableToBitmap.getHeight(); intYPoint++) {
            for (int say1 = 0; say1 < drawableToBitmap.getWidth(); say1++) {
                intArray[((drawableToBitmap.getWidth() * intYPoint) - say1) - 1] = ColorMath.lightenEased(color, (say1 * 100) / drawableToBitmap.getWidth());
            }
        }

        drawableToBitmap.setPixels(intArray, 0, drawableToBitmap.getWidth(), 0, 0, drawableToBitmap.getWidth(), drawableToBitmap.getHeight());
        BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), drawableToBitmap);
        if (saturationSeekBar != null) {
            saturationSeekBar.setProgressDrawable(bitmapDrawable);
        }
    }

    /**
     * The amount is 0 to 100 and is applied differently per model. Model "0" gets separate mixed
     * r, g and b channels, zeroes hw and cw, and forces pow to 1, so picking a color also switches
     * the light on. Other models need colorModeAttribute set.
     */
    public void sendColor(int color, int saturation) {
        JSONObject state = new JSONObject();
        try {
            if (dashboardHost.getDeviceModel().equalsIgnoreCase("0")) {
                state.put("r", ColorMath.mixRedChannel(color, saturation));
                state.put("g", ColorMath.mixGreenChannel(color, saturation));
                state.put("b", ColorMath.mixBlueChannel(color, saturation));
                state.put("hw", 0);
                state.put("cw", 0);
                state.put("pow", 1);
            } else {
                // Formatting as six hex digits and parsing them back keeps only the low 24 bits.
                // For example, 0xFF336699 becomes "#336699" and then 3368601, so alpha is dropped
                // from the value sent.
                int decimal = ColorMath.lighten(color, saturation);
                String hexColor = String.format("#%06X", (0xFFFFFF & decimal));
                state.put(colorModeAttribute.getKey(), Integer.valueOf(hexColor.substring(1), 16));
            }
            dashboardHost.applyState(state);
        } catch (JSONException ex) {
            Log.e(TAG, ex.toString());
        }
    }

    /**
     * Reapplies online state and repaints from the host's current device state, because updates
     * may have been missed while paused. The timer exists only when onCreate made one.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Group dashboards are always shown as online. Any other host is cast
        // to ThingDashboardActivity, so it must be one.
        if (dashboardHost instanceof GroupDashboardActivity) {
            setOfflineState(true, dashboardHost.getDeviceUdid());
        } else {
            setOfflineState(!((ThingDashboardActivity) dashboardHost).isOfflineMode(), dashboardHost.getDeviceUdid());
        }
        onEvent(dashboardHost.getDevice());
        if (refreshTimer != null) {
            refreshTimer.start();
        }
    }

    /**
     * Stops polling and closes any open picker so no dialog outlives the paused screen. The dialog
     * field itself is kept and replaced on the next open.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (refreshTimer != null) {
            refreshTimer.stop();
        }
        if (colorPickerDialog != null) {
            if (colorPickerDialog.isShowing()) {
                colorPickerDialog.dismiss();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LinearLayout powerToggleLayout = view.findViewById(R.id.fragment_magic_board_dashboard_PowerLayout_linearLayout);
        functionRecyclerView = view.findViewById(R.id.fragment_magic_board_dashboard_Function_recyclerView);
        // The color grid is shown only when a color attribute was found in onCreate, and
        // functionAdapter is created only in that branch.
        LinearLayout colorsLayout = view.findViewById(R.id.fragment_magic_board_dashboard_ColorsLayout);
        powerButton = view.findViewById(R.id.fragment_magic_board_dashboard_powerOnOff_imageView);
        intensitySeekBar = view.findViewById(R.id.fragment_magic_board_dashboard_Intensity_Seekbar);
        feedbackLayout = view.findViewById(R.id.fragment_magic_board_dashboard_feedbackLayout);
        powerIcon = view.findViewById(R.id.fragment_magic_board_dashboard_ImageView);
        brightnessText = view.findViewById(R.id.fragment_magic_board_dashboard_BrightnessTV);
        brightnessIcon = view.findViewById(R.id.fragment_magic_board_dashboard_BrightnessIV);
        temperatureIcon = view.findViewById(R.id.fragment_magic_board_dashboard_TempTV);
        powerOffText = view.findViewById(R.id.fragment_magic_board_dashboard_powerOff_textView);
        temperatureText = view.findViewById(R.id.fragment_magic_board_dashboard_TempIV);
        if (legacyColorAttribute == null && colorModeAttribute == null) {
            colorsLayout.setVisibility(View.GONE);
        } else {
            colorsLayout.setVisibility(View.VISIBLE);
            // Lays the ten palette entries out in five columns, that is two rows.
            GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 5, GridLayoutManager.VERTICAL, false);
            functionRecyclerView.setLayoutManager(gridLayoutManager);
            functionAdapter = new ColorAdapter(dashboardHost, displayColors, paletteColors, dashboardHost.getDeviceState(), new ColorAdapter.FunctionListener() {
                @Override
                public void onColorSelected(int selectedColor, RecyclerView recyclerView) {
                    JSONObject data = new JSONObject();
                    String hexColor = String.format("#%06X", (0xFFFFFF & selectedColor));
                    Log.d(TAG, "hexform==" + hexColor);
                    // Masking ignores alpha, so any entry whose RGB is zero counts as the black
                    // entry. With the lists from onCreate that is the last entry.
                    if (hexColor.equals("#000000")) {
                        // the black entry opens the custom color picker
                        LayoutInflater colorPickerView = dashboardHost.getLayoutInflater();
                        // With attachToRoot false the inflated view has no parent, so the else
                        // branch is the one that runs in practice.
                        View base = colorPickerView.inflate(R.layout.dialog_led_dash_color, recyclerView, false);
                        if (base.getParent() != null) {
                            ((ViewGroup) base.getParent()).removeView(base);
                        } else {
                            // The picker view reads these static fields, so they must be set
                            // before showColorPickerDialog inflates it. Passing null and 0 opens
                            // the dialog in its default layout with no image palette.
                            ColorPickerView.activity = dashboardHost;
                            ColorPickerView.colorFeature = colorModeAttribute;
                            ColorPickerView.secondaryFeature = null;
                            showColorPickerDialog(null, 0);
                        }
                    } else {
                        // A palette pick is sent at amount 0, independent of the dialog's
                        // saturation slider.
                        sendColor(selectedColor, 0);
                    }
                }

                @Override
                public void onAddRequested() {

                }
            });
            functionRecyclerView.setAdapter(functionAdapter);

            functionRecyclerView.setOnClickListener(view1 -> {
                applyRecyclerColor(view1);
            });
        }

        intensitySeekBar.setMax(100);
        // throttles brightness updates while the slider is dragged
        final long[] sliderInteractionStartTime = {0};
        intensitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // A drag sends at most one update per 500 ms. onStartTrackingTouch resets the
                // clock, so the first 500 ms of a drag send nothing. For example, after a touch at
                // 0 ms a move at 200 ms is dropped, a move at 600 ms is sent, and the next send
                // can come at 1100 ms.
                if (System.currentTimeMillis() - sliderInteractionStartTime[0] > 500) {
                    if (fromUser) {
                        if (progress < 1) {
                            progress = 1;
                        }
                        setBrightness(progress);
                        sliderInteractionStartTime[0] = System.currentTimeMillis();
                    }

                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                sliderInteractionStartTime[0] = System.currentTimeMillis();
            }

            // Release always sends the final value even if it was throttled, and snaps a 0 back to
            // 1 so brightness is never sent as 0. Only here is the label updated directly;
            // otherwise onEvent sets it from reported state.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int progress = seekBar.getProgress();
                if (progress < 1) {
                    progress = 1;
                    seekBar.setProgress(progress);
                }
                setBrightness(progress);
                String brightnessValue = String.valueOf(progress);
                brightnessText.setText(brightnessValue);
            }
        });
        powerToggleLayout.setOnClickListener(view1 -> {
            togglePower(view1);
        });
    }

    @Override
    public void onEvent(DeviceState deviceState) {
        if(dashboardHost == null || deviceState == null){
            return;
        }
        Log.d(TAG, "update ui called");
        JSONObject settingsJson;
        try {
            settingsJson = deviceState.getSettingsJson();
            Log.d(TAG, "settings json = " + settingsJson.toString());
        } catch (JSONException | NullPointerException ex) {
            Log.w(TAG, ex.toString());
            settingsJson = new JSONObject();
        }

        Context context = getContext();
        Resources resources = null;
        if (context != null) {
            resources = context.getResources();
        } else {
            Log.w(TAG, "Context lost");
        }

        if (resources == null) {
            return;
        }

        int colorValue = 0;
        int rgValue = 0;
        int power = 0;

        // Model "0" devices report fixed keys ("pow", "r", "g", "b" and "i"), since onCreate skips
        // attribute parsing for them. Other models need a power attribute for the UI to update.
        boolean fixedKeys = dashboardHost.getDeviceModel().equalsIgnoreCase("0");
        if (powerAttribute == null && !fixedKeys) {
            return;
        }

        try {
            // A missing power key leaves power at 0, which also renders as off.
            power = settingsJson.getInt(fixedKeys ? "pow" : powerAttribute.getKey());
        } catch (JSONException ex) {
            Log.w(TAG, ex.toString());
        }

        if (colorModeAttribute != null || fixedKeys) {
            // Both sources are reduced to six hex digits and split back into channels. For
            // example, r=255, g=0, b=0 gives "#FF0000", channels 255, 0, 0 and rgValue 255.
            String hexColor = String.format("#%06X", (0xFFFFFF & (fixedKeys
                    ? Color.rgb(settingsJson.optInt("r"), settingsJson.optInt("g"), settingsJson.optInt("b"))
                    : settingsJson.optInt(colorModeAttribute.getKey()))));

            Log.d("color", "color value is" + hexColor);
            int redColor = Integer.valueOf(hexColor.substring(1, 3), 16);
            int greenColor = Integer.valueOf(hexColor.substring(3, 5), 16);
            int blueColor = Integer.valueOf(hexColor.substring(5, 7), 16);
            rgValue = redColor + greenColor + blueColor;

            int decimal = Color.rgb(redColor, greenColor, blueColor);
            colorValue = decimal;
            // Maps an exact palette match to its display color. The two lists built in onCreate
            // differ only at index 8, where darkgreen is shown as seagreen. A color outside the
            // palette is drawn as reported.
            for (int i = 0; i < paletteColors.size(); i++) {
                if (colorValue == paletteColors.get(i)) {
                    colorValue = displayColors.get(i);
                }
            }
        }

        GradientDrawable gradientDrawable = new GradientDrawable();
        // rgValue is 0 only for black or when no color is reported. The background then stays an
        // uncolored GradientDrawable instead of a white, color and white radial glow of radius
        // 300.
        if (rgValue != 0) {
            gradientDrawable.setColors(new int[]{Color.WHITE, colorValue, Color.WHITE});
            gradientDrawable.setGradientType(GradientDrawable.RADIAL_GRADIENT);
            gradientDrawable.setGradientRadius(300f);
        }
        if (power == 0) {
            // off state
            powerButton.setColorFilter(resources.getColor(R.color.powerOffColor));
            powerIcon.setVisibility(View.GONE);
            powerOffText.setVisibility(View.VISIBLE);
            brightnessIcon.setVisibility(View.INVISIBLE);
            temperatureIcon.setVisibility(View.INVISIBLE);
            brightnessText.setVisibility(View.INVISIBLE);
            temperatureText.setVisibility(View.INVISIBLE);
            feedbackLayout.setBackgroundColor(resources.getColor(R.color.feedbackViewOff));
            disableControls();
            updateActionBarTheme(false);
        } else {
            // on state
            powerButton.setColorFilter(resources.getColor(R.color.powerOnColor));
            powerIcon.setVisibility(View.VISIBLE);
            powerOffText.setVisibility(View.GONE);
            temperatureIcon.setVisibility(View.VISIBLE);
            temperatureText.setVisibility(View.VISIBLE);
            feedbackLayout.setBackground(gradientDrawable);
            enableControls();
            updateActionBarTheme(true);

            if (brightnessAttribute != null || fixedKeys) {
                brightnessIcon.setVisibility(View.VISIBLE);
                brightnessText.setVisibility(View.VISIBLE);
                // A missing brightness key shows as 1, the same lower bound the slider enforces.
                int brightness = settingsJson.optInt(fixedKeys ? "i" : brightnessAttribute.getKey(), 1);
                intensitySeekBar.setProgress(brightness);
                String brightnessValue = String.valueOf(brightness);
                brightnessText.setText(brightnessValue);
            }

            try {
                JSONObject deviceDataJson = dashboardHost.getDevice().getDataJson();
                // Each metric whose name contains "temperature" is read from the device data as a
                // string and cut at the first dot, so "23.7" shows as "23 °C". If a key is
                // missing, the JSONException stops the loop for the remaining metrics.
                for (MetricAttribute temperatureAttribute : metricAttributes) {
                    if (temperatureAttribute.getName().contains("temperature")) {
                        String tempValue = deviceDataJson.getString(temperatureAttribute.getName()).split("\\.")[0] + " °C";
                        temperatureText.setText(tempValue);
                    }
                }
            } catch (JSONException ex) {
                Log.w(TAG, ex.toString());
            }


        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dashboardHost = (DeviceBaseActivity) getActivity();

        if (dashboardHost == null) {
            return;
        }
        displayColors = new ArrayList<>();
        paletteColors = new ArrayList<>();
        metricAttributes = new ArrayList<>();
        Log.d(TAG, "fragment called");
        JSONObject deviceStatus = dashboardHost.getDeviceStatus();
        if (deviceStatus != null) {
            Iterator<String> iterator = deviceStatus.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();

                try {
                    // Each entry is wrapped first only to read its type. For model "0" devices
                    // only a key named "color" is kept, and typed parsing is skipped.
                    FeatureConfig attr = new FeatureConfig(key, deviceStatus.getJSONObject(key));
                    if (dashboardHost.getDeviceModel().equalsIgnoreCase("0")) {
                        if (key.equalsIgnoreCase("color")) {
                            legacyColorAttribute = attr;
                        }
                        continue;
                    }

                    // Matching is case-insensitive. When two keys share a type, the later one in
                    // key order replaces the earlier for color, brightness and power, while
                    // metrics are all kept.
                    if (attr.getType().equalsIgnoreCase("colorRGB") || attr.getType().equalsIgnoreCase("colorHSV")) {
                        colorModeAttribute = new ColorFeature(key, deviceStatus.getJSONObject(key));
                    } else if (attr.getType().equalsIgnoreCase("brightness")) {
                        brightnessAttribute = new BrightnessAttribute(key, deviceStatus.getJSONObject(key));
                    } else if (attr.getType().equalsIgnoreCase("power")) {
                        powerAttribute = new PowerAttribute(key, deviceStatus.getJSONObject(key));
                    } else if (attr.getType().equalsIgnoreCase("metric")) {
                        lastMetricAttribute = new MetricAttribute(key, deviceStatus.getJSONObject(key));
                        metricAttributes.add(lastMetricAttribute);
                    }
                } catch (JSONException ex) {
                    Log.w(TAG, ex.toString());
                }
            }
        }

        // The order of these entries must stay aligned with displayColors, since onEvent matches
        // by index. The black entry is what opens the custom picker.
        paletteColors.add(getResources().getColor(R.color.blue));
        paletteColors.add(getResources().getColor(R.color.green));
        paletteColors.add(getResources().getColor(R.color.yellow));
        paletteColors.add(getResources().getColor(R.color.red));
        paletteColors.add(getResources().getColor(R.color.cyan));
        paletteColors.add(getResources().getColor(R.color.majenta));
        paletteColors.add(getResources().getColor(R.color.violet));
        paletteColors.add(getResources().getColor(R.color.orange));
        paletteColors.add(getResources().getColor(R.color.darkgreen));
        paletteColors.add(getResources().getColor(R.color.black));
        displayColors.add(getResources().getColor(R.color.blue));
        displayColors.add(getResources().getColor(R.color.green));
        displayColors.add(getResources().getColor(R.color.yellow));
        displayColors.add(getResources().getColor(R.color.red));
        displayColors.add(getResources().getColor(R.color.cyan));
        displayColors.add(getResources().getColor(R.color.majenta));
        displayColors.add(getResources().getColor(R.color.violet));
        displayColors.add(getResources().getColor(R.color.orange));
        displayColors.add(getResources().getColor(R.color.seagreen));
        displayColors.add(getResources().getColor(R.color.black));
        // Polling is set up only for single-device hosts that expose at least one metric. onResume
        // and onPause start and stop it.
        if (dashboardHost instanceof ThingDashboardActivity && metricAttributes != null && !metricAttributes.isEmpty()) {
            refreshTimer = new PollingHandler(((ThingDashboardActivity) dashboardHost).getThingModel().getUdid());
        }
    }

    /**
     * Any open picker is closed before a new one is built, so at most one is held in
     * colorPickerDialog. If the window is null the method returns before wiring or showing
     * anything.
     */
    public void showColorPickerDialog(Bitmap bitmap, int optionSelected) {
        if (colorPickerDialog != null) {
            if (colorPickerDialog.isShowing()) {
                colorPickerDialog.dismiss();
            }
        }
        colorPickerDialog = new Dialog(dashboardHost);
        colorPickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        colorPickerDialog.setContentView(R.layout.layout_dialog_colorpicker);
        Window window = colorPickerDialog.getWindow();
        if (window == null) {
            return;
        }
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        RelativeLayout colorPickerSelectLayout = colorPickerDialog.findViewById(R.id.layout_select_color_from_image);
        FrameLayout colorPickerFrame = colorPickerDialog.findViewById(R.id.colorPickerViewFrame);
        ImageView colorSelectOptionIcon = colorPickerDialog.findViewById(R.id.layout_dialog_select_option_iv);
        ImageView colorPickerBackIcon = colorPickerDialog.findViewById(R.id.layout_dialog_select_color_iv);
        Button closeButton = colorPickerDialog.findViewById(R.id.layout_dialog_colorpicker_ok_btb);
        ColorPickerView colorPickerView = colorPickerDialog.findViewById(R.id.ColorPickerView);
        RelativeLayout cameraButton = colorPickerDialog.findViewById(R.id.layout_dialog_color_camera_RL);
        RelativeLayout fileButton = colorPickerDialog.findViewById(R.id.layout_dialog_color_file_RL);
        LinearLayout contrastLinearLayout = colorPickerDialog.findViewById(R.id.layout_dialog_color_picker_contrast_linearLayout);
        saturationSeekBar = colorPickerDialog.findViewById(R.id.layout_dialog_colorpicker_seekbar);
        TextView SeekBarValue = colorPickerDialog.findViewById(R.id.layout_dialog_colorpicker_saturation_seekbar_tv);
        // The slider opens at 100, so the initial amount is 100 - 100 = 0. That matches a palette
        // pick sent at 0.
        saturationSeekBar.setMax(100);
        saturationSeekBar.setProgress(100);
        SeekBarValue.setText(saturationSeekBar.getProgress() + " %");
        saturationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                SeekBarValue.setText(seekBar.getProgress() + " %");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Sends only on release, using the picker's current color. The shared static
                // saturation is updated to max minus progress, so a release at 70 sends 30.
                saturation = seekBar.getMax() - seekBar.getProgress();
                SeekBarValue.setText(seekBar.getProgress() + " %");
                int color = colorPickerView.getColor();
                sendColor(color, saturation);
            }
        });

        cameraButton.setOnClickListener(view -> {
            onCameraClicked(view);
        });

        fileButton.setOnClickListener(view -> {
            onGalleryClicked(view);
        });

        colorSelectOptionIcon.setOnClickListener(view -> {
            toggleColorSource(colorPickerSelectLayout, colorPickerFrame, contrastLinearLayout, colorSelectOptionIcon, view);
        });
        if (colorPickerFrame.getVisibility() == View.VISIBLE) {
            colorSelectOptionIcon.setVisibility(View.VISIBLE);
            colorPickerBackIcon.setVisibility(View.GONE);
        }

        colorPickerBackIcon.setOnClickListener(view -> {
            applyImageSelectMode(colorPickerSelectLayout, colorPickerFrame, colorSelectOptionIcon, view);
        });

        // The image-source option is hidden only for single-device hosts that ask for it; group
        // hosts always keep it.
        if (dashboardHost instanceof ThingDashboardActivity && ((ThingDashboardActivity) dashboardHost).shouldHideImagePicker()) {
            colorSelectOptionIcon.setVisibility(View.INVISIBLE);
        }


        // A non-zero option opens straight on the picker frame. A bitmap, when given, becomes the
        // picker's palette image.
        if (optionSelected != 0) {
            colorPickerSelectLayout.setVisibility(View.GONE);
            colorPickerFrame.setVisibility(View.VISIBLE);
            contrastLinearLayout.setVisibility(View.GONE);
            if (bitmap != null) {
                colorPickerView.setPaletteDrawable(new BitmapDrawable(dashboardHost.getResources(), bitmap));
            }
        }

        colorPickerView.setColorListener((ColorChangeListener) (color, fromUser) -> onColorChanged(contrastLinearLayout, color, fromUser));
        // Runs after the option branch and overrides its GONE. The contrast row stays hidden until
        // onColorChanged reveals it on the first user pick.
        contrastLinearLayout.setVisibility(View.INVISIBLE);
        closeButton.setOnClickListener(view -> {
            closeColorDialog(view);
        });

        colorPickerDialog.setCanceledOnTouchOutside(true);
        colorPickerDialog.setCancelable(true);
        colorPickerDialog.show();
    }

    /**
     * With permission granted the camera opens at once. Otherwise only the permission prompt is
     * shown, under the same request code, and the capture is not started here after a grant.
     */
    public void requestCameraCapture(int requestCode) {
        if (androidx.core.content.ContextCompat.checkSelfPermission(dashboardHost, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            dashboardHost.startActivityForResult(takePictureIntent, requestCode);
        } else {
            androidx.core.app.ActivityCompat.requestPermissions(dashboardHost, new String[]{
                    Manifest.permission.CAMERA
            }, requestCode);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_magic_board, container, false);
    }
}
