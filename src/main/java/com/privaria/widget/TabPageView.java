/*
 * Builds a tab cell from a layout holding an icon and a label, set up by TabPage attributes read
 * by index: 0 and 1 are the normal and selected image, 2 and 3 the normal and selected text color,
 * and 4 the text. Each constructor stores the image and text resource IDs first. Then initView
 * resolves the colors, inflates the layout into this view and applies the normal state. After
 * that, setTabSelect switches the icon and text color between the two states.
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
public class TabPageView extends RelativeLayout {
	
	/**
	 * -1 marks an attribute that was not set, and every check in this class compares against it.
	 */
	private int mTabPageNormalID	= -1;
	private int mTabPageSelectID	= -1;
	private int mTextID				= -1;
	
	private int mColorNormal;
	private int mColorSelected;
	
	private ImageView	mTabImageView;
	private TextView		mTextView;
	
	public TabPageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TabPage);
		mTabPageNormalID	= typedArray.getResourceId(0, -1);
		mTabPageSelectID	= typedArray.getResourceId(1, -1);
		mTextID 				= typedArray.getResourceId(4, -1);

		// Must follow the three reads above, because initView uses mTabPageNormalID and mTextID to
		// fill or hide the child views.
		initView(typedArray);
	}
	
	public TabPageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TabPage);
		mTabPageNormalID	= typedArray.getResourceId(0, -1);
		mTabPageSelectID	= typedArray.getResourceId(1, -1);
		mTextID 				= typedArray.getResourceId(4, -1);
		
		initView(typedArray);
	}
	
	/**
	 * Relies on mTabImageView and mTextView, which both constructors assign through initView
	 * before this can be called.
	 */
	public void setTabSelect(boolean isSelected) {
		if (isSelected) {
			if (mTabPageNormalID != -1) 
				mTabImageView.setImageResource(mTabPageSelectID);
			mTextView.setTextColor(mColorSelected);
		}
		else {
			if (mTabPageNormalID != -1) 
				mTabImageView.setImageResource(mTabPageNormalID);
			mTextView.setTextColor(mColorNormal);
		}
	}
	
	private void initView(TypedArray typedArray) {		
		// The priority is color ID, if ID = -1, then use int as color value
		// for example use @color/black to define good color else just use int to define color.
		int ColorNormal = typedArray.getResourceId(2, -1);
		// A color written as a literal such as "#FF0000" has no resource ID, so getInt returns
		// 0xFFFF0000. If the attribute is absent, the tab_text_normal resource is used instead.
		if (ColorNormal != -1)
			mColorNormal = getContext().getResources().getColor(ColorNormal);
		else 
			mColorNormal = typedArray.getInt(2, getResources().getColor(R.color.tab_text_normal));
		
		int ColorSelected = typedArray.getResourceId(3, -1);
		if (ColorSelected != -1) 
			mColorSelected = getContext().getResources().getColor(ColorSelected);
		else
			mColorSelected = typedArray.getInt(3, getResources().getColor(R.color.tab_text_selected));
		
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as the root attaches the layout's children directly to this
		// RelativeLayout, so the findViewById calls below can find them.
		inflater.inflate(R.layout.tab_page_view, this);
		
		mTabImageView = (ImageView)findViewById(R.id.tab_imageview);
		if (mTabPageNormalID!= -1) 
			mTabImageView.setImageResource(mTabPageNormalID);

		mTextView = (TextView)findViewById(R.id.tab_text);
		mTextView.setTextColor(mColorNormal);
		
		// With no text attribute the label is set to GONE, so it takes no space and only the icon
		// shows.
		if (mTextID != -1) 
			mTextView.setText(mTextID);
		else 
			mTextView.setVisibility(View.GONE);
	}
}
