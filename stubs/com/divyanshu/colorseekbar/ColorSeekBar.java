/*
 * Paints a fixed red-to-red hue gradient along the longer side, and on each touch reports the
 * colour under the finger. Unlike the library, it draws no thumb and passes its attributes only to
 * View, so XML colour and size settings do nothing.
 */
package com.divyanshu.colorseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for ColorSeekBar of com.divyanshu.colorseekbar (a colour slider library that no
 * registry here serves): a bar of hues drawn along its longer side; a touch picks the colour
 * under the finger and tells the listener. Only the members the app calls.
 */
public class ColorSeekBar extends View {
    private static final int[] COLORS = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};

    public interface OnColorChangeListener {
        void onColorChangeListener(int color);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnColorChangeListener listener;
    private int color;

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    public int getColor() {
        return color;
    }

    private boolean isVertical() {
        return getHeight() > getWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setShader(new LinearGradient(0, 0, isVertical() ? 0 : getWidth(), isVertical() ? getHeight() : 0, COLORS, null, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float length = isVertical() ? getHeight() : getWidth();
        if (length <= 0) {
            return false;
        }
        float position = Math.max(0f, Math.min(1f, (isVertical() ? event.getY() : event.getX()) / length));
        color = colorAt(position);
        if (listener != null) {
            listener.onColorChangeListener(color);
        }
        return true;
    }

    // The colour at a fraction of the bar, mixed between the two hues it lies between.
    private static int colorAt(float position) {
        float scaled = position * (COLORS.length - 1);
        int i = Math.min((int) scaled, COLORS.length - 2);
        float f = scaled - i;
        int a = COLORS[i], b = COLORS[i + 1];
        return Color.rgb((int) (Color.red(a) + f * (Color.red(b) - Color.red(a))),
                (int) (Color.green(a) + f * (Color.green(b) - Color.green(a))),
                (int) (Color.blue(a) + f * (Color.blue(b) - Color.blue(a))));
    }
}
