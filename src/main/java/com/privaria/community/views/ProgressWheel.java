/*
 * Draws a faint full ring and a quarter-circle bar whose start angle follows elapsed wall-clock
 * time, and asks for a new frame on every draw while the view is visible. The constructor gives
 * both paints a 3dp stroke and rescales the radius to 28dp. onMeasure requests the diameter plus
 * horizontal padding, and onDraw fits the circle into the padded area.
 */
package com.privaria.community.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An endless spinner: an arc turning around a faint ring, for "please wait".
 */
public class ProgressWheel extends View {
    private static final int BAR_COLOR = Color.WHITE;
    private static final int RIM_COLOR = 0x44FFFFFF;

    /** Upper bound of the wheel's radius in px; the view's size can make it smaller. */
    private int circleRadius = 28;
    /** Turns per second. */
    private float spinSpeed = 0.5f;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    /**
     * -1 means the spin clock has not started yet; the first onDraw sets it, so the bar starts at
     * angle 0.
     */
    private long startTime = -1;

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float width = 3 * getResources().getDisplayMetrics().density;
        barPaint.setColor(BAR_COLOR);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(width);
        rimPaint.setColor(RIM_COLOR);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(width);
        // This replaces the field's raw 28 px with 28dp, for example 84 px at density 3.
        circleRadius = (int) (28 * getResources().getDisplayMetrics().density);
    }

    public int getCircleRadius() {
        return circleRadius;
    }

    public void setCircleRadius(int circleRadius) {
        this.circleRadius = circleRadius;
        invalidate();
    }

    public float getSpinSpeed() {
        return spinSpeed;
    }

    public void setSpinSpeed(float spinSpeed) {
        this.spinSpeed = spinSpeed;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = 2 * circleRadius + getPaddingLeft() + getPaddingRight();
        // resolveSize keeps the requested diameter unless the parent's spec is EXACTLY or a
        // smaller AT_MOST.
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = barPaint.getStrokeWidth();
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        // The stroke is centred on the path, so subtracting it keeps the whole arc inside the
        // view; at density 3 that gives 84 - 9 = 75.
        float r = Math.min(circleRadius, Math.min(w, h) / 2) - stroke;
        if (r <= 0) {
            return;
        }
        float cx = getPaddingLeft() + w / 2;
        float cy = getPaddingTop() + h / 2;
        bounds.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawArc(bounds, 0, 360, false, rimPaint);
        long now = System.currentTimeMillis();
        if (startTime < 0) {
            startTime = now;
        }
        // At 0.5 turns per second and 1500 ms elapsed, 1500 * 0.5 * 360 / 1000 = 270 degrees.
        float angle = (now - startTime) * spinSpeed * 360f / 1000f % 360f;
        // Angle 0 of drawArc points to 3 o'clock, so the -90 starts the spin at 12 o'clock.
        canvas.drawArc(bounds, angle - 90, 90, false, barPaint);
        // When the view is hidden, no more frames are requested; startTime is kept, so when
        // drawing resumes the bar jumps to the elapsed angle.
        if (getVisibility() == VISIBLE) {
            postInvalidateOnAnimation();
        }
    }
}
