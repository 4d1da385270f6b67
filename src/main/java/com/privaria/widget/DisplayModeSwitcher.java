/*
 * Shows a popup of three display-mode items; tapping one marks it as the only selected item, hides
 * the switcher and reports the matching DISPLAY_MODE_ constant to an optional listener.
 * showSwitcher makes the switcher visible and hides an optional companion view, and closePopup
 * reverses both, with mShowingPopup as the shared flag. The switcher's width is fixed at
 * construction from the screen width.
 */
package com.privaria.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.qantik.astro.R;
import com.privaria.gallery.GalleryUtil;

public class DisplayModeSwitcher extends LinearLayout implements View.OnClickListener,
        View.OnTouchListener {
    private static final String TAG = "Vpai_DisplayModeControl";

    /**
     * Mode codes start at 1 while item indices start at 0: index 0 reports PANORAMA (1), 1 reports
     * FISHEYE (2), 2 reports ASTEROID (3).
     */
    public final static int DISPLAY_MODE_PANORAMA = 1;
    public final static int DISPLAY_MODE_FISHEYE = 2;
    public final static int DISPLAY_MODE_ASTEROID = 3;
    private DisplayModeSwitchListener mListener;
    private int mCurrentIndex;

    private Drawable mIndicator;
    /**
     * True from showSwitcher until hidePopup; closePopup checks it, so a second close does
     * nothing.
     */
    private boolean mShowingPopup;
    private boolean mNeedsAnimationSetup;
    private float mTranslationX = 0f;
    private float mTranslationY = 0f;
    private Animator.AnimatorListener mHideAnimationListener;
    private Animator.AnimatorListener mShowAnimationListener;
    private final static int SWITCHER_POPUP_ANIM_DURATION = 200;


    /**
     * Companion view whose visibility is the opposite of the switcher's: INVISIBLE while shown,
     * VISIBLE after hiding. Null skips it.
     */
    private View mOtherParentView = null;
    /**
     * -1 until setCurrentMode is called, with no item highlighted.
     */
    private int mCurrentSelected;
    private Context mContext;
    private int mItemWidth;
    private int mItemHeight;


    private HorizontalImageText[] mDisplayModeViews = new HorizontalImageText[3];
    private View mPopup;

    public DisplayModeSwitcher(Context context) {
        super(context);
        initView(context);
    }

    public DisplayModeSwitcher(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DisplayModeSwitcher(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.mContext = context;
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.displsy_mode_switcher, this);
        // The context must be an Activity, otherwise this cast throws ClassCastException.
        int screenWidth = ((Activity) mContext).getWindowManager().getDefaultDisplay().getWidth();
        // Height is 15 * 3 + 5 = 50 dp converted to pixels.
        mItemHeight = GalleryUtil.dip2px(mContext, 15 * 3 + 5);
        // The screen width, already in pixels, is divided by 4, and 20 dp converted to pixels is
        // added.
        mItemWidth = screenWidth / 4 + GalleryUtil.dip2px(mContext, 20);
        Log.d(TAG, "screenWidth=" + screenWidth + ",mItemWidth=" + mItemWidth);
        // Replaces any layout params from XML with the computed width and a wrapped height.
        setLayoutParams(new LinearLayout.LayoutParams(mItemWidth, LayoutParams.WRAP_CONTENT));
        mPopup = findViewById(R.id.mode_switcher_content);

        // Array slots 0 to 2 are the indices that setCurrentMode and changeDisplayModeStatus use.
        mDisplayModeViews[0] = (HorizontalImageText) findViewById(R.id.panorama_mode);
        mDisplayModeViews[0].setOnClickListener(this);
        mDisplayModeViews[1] = (HorizontalImageText) findViewById(R.id.displaymode_crystalball);
        mDisplayModeViews[1].setOnClickListener(this);

        mDisplayModeViews[2] = (HorizontalImageText) findViewById(R.id.displaymode_asteroid);
        mDisplayModeViews[2].setOnClickListener(this);
        mCurrentSelected = -1;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.panorama_mode:
                Log.d(TAG, "onClick() panorama_mode");
                // The item is highlighted and the switcher closed before the listener runs, so the
                // listener sees the switcher already hidden.
                setCurrentMode(0);
                closePopup();
                if (mListener != null) {
                    mListener.onDisplayModeSelected(DisplayModeSwitcher.DISPLAY_MODE_PANORAMA);
                }
                break;
            case R.id.displaymode_crystalball:
                Log.d(TAG, "onClick() fisheye mode");
                setCurrentMode(1);
                closePopup();
                if (mListener != null) {
                    mListener.onDisplayModeSelected(DisplayModeSwitcher.DISPLAY_MODE_FISHEYE);
                }
                break;
            case R.id.displaymode_asteroid:
                Log.d(TAG, "onClick() asteroid  mode");
                setCurrentMode(2);
                closePopup();
                if (mListener != null) {
                    mListener.onDisplayModeSelected(DisplayModeSwitcher.DISPLAY_MODE_ASTEROID);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Any touch closes the switcher, and returning true consumes the event.
        closePopup();
        return true;
    }


    public void setOnDisplayModeSwitchListener(DisplayModeSwitchListener listener) {
        mListener = listener;
    }

    public interface DisplayModeSwitchListener {
        public void onDisplayModeSelected(int mode);
    }

    /**
     * index must be 0 to 2; any other value, including the initial -1, throws
     * ArrayIndexOutOfBoundsException in changeDisplayModeStatus.
     */
    public void setCurrentMode(int index) {
        mCurrentSelected = index;
        changeDisplayModeStatus(mCurrentSelected);
    }

    private void changeDisplayModeStatus(int index) {
        // Clearing every item first leaves exactly one selected.
        for (HorizontalImageText view : mDisplayModeViews) {
            view.setSelect(false);
        }
        mDisplayModeViews[index].setSelect(true);
    }

    public void setOtherParentView(View v) {
        mOtherParentView = v;
    }

    /**
     * Does not check mShowingPopup, so calling it again while shown has no further effect.
     */
    public void showSwitcher() {
        Log.d(TAG, "showSwitcher()");
        mShowingPopup = true;
        this.setVisibility(View.VISIBLE);
        if (mOtherParentView != null) {
            mOtherParentView.setVisibility(View.INVISIBLE);
        }

    }

    public void closePopup() {
        if (showsPopup()) {
            hidePopup();
        }
    }


    public boolean showsPopup() {
        return mShowingPopup;
    }

    private void hidePopup() {
        // INVISIBLE keeps the switcher's layout space, so surrounding views do not move.
        this.setVisibility(View.INVISIBLE);


        mShowingPopup = false;
        if (mOtherParentView != null) {
            mOtherParentView.setVisibility(View.VISIBLE);
        }


    }

    private void popupAnimationSetup() {
        mPopup.setScaleX(0.3f);
        mPopup.setScaleY(0.3f);

        mPopup.setTranslationX(mTranslationX);
        mPopup.setTranslationY(mTranslationY);

        mNeedsAnimationSetup = false;
    }

    private boolean animateHidePopup() {
        if (mHideAnimationListener == null) {
            mHideAnimationListener = new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (!showsPopup() && mPopup != null) {
                        mPopup.setVisibility(View.INVISIBLE);
                        mPopup = null;
                    }
                }
            };
        }

        mPopup
                .animate().alpha(0.0f).scaleX(0.3f).scaleY(0.3f)
                .translationX(mTranslationX)
                .translationY(mTranslationY)
                .setDuration(SWITCHER_POPUP_ANIM_DURATION)
                .setListener(mHideAnimationListener);
        DisplayModeSwitcher.this.animate().alpha(1.0f).setDuration(SWITCHER_POPUP_ANIM_DURATION).setListener(null);


        return true;
    }

    private boolean animateShowPopup() {

        if (mNeedsAnimationSetup) {
            popupAnimationSetup();
        }

        if (mShowAnimationListener == null) {
            mShowAnimationListener = new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {

                    if (showsPopup()) {
                        setVisibility(INVISIBLE);
                        mPopup.requestLayout();
                    }
                }
            };
        }

        mPopup.animate().alpha(1.0f)
                .scaleX(1.0f).scaleY(1.0f).translationX(0f).translationY(0f)
                .setDuration(SWITCHER_POPUP_ANIM_DURATION)
                .setListener(null);
        DisplayModeSwitcher.this.animate().alpha(0.0f).setDuration(SWITCHER_POPUP_ANIM_DURATION)
                .setListener(mShowAnimationListener);
        return true;
    }


}
