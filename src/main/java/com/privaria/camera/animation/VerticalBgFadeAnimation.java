/*
 * Animates a view's background between a solid color and transparency through a top-to-bottom
 * gradient, driving a progress value from 0 to 100. Each update rebuilds the two gradient stops
 * from the color's alpha and the progress, and the top and bottom stops fade at different points.
 * start(boolean) acts only when the direction changes. It mirrors the current progress so that a
 * reversed fade resumes from where the previous one stopped, and it cuts the duration to match.
 */
package com.privaria.camera.animation;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.View;

public class VerticalBgFadeAnimation extends ValueAnimator implements ValueAnimator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {
    private final String TAG = "Vpai_VerticalBgFadeAnimation";
    /**
     * Full-range duration in milliseconds; a restart runs only the share of it that is left.
     */
    private long mDurtion = 500;
    private View mView;
    private int mBgColor;
    private boolean mIsFadeout;
    private boolean mIsAnimate;
    /**
     * Percent of the range by which the bottom stop's fade is offset from the top stop's.
     */
    private int mFadeBottomRatio = 80;
    private int mCurrentValue;
    private int[] mValue = {0, 100};
    public VerticalBgFadeAnimation(View view, int color){
        mView = view;
        super.setIntValues(mValue[0], mValue[1]);
        // Progress starts at the end of the range with mIsFadeout false, so start(false) on a new
        // instance returns at once and the first fade is start(true), which runs from 0.
        mCurrentValue = mValue[1];
        mBgColor = color;
        addListener(this);
        addUpdateListener(this);
    }
    @Override
    public ValueAnimator setDuration(long duration) {
        mDurtion = duration;
        return super.setDuration(duration);
    }

    public void start(boolean isFadeout){
        if(mIsFadeout == isFadeout){
            return;
        }
        Log.d(TAG, "BgFadeAnimation >> animate: "+mIsAnimate+", fadeout: " + mIsFadeout + " >> " + isFadeout + ", " + Integer.toHexString(mBgColor));
        cancel();
        // Maps progress into the new direction: a fade stopped at 30 resumes the other way at 100
        // - 0 - 30 = 70.
        mCurrentValue = mValue[1] - mValue[0] - mCurrentValue;
        mIsFadeout = isFadeout;
        mView.setVisibility(View.VISIBLE);
        super.setIntValues(mCurrentValue, mValue[1]);
        int s = mCurrentValue;
        int e = mValue[1];
        // Remaining share of the full duration; for example, from 70 with the default 500 ms it is
        // 500*(100-70)/100 = 150 ms.
        int d = (int) Math.abs((mDurtion * (mValue[1] - mCurrentValue)/(mValue[1] - mValue[0])));
        Log.d(TAG, "BgFadeAnimation >> start: " + s + " >> " + e+", d: "+d);
        // Calls the base setter so that the scaled value does not replace mDurtion.
        super.setDuration(d);
        start();
    }
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        int currentValue = (int) animation.getAnimatedValue();
        mCurrentValue = currentValue;
        int[] co=new int[]{mBgColor, mBgColor};
        GradientDrawable gd =new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, co);
        if(mIsFadeout){
            // The top stop's alpha falls linearly from the color's own alpha, taken from bits 24
            // to 31, at progress 0 to zero at 100.
            co[0] = Color.argb(Math.min(0xff, ((mBgColor>>24) & 0xff)*(mValue[1] - currentValue)/(mValue[1] - mValue[0]))
                    , (mBgColor>>16) & 0xff
                    , (mBgColor>>8) & 0xff
                    , (mBgColor) & 0xff);
            // The bottom stop keeps full alpha until progress passes 80, then becomes
            // alpha*(180-v)/100, for example 90% at v=90 and 80% at v=100.
            if(currentValue > (mValue[1] - mValue[0])*mFadeBottomRatio/100) {
                int alpha = ((mBgColor>>24) & 0xff);
                co[1] = Color.argb(Math.min(0xff, alpha*((mValue[1] - mValue[0])*(mFadeBottomRatio + 100)/100 - currentValue)/(mValue[1] - mValue[0]))
                        , (mBgColor >> 16) & 0xff
                        , (mBgColor >> 8) & 0xff
                        , (mBgColor) & 0xff);
            }
        }else{
            // On fade-in the bottom stop grows from 80% of the alpha at v=0, passing 100% at v=20,
            // with Math.min capping it at 0xff; above 25 the plain color is used.
            if(currentValue <= (mValue[1] - mValue[0])/4) {
                int alpha = ((mBgColor>>24) & 0xff);
                co[1] = Color.argb(Math.min(0xff, alpha * ((mValue[1] - mValue[0])*mFadeBottomRatio/100 + currentValue) / (mValue[1] - mValue[0]))
                        , (mBgColor >> 16) & 0xff
                        , (mBgColor >> 8) & 0xff
                        , (mBgColor) & 0xff);
            }
            int alpha = ((mBgColor>>24) & 0xff);
            co[0]=Color.argb(Math.min(0xff, alpha*currentValue/(mValue[1] - mValue[0]))
                    , (mBgColor>>16) & 0xff
                    , (mBgColor >> 8) & 0xff
                    , (mBgColor) & 0xff);
        }
        mView.setBackground(gd);
    }

    @Override
    public void onAnimationStart(Animator animation) {
        Log.d(TAG, "BgFadeAnimation  onAnimationStart >> " + mIsFadeout + ", " + mBgColor + ", mView:"+mView);
        mIsAnimate = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        Log.d(TAG, "BgFadeAnimation  onAnimationEnd >> " + mIsFadeout + ", " + mBgColor + ", mView:"+mView);
        mIsAnimate = false;
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }
}
