/*
 * A percentage progress panel that inflates a progress bar and message text into itself and
 * animates its own appearance and disappearance. showPopupWindow grows and fades it in,
 * hidePopupWindow shrinks and fades it out, and hideWindow only fades it before hiding. All three
 * share the mDoingPopup flag: each refuses to start while it is set and sets it itself. The flag
 * is cleared only in an animation's end callback or by setUnVisibility. Show and hide take an
 * optional MyAnimationListener that is called once their animation ends.
 */
package com.privaria.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qantik.astro.R;

public class DownloadProgressView extends RelativeLayout{
    private final static String TAG = "Vpai_DownloadProgressView";
	
	private Context mContext;
    private ProgressBar mProgressBar = null;
    private TextView mTextView;
    
    /**
     * Origin and target points for a translation: initStranslateAnimation sets the target and
     * zeroes the origin, and hideWindow overwrites the origin with the view's screen position.
     */
    private float mFromX;
    private float mFromY;
    private float mToX;
    private float mToY;
    
    /**
     * True from the moment a show or hide animation starts until its end callback runs; while
     * true, every show, hide and hideWindow call does nothing.
     */
    private boolean mDoingPopup = false;
    
    /**
     * Replaced with a new set on every hidePopupWindow call, so it always holds the most recent
     * hide animation.
     */
    AnimationSet mHideAnimationSet = new AnimationSet(true);
    /**
     * Constructor for creating the view from code; it inflates the layout like the others.
     */
    public DownloadProgressView(Context context) {
		super(context);		
		initView(context);
	}
	
	public DownloadProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	
	public DownloadProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	/**
	 * Shared by all three constructors: inflates the layout as children of this view, then starts
	 * from an empty bar and a blank label.
	 */
	private void initView(Context context) {
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.downloadprogressview, this);
		
