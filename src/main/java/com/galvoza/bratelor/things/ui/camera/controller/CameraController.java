/*
 * Draws a round direction pad: an outer and an inner circle, both centered in the view and each
 * filled then outlined, with four chevrons around them. The constructor builds the five paints
 * once from styled attributes. onSizeChanged stores the view size, and onDraw reads it to place
 * the shapes. Circle centers follow the view size, while radii and arrow y positions are fixed
 * pixel values.
 */
package com.galvoza.bratelor.things.ui.camera.controller;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import app.attributes.AttributeIds;

public class CameraController extends View {
    private Paint innerFillPaint;
    private Paint innerStrokePaint;
    private Paint outerFillPaint;
    private Paint outerStrokePaint;
    private Paint arrowPaint;

    private int viewWidth;
    private int viewHeight;

    public CameraController(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initAttributes(attributeSet);
    }


    private void initAttributes(AttributeSet attributeSet) {
        if (attributeSet == null)
            return;
        // Each index below is a position in AttributeIds.attrIdSetHiC, so reordering that array
        // changes which attribute each read returns.
        TypedArray ta = getContext().obtainStyledAttributes(attributeSet, AttributeIds.attrIdSetHiC);

        //colors and stroke widths of the inner and outer circles
        int innerFillColor = ta.getColor(2, Color.parseColor("#FFFFFF"));
        int outerFillColor = ta.getColor(5, Color.parseColor("#F7F7F7"));
        int innerStrokeColor = ta.getColor(3, Color.parseColor("#000000"));
        int outerStrokeColor = ta.getColor(6, Color.parseColor("#000000"));
        float innerStrokeWidth = ta.getFloat(4, 0.5f);
        float outerStrokeWidth = ta.getFloat(7, 0.5f);
        int arrowColor = ta.getColor(0, Color.parseColor("#7B7B7B"));
        float arrowStroke = ta.getFloat(1, 5f);

        arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arrowPaint.setStyle(Paint.Style.STROKE);
        arrowPaint.setStrokeWidth(arrowStroke);
        arrowPaint.setStrokeCap(Paint.Cap.ROUND);
        arrowPaint.setColor(arrowColor);

        innerFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerFillPaint.setColor(innerFillColor);
        innerFillPaint.setStyle(Paint.Style.FILL);

        innerStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        innerStrokePaint.setColor(innerStrokeColor);
        innerStrokePaint.setStyle(Paint.Style.STROKE);
        innerStrokePaint.setStrokeWidth(innerStrokeWidth);

        outerFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outerFillPaint.setColor(outerFillColor);
        outerFillPaint.setStyle(Paint.Style.FILL);

        outerStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        outerStrokePaint.setColor(outerStrokeColor);
        outerStrokePaint.setStyle(Paint.Style.STROKE);
        outerStrokePaint.setStrokeWidth(outerStrokeWidth);
        ta.recycle();
    }


    void drawCircle(Canvas canvas, int radius, Paint paint) {
        // Shifting right by one halves the size, so a 1081-pixel-wide view gets its center at x
        // 540.
        canvas.drawCircle(viewWidth >> 1, viewHeight >> 1, radius, paint);
    }

    void drawArrow(Canvas canvas, int angle, int offsetX, int offsetY) {
        // The chevron is 60 wide and 20 tall, with its apex at (30, 0) pointing toward smaller y
        // before rotation.
        Path path = new Path();
        path.moveTo(0, 0 + 20);
        path.lineTo(0 + 30, 0);
        path.lineTo(0 + 60, 0 + 20);


        Matrix matrix = new Matrix();
        // Rotation is about the origin and comes before the offset; at 180 degrees the points
        // become (0,-20), (-30,0) and (-60,-20).
        matrix.postRotate(angle);
        path.transform(matrix);
        path.offset(offsetX, offsetY);
        canvas.drawPath(path, arrowPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each fill comes before its outline so the stroke stays visible, and the outer circle
        // comes first so the inner one covers its middle.
        drawCircle(canvas, 300, outerFillPaint);
        drawCircle(canvas, 300, outerStrokePaint);
        drawCircle(canvas, 100, innerFillPaint);
        drawCircle(canvas, 100, innerStrokePaint);
        // The apex sits at x 30 unrotated and at -30 after 180 degrees, so subtracting or adding
        // 30 puts it on the horizontal center.
        drawArrow(canvas, 0, (viewWidth>>1 )-30, 180);
        drawArrow(canvas, 90, viewWidth -  (170), 360);
        drawArrow(canvas, 180,(viewWidth>>1 )+30, 620);
        drawArrow(canvas, -90,(viewWidth/4) -20, 425);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Both stay 0 until the first layout pass.
        viewWidth = w;
        viewHeight = h;
    }


}
