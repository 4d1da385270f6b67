/*
 * Draws a horizontal audio track with a draggable left handle and a playback marker, and turns the
 * handle's pixel position into a start time for a listener. Handle, line and marker sizes are set
 * in onDraw on the first frame with a nonzero size. Until that frame, setTimeLength and
 * setProgressTime leave the geometry unchanged, so the view must be drawn before the duration is
 * given. The view is its own touch listener: moves shift mBarLeft within limits computed by
 * setTimeLength, and each change is reported through OnTimeChangeListener in the unit of mTime.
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

public class ClipAudioBar extends View implements View.OnTouchListener {
    private static final String TAG = "CarSvc_ClipBarView";

    /**
     * Longest and shortest selectable span, in the unit of mTime. setTimeLength scales both to
     * pixels and caps each at the track width, so a maximum longer than the audio lets the
     * selection cover the whole track.
     */
    private static final long MAX_INTERVAL_TIME = 1000000000L;
    private static final long MIN_INTERVAL_TIME = 10000L;

    /**
     * Handle width, line thickness and marker width in dp; onDraw converts them to pixels.
     */
    private static final int HORIZONTALWIDTH_WIDTH = 10; //横向
    private static final int VERTICALWIDTH_WIDTH = 2;//竖向
    private static final int PROGRESS_WIDTH = 2;//进度

    /**
     * Pixel sizes from the dp constants. They stay 0 until the first onDraw with a nonzero size,
     * and several methods read a zero here as not laid out yet.
     */
    private int mHorizontalWidth = 0;
    private int mVerticalWidth = 0;
    private int mProgressWidth = 0;
    /**
     * Pixel x of the progress marker's left edge.
     */
    private int mProgressPostion = 0;

    private OnTimeChangeListener mOnTimeChangeListener;
    private Paint mPaint;
    /**
     * Pixel x of the inner edges of the handles; the selected track runs from mBarLeft to
     * mBarRight. Both being 0 tells onDraw that no layout has happened yet.
     */
    private int mBarLeft = 0;
    private int mBarRight = 0;
    /**
     * Which handle the current gesture grabbed; cleared on ACTION_UP.
     */
    private boolean mDownLeft = false;
    private boolean mDownRight = false;
    /**
     * Total audio length; 0 means unknown, and drags are ignored while it is 0.
     */
    private long mTime = 0;
    private int mMaxLength = 0;
    private int mMinLength = 0;
    /**
     * Previous touch x, so each move shifts a handle by the delta since the last event instead of
     * jumping to the finger.
     */
    private int mLastX;

    public ClipAudioBar(Context context) {
        super(context);
        initView();
    }

    public ClipAudioBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ClipAudioBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public void setOnTimeChangeListener(OnTimeChangeListener onTimeChangeListener) {
        this.mOnTimeChangeListener = onTimeChangeListener;
    }

    /**
     * Stores the length and, once the view has been drawn, scales the interval limits to pixels
     * and resets the selection to start at the left end with the maximum span. Example: width 1000
     * px, handle 30 px, time 60000 gives a 940 px track. The minimum is 940*10000/60000 = 156 px,
     * and the maximum overflows 940 and is capped. The selection then runs 30..970 and the
     * listener gets (0, 60000).
     */
    public void setTimeLength(long time) {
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
     * Maps a time onto the marker's left edge, subtracting the marker width so that time == mTime
     * puts its right edge at the track end. Example: width 1000, handle 30, marker 6, time 30000
     * of 60000 gives 934*0.5 + 30 = 497. Before the first draw the position is kept, but a redraw
     * is still requested.
     */
    public void setProgressTime(long time) {
        if (mHorizontalWidth != 0 && mVerticalWidth != 0) {
            int barwidth;
            barwidth = getWidth() - 2 * mHorizontalWidth - mProgressWidth;
            mProgressPostion = (int) (barwidth * time * 1.0f / mTime) + mHorizontalWidth;
        }
        invalidate();
    }

    /**
     * Converts the dp value to pixels, rounding to nearest by adding 0.5 before truncating; at
     * density 3, 10 dp gives 30.5, which becomes 30.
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
        // Runs on the first drawn frame; later frames skip it because the sizes are then nonzero.
        if (mHorizontalWidth == 0 && mVerticalWidth == 0) {
            mHorizontalWidth = dip2px(getContext(), HORIZONTALWIDTH_WIDTH);
            mVerticalWidth = dip2px(getContext(), VERTICALWIDTH_WIDTH);
            mProgressWidth = dip2px(getContext(), PROGRESS_WIDTH);
        }
        // Before setTimeLength places the handles, the whole track is shown selected.
        if (mBarLeft == 0 && mBarRight == 0) {
            mBarLeft = mHorizontalWidth;
            mBarRight = width - mHorizontalWidth;
        }
        // The left handle is a full-height block just left of mBarLeft. The centre line runs from
        // x 0 to the width minus one handle, centred vertically with thickness mVerticalWidth.
        mPaint.setColor(0xff5677fc);
        //左侧块
        canvas.drawRect(new Rect(mBarLeft - mHorizontalWidth, 0, mBarLeft,
                height), mPaint);
        //中间横条
        canvas.drawRect(new Rect(0, height / 2 - mVerticalWidth / 2, width
                - mHorizontalWidth, height / 2 + mVerticalWidth / 2), mPaint);
        //进度条
        mPaint.setColor(0xffFF0000);
        // The marker spans the height minus one line thickness at top and bottom.
        canvas.drawRect(new Rect(mProgressPostion, mVerticalWidth,
                mProgressPostion + mProgressWidth, height - mVerticalWidth), mPaint);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // getAction is compared unmasked, so secondary-pointer events fall through to default and
        // are ignored.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // 如果点击在左侧栏
            if (isInLeftRect((int) event.getX(), (int) event.getY())) {
                mDownLeft = true;
            } // 否则 如果点击在右侧栏
            else if (isInRightRect((int) event.getX(), (int) event.getY())) {
                mDownRight = true;
            }
            // only the left handle can be dragged on this bar
            mDownRight = false;
            mLastX = (int) event.getX();
            Log.i(TAG, "mDownLeft = " + mDownLeft);
            Log.i(TAG, "mDownRight = " + mDownRight);
            break;
        case MotionEvent.ACTION_MOVE:
            // Moves before the duration is known are dropped, and mLastX is not updated for them.
            if (mTime != 0) {
                if (mDownLeft) {
                    // Apply the finger's delta, then clamp the left edge. It stays at least one
                    // handle width from the left and leaves room for the minimum span; with width
                    // 1000, handle 30 and min 156 it is held in 30..814.
                    mBarLeft = (int) event.getX() - mLastX + mBarLeft;
                    if (mBarLeft < mHorizontalWidth) {
                        mBarLeft = mHorizontalWidth;
                    }
                    if (mBarLeft > getWidth() - mMinLength - mHorizontalWidth) {
                        mBarLeft = getWidth() - mMinLength - mHorizontalWidth;
                    }
                    // The right edge is moved only when the span leaves [mMinLength, mMaxLength];
                    // otherwise it stays put.
                    if (mBarRight - mBarLeft > mMaxLength) {
                        mBarRight = mBarLeft + mMaxLength;
                    } else if (mBarRight - mBarLeft < mMinLength) {
                        mBarRight = mBarLeft + mMinLength;
                    }
                    callOnTimeChangeListener();
                    invalidate();
                } else if (mDownRight) {
                    // Mirror of the left-handle case: clamp the right edge to the track, then pull
                    // the left edge along to keep the span in range.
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
                // The raw finger x is recorded, not the clamped handle, so movement spent past a
                // limit is not replayed when the finger turns back.
                mLastX = (int) event.getX();
            }
            break;
        case MotionEvent.ACTION_UP:
            // Tells the listener which handle was released so it can seek playback; both flags are
            // then cleared for the next gesture.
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
        // Returning true consumes ACTION_DOWN, which is what makes the gesture's later MOVE and UP
        // events arrive here.
        return true;
    }

    /**
     * Shared by all constructors. One fill Paint is reused by onDraw with changing colours, and
     * the view listens to its own touches.
     */
    private void initView() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStyle(Paint.Style.FILL);
        this.setOnTouchListener(this);
    }

    private boolean isInLeftRect(int x, int y) {
        Rect rect = new Rect(mBarLeft - mHorizontalWidth, 0, mBarLeft,
                getHeight());
        return isInRect(rect, x, y);
    }

    /**
     * Hit area for the block just right of mBarRight, widened by isInRect.
     */
    private boolean isInRightRect(int x, int y) {
        Rect rect = new Rect(mBarRight, 0, mBarRight + mHorizontalWidth,
                getHeight());
        return isInRect(rect, x, y);
    }

    /**
     * Inclusive test against the rectangle grown by one handle width on every side, giving a touch
     * margin. With handle 30 and mBarLeft 30, the left handle accepts x from -30 to 60.
     */
    private boolean isInRect(Rect rect, int x, int y) {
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
        // Inverse of the scaling in setTimeLength: pixel offset from the track start, divided by
        // the track width, times mTime, truncated. Example: width 1000, handle 30, mTime 60000,
        // mBarLeft 130 gives 60000*100/940 = 6382.9, reported as 6382.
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
         * Called after every handle move with the new times, in the unit of mTime.
         */
        public void onTimeChange(long start, long end);
        /**
         * Called on ACTION_UP when the gesture began on that handle.
         */
        public void onBarLeftUp();
        public void onBarRightUp();
    }
}
