/*
 * Shows a toast with a custom icon-and-text layout near the top of the screen, either below the
 * action bar or, for a single call, below an anchor view. The show overloads all end in
 * show(String, int). That method skips the toast when another package's activity is on top, sets
 * the duration, then sets the text and calls show() on the main thread. When called from another
 * thread, it posts that work through a main-looper Handler. show() picks the vertical offset and
 * then hands over to Toast.show().
 */
package com.privaria.widget;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.qantik.astro.R;
import com.privaria.util.Util;

import java.util.ArrayList;
import java.util.List;

public class VPaiToast extends Toast {
	private final String 	TAG = "Vpai_Toast";
	
	private ArrayList<String>	mMessages = new ArrayList<String>();
	
	private ImageView		mImageView;
	private TextView		mTextView;
	private Context			mContext;
	/**
	 * Static, so all instances share it. Each constructor overwrites it with half of toast_wh
	 * before setIcon reads it.
	 */
	private static int		mPadding = 28;
	private View			mAnchorView;
	private int				mYDefault;
	private int				mYAnchor;
	private Handler			mHandler;
	
	public VPaiToast(Context context) {
		super(context);	
		
		mContext = context;

		View toastView = LayoutInflater.from(context).inflate(R.layout.toast, null);
		mTextView = (TextView)toastView.findViewById(R.id.toast_text);
		mImageView = (ImageView)toastView.findViewById(R.id.toast_icon);

		// Offset in pixels: the action bar height plus 60.
		mYDefault = (int)(mContext.getResources().getDimension(R.dimen.actionbar_height)+60);
		this.setGravity(Gravity.TOP, 0, mYDefault);
		this.setDuration(LENGTH_SHORT);
		this.setView(toastView);
		// update the padding value after the toast layout loaded.
		mPadding = (int)(mContext.getResources().getDimension(R.dimen.toast_wh)/2);
		setIcon(R.drawable.toast_icon);

		mHandler = new Handler(Looper.getMainLooper());
	}

	public void show() {
		if (null != mAnchorView) {
			WindowManager wm = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);

			wm.getDefaultDisplay().getWidth();
			int screenHeight = wm.getDefaultDisplay().getHeight(); 
			mContext.getResources().getDisplayMetrics();

			int statuBarHeight = Util.getStatusBarHeight(mContext);    
			
			int[] offsetXY = new int[2];
			mAnchorView.getLocationOnScreen(offsetXY);     

			// place the toast just below an anchor in the upper half of the screen
			if (offsetXY[1] < screenHeight/2) {
				// Example: an anchor top at 300 with height 100 and a status bar of 50 gives 300 +
				// 100 - 50 + 2 = 352. An anchor in the lower half leaves the current placement
				// unchanged.
				mYAnchor = offsetXY[1] + mAnchorView.getHeight()-statuBarHeight + 2;
				this.setGravity(Gravity.TOP, 0, mYAnchor);	 
			}
			// The anchor applies to one show only. Clearing it sends the next call without
			// setAnchorView into the reset branch below.
			mAnchorView = null;
		}
		else if (mYAnchor != 0) {
			// Restores the default offset once after an anchored show. When mYAnchor is already 0,
			// the gravity is left as it is.
			mYAnchor = 0;
			this.setGravity(Gravity.TOP, 0, mYDefault);
		}

		super.show();
	}

	private void setIcon(int icon) { 
		RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams)mTextView.getLayoutParams();         	     
		int testDp = (int)(mContext.getResources().getDimension(R.dimen.toast_wh)/2);
		Drawable drawable = mContext.getResources().getDrawable(icon);
		// With an icon, the text gets margins and extra left padding based on mPadding so it
		// clears the icon. Without one, the text uses 36 px padding on both sides.
		if (null != drawable) { 
			param.leftMargin = mPadding;
			param.topMargin = mPadding-16;
			mTextView.setPadding(26 + mPadding-10,26, 36, 26);
		} 
		else {
			param.topMargin = 0;
			param.leftMargin = 0;
			mTextView.setPadding(36,26, 36, 26);
		}
		mImageView.setImageDrawable(drawable);
	}

	@Deprecated
	public void show(int resId) {    
		show(resId, 0);    
	}  

	public void show(int resId, int duration) {
		show(mContext.getString(resId), duration);
	}

	public void show(String text) { 
		// A duration of 0 equals Toast.LENGTH_SHORT.
		show(text, 0);
	}  

	public void show(String text, int duration) {  
		if (isApplicationBroughtToBackground(mContext)){
			return;
		}

		this.setDuration(duration);

		// Setting the text and calling show() both touch the views, so off the main thread they
		// are posted to the main looper. The duration is still set first, on the calling thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			Log.w(TAG, "## Toast show NOT in UI thread!");

			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mTextView.setText(text);	
					show();
				}

			});
		}
		else {
			mTextView.setText(text);	
			show();
		}
	}

	public void setAnchorView(View view) { 
		mAnchorView = view;    
	}

	/**
	 * The new icon also stays for later shows, because setIcon changes the toast's views.
	 */
	public void show(int mTextId, int iconId, int duration) { 
		setIcon(iconId);
		show(mContext.getString(mTextId), duration);
	}

	/**
	 * Looks only at the topmost running task. Returns true when that task's top activity belongs
	 * to another package, and false when the list is empty.
	 */
	public static boolean isApplicationBroughtToBackground(final Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty()) {
			ComponentName topActivity = tasks.get(0).topActivity;
			if (!topActivity.getPackageName().equals(context.getPackageName())) {
				return true;
			}
		}
		return false;
	}
}
