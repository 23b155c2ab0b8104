/*
 * Draws a gauge from three ints set by its setters. Each setter stores its value and calls
 * invalidate, and onDraw recomputes the arc bounds from the current size and the filled sweep from
 * the values every time, so the setters may be called in any order.
 */
package com.galvoza.bratelor.things.ui.obroRio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A 270 degree arc gauge: a grey track, and over it an arc filled in proportion to where the value
 * lies between the start and end values (clamped to that range).
 */
public class CustomGauge extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private int startValue = 0;
    private int endValue = 100;
    private int value = 0;

    public CustomGauge(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(12f);
        trackPaint.setColor(Color.LTGRAY);
        valuePaint.setStyle(Paint.Style.STROKE);
        valuePaint.setStrokeWidth(12f);
        valuePaint.setColor(Color.rgb(0x21, 0x96, 0xF3));
    }

    public void setStartValue(int startValue) {
        this.startValue = startValue;
        invalidate();
    }

    public void setEndValue(int endValue) {
        this.endValue = endValue;
        invalidate();
    }

    public void setValue(int value) {
        this.value = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is centred on the arc path, so insetting by its width keeps the 12-pixel line
        // inside the view.
        float inset = trackPaint.getStrokeWidth();
        arc.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // Angles run clockwise from three o'clock: starting at 135 and sweeping 270 ends at 405,
        // that is 45, which leaves a 90-degree gap at the bottom.
        canvas.drawArc(arc, 135, 270, false, trackPaint);
        // With the end at or below the start only the track is drawn, and there is no division by
        // zero.
        if (endValue > startValue) {
            // Example: start 0, end 200 and value 50 give 0.25 and a 67.5-degree sweep; a value of
            // 300 is clamped to 200 and fills the whole arc.
            float fraction = (Math.max(startValue, Math.min(endValue, value)) - startValue) / (float) (endValue - startValue);
            canvas.drawArc(arc, 135, 270 * fraction, false, valuePaint);
        }
    }
}
