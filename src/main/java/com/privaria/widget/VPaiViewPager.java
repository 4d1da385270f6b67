/*
 * Extends ViewPager so that paging by touch can be blocked by a flag.
 */
package com.privaria.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be switched on or off; swiping is off by default.
 */
public class VPaiViewPager extends ViewPager {
	private boolean mSlideEnable = false;

	 public VPaiViewPager(Context context) {
			super(context);

		  }

		  public VPaiViewPager(Context context, AttributeSet attrs) {
			  super(context, attrs);
		  }
		  
		  /**
		   * The flag is read on every touch event, so a change takes effect from the next event.
		   */
		  public void setSlideEnable(boolean enable) {
			  mSlideEnable = enable;
		  }
		 
		  @Override
		  public boolean onTouchEvent(MotionEvent ev) {
		      if (mSlideEnable) {
		    	  return super.onTouchEvent(ev);
		      }
			 return false;
		  }
		  @Override
		  public boolean onInterceptTouchEvent(MotionEvent ev) {
			  if (mSlideEnable) {
				  return super.onInterceptTouchEvent(ev);
			  }
			  return false;
		  }
}
