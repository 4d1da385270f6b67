package com.privaria.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Download progress drawn along the edge of a thumbnail: a line runs clockwise round the square
 * from the top-left corner, over a faint track, and closes at 100.
 */
public class SquareProgressBar extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress = 0;

    public SquareProgressBar(Context context) {
        this(context, null);
    }

    public SquareProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float width = 4 * getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(width);
        trackPaint.setColor(0x66FFFFFF);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeWidth(width);
        barPaint.setColor(Color.rgb(0x33, 0xB5, 0xE5));
    }

    /**
     * 0 to 100; values outside are clamped.
     */
    public void setProgress(int progress) {
        // Clamping keeps the drawn length within the perimeter.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Both paints share this width. Insetting by half the stroke keeps the whole line inside
        // the view.
        float half = barPaint.getStrokeWidth() / 2;
        float l = half, t = half, r = getWidth() - half, b = getHeight() - half;
        float w = r - l, h = b - t;
        // A view no larger than one stroke width draws nothing.
        if (w <= 0 || h <= 0) {
            return;
        }
        canvas.drawRect(l, t, r, b, trackPaint);
        // the length to draw along the four sides: top, right, bottom, left
        float left = (2 * w + 2 * h) * progress / 100f;
        float[] sides = {w, h, w, h};
        float x = l, y = t;
        // Stops once the length is used up. At 100 the fourth side ends back at the start, closing
        // the square.
        for (int i = 0; i < 4 && left > 0; i++) {
            float d = Math.min(left, sides[i]);
            float nx = x, ny = y;
            switch (i) {
                case 0: nx = x + d; break;
                case 1: ny = y + d; break;
                case 2: nx = x - d; break;
                default: ny = y - d; break;
            }
            canvas.drawLine(x, y, nx, ny, barPaint);
            x = nx;
            y = ny;
            left -= d;
        }
    }
}
