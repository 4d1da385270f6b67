/*
 * A RelativeLayout that makes itself a square whose side is the width it is offered, whatever
 * height it is given.
 */
package com.privaria.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class SquareLayout extends RelativeLayout{
	
	public SquareLayout(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}
	public SquareLayout(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	public SquareLayout(Context context){
		super(context);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		
		int measureWidth = widthMeasureSpec;
	    int measureHeight = heightMeasureSpec;
		
		// getDefaultSize gives the spec's size for EXACTLY or AT_MOST and 0 for UNSPECIFIED. A 300
		// width with a 500 height therefore measures 300x300, and an unconstrained width gives
		// 0x0.
		setMeasuredDimension(getDefaultSize(0, measureWidth), getDefaultSize(0, measureHeight));
		int childWidthMeasureSpec = 0;
		int childHeightMeasureSpec = 0;
		childWidthMeasureSpec = getMeasuredWidth();
		childHeightMeasureSpec = getMeasuredHeight();
		// use the width for both dimensions to keep the layout square
		int m = View.MeasureSpec.makeMeasureSpec(childWidthMeasureSpec, View.MeasureSpec.EXACTLY);
		super.onMeasure(m, m);
	}
	

}
