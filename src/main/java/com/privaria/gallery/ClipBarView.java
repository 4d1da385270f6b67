/*
 * Draws a selection frame over a horizontal track with two draggable handles, a progress marker
 * and translucent shading outside the frame, and reports the frame as start and end times. Pixel
 * sizes are computed on the first drawn frame, so setTimeLength only takes effect after the view
 * has been drawn. setMaxIntervalTime must come before setTimeLength to change the span limit. Each
 * gesture moves one handle, clamps it to the track, and drags the other handle along to keep the
 * span between the limits, calling the listener after every move and on release.
 */
package com.privaria.gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class ClipBarView extends View implements View.OnTouchListener {
    private static final String TAG = "ClipBarView";

    /**
     * Span limits in the unit of mTime. The maximum is an instance field because
     * setMaxIntervalTime changes it; a change takes effect at the next setTimeLength.
     */
    private long MAX_INTERVAL_TIME = 10000;
    private static final long MIN_INTERVAL_TIME = 3000;

    private static final int HORIZONTALWIDTH_WIDTH = 10; //横向
    private static final int VERTICALWIDTH_WIDTH = 2;//竖向
    private static final int PROGRESS_WIDTH = 2;//进度

    /**
     * Pixel sizes; they stay 0 until the first draw with a nonzero size, and other methods read
     * that as not laid out yet.
     */
    private int mHorizontalWidth = 0;
    private int mVerticalWidth = 0;
    private int mProgressWidth = 0;
    private int mProgressPostion = 0;

    private OnTimeChangeListener mOnTimeChangeListener;
    private Paint mPaint;
    /**
     * Inner edges of the handles in pixels; the frame encloses mBarLeft..mBarRight. Both being 0
     * makes onDraw select the full track.
     */
    private int mBarLeft = 0;
    private int mBarRight = 0;
    private boolean mDownLeft = false;
    private boolean mDownRight = false;
    /**
     * Total length; drags are ignored while it is 0.
     */
    private long mTime = 0;
    private int mMaxLength = 0;
    private int mMinLength = 0;
    /**
     * Previous touch x, used to move handles by the delta between events.
     */
    private int mLastX;

    public ClipBarView(Context context) {
        super(context);
        initView();
    }

    public ClipBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ClipBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     *   <b>description：</b>设置监听
     */
    public void setOnTimeChangeListener(OnTimeChangeListener onTimeChangeListener) {
        this.mOnTimeChangeListener = onTimeChangeListener;
    }

    /**
     *   <b>description：</b>设置最长时间
     */
    public void setMaxIntervalTime(long time) {
        // Only stored; nothing is recalculated until setTimeLength runs.
        MAX_INTERVAL_TIME = time;
    }

    /**
     *   <b>description：</b>设置时间长度
     */
    public void setTimeLength(long time) {
        // Has effect only after the first draw. Example: width 1000, handle 30, time 60000 gives a
        // 940 px track. The maximum is 940*10000/60000 = 156 px and the minimum is 940*3000/60000
        // = 47 px. The frame is reset to 30..186 and the listener gets (0, 9957). If the audio is
        // shorter than an interval, that limit is capped at the whole track.
        this.mTime = time;
        if (mHorizontalWidth != 0 && mVerticalWidth != 0) {
            int showTime = getWidth() - 2 * mHorizontalWidth;
            mMaxLength = (int) (showTime * MAX_INTERVAL_TIME * 1.0f / this.mTime);
            mMinLength = (int) (showTime * MIN_INTERVAL_TIME * 1.0f / this.mTime);
            if (mMaxLength > showTime) {
                mMaxLength = showTime;
            }
            if (mMinLength > showTime) {
                mMinLength = showTime;
            }
            mBarLeft = mHorizontalWidth;
            mBarRight = mBarLeft + mMaxLength;
            callOnTimeChangeListener();
            invalidate();
        }
    }

    /**
     *   <b>description：</b>设置进度时间点
     */
    public void setProgressTime(long time) {
        // Places the marker's left edge, subtracting the marker width so that time == mTime puts
        // its right edge at the track end; before the first draw the position is kept.
        if (mHorizontalWidth != 0 && mVerticalWidth != 0) {
            int barwidth;
            barwidth = getWidth() - 2 * mHorizontalWidth - mProgressWidth;
            mProgressPostion = (int) (barwidth * time * 1.0f / mTime) + mHorizontalWidth;
        }
        invalidate();
    }

    /**
     * Converts dp to pixels rounded to nearest: at density 2, 10 dp becomes 20.
     */
    private int dip2px(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue * scale + 0.5f);
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width == 0 || height == 0) {
            return;
        }
        // The first drawn frame converts the dp sizes; later frames skip this.
        if (mHorizontalWidth == 0 && mVerticalWidth == 0) {
            mHorizontalWidth = dip2px(getContext(), HORIZONTALWIDTH_WIDTH);
            mVerticalWidth = dip2px(getContext(), VERTICALWIDTH_WIDTH);
            mProgressWidth = dip2px(getContext(), PROGRESS_WIDTH);
        }
        // The full track is selected until setTimeLength positions the handles.
        if (mBarLeft == 0 && mBarRight == 0) {
            mBarLeft = mHorizontalWidth;
            mBarRight = width - mHorizontalWidth;
        }

        // The frame is four rectangles (left handle, top edge, right handle, bottom edge), with
        // both edges spanning the outer sides of the handles.
        mPaint.setColor(0xffFFE400);
        canvas.drawRect(new Rect(mBarLeft - mHorizontalWidth, 0, mBarLeft,
                height), mPaint);
        canvas.drawRect(new Rect(mBarLeft - mHorizontalWidth, 0, mBarRight
                + mHorizontalWidth, mVerticalWidth), mPaint);
        canvas.drawRect(new Rect(mBarRight, 0, mBarRight + mHorizontalWidth,
                height), mPaint);
        canvas.drawRect(new Rect(mBarLeft - mHorizontalWidth, height
                - mVerticalWidth, mBarRight + mHorizontalWidth, height),
                mPaint);
        // The marker is inset by the edge thickness so it sits between the top and bottom edges.
        mPaint.setColor(0xFF0000FF);
        //进度条
        canvas.drawRect(new Rect(mProgressPostion, mVerticalWidth,
                mProgressPostion + mProgressWidth, height - mVerticalWidth), mPaint);
        // Shading is drawn after the marker, so it covers the marker when playback lies outside
        // the selection. No shading is drawn on a side whose handle reaches the track end.
        if (mBarLeft > mHorizontalWidth) {
            mPaint.setColor(0x9f000000);
            canvas.drawRect(new Rect(0, 0, mBarLeft - mHorizontalWidth, height), mPaint);
        }
        if (mBarRight < width - mHorizontalWidth) {
            mPaint.setColor(0x9f000000);
            canvas.drawRect(new Rect(mBarRight + mHorizontalWidth, 0, width, height), mPaint);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // getAction is compared unmasked, so secondary-pointer events fall through to default.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // 如果点击在左侧栏
            if (isInLeftRect((int) event.getX(), (int) event.getY())) {
                mDownLeft = true;
            } // 否则 如果点击在右侧栏
            else if (isInRightRect((int) event.getX(), (int) event.getY())) {
                mDownRight = true;
            }
            mLastX = (int) event.getX();
            Log.i(TAG, "mDownLeft = " + mDownLeft);
            Log.i(TAG, "mDownRight = " + mDownRight);
            break;
        case MotionEvent.ACTION_MOVE:
            // Moves before the duration is known are dropped without updating mLastX.
            if (mTime != 0) {
                if (mDownLeft) {
                    // The left edge is held in [handle, width - min - handle], e.g. 30..923 for
                    // width 1000, handle 30, min 47. The right edge is then pulled along to keep
                    // the span in range. Example: with 30..186, a +200 drag gives left 230 and
                    // span -44, below 47, so the right edge becomes 277.
                    mBarLeft = (int) event.getX() - mLastX + mBarLeft;
                    if (mBarLeft < mHorizontalWidth) {
                        mBarLeft = mHorizontalWidth;
                    }
                    if (mBarLeft > getWidth() - mMinLength - mHorizontalWidth) {
                        mBarLeft = getWidth() - mMinLength - mHorizontalWidth;
                    }
                    if (mBarRight - mBarLeft > mMaxLength) {
                        mBarRight = mBarLeft + mMaxLength;
                    } else if (mBarRight - mBarLeft < mMinLength) {
                        mBarRight = mBarLeft + mMinLength;
                    }
                    callOnTimeChangeListener();
                    invalidate();
                } else if (mDownRight) {
                    // Example: a right edge at 186 dragged +300 becomes 486, inside 77..970. The
                    // span from 30 is 456, above 156, so the left edge is pulled to 330.
                    mBarRight = (int) event.getX() - mLastX + mBarRight;
                    if (mBarRight > getWidth() - mHorizontalWidth) {
                        mBarRight = getWidth() - mHorizontalWidth;
                    }
                    if (mBarRight < mMinLength + mHorizontalWidth) {
                        mBarRight = mMinLength + mHorizontalWidth;
                    }
                    if (mBarRight - mBarLeft > mMaxLength) {
                        mBarLeft = mBarRight - mMaxLength;
                    } else if (mBarRight - mBarLeft < mMinLength) {
                        mBarLeft = mBarRight - mMinLength;
                    }
                    callOnTimeChangeListener();
                    invalidate();
                }
                // The raw finger x is kept, not the clamped edge, so movement spent past a limit
                // is not replayed.
                mLastX = (int) event.getX();
            }
            break;
        case MotionEvent.ACTION_UP:
            // Tells the listener which handle was released; both flags are then cleared for the
            // next gesture.
            if (mDownLeft) {
                if (mOnTimeChangeListener != null) {
                    mOnTimeChangeListener.onBarLeftUp();
                }
            } else if (mDownRight) {
                if (mOnTimeChangeListener != null) {
                    mOnTimeChangeListener.onBarRightUp();
                }
            }
            mDownLeft = false;
            mDownRight = false;
            break;
        default:
            break;
        }
        // Consuming ACTION_DOWN is what lets the gesture's MOVE and UP events reach this method.
        return true;
    }

    /**
     * <b>description：</b>初始化相关值
     */
    private void initView() {
        // One fill Paint is reused by onDraw with changing colours.
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        this.setOnTouchListener(this);
    }

    /**
     *   <b>description：</b>判断是否再左侧长条中
     */
    private boolean isInLeftRect(int x, int y) {
        Rect rect = new Rect(mBarLeft - mHorizontalWidth, 0, mBarLeft,
                getHeight());
        return isInRect(rect, x, y);
    }

    /**
     *   <b>description：</b>判断是否再右侧长条中
     */
    private boolean isInRightRect(int x, int y) {
        // Hit area for the right handle block, which sits just past mBarRight.
        Rect rect = new Rect(mBarRight, 0, mBarRight + mHorizontalWidth,
                getHeight());
        return isInRect(rect, x, y);
    }

    /**
     *   <b>description：</b>判断点是否在范围内
     */
    private boolean isInRect(Rect rect, int x, int y) {
        // Inclusive test against the rectangle grown by one handle width on each side; with handle
        // 30, a right handle at 186..216 accepts x from 156 to 246.
        if ((x >= rect.left - mHorizontalWidth)
                && (x <= rect.right + mHorizontalWidth)
                && (y >= rect.top - mHorizontalWidth)
                && (y <= rect.bottom + mHorizontalWidth)) {
            return true;
        }
        return false;
    }

    /**
     *   <b>description：</b>回调方法
     */
    private void callOnTimeChangeListener() {
        // Pixel offset from the track start, over the track width, times mTime, truncated.
        // Example: width 1000, handle 30, mTime 60000, right edge 186 gives 60000*156/940 =
        // 9957.4, reported as 9957.
        int showWidth = getWidth() - 2 * mHorizontalWidth;
        long starttime = (long) (mTime * (mBarLeft - mHorizontalWidth) * 1.0f / showWidth);
        long endtime = (long) (mTime * (mBarRight - mHorizontalWidth) * 1.0f / showWidth);

        if (mOnTimeChangeListener != null) {
            mOnTimeChangeListener.onTimeChange(starttime, endtime);
        }
    }

    /**
     * 监听接口
     */
    interface OnTimeChangeListener {
        /**
         * Called after every handle move with the new times in the unit of mTime.
         */
        public void onTimeChange(long start, long end);
        /**
         * Called on ACTION_UP when the gesture began on that handle.
         */
        public void onBarLeftUp();
        public void onBarRightUp();
    }
}
