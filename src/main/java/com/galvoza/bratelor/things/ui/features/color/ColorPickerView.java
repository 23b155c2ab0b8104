/*
 * Draws a palette into a bitmap cached at the view's size and turns touches into colours read from
 * that bitmap. getPaletteBitmap builds the bitmap on first use or after the size or palette
 * changes. onDraw, onTouchEvent and getPixelColor all go through it, so nothing is drawn or picked
 * until the view has been measured. The static fields are shared by every instance.
 */
package com.galvoza.bratelor.things.ui.features.color;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.device.DeviceBaseActivity;
import app.model.ColorFeature;
import app.model.ColorTempFeature;

import colorpicker.ColorChangeListener;

/**
 * Picks a colour from a palette: a colour wheel, or a picture set with setPaletteDrawable. A touch
 * reads the palette's pixel under the finger; a touch off the palette (a transparent pixel) is
 * moved to the palette's edge by PointSearch. Each pick is passed to the listener as from the
 * user.
 */
public class ColorPickerView extends View {
    /** Set by the dashboards before they show the picker: the host and the features it drives. */
    public static DeviceBaseActivity activity;
    public static ColorFeature colorFeature;
    public static ColorTempFeature colorTempFeature;
    public static ColorTempFeature secondaryFeature;

    private Drawable palette;
    private Bitmap paletteBitmap;
    private ColorChangeListener colorListener;
    private int selectedColor = Color.WHITE;
    /**
     * Starts at (0, 0), so the selector ring sits at the top-left corner until the first pick.
     */
    private final Point selectedPoint = new Point();
    private final Paint selectorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        selectorPaint.setStyle(Paint.Style.STROKE);
        selectorPaint.setStrokeWidth(4f);
        selectorPaint.setColor(Color.BLACK);
    }

    public void setPaletteDrawable(Drawable drawable) {
        palette = drawable;
        // Cleared so the next getPaletteBitmap redraws with the new drawable instead of reusing
        // the old picture.
        paletteBitmap = null;
        invalidate();
    }

    public void setColorListener(ColorChangeListener listener) {
        colorListener = listener;
    }

    public int getColor() {
        return selectedColor;
    }

    /** The palette's colour at a point of this view, 0 where the palette does not reach. */
    public int getPixelColor(int x, int y) {
        Bitmap bitmap = getPaletteBitmap();
        // A transparent pixel also reads 0, so off-palette points and points outside the view both
        // count as no colour.
        if (bitmap == null || x < 0 || y < 0 || x >= bitmap.getWidth() || y >= bitmap.getHeight()) {
            return 0;
        }
        return bitmap.getPixel(x, y);
    }

    private Bitmap getPaletteBitmap() {
        int width = getMeasuredWidth(), height = getMeasuredHeight();
        // The size is 0 before measurement, and a bitmap cannot be created with a zero side, so
        // null is returned and callers skip their work.
        if (width <= 0 || height <= 0) {
            return null;
        }
        if (paletteBitmap == null || paletteBitmap.getWidth() != width || paletteBitmap.getHeight() != height) {
            // ARGB_8888 keeps alpha, and a new bitmap starts fully transparent, so any area the
            // palette or wheel leaves unpainted reads 0.
            paletteBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(paletteBitmap);
            if (palette != null) {
                palette.setBounds(0, 0, width, height);
                palette.draw(canvas);
            } else {
                drawWheel(canvas, width, height);
            }
        }
        return paletteBitmap;
    }

    // Hue around the centre, white at the centre fading to the full colour at the rim.
    private static void drawWheel(Canvas canvas, int width, int height) {
        // The wheel fits the shorter side: a 300×200 view gives centre (150, 100) and radius 100,
        // leaving the side strips transparent.
        float cx = width / 2f, cy = height / 2f, radius = Math.min(cx, cy);
        // Red is repeated at the end so the sweep meets itself without a seam.
        int[] hues = {Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN, Color.GREEN, Color.YELLOW, Color.RED};
        Shader sweep = new SweepGradient(cx, cy, hues, null);
        Shader white = new RadialGradient(cx, cy, radius, Color.WHITE, 0x00FFFFFF, Shader.TileMode.CLAMP);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // SRC_OVER lays the white gradient over the sweep; without it the whole disc would show
        // fully saturated hues.
        paint.setShader(new ComposeShader(sweep, white, PorterDuff.Mode.SRC_OVER));
        canvas.drawCircle(cx, cy, radius, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap bitmap = getPaletteBitmap();
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
            canvas.drawCircle(selectedPoint.x, selectedPoint.y, 12f, selectorPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || getPaletteBitmap() == null) {
            // Returning false leaves the gesture to other views while the picker is disabled or
            // unmeasured; returning true below keeps the move events coming.
            return false;
        }
        Point point = PointSearch.findVisiblePoint(this, new Point((int) event.getX(), (int) event.getY()));
        int color = getPixelColor(point.x, point.y);
        // A zero colour leaves the previous pick and ring unchanged and tells the listener
        // nothing.
        if (color != 0) {
            selectedPoint.set(point.x, point.y);
            selectedColor = color;
            invalidate();
            if (colorListener != null) {
                colorListener.onColorSelected(color, true);
            }
        }
        return true;
    }
}
