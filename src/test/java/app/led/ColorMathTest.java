/*
 * Pins ColorMath's results for colour temperature, for lightening toward the brightest channel,
 * for the per-channel mixes and for the eased form.
 */
package app.led;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import org.junit.Test;

/** The LED colour maths: colour temperature, saturation reduction and its per-channel form. */
public class ColorMathTest {

    @Test
    public void colorMathRules() {
        // Warm white is full red and green with less blue; daylight and above is full blue.
        assertEquals(Color.rgb(255, 255, 252), ColorMath.kelvinToRgb(6600));
        assertEquals(255, Color.blue(ColorMath.kelvinToRgb(10000)));
        assertEquals(0, Color.blue(ColorMath.kelvinToRgb(1500)));

        // Each channel moves toward the brightest: 0 keeps the colour, 100 gives grey.
        int color = Color.rgb(200, 100, 0);
        assertEquals(color, ColorMath.lighten(color, 0));
        // Each channel moves the given percent of its gap to 200. Green becomes 100 + 50 % of 100
        // = 150, and blue becomes 0 + 50 % of 200 = 100.
        assertEquals(Color.rgb(200, 150, 100), ColorMath.lighten(color, 50));
        assertEquals(Color.rgb(200, 200, 200), ColorMath.lighten(color, 100));

        // The three channel mixes send what lighten shows (model "0" gets r, g and b apart).
        int lightened = ColorMath.lighten(color, 30);
        // At 30 the three mixes are 200, 130 and 60.
        assertEquals(Color.red(lightened), ColorMath.mixRedChannel(color, 30));
        assertEquals(Color.green(lightened), ColorMath.mixGreenChannel(color, 30));
        assertEquals(Color.blue(lightened), ColorMath.mixBlueChannel(color, 30));

        // The gradient bar eases: up to 30 % it moves at a fifth of the rate, from 71 % at full rate.
        assertEquals(Color.rgb(200, 106, 12), ColorMath.lightenEased(color, 30));
        // At 30, the eased value above matches a 6 % lighten: green 100 + 6 = 106 and blue 0 + 12
        // = 12. At 80 it equals the plain lighten.
        assertEquals(ColorMath.lighten(color, 80), ColorMath.lightenEased(color, 80));
    }
}
