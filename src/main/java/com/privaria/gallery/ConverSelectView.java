/*
 * Draws a thin blue vertical bar that the user can tap or drag sideways across the view, and
 * reports the bar's position as a percentage from 0 to 100. The view is its own touch listener.
 * Touch events move mProgressPostion, clamp it to the track, notify an OnConverSelectListener and
 * call invalidate so onDraw repaints the bar at the new x. A press calls onProgressDown, drags
 * call onProgress, and a release calls onProgressUp only when a press was recorded.
 */
package com.privaria.gallery;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ConverSelectView extends View implements View.OnTouchListener {

    private static final int PROGRESS_MAX = 100;
    /**
     * The bar width in dp. It is converted to pixels lazily in onDraw, because the display density
     * is read through the view's context.
     */
    private static final int PROGRESS_WIDTH = 2;

    private OnConverSelectListener mOnConverSelectListener;

    private Paint mPaint;
    /**
     * Stays 0 until the first onDraw with a non-zero size. Before that, the hit rectangle and the
     * clamping treat the bar as zero pixels wide.
     */
    private int mProgressWidth = 0;
    /**
     * The left edge of the bar in pixels. After any touch it is clamped to the range 0 to
     * getWidth() - mProgressWidth.
     */
    private int mProgressPostion = 0;
    private boolean mProgressDown = false;
    /**
     * The x of the previous touch event, so ACTION_MOVE can shift the bar by the finger's delta
     * rather than jumping to the finger.
     */
    private int mLastX;

    public ConverSelectView(Context context) {
        super(context);
        initView();
    }

    public ConverSelectView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ConverSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public void setOnConverSelectListener(OnConverSelectListener onConverSelectListener) {
        this.mOnConverSelectListener = onConverSelectListener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        if (width != 0 && height != 0) {
            if (mProgressWidth == 0) {
                mProgressWidth = dip2px(PROGRESS_WIDTH);
            }
            // Fills the bar over the full height, starting at mProgressPostion.
            canvas.drawRect(new Rect(mProgressPostion, 0, mProgressPostion + mProgressWidth, height), mPaint);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A press on or near the bar only grabs it. The bar does not move and onProgress
                // is not sent until the finger drags.
                if (isInRect(new Rect(mProgressPostion, 0, mProgressPostion + mProgressWidth, getHeight()), (int) event.getX(), (int) event.getY())) {
                    mProgressDown = true;
                    if (null != mOnConverSelectListener) {
                        mOnConverSelectListener.onProgressDown();
                    }
                } else {
                    // A press elsewhere jumps the bar's left edge to the finger. For example, with
                    // a width of 1000 px and a bar of 4 px, the track ends at 996, so a press at
                    // x=1200 is clamped to 996.
                    mProgressPostion = (int) event.getX();
                    if (mProgressPostion < 0) {
                        mProgressPostion = 0;
                    }
                    if (mProgressPostion > (getWidth() - mProgressWidth)) {
                        mProgressPostion = getWidth() - mProgressWidth;
                    }
                    mProgressDown = true;
                    if (null != mOnConverSelectListener) {
                        mOnConverSelectListener.onProgressDown();
                        // The percentage is the bar's offset over the track length. For example,
                        // an offset of 498 on a 996 px track gives 498*100/996 = 50, and an offset
                        // of 996 gives 100.
                        int progress = (int) (mProgressPostion * 1.0f * 100 / (getWidth() - mProgressWidth));
                        mOnConverSelectListener.onProgress(progress);
                    }
                    this.invalidate();
                }
                mLastX = (int) event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (mProgressDown) {
                    // Moves the bar by the relative motion since the last event. Clamping below
                    // keeps the bar inside the view even when the finger leaves it.
                    int dx = (int) event.getX() - mLastX;
                    mProgressPostion = dx + mProgressPostion;
                    if (mProgressPostion < 0) {
                        mProgressPostion = 0;
                    }
                    if (mProgressPostion > (getWidth() - mProgressWidth)) {
                        mProgressPostion = getWidth() - mProgressWidth;
                    }
                    if (null != mOnConverSelectListener) {
                        int progress = (int) (mProgressPostion * 1.0f * 100 / (getWidth() - mProgressWidth));
                        mOnConverSelectListener.onProgress(progress);
                    }
                    this.invalidate();
                }
                mLastX = (int) event.getX();
                break;

            case MotionEvent.ACTION_UP:
                // Only a release that follows a recorded press reports onProgressUp. The flag is
                // then cleared so later moves are ignored.
                if (mProgressDown && null != mOnConverSelectListener) {
                    mOnConverSelectListener.onProgressUp();
                }
                mProgressDown = false;
                break;
        }

        // Always consumes the event, so this view keeps receiving the move and up events of the
        // gesture.
        return true;
    }

    private void initView() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(Color.BLUE);

        this.setOnTouchListener(this);
    }

    private boolean isInRect(Rect rect, int x, int y) {
        // The hit test widens the rectangle by 10 dp on every side. At a density of 2 that is 20
        // px, which makes a 4 px bar easy to grab.
        return (x >= rect.left - dip2px(10) && x <= rect.right + dip2px(10) && y >= rect.top - dip2px(10) && y <= rect.bottom + dip2px(10));
    }

    private int dip2px(float dpValue) {
        final float scale = getContext().getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel. For example, 2 dp at a density of 2.0 gives (int)(4 + 0.5)
        // = 4 px.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * The callbacks are made in order: onProgressDown on press, onProgress with 0 to 100 on a jump
     * or drag, and onProgressUp on release.
     */
    interface OnConverSelectListener {
        void onProgressDown();

        void onProgress(int progress);

        void onProgressUp();
    }
}
