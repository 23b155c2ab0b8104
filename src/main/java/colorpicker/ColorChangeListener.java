/*
 * Colour-picker callback; ColorPickerView always passes true as fromUser.
 */
package colorpicker;

import androidx.annotation.ColorInt;

/**
 * Told of each colour the colour picker lands on; fromUser is false when the colour was set from
 * code.
 */
public interface ColorChangeListener {
    void onColorSelected(@ColorInt int color, boolean fromUser);
}
