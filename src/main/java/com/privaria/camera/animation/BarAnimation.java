/*
 * Shows and hides one view with a pair of view animations loaded from resources, and tracks which
 * direction is running so that repeated calls do not restart it. The in animation's start makes
 * the view visible. The out animation's end hides it unless cancel ran first. Each end forwards to
 * the one optional end listener set by the latest start call. Callers either toggle, which picks a
 * direction from the current state, or force a direction with startIn and startOut.
 */
package com.privaria.camera.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class BarAnimation {
    private Animation mAnimationIn;
    private Animation mAnimationOut;
    private View mView;

    /**
     * Set both here and in the start listeners, so a direction counts as running from the moment
     * startAnimation is called, before the animation's own start callback fires.
     */
    private boolean mInAnimating;
    private boolean mOutAnimating;
    /**
     * Set by cancel so that a pending out-animation end leaves the view visible; each animation
     * start clears it again.
     */
    private boolean mCanceled;
    private FadeAnimation.onAnimationEnd mAnimationEndListener;
    public BarAnimation(View view, int resIdIn, int resIdOut){
        mView = view;
        mAnimationIn = AnimationUtils.loadAnimation(view.getContext(), resIdIn);
        mAnimationOut = AnimationUtils.loadAnimation(view.getContext(), resIdOut);
        mAnimationIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mCanceled = false;
                mInAnimating = true;
                mView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mInAnimating = false;
                if(mAnimationEndListener != null)
                    mAnimationEndListener.onAnimationEnd();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mAnimationOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mCanceled = false;
                mOutAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(!mCanceled)
                    mView.setVisibility(View.INVISIBLE);
                mOutAnimating = false;
                if(mAnimationEndListener != null)
                    mAnimationEndListener.onAnimationEnd();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public boolean bAnimating(){
        return mInAnimating||mOutAnimating;
    }

    // return current view is invisible
    public boolean startToggle(FadeAnimation.onAnimationEnd mAnimationEndListener){
        // While an animation runs, nothing is restarted and the result reports its direction: true
        // during a fade-in, false during a fade-out. Otherwise a visible view starts fading out
        // and false is returned, and a hidden view starts fading in and true is returned.
        boolean bInvisible = true;
        if(bAnimating())
            bInvisible = mInAnimating;
        else if(mView.getVisibility() == View.VISIBLE){
            setAnimationEndListener(mAnimationEndListener);
            mOutAnimating = true;
            bInvisible = false;
            mView.startAnimation(mAnimationOut);
        }else{
            setAnimationEndListener(mAnimationEndListener);
            mInAnimating = true;
            bInvisible = true;
            mView.startAnimation(mAnimationIn);
        }
        return bInvisible;
    }
    public boolean startToggle(){
        return startToggle(null);
    }
    public void startIn(FadeAnimation.onAnimationEnd mAnimationEndListener){
        if(!mInAnimating) {
            // Any running animation is cleared before visibility is checked, and the in animation
            // only starts on a view that is not VISIBLE.
            mView.clearAnimation();
            if (mView.getVisibility() != View.VISIBLE) {
                setAnimationEndListener(mAnimationEndListener);
                mInAnimating = true;
                mView.startAnimation(mAnimationIn);
            }
        }
    }
    public void startIn(){
        startIn(null);
    }
    public void startOut(FadeAnimation.onAnimationEnd mAnimationEndListener){
        if(!mOutAnimating) {
            mView.clearAnimation();
            // Clearing stops any fade-in, so its running flag is dropped here; the fade-out only
            // starts on a view that is currently VISIBLE.
            mInAnimating = false;
            if (mView.getVisibility() == View.VISIBLE) {
                setAnimationEndListener(mAnimationEndListener);
                mOutAnimating = true;
                mView.startAnimation(mAnimationOut);
            }
        }
    }
    public void startOut(){
        startOut(null);
    }
    public void cancel(){
        // Stops whatever is running and marks the stop as a cancel, so the out animation's end
        // handler does not switch the view to INVISIBLE.
        mCanceled = true;
        mView.clearAnimation();
        mInAnimating = false;
    }

    public void setAnimationEndListener(FadeAnimation.onAnimationEnd l){
        mAnimationEndListener = l;
    }
    public interface onAnimationEnd{
        void onAnimationEnd();
    }
}
