/*
 * Alpha animation that fades one view in or out and keeps the final alpha after it ends. start
 * ignores requests that would not change whether the view is shown, so a fade-in needs a
 * non-visible view and a fade-out needs a visible one. With equal from and to alpha, one of the
 * two checks always returns, so nothing runs. A fade to zero alpha finishes by setting the view
 * GONE, and an optional end listener is called once and then dropped.
 */
package com.privaria.camera.animation;

import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class FadeAnimation extends AlphaAnimation implements AlphaAnimation.AnimationListener {
    private final String TAG = "Vpai_FadeAnimation";
    private float mFromAlpha, mToAlpha;
    private View mView;
    private boolean bAnimating;
    private onAnimationEnd mAnimationEndListener;
    public FadeAnimation(float from, float to, int dur){
        this(from, to);
        setDuration(dur);
    }
    public FadeAnimation(float from, float to){
        super(from, to);
        mFromAlpha = from;
        mToAlpha = to;
        bAnimating = false;
        setFillAfter(true);
        setAnimationListener(this);
    }
    public void start(View view){
        mView = view;
        if(mView == null)
            return;
        Log.d(TAG, "FadeAnimation >> " + mFromAlpha + ", " + mToAlpha + ", visibe: " + mView.getVisibility());
        if(mFromAlpha <= mToAlpha && mView.getVisibility() == View.VISIBLE){
            Log.d(TAG, "FadeAnimation return as View.VISIBLE");
            return;
        }
        if(mFromAlpha >= mToAlpha && mView.getVisibility() != View.VISIBLE){
            Log.d(TAG, "FadeAnimation return as View.INVISIBLE");
            return;
        }
        // A view still running any unfinished animation, this one or another, is left alone rather
        // than interrupted.
        if(mView.getAnimation() != null){
            Log.d(TAG, "FadeAnimation >> status: "+mView.getAnimation().hasStarted() + ", "+mView.getAnimation().hasEnded());
            if(!mView.getAnimation().hasEnded())
                return;
        }
        mView.clearAnimation();
        // Made visible before starting so that a fade-in from a hidden view can be seen; a
        // fade-out reaches here only for a view that is already visible.
        mView.setVisibility(View.VISIBLE);
        bAnimating = true;
        mView.startAnimation(this);
    }
    @Override
    public void onAnimationStart(Animation animation) {
        Log.d(TAG, "FadeAnimation " + " onAnimationStart >> " + mFromAlpha + ", " + mToAlpha + ", visibe: " + mView.getVisibility()+", mView:"+mView);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        Log.d(TAG, "FadeAnimation " + " onAnimationEnd >> " + mFromAlpha + ", " + mToAlpha + ", visibe: " + mView.getVisibility()+", mView:"+mView);
        if(mToAlpha == 0 && mView != null){
            // The animation is cleared so the filled-after zero alpha no longer applies, and GONE
            // takes over hiding the view.
            mView.clearAnimation();
            mView.setVisibility(View.GONE);
        }
        if(mAnimationEndListener != null){
            mAnimationEndListener.onAnimationEnd();
            // Cleared after the call, so each listener hears only one end.
            mAnimationEndListener = null;
        }
        bAnimating = false;
    }
    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    public boolean bAnimating(){
        return bAnimating;
    }
    public void setAnimationEndListener(onAnimationEnd mAnimationEndListener) {
        this.mAnimationEndListener = mAnimationEndListener;
    }

    public interface onAnimationEnd{
        void onAnimationEnd();
    }
}
