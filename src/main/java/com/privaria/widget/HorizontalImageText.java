/*
 * A tab-style item made of an icon and a text label, which switches between a normal and a
 * selected icon and text colour. Its icon and text resource ids come from the
 * HorizontalImageTextStyle attributes at inflation. setSelect applies the selection state, and
 * changeView swaps in a new set of resources while keeping that state.
 */
package com.privaria.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qantik.astro.R;

@SuppressLint("Recycle")
public class HorizontalImageText extends RelativeLayout {

	private ImageView mImageView;
	private TextView mTextView;
	private Context mContext;
	
	/**
	 * A value of -1 means the attribute was not given in the layout.
	 */
	private int mStatusNormalID=-1;
	private int mStatusSelectID=-1;
	private int mTextID=-1;
	private boolean mSelected = false;
	
	public HorizontalImageText(Context context, AttributeSet attrs) {
		super(context, attrs);
		// getResourceId reads the styleable entries by position: 0 is the normal icon, 1 is the
		// selected icon and 2 is the text, each defaulting to -1.
		TypedArray a=context.obtainStyledAttributes(attrs, R.styleable.HorizontalImageTextStyle);
		mStatusNormalID=a.getResourceId(0, -1);
		mStatusSelectID=a.getResourceId(1, -1);
		mTextID=a.getResourceId(2, -1);
		initView();
	}

	public HorizontalImageText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a=context.obtainStyledAttributes(attrs, R.styleable.HorizontalImageTextStyle);
		mStatusNormalID=a.getResourceId(0, -1);
		mStatusSelectID=a.getResourceId(1, -1);
		mTextID=a.getResourceId(2, -1);
		initView();
	}

	/**
	 * Switches the text colour in every case, but changes the icon only when a normal icon was
	 * configured.
	 */
	public void setSelect(boolean selected) {
		mSelected = selected;
		if (selected) {
			if(-1!=mStatusNormalID)
				mImageView.setImageResource(mStatusSelectID);
			mTextView.setTextColor(getContext().getResources().getColor(
							R.color.tab_text_selected));
		} else {
			if(-1!=mStatusNormalID)
				mImageView.setImageResource(mStatusNormalID);
			mTextView.setTextColor(getContext().getResources().getColor(
					R.color.tab_text_normal));
		}

	}

	/**
	 * Overrides View.isSelected with this class's own flag, which only setSelect and nothing else
	 * updates.
	 */
	public boolean isSelected() {
		return mSelected;
	}

	/**
	 * When no text resource is given, the text view is removed from layout, so only the icon takes
	 * space.
	 */
	private void initView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.horizontal_image_text_view, this);

		mImageView = (ImageView) findViewById(R.id.imagetext_imageview);
		if(-1!=mStatusNormalID)
			mImageView.setImageResource(mStatusNormalID);
		mTextView = (TextView) findViewById(R.id.imagetext_text);
		if(-1!=mTextID)
			mTextView.setText(mTextID);
		else
			mTextView.setVisibility(View.GONE);
		
	}
	/**
	 * 切换新配置资源
	 */
	public void changeView(int statusNormalID, int statusSelectID, int textID) {
		// The ids are applied without the -1 checks used at inflation, so all three must be real
		// resources. The colour is then re-applied to match the current selection.
		mStatusNormalID = statusNormalID;
		mStatusSelectID = statusSelectID;
		mTextID = textID;
		mTextView.setText(mTextID);
		if (mSelected) {
			mImageView.setImageResource(mStatusSelectID);
			mTextView.setTextColor(getContext().getResources().getColor(
							R.color.tab_text_selected));
		} else {
			mImageView.setImageResource(mStatusNormalID);
			mTextView.setTextColor(getContext().getResources().getColor(
							R.color.tab_text_normal));
		}


	}




}
