/*
 * setProgress stores the percent and invalidates; onSizeChanged fits a square box to the smaller
 * side; onDraw strokes the faint track and then the arc on top, both in that box. The constructor
 * gives both paints the same 3 dp stroke.
 */
package com.gallarel.cleardoc.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.gallarel.cleardoc.R;

/**
 * Upload progress as a ring: a faint full circle with an arc from the top, clockwise, covering
 * progress percent of it.
 */
public class CircleProgressBar extends View {

    private int progress = 0;
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint foregroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rectF = new RectF();

    public CircleProgressBar(Context context) {
        this(context, null);
    }

    public CircleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Density converts dp to pixels, so density 2.0 gives a 6 px stroke.
        float strokeWidth = 3 * context.getResources().getDisplayMetrics().density;
        int color = ContextCompat.getColor(context, R.color.colorAccent);

        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);
        // Accent hue at alpha 60 of 255 makes the unfilled track faint.
        backgroundPaint.setColor(Color.argb(60, Color.red(color), Color.green(color), Color.blue(color)));

        foregroundPaint.setStyle(Paint.Style.STROKE);
        foregroundPaint.setStrokeWidth(strokeWidth);
        foregroundPaint.setStrokeCap(Paint.Cap.ROUND);
        foregroundPaint.setColor(color);
    }

    /**
     * Percent from 0 to 100; the ring is redrawn.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Half the stroke lies outside the path, so insetting keeps the ring inside the view: a 6
        // px stroke in a 100x80 view gives a box from 3 to 77.
        float inset = foregroundPaint.getStrokeWidth() / 2;
        float size = Math.min(w, h);
        rectF.set(inset, inset, size - inset, size - inset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawOval(rectF, backgroundPaint);
        // Starting at -90 puts zero at twelve o'clock; progress 25 sweeps 90 degrees, and 100f
        // keeps the division in floating point.
        canvas.drawArc(rectF, -90, 360 * progress / 100f, false, foregroundPaint);
    }
}
