/*
 * A step slider that draws a horizontal track with evenly spaced positions, one per label, plus a
 * selected marker and a gold fill up to it. initData supplies the labels and must run before
 * measuring, drawing or touch handling, since all of them read the label list. onMeasure derives
 * the spacing between positions, and onDraw and responseTouch both rely on it. Touches move the
 * selection to a nearby position, and the ResponseOnTouch listener receives the final index when
 * the finger lifts.
 */
package com.privaria.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.qantik.astro.R;

import java.util.ArrayList;

public class ScaleSeekBar extends View
{
	private final String TAG = "Vpai_ScaleSeekBar";
	private Paint mPaint;
	private Paint mTextPaint;
	private Paint mSelectedPaint;
	private Paint mSelectedTextPaint;
	private int mTextSize;
	/**
	 * Index 0 colours the filled part of the track and index 1 the rest; the three-argument
	 * constructor replaces both with resource colours.
	 */
	private int[] mColors = { 0xffd3b167, 0xff333333, };
	private int mSelectedIndex = 2;
	private Bitmap mEnabledIcon, mDisabledIcon;
	/**
	 * Measured pixel width of each label, at the same index as mSectionLabels; a null label counts
	 * as 0.
	 */
	private ArrayList<Integer> mSectionLabelWidths = new ArrayList<Integer>();
	private ArrayList<String> mSectionLabels;
	private Bitmap mSelectedIcon;
	private int mPerWidth;

	private int mHeight;
	private int mWidth;
	private int mSelectedIconWH;
	private int mLineY;
	private ResponseOnTouch mResponseOnTouch;

	public ScaleSeekBar(Context context) {
		super(context);
	}

