/*
 * Drives a horizontal strip of four camera modes and a dot indicator that slides between them.
 * Each selection, whether from a tap, a fling or a long enough scroll, goes through setSelected.
 * It rebinds the rows, animates a shared dot ImageView from the old item to the new one while
 * fading their labels, and then calls setCameraMode. onBindViewHolder records every bound item
 * view in mItemViews by position, and setSelected reads those views to measure where the dot
 * starts and ends. The dot's visibility also steers binding: while it is shown, rows hide their
 * own dots and leave their text untouched.
 */
package com.privaria.camera.adapter;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.qantik.astro.R;
import com.privaria.camera.CameraControlView;

import java.util.ArrayList;

public class ModeAdapter extends RecyclerView.Adapter<ModeAdapter.MyViewHolder>
        implements View.OnClickListener {

    private final String TAG = "Vpai_ModeAdapter";
    private ArrayList<Integer> mResIds = new ArrayList<Integer>();
    /**
     * Item view for each adapter position, with null where no bound view is known; setSelected
     * indexes it directly by old and new position.
     */
    private ArrayList<View> mItemViews = new ArrayList<View>();
    private OnItemClickListener mOnItemClickListener = null;
    /**
     * A value of -1 in mSelectedIdx means no mode has been chosen yet, and in that case the dot
     * animation is skipped.
     */
    int mSelectedIdx = -1, mOldSelectedIdx = -1, mDisplayWidth = 1080;
    RecyclerView mCameraModeView;
    CameraControlView mCameraControlView;
    float mScorllDX = 0;
    int mDuration = 100;
    int mMaxWidth = 400;
    float mDisableAlpha = 0.5f;

    ImageView mDotView;
    /**
     * The dot's last target x and y, used by showDotView(false) to park it at the selected item.
     */
    float[] mPosition = new float[2];

    public ModeAdapter(RecyclerView cameraModeView, CameraControlView cameraControlView) {
        mCameraModeView = cameraModeView;
        mCameraControlView = cameraControlView;

        mDisplayWidth = cameraModeView.getContext().getResources().getDisplayMetrics().widthPixels;
        mDotView = new ImageView(cameraModeView.getContext());
        android.widget.LinearLayout.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(  
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,  
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);  
        mDotView.setImageResource(R.drawable.dot);
        // The dot is added to the control view's container, not to the list, so it can move across
        // item boundaries; it starts hidden.
        mCameraControlView.mControlview.addView(mDotView,layoutParams);
        mDotView.setVisibility(View.INVISIBLE);

        mResIds.clear();		
        mResIds.add(R.string.mode_video_shot);	
        mResIds.add(R.string.mode_video);
        mResIds.add(R.string.mode_photo);
        
        mResIds.add(R.string.mode_live);
        // Caps each label at the display width divided by one less than the item count, e.g. 1080
        // / 3 = 360 px for four modes.
        mMaxWidth = getItemCount() > 1 ? mDisplayWidth / (getItemCount()-1) : 400;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    public void showDotView(boolean show) {
        if(show) {
            // An x of 0 or less means the dot has never been placed, so it stays hidden.
            mDotView.setVisibility(mDotView.getX() > 0 ? View.VISIBLE : View.INVISIBLE);
        }
        else {
            // Clears any running slide first, because the translation is kept after the slide ends
            // and would otherwise offset the dot from mPosition.
            mDotView.clearAnimation();
            mDotView.setX(mPosition[0]);
            mDotView.setY(mPosition[1]);
            mDotView.setVisibility(View.INVISIBLE);
        }
    }

    public void setSelected(View view, int position) {
        int oldSelectedIdx = mSelectedIdx;

        Log.d(TAG, "##ModeAdapter,  setSelected " + oldSelectedIdx + " >>> " + position);
        mOldSelectedIdx = mSelectedIdx;
        mSelectedIdx = position;
        notifyDataSetChanged();

        if (oldSelectedIdx != -1) {
            // Longer jumps animate more slowly: going from item 0 to 3 takes 3 * 20 + 100 = 160 ms
            // for the slide and 320 ms for the label fades.
            mDuration = Math.abs(oldSelectedIdx-position)*20+100;
            try {
                LinearLayout oldItem = (LinearLayout) mItemViews.get(oldSelectedIdx);
                LinearLayout newItem = (LinearLayout) mItemViews.get(position);
                // Horizontal positions add the list's own x because the dot sits in the parent
                // container; vertical positions use item offsets only.
                float x = (mCameraModeView.getX() + oldItem.getX() + oldItem.getChildAt(0).getX());
                float y = (oldItem.getY() + oldItem.getChildAt(0).getY());

                mPosition[0] = (mCameraModeView.getX() + newItem.getX() + newItem.getChildAt(0).getX());
                mPosition[1] = (newItem.getY() + newItem.getChildAt(0).getY());
                Log.d(TAG, "## setSelected: " + oldSelectedIdx + " >> " + position + ", " + x + ", " + y + "; " + mPosition[0] + ", " + mPosition[1]);

                // A zero or negative position means the items are not laid out yet; this skips the
                // animation, but the mode is still set.
                if (x <= 0 || y <= 0) {
                    mCameraControlView.setCameraMode(position);
                    return;
                }

                // The dot is placed over the old item and then translated by the x difference, so
                // it ends over the new item without changing its y.
                mDotView.setX(x);
                mDotView.setY(y);
                mDotView.setVisibility(View.VISIBLE);

                // Child 1 of each item is treated as the label: the old one fades to mDisableAlpha
                // while the new one returns to full opacity.
                AlphaAnimation alphaa = new AlphaAnimation(oldItem.getChildAt(1), 1f, mDisableAlpha);
                alphaa.setDuration(mDuration*2);
                alphaa.startNow();

                AlphaAnimation alphab = new AlphaAnimation(newItem.getChildAt(1), mDisableAlpha, 1f);
                alphab.setDuration(mDuration*2);
                alphab.startNow();

                TranslateAnimation animation = new TranslateAnimation(0, mPosition[0] - x, 0, 0);
                animation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }

                });

                // Keeps the dot at the translated end position once the slide finishes.
                animation.setFillAfter(true);
                animation.setRepeatCount(0);
                animation.setInterpolator(new AccelerateDecelerateInterpolator());
                animation.setDuration(mDuration);
                mDotView.startAnimation(animation);

            } catch(Exception ex) {
                Log.d(TAG, "DotView, setSelected err: " + ex.getMessage());
                ex.printStackTrace();
            }
        }

        mCameraControlView.setCameraMode(position);
    }

    @Override
    public void onClick(View v) {
        if (mOnItemClickListener != null) {
            // The tag holds the position set in onBindViewHolder; when no listener is set, the
            // click is ignored.
            int position = (Integer) v.getTag();
            mOnItemClickListener.onItemClick(v, position);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view =
                LayoutInflater
                        .from(mCameraModeView.getContext())
                        .inflate(R.layout.listview_camera_mode, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        holder.textItem.setTextColor(Color.WHITE);
        // Limits each label to mMaxWidth on a single line, with overflow handled by marquee
        // ellipsizing.
        holder.textItem.setMaxWidth(mMaxWidth);
        holder.textItem.setMaxLines(1);
        holder.textItem.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        view.setOnClickListener(this);
        return holder;
    }

    /**
     * Animates a view's alpha between two values, setting it on each frame of the underlying
     * ValueAnimator.
     */
    class AlphaAnimation extends ValueAnimator implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {
        private View mView;
        float mAlphaFrom, mAlphaTo;
        private long mDurtion = 500L;

        public AlphaAnimation(View view, float from, float to) {
            mView = view;
            mAlphaFrom = from;
            mAlphaTo = to;

            setFloatValues(from, to);
            addListener(this);
            addUpdateListener(this);
        }

        public void startNow() {
            super.start();
        }

        @Override
        public ValueAnimator setDuration(long duration) {
            mDurtion = duration;
            return super.setDuration(duration);
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }

        @Override
        public void onAnimationEnd(Animator animator) {
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }

        @Override
        public void onAnimationStart(Animator animator) {

        }

        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            float value = (Float) valueAnimator.getAnimatedValue();
            mView.setAlpha(value);
        }
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // While the sliding dot is visible it stands for the selection, so each row's own dot is
        // hidden and its text is not set.
        if (mDotView.getVisibility() != View.VISIBLE) {
            if (position != mSelectedIdx) {
                // On each bind, unselected labels fade to mDisableAlpha over 50 ms, while the
                // selected row shows its own dot instead.
                AlphaAnimation alphaa = new AlphaAnimation(holder.textItem, 1f, mDisableAlpha);
                alphaa.setDuration(50);
                alphaa.startNow();
                holder.dotItem.setVisibility(View.INVISIBLE);
            } else {
                holder.dotItem.setVisibility(View.VISIBLE);
            }
            holder.textItem.setText(mResIds.get(position));
        } else {
            holder.dotItem.setVisibility(View.INVISIBLE);
        }
        // Records each item's view by position on every bind; setSelected reads these by index.
        int oldIdx = mItemViews.indexOf(holder.itemView);
        // A recycled view may still be recorded under its previous position, so that slot is
        // cleared first to keep each view listed only once.
        if (oldIdx >= 0) {
            mItemViews.set(oldIdx, null);
        }
        // Pads the list with nulls so that position is a valid index, e.g. binding position 3 into
        // an empty list adds four slots.
        while (mItemViews.size() <= position) {
            mItemViews.add(null);
        }
        mItemViews.set(position, holder.itemView);
        holder.itemView.setTag(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return mResIds.size();
    }


    public int onFling(float velocityX) {
        int position = mSelectedIdx;
        // The threshold is 19% of the display width in integer math, e.g. 1080 * 19 / 100 = 205;
        // slower speeds change nothing and return -1.
        if (velocityX > mDisplayWidth*19/100) {
            position++;
        } else if (velocityX < -mDisplayWidth*19/100) {
            position--;
        } else
            return -1;

        // Clamps to the first and last mode; when nothing is selected yet (-1), a fling either way
        // selects item 0.
        if (position < 0)
            position = 0;
        else if (position > getItemCount() - 1)
            position = getItemCount() - 1;

        // Returns 0 only when the selection actually changed.
        if (mSelectedIdx != position) {
            setSelected(null, position);
        } else
            return -1;

        return 0;
    }

    public int onScroll(float distanceX) {
        // Distances are summed while they keep the same sign; a change of direction or a zero
        // distance clears the sum and returns -1.
        if (mScorllDX >= 0 && distanceX > 0 || mScorllDX <= 0 && distanceX < 0) {
            mScorllDX += distanceX;
            // The sum is passed negated as a fling speed, so positive distances move towards lower
            // indices. For example, 100 then 120 px gives -220, past the 205 threshold on a 1080
            // px display, and the sum resets once the mode changes.
            if (onFling(-mScorllDX) == 0) {
                mScorllDX = 0;
                return 0;
            }
        } else
            mScorllDX = 0;

        return -1;
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView dotItem;
        TextView textItem;

        public MyViewHolder(View view) {
            super(view);
            dotItem = (ImageView) view.findViewById(R.id.camera_mode_dot);
            textItem = (TextView) view.findViewById(R.id.camera_mode_name);
        }
    }
}
