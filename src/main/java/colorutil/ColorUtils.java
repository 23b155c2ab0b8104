/*
 * Static colour helpers on packed ARGB ints: converting a hue, saturation and value array to an
 * opaque colour, blending a foreground colour over a background with alpha compositing, and
 * replacing a colour's alpha byte. Every channel is handled as an int from 0 to 255 through
 * android.graphics.Color.
 */
package colorutil;

import android.graphics.Color;

public final class ColorUtils {
    private static final ThreadLocal<double[]> TEMP_BUFFER = new ThreadLocal<>();

    public static int hsvToColor(float[] hsv) {
        float hue = hsv[0];
        float saturation = hsv[1];
        float value = hsv[2];

        // Chroma peaks when the third element is 0.5 and falls to zero at 0 or 1; luminosity is
        // the base amount added to every channel.
        final float chroma = (1 - Math.abs(2 * value - 1)) * saturation;
        final float luminosity = value - 0.5f * chroma;
        final float segmentPosition = hue / 60;

        // For hue 90, s 1 and v 0.5: chroma 1, luminosity 0, segment 1.5, x = (1 - |1.5 - 1|) * 1
        // = 0.5, so case 1 gives r 128, g 255, b 0.
        final float x = (1 - Math.abs(segmentPosition % 2 - 1)) * chroma;
        int r = 0;
        int g = 0;
        int b = 0;

        // Truncating hue / 60 picks the sextant; hue 360 gives 6, which shares case 5, and hues
        // from 420 upward match no case and leave black.
        switch ((int) segmentPosition) {
            case 0:
                r = Math.round(255 * (chroma + luminosity));
                g = Math.round(255 * (x + luminosity));
                b = Math.round(255 * luminosity);
                break;
            case 1:
                r = Math.round(255 * (x + luminosity));
                g = Math.round(255 * (chroma + luminosity));
                b = Math.round(255 * luminosity);
                break;
            case 2:
                r = Math.round(255 * luminosity);
                g = Math.round(255 * (chroma + luminosity));
                b = Math.round(255 * (x + luminosity));
                break;
            case 3:
                r = Math.round(255 * luminosity);
                g = Math.round(255 * (x + luminosity));
                b = Math.round(255 * (chroma + luminosity));
                break;
            case 4:
                r = Math.round(255 * (x + luminosity));
                g = Math.round(255 * luminosity);
                b = Math.round(255 * (chroma + luminosity));
                break;
            case 5:
            case 6:
                r = Math.round(255 * (chroma + luminosity));
                g = Math.round(255 * luminosity);
                b = Math.round(255 * (x + luminosity));
                break;
        }

        // Clamping keeps channels in 0..255 when saturation or value lie outside 0..1.
        r = clamp(r, 0, 0xFF);
        g = clamp(g, 0, 0xFF);
        b = clamp(b, 0, 0xFF);
        return Color.rgb(r, g, b);
    }

    /**
     * Result alpha is 255 - (255 - fg)(255 - bg) / 255: fg 128 over bg 0 gives 128, and over bg
     * 255 gives 255.
     */
    private static int compositeAlphaChannel(int alphaFg, int alphaBg) {
        int alphaOverlay = 0xFF - alphaFg;
        int alphaDest = 0xFF - alphaBg;
        int portion = 0xFF - (alphaOverlay * alphaDest / 0xFF);
        return portion;
    }

    public static int compositeColors(int foregroundColor, int backgroundColor) {
        int basg = Color.alpha(backgroundColor);
        int apha = Color.alpha(foregroundColor);
        int rsAlpha = compositeAlphaChannel(apha, basg);

        int red = compositeColorChannel(Color.red(foregroundColor), apha,
                Color.red(backgroundColor), basg, rsAlpha);

        int green = compositeColorChannel(Color.green(foregroundColor), apha,
                Color.green(backgroundColor), basg, rsAlpha);

        int blue = compositeColorChannel(Color.blue(foregroundColor), apha,
                Color.blue(backgroundColor), basg, rsAlpha);

        return Color.argb(rsAlpha, red, green, blue);
    }

    private static int compositeColorChannel(int fgChannel, int fgAlpha, int bgChannel, int bgAlpha,
                                             int rsAlpha) {
        // A zero result alpha returns 0 to avoid dividing by zero. Red 255 at alpha 128 over
        // opaque black gives (255*255*128) / (255*255) = 128.
        return rsAlpha == 0 ? 0 : (0xFF * fgChannel * fgAlpha + bgChannel * bgAlpha
                * (0xFF - fgAlpha)) / (0xFF * rsAlpha);
    }

    public static int setAlphaComponent(int color, int alpha) {
        if (alpha < 0 || alpha > 255) {
            throw new IllegalArgumentException("alpha must be between 0 and 255.");
        }
        // Keeps the low 24 RGB bits and writes alpha into the top byte; alpha above 127 makes the
        // int negative, which is the normal ARGB layout.
        return (color & 0x00ffffff) | (alpha << 24);
    }

    private static int clamp(int value, int low, int high) {
        if (value < low) return low;
        if (value > high) return high;
        return value;
    }

}