	public ScaleSeekBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScaleSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mSelectedIndex = 0;
		mColors[0] = getResources().getColor(R.color.golden);
		mColors[1] = getResources().getColor(R.color.list_prompt_color);
		mSelectedIcon = BitmapFactory.decodeResource(getResources(), R.drawable.button_seekbar_radio);
		mDisabledIcon = BitmapFactory.decodeResource(getResources(), R.drawable.dot);
		mEnabledIcon = BitmapFactory.decodeResource(getResources(), R.drawable.dot);
		mSelectedIconWH = mSelectedIcon.getHeight();
		mTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
		// The track's y: top padding, one text line, a 10 px gap, then half the marker. For
		// example, a 36 px text size and a 60 px marker with no padding gives 76, and the height
		// becomes 76 + 30 = 106.
		mLineY = getPaddingTop() + mTextSize + 10 + (mSelectedIconWH / 2);
		mHeight = mLineY + (mSelectedIconWH / 2) + getPaddingBottom();
		mPaint = new Paint(Paint.DITHER_FLAG);
		mPaint.setAntiAlias(true);
		mPaint.setStrokeWidth(8);
		mTextPaint = new Paint(Paint.DITHER_FLAG);
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(mTextSize);
		mTextPaint.setColor(0xff909090);
		mSelectedTextPaint = new Paint(Paint.DITHER_FLAG);
		mSelectedTextPaint.setAntiAlias(true);
		mSelectedTextPaint.setTextSize(mTextSize);
		mSelectedTextPaint.setColor(0xffffffff);
		mSelectedPaint = new Paint(Paint.DITHER_FLAG);
		mSelectedPaint.setAntiAlias(true);

	}

	/**
	 * A null list is ignored and the previous labels stay. Otherwise the list itself is kept, so
	 * later changes to it show up in size and drawing.
	 */
	public void initData(ArrayList<String> labels) {
		if (labels != null) {
			mSectionLabels = labels;
			mSectionLabelWidths.clear();
			for (int i = 0; i < mSectionLabels.size(); i++) {
				String str = mSectionLabels.get(i);
				float textWidth = 0;
				if (str != null)
					textWidth = mTextPaint.measureText(str);
				mSectionLabelWidths.add(i, (int) textWidth);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// 获取宽值，单位为px
		mWidth = MeasureSpec.getSize(widthMeasureSpec);

		// The height is fixed by the constructor and ignores the height the parent offers.
		setMeasuredDimension(mWidth, mHeight);
		// Gap between positions along the drawn line, which is inset by half the icon and the left
		// padding at each end; one label uses the whole width; an empty list divides by -1.
		mPerWidth = mSectionLabels.size() > 1 ? (mWidth - mSelectedIconWH - 2 * getPaddingLeft())
				/ (mSectionLabels.size() - 1)
				: mWidth;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int paddingLeft = getPaddingLeft();
		// Despite its name, this holds the track's y coordinate, not a padding.
		int paddingTop = mLineY;
		mPaint.setColor(mColors[1]);
		canvas.drawLine(paddingLeft + (mSelectedIconWH / 2), paddingTop, mWidth
				- (mSelectedIconWH / 2) - paddingLeft, paddingTop, mPaint);
		mPaint.setColor(mColors[0]);
		canvas.drawLine(paddingLeft + (mSelectedIconWH / 2), paddingTop,
				paddingLeft + (mSelectedIconWH / 2) + (mSelectedIndex * mPerWidth),
				paddingTop, mPaint);
		// Dots and labels are drawn for indices 0 up to size - 2; null labels get neither.
		for (int i = 0; i < mSectionLabels.size() - 1; i++) {
			if (mSectionLabels.get(i) != null) {
				if (i < mSelectedIndex)
					canvas.drawBitmap(mEnabledIcon, paddingLeft
							+ (mSelectedIconWH / 2) + (mPerWidth * i)
							- (mEnabledIcon.getWidth() / 2), paddingTop
							- (mEnabledIcon.getHeight() / 2), mPaint);
				else
					canvas.drawBitmap(mDisabledIcon, paddingLeft
							+ (mSelectedIconWH / 2) + (mPerWidth * i)
							- (mDisabledIcon.getWidth() / 2), paddingTop
							- (mDisabledIcon.getHeight() / 2), mPaint);

				// The first label is left-aligned at the track start instead of centred when
				// centring would push it past the left padding.
				if (i == 0 && getPaddingLeft() < mSectionLabelWidths.get(i) / 2) {
					canvas.drawText(mSectionLabels.get(i), paddingLeft
							+ (mSelectedIconWH / 2) + (mPerWidth * i)
							- getPaddingLeft(), getPaddingTop() + mTextSize,
							i == mSelectedIndex ? mSelectedTextPaint
									: mTextPaint);
				} else if (i == mSectionLabels.size() - 1) {
					if (getPaddingRight() < mSectionLabelWidths.get(i) / 2)
						canvas.drawText(
								mSectionLabels.get(i),
								paddingLeft
										+ (mSelectedIconWH / 2)
										+ (mPerWidth * i)
										- ((mSectionLabelWidths.get(i) - getPaddingRight())),
								getPaddingTop() + mTextSize,
								i == mSelectedIndex ? mSelectedTextPaint
										: mTextPaint);
					else
						canvas.drawText(mSectionLabels.get(i), paddingLeft
								+ (mSelectedIconWH / 2) + (mPerWidth * i)
								- mSectionLabelWidths.get(i) / 2,
								getPaddingTop() + mTextSize,
								i == mSelectedIndex ? mSelectedTextPaint
										: mTextPaint);
				} else {
					// Text is drawn from its left edge, so subtracting half the label width
					// centres it over its position.
					canvas.drawText(mSectionLabels.get(i), paddingLeft
							+ (mSelectedIconWH / 2) + (mPerWidth * i)
							- mSectionLabelWidths.get(i) / 2, getPaddingTop()
							+ mTextSize, i == mSelectedIndex ? mSelectedTextPaint
							: mTextPaint);
				}
			}
		}

		// The marker's left edge sits at paddingLeft + index * spacing, so its centre matches the
		// dot when the marker is as wide as it is high.
		canvas.drawBitmap(mSelectedIcon, paddingLeft + mSelectedIndex
				* mPerWidth, paddingTop - (mSelectedIconWH / 2), mSelectedPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true keeps this view receiving the MOVE and UP events of the gesture.
		super.onTouchEvent(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mSelectedIcon = BitmapFactory.decodeResource(getResources(),
					R.drawable.button_seekbar_radio);
			responseTouch((int) event.getX(), (int) event.getY());
			break;
		case MotionEvent.ACTION_UP:
			mSelectedIcon = BitmapFactory.decodeResource(getResources(),
					R.drawable.button_seekbar_radio);
			responseTouch((int) event.getX(), (int) event.getY());
			// The listener fires only on release, with the index left after that final touch.
			if(mResponseOnTouch!=null)
				mResponseOnTouch.onTouchResponse(mSelectedIndex);
			break;
		case MotionEvent.ACTION_MOVE:
			mSelectedIcon = BitmapFactory.decodeResource(getResources(),
					R.drawable.button_seekbar_radio);
			responseTouch((int) event.getX(), (int) event.getY());
			break;
		default:
			break;
		}

		return true;
	}

	/**
	 * Uses the raw x without the padding offset: with a spacing of 225, x=149 gives (149+75)/225 =
	 * 0 and x=150 gives 1. Touches beyond width minus half the marker select the last index.
	 * Results outside the list, or pointing at a null label, leave the selection unchanged.
	 */
	private void responseTouch(int x, int y) {
		int i = 0;
		if(x<=mWidth-mSelectedIconWH/2){
			i = (x+mPerWidth/3)/mPerWidth;
		}else{
			i = mSectionLabels.size()-1;
		}//没有绘制终点的调整特殊处理,防止尾部点无法点击
		if (i < 0 || i >= mSectionLabels.size())
			return;
		if (mSectionLabels.get(i) == null)
			return;
		mSelectedIndex = i;
		invalidate();
	}
	
	public void setResponseOnTouch(ResponseOnTouch listener){
		mResponseOnTouch = listener;
	}
	public interface ResponseOnTouch{
		public void onTouchResponse(int number);
	}

	/**
	 * Sets the index directly without notifying the listener, then redraws.
	 */
	public void setProgress(int progress) {
		mSelectedIndex = progress;
		invalidate();
	}

	/**
	 * The highest index, which is one less than the number of labels.
	 */
	public int getMaxProgress() {
		return mSectionLabels.size() - 1;
	}
}
