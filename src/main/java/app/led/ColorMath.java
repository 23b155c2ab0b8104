/*
 * Stateless integer-color helpers. One converts a color temperature to RGB with a piecewise
 * log/power curve; the others move channels toward the color's brightest channel by a percentage,
 * either linearly, with stepped easing, or one channel at a time.
 */
package app.led;

import android.graphics.Color;

public class ColorMath {

    public static int kelvinToRgb(int kelvin) {
        int red, green, blue;
        // Integer division: 6500 and 6599 both become 65, so each hundred-kelvin band gives one
        // color.
        kelvin /= 100;

        // Example: kelvin 65 gives red 255, green (int)(99.47·ln 65 − 161.12) = 254, and blue
        // (int)(138.52·ln 55 − 305.04) = 250.
        if (kelvin <= 66) {
            red = 255;
            green = (int) (99.4708025861 * Math.log(kelvin) - 161.1195681661);
            if (kelvin <= 19) {
                blue = 0;
            } else {
                blue = (int) (138.5177312231 * Math.log(kelvin - 10) - 305.0447927307);
            }
        } else {
            // Example: 10000 K becomes 100, giving red (int)(329.70·40^−0.1332) = 201, green 218
            // and blue 255.
            red = (int) (329.698727446 * Math.pow(kelvin - 60, -0.1332047592));
            green = (int) (288.1221695283 * Math.pow(kelvin - 60, -0.0755148492));
            blue = 255;
        }

        return Color.rgb(red, green, blue);
    }

    public static int lighten(int color, int percentage) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        int maxChannel = Math.max(red, Math.max(green, blue));
        double factor = percentage / 100.0;

        // Each channel moves that fraction of the way toward the brightest channel. The compound
        // assignment truncates the result back to int. Example: (200,100,0) at 50% gives
        // (200,150,100); at 100%, all three channels equal the maximum.
        red += factor * (maxChannel - red);
        green += factor * (maxChannel - green);
        blue += factor * (maxChannel - blue);

        return Color.rgb(red, green, blue);
    }

    public static int lightenEased(int color, int percentage) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        int maxChannel = Math.max(red, Math.max(green, blue));

        red += easedFactor(percentage) * (maxChannel - red);
        green += easedFactor(percentage) * (maxChannel - green);
        blue += easedFactor(percentage) * (maxChannel - blue);

        return Color.rgb(red, green, blue);
    }

    /**
     * Stepped, not continuous: 30 gives 0.06, 31 gives 0.155, 70 gives 0.35, and 71 jumps to 0.71.
     */
    private static double easedFactor(int percentage) {
        if (percentage <= 30) {
            return (percentage / 100.0) * 0.2; // Slower change for less than or equal to 30%
        } else if (percentage > 30 && percentage <= 70) {
            return (percentage / 100.0) * 0.5; // Moderate change for greater than 30% and less than or equal to 70%
        } else {
            return (percentage / 100.0); // Great rate of change for the rest of the range
        }
    }


    // Returns the raised red channel value, not a whole color.
    public static int mixRedChannel(int color, int percentage) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        // The other two channels are read only to find the maximum, so this matches lighten's red
        // channel for the same arguments.
        int maxChannel = Math.max(red, Math.max(green, blue));
        double factor = percentage / 100.0;

        red += factor * (maxChannel - red);

        return red;
    }

    // Returns the raised green channel value, not a whole color.
    public static int mixGreenChannel(int color, int percentage) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        int maxChannel = Math.max(red, Math.max(green, blue));
        double factor = percentage / 100.0;

        green += factor * (maxChannel - green);

        return green;
    }

    // Returns the raised blue channel value, not a whole color.
    public static int mixBlueChannel(int color, int percentage) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);

        int maxChannel = Math.max(red, Math.max(green, blue));
        double factor = percentage / 100.0;

        blue += factor * (maxChannel - blue);

        return blue;
    }
}
