/*
 * Shows a scene's color states as swatches and keeps one selected position, which the public
 * setters edit in place and repaint. The constructor filters out states with neither RGB nor
 * temperature and, when more than one remains, appends a "+" entry marked by colorRGB -1. Binding
 * draws each entry as an add icon, an RGB swatch with brightness-based lightness, or a
 * Kelvin-derived swatch, and records its holder by position. Tapping a swatch or the add icon sets
 * the selected position and reports the selected state to the listener. The setters then use that
 * position to update the state and the matching bound holder.
 */
package app.led2;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.bratelor.R;

import colorutil.ColorUtils;
import app.led.ColorMath;
import app.model.LedScene;
import app.model.SceneState;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LedColorAdapter extends
        RecyclerView.Adapter<LedColorAdapter.ColorViewHolder> {
    private static final String logTag = "k";
    private final Context context;
    private final View emptyView;
    private final Map<Integer, ColorViewHolder> holders;
    /**
     * Compared with the tapped holder so the listener can tell a repeat tap on the same swatch
     * from a new choice.
     */
    private ColorViewHolder selectedHolder = null;
    private final OnColorSelectedListener listener;
    private LedScene model;
    private List<SceneState> colors;
    /**
     * Index into colors used by the setters and the listener callback; it starts at the first
     * entry.
     */
    private int selectedPosition;

    public LedColorAdapter(LedScene model, Context context, View emptyView,
                           OnColorSelectedListener listener) {
        this.context = context;
        this.model = model;
        this.emptyView = emptyView;
        this.listener = listener;

        if (model != null) {
            this.colors = model.getStates();
        } else {
            this.colors = new ArrayList<>();
        }
        // Drop states that carry neither a color nor a temperature.
        for (Iterator<SceneState> iterator = colors.iterator(); iterator.hasNext(); ) {
            SceneState color = iterator.next();
            // Removing through the iterator avoids a ConcurrentModificationException while looping
            // over the same list.
            if (color.getColorRGB() == 0 && color.getColorTemp() == 0) {
                iterator.remove();
            }
        }
        // With more than one color, append a "+" pseudo-color (colorRGB -1) used to add more colors.
            if (colors.size() > 1) {
                // The -1 marker is what onBindViewHolder and setBrightness test for; a single
                // remaining state gets no "+" entry at all.
                JSONObject modifyPlus = new JSONObject();
                try {
                    modifyPlus.put("colorRGB", -1);
                } catch (JSONException e) {
                    Log.d(logTag, e.toString());
                }
                SceneState color = new SceneState(modifyPlus);
                colors.add(color);
            }


        // holders maps each bound position to its holder, filled by onBindViewHolder. The setters
        // below look it up by selectedPosition, so they assume that position has been bound.
        holders = new HashMap<>();

        selectedPosition = 0;
    }

    @Override public ColorViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.fragment_led_dashboard_rv, viewGroup, false);
        return new ColorViewHolder(view);
    }

    @Override public void onBindViewHolder(final ColorViewHolder holder, final int position) {
        final SceneState colorModel = colors.get(position);
        int keyColor = colorModel.getColorRGB();
        int brightness = colorModel.getBrightness();
        int temperature = colorModel.getColorTemp();


            // The add icon appears only while the list, "+" included, holds at most 8 entries and
            // the flash mode is not 0. Otherwise a -1 entry falls through to the last branch and
            // is shown by its temperature or hidden.
            if (keyColor == -1 && colors.size() <= 8 && model.getFlash() != 0) {

                // the "+" entry: hide the palette and show the add icon
                    holder.colorHolderCard.setCardBackgroundColor(Color.WHITE);
                    holder.palettePreview.setVisibility(View.GONE);
                    holder.addImage.setVisibility(View.VISIBLE);
                    holder.addImage.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_add));

            } else if (keyColor != 0 && keyColor != -1) {
                // an RGB color: show it in the palette, lightness taken from the brightness
                Log.d(logTag,"keycolor ==" + keyColor);
                holder.palettePreview.setVisibility(View.VISIBLE);
                holder.colorHolderCard.setVisibility(View.VISIBLE);
                holder.colorHolderCard.setCardBackgroundColor(Color.BLACK);
                holder.addImage.setVisibility(View.GONE);

                holder.colorHolderCard.setCardBackgroundColor(Color.BLACK);

                // Splits the packed 0xRRGGBB value, for example 0xFF8000 gives red 255, green 128
                // and blue 0.
                int red = (keyColor & 0x00FF0000) >> 16;
                int green = (keyColor & 0x0000FF00) >> 8;
                int blue = keyColor & 0x000000FF;
                float[] hsl = rgbToHsl(red,green,blue, new float[3]);
                // The computed lightness is replaced with one scaled from the 0 to 100 brightness:
                // 0 gives 0.42, 50 gives 0.54 and 100 gives 0.66.
                hsl[2] = 0.42F + 0.24000004F * brightness / 100.0F;
                holder.palettePreview.setCardBackgroundColor(ColorUtils.hsvToColor(hsl));

            } else {
                if(temperature != 0) {
                    // Entries set by temperature have RGB 0, so they are drawn from the Kelvin
                    // value instead.
                    int convertedColor = ColorMath.kelvinToRgb(temperature);
                    holder.palettePreview.setVisibility(View.VISIBLE);
                    holder.colorHolderCard.setCardBackgroundColor(Color.BLACK);
                    holder.addImage.setVisibility(View.GONE);
                    holder.palettePreview.setCardBackgroundColor(convertedColor);
                }else{
                    // An entry with neither colour nor temperature is hidden, not removed, so the
                    // list keeps the size RecyclerView was told; saving drops such states.
                    holder.palettePreview.setVisibility(View.GONE);
                    holder.colorHolderCard.setVisibility(View.GONE);
                }
            }


        holder.palettePreview.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The position is set before notifySelection, which reads colors at
                // selectedPosition. The flag is true only when the tapped holder is the one
                // already selected.
                LedColorAdapter.this.selectedPosition = position;
                notifySelection(holder == LedColorAdapter.this.selectedHolder);
                LedColorAdapter.this.selectedHolder = holder;
            }
        });
            // Only the "+" entry shows addImage, so this handler runs for that position alone.
            holder.addImage.setOnClickListener((v)-> addNewColor(position,v));
            // A recycled holder leaves the position it showed before.
            holders.values().remove(holder);
            holders.put(position, holder);
    }

    /**
     * Inserts a state with colorRGB 255, which the bind code reads as pure blue (red 0, green 0,
     * blue 255), at the "+" entry's position, pushing "+" one place right. The new state is
     * selected and reported with the flag set to true.
     */
    private void addNewColor(int position,View v) {
        JSONObject newModel = new JSONObject();
        try {
            newModel.put("colorRGB",255);
            colors.add(position, new SceneState(newModel));
            //update selected position to new colorModel and hide the empty view.
            this.selectedPosition = position;
            emptyView.setVisibility(View.GONE);
            notifySelection(true);
            // A full rebind is needed because the insertion shifts every later position, and the
            // holders map is keyed by position.
            this.notifyDataSetChanged();
        } catch (JSONException e ) {
            Log.e(logTag,e.toString());
        }

    }

    /**
     * Passes whatever state sits at selectedPosition, so callers must set that position first.
     */
    private void notifySelection(boolean newColorSelected) {
        if (listener != null) {
            listener.onColorSelected(colors.get(selectedPosition),newColorSelected);
        }
    }

    /**
     * Converts 0 to 255 channels to hue in degrees, plus saturation and lightness in 0 to 1,
     * written into and returned as the given array. For example (255, 0, 0) gives max 1, min 0,
     * lightness 0.5, hue 0 and saturation 1.
     */
    @NonNull public static float[] rgbToHsl(@IntRange(from = 0,to = 255) final int r,
                                            @IntRange(from = 0,to = 255) final int g,
                                            @IntRange(from = 0,to = 255) final int b, @NonNull float[] hsl) {
        final float rf = r / 255f;
        final float gf = g / 255f;
        final float bf = b / 255f;

        final float max = Math.max(rf,Math.max(gf,bf));
        final float min = Math.min(rf,Math.min(gf,bf));
        final float deltaMaxMin = max - min;

        float h, s;
        final float l = (max + min) / 2f;

        if (max == min) {
            // Monochromatic
            h = s = 0f;
        } else {
            if (max == rf) {
                // When red is largest, the remainder can be negative, for example if blue exceeds
                // green; that case is wrapped at the clamp below.
                h = ((gf - bf) / deltaMaxMin) % 6f;
            } else if (max == gf) {
                h = ((bf - rf) / deltaMaxMin) + 2f;
            } else {
                h = ((rf - gf) / deltaMaxMin) + 4f;
            }

            // The divisor is nonzero here, because lightness can only be 0 or 1 when max equals
            // min, and that case is handled above.
            s = deltaMaxMin / (1f - Math.abs(2f * l - 1f));
        }

        h *= 60f;
        h %= 360f;

        // Adding 360 maps a negative hue such as -60 to 300 before clamping.
        hsl[0] = clamp(h < 0f ? h + 360f : h, 0f, 360f);
        hsl[1] = clamp(s, 0f, 1f);
        hsl[2] = clamp(l, 0f, 1f);

        return hsl;
    }

    public static class ColorViewHolder extends RecyclerView.ViewHolder {
        private final CardView colorHolderCard;
        private final CardView palettePreview;
        private final ImageView addImage;

        public ColorViewHolder(View itemView) {
            super(itemView);
            colorHolderCard = (CardView) itemView
                    .findViewById(R.id.fragment_led_color_holder_cv);
            palettePreview = (CardView) itemView
                    .findViewById(R.id.fragment_led_dashboard_recyclerView_LedDashPalette);
            addImage = itemView.findViewById(R.id.day_image);
        }
    }

    /**
     * Returns null instead of throwing if the selected position is past the end of the list.
     */
    public SceneState getSelectedColor() {
        return selectedPosition < colors.size() ? colors.get(selectedPosition) : null;
    }

    /**
     * Stores the brightness on the selected state but repaints only RGB entries. Temperature and
     * "+" entries keep their look, and the holder must already be bound at selectedPosition.
     */
    public void setBrightness(int value){
        SceneState color = colors.get(selectedPosition);
        //set colorModel brightness
        (color).setBrightness(value);

        final int keyColor = color.getColorRGB();
        if (keyColor != 0 && keyColor != -1) {
            ColorViewHolder holder = holders.get(selectedPosition);

            int red = (keyColor & 0x00FF0000) >> 16;
            int green = (keyColor & 0x0000FF00) >> 8;
            int blue = keyColor & 0x000000FF;
            float[] hsl = rgbToHsl(red,green,blue, new float[3]);
            // lightness grows from 0.42 with the brightness
            hsl[2] = 0.42F + 0.24000004F * value / 100.0F;
            holder.palettePreview.setCardBackgroundColor(ColorUtils.hsvToColor(hsl));

        }
    }
    private static float clamp(float val, float min, float max) {
        if (val < min)
            return min;
        else if (val > max)
            return max;
        else
            return val;
    }
    /**
     * Expects one leading character, such as "#", before the hex digits. "#FF8000" is stored as
     * 0xFF8000 and drawn as rgb(255, 128, 0). A remainder that is not valid hex makes
     * Integer.valueOf throw NumberFormatException.
     */
    public void setColorFromHex(String hex){
        //get colorModel at current position from colors
        SceneState color = colors.get(selectedPosition);
        //set colorModel temp 0 && set colorModel color rgb hex.
        int colorDisplay = Integer.valueOf(hex.substring(1), 16);
        // Clearing the temperature makes the bind code treat this entry as an RGB color.
        color.setColorTemp(0);
        color.setColorRGB(Integer.valueOf(hex.substring(1), 16));

        //set palette display color.
        ColorViewHolder holder = holders.get(selectedPosition);
        int r = (colorDisplay & 0x00FF0000) >> 16;
        int g = (colorDisplay & 0x0000FF00) >> 8;
        int b = colorDisplay & 0x000000FF;
        int colorCode = Color.rgb(r, g, b);
        holder.palettePreview.setCardBackgroundColor(colorCode);
    }

    public void setPresetColor(int temperature){
        //get colorModel at current position from colors
        SceneState color = colors.get(selectedPosition);
        //set colorModel color rgb 0 && set colorModel temperature.
        color.setColorRGB(0);
        // With RGB set to 0, binding takes the temperature branch and draws the Kelvin color.
        color.setColorTemp(temperature);

        //set palette display color.
        ColorViewHolder holder = holders.get(selectedPosition);

        int colorCode = ColorMath.kelvinToRgb(temperature);
        holder.palettePreview.setCardBackgroundColor(colorCode);
    }

    public interface OnColorSelectedListener {
        public void onColorSelected(SceneState color, boolean newColorSelected);
    }

    @Override public int getItemCount() {
        return colors.size();
    }

    /**
     * Only swaps the list reference; no filtering, "+" entry or change notification is applied
     * here, unlike in the constructor.
     */
    public void setColors ( List<SceneState> colors){
        this.colors = colors;

    }
}