		mTextView = (TextView) findViewById(R.id.id_progress_msg);		
		mProgressBar = (ProgressBar) findViewById(R.id.progress);
		// A maximum of 100 lets setProgress take a percentage directly; for example, 42 fills
		// 42/100 of the bar and shows "42 %".
		mProgressBar.setMax(100);
		mProgressBar.setProgress(0);
		mTextView.setText("");
	}
	/**
	 * Records the target point and resets the origin to (0,0); hidePopupWindow later shifts this
	 * target on each call, so the shifts add up until this method is called again.
	 */
	public void initStranslateAnimation(float toX, float toY) {
		Log.d(TAG, "initStranslateAnimation() toX="+toX+",toY="+toY);
		mToX = toX;
		mToY = toY;
		mFromX = 0;
		mFromY = 0;
	}
	/**
	 * Callback passed to the show and hide methods, run after their animation finishes and the
	 * flag is cleared.
	 */
	public interface MyAnimationListener
	{
		void onAnimationEnd();
	}
	/**
	 * The text shows the value exactly as passed, while the bar takes the same value against its
	 * maximum of 100.
	 */
	public void setProgress(int progress) {
		mProgressBar.setProgress(progress);
		mTextView.setText(progress+" %");
	}
	public int getProgress() {
		return mProgressBar.getProgress();
	}
	/**
	 * Runs only when the view is not visible and no animation is active, and returns false in both
	 * branches. Callers therefore cannot tell from the result whether the popup started. Only the
	 * bar is reset to 0; the label keeps its last text.
	 */
	public boolean showPopupWindow(final MyAnimationListener   listener) {
		if (this.getVisibility()!=View.VISIBLE && mDoingPopup == false) {
			mDoingPopup = true;
			mProgressBar.setProgress(0);					
			// The four-argument ScaleAnimation scales from the top-left corner, so the panel grows
			// from 10% to full size out of that corner.
			ScaleAnimation sanimation = new ScaleAnimation(0.1f, 1.0f, 0.1f,
					1.0f);
	        AlphaAnimation aAnimation = new AlphaAnimation(0.1f, 1.0f);  
	        // The set shares one interpolator, and setDuration on the set gives both the scale and
	        // the fade the same 500 ms.
	        AnimationSet set = new AnimationSet(true); 
	        set.addAnimation(sanimation); 
		    set.addAnimation(aAnimation);
			set.setDuration(500);
			set.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
	
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
	
				@Override
				public void onAnimationEnd(Animation animation) {
					// The flag is cleared before the listener runs, so the listener can start a
					// hide straight away.
					mDoingPopup = false;
					clearAnimation();
					if (listener!=null)
						listener.onAnimationEnd();
				}
			});
			this.startAnimation(set);
			// Visibility is switched on immediately, so the animation plays on a visible view
			// rather than waiting for it to end.
			this.setVisibility(View.VISIBLE);
			this.setFocusable(true);
			Log.d(TAG, "showPopupWindow()");
    		return false;	
		} else {
			return false;
		}		
	}
	
	/**
	 * Returns true only when the hide animation was actually started; it returns false when the
	 * view is already hidden or another animation is running.
	 */
	public boolean hidePopupWindow(final MyAnimationListener  listener) {
		if (this.getVisibility() == View.VISIBLE && mDoingPopup == false) {
			mDoingPopup = true;
			int[] location = new int[2];
			getLocationOnScreen(location);
			// Moves the target left by half of (screen x + width), using integer division. For
			// example, x=100 and width=200 subtract 150 from mToX.
			mToX -= (location[0]+this.getWidth())/2;
			mToY -= (location[1]+this.getHeight())/2;
			Log.d(TAG, "initStranslateAnimation() toX="+mToX+",toY="+mToY
					+ ",mFromX=" + mFromX + ",mFromY=" + mFromY);
			

			ScaleAnimation sanimation = new ScaleAnimation(1.0f, 0.1f, 1.0f,
					0.1f);
	        AlphaAnimation aAnimation = new AlphaAnimation(1.0f, 0.0f);  
	        // A fresh set is created before the two new animations are added.
	        mHideAnimationSet = new AnimationSet(true);
	        mHideAnimationSet.addAnimation(sanimation); 
	        mHideAnimationSet.addAnimation(aAnimation);
	        mHideAnimationSet.setDuration(500);
	        mHideAnimationSet.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
	
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
	
				@Override
				public void onAnimationEnd(Animation animation) {
					mDoingPopup = false;
					// GONE is set only at the end, so the view stays laid out while it shrinks and
					// fades.
					setVisibility(View.GONE);
					clearAnimation();
					if (listener!=null)
						listener.onAnimationEnd();
				}
			});
			this.startAnimation(mHideAnimationSet);
			Log.d(TAG, "hidePopupWindow()");
			return true;	
		} else {
			return false;
		}		
	}
	/**
	 * Hides at once with no animation and clears the flag, which unblocks later show and hide
	 * calls.
	 */
	public void setUnVisibility() {
		setVisibility(View.GONE);
		mDoingPopup = false;
	}
	/**
	 * A fade-only hide to 10% opacity with no listener; it also records the view's current screen
	 * position into the origin fields.
	 */
	public void hideWindow() {
		if (this.getVisibility() == View.VISIBLE && mDoingPopup == false) {
			Log.d(TAG, "hideWindow()");
			mDoingPopup = true;
			int[] location = new int[2];
			getLocationOnScreen(location);
			mFromX = location[0];
			mFromY = location[1];
			AlphaAnimation aAnimation = new AlphaAnimation(1.0f, 0.1f);  
	        AnimationSet set = new AnimationSet(true); 
	        set.addAnimation(aAnimation);
	        set.setDuration(500);
	        set.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
	
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
	
				@Override
				public void onAnimationEnd(Animation animation) {
					mDoingPopup = false;
					setVisibility(View.GONE);
				}
			});
			this.startAnimation(set);			
		}		
	}
	/**
	 * Toggles on the current visibility, passing no listener; if an animation is running, the
	 * chosen method returns without doing anything.
	 */
	public void switchShow() {
		if(getVisibility() == View.VISIBLE){
			hidePopupWindow(null);
		}
		else
		{
			showPopupWindow(null);
		}

	}

}
