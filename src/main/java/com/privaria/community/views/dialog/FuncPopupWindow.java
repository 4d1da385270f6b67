/*
 * Shows a small action menu for a post with cut, download, delete, report, video transfer and
 * VR180 entries. The constructor inflates it, sets the starting visibility of delete, and routes
 * all six buttons to onClick, which calls the matching FuncListener method. Nothing happens on a
 * click until setListener is called, and no click dismisses the popup here. Callers trim the menu
 * with the hide methods and showVr180, and can read or replace the VR180 label.
 */
package com.privaria.community.views.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.qantik.astro.R;

public class FuncPopupWindow extends PopupWindow implements OnClickListener {
	private View contentView;
	private final FrameLayout cutButton;
	private final FrameLayout downloadButton;
	private final FrameLayout deleteButton;
	private final FrameLayout reportButton;
	private final FrameLayout videoTransferButton;
	private final TextView deleteTextView;

	private final FrameLayout vr180Button;
	private final TextView vr180TextView;
	
	private FuncListener listener;

	public FuncPopupWindow(Activity context, boolean showDelete) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(
				R.layout.community_popupwindow_func, null);
		setContentView(contentView);
		setWidth(LayoutParams.WRAP_CONTENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setAnimationStyle(R.style.PopupAnimation_down);
		// 0x70000000 is black at alpha 0x70, about 44% opacity, behind the menu.
		ColorDrawable dw = new ColorDrawable(0x70000000);
		setBackgroundDrawable(dw);

		cutButton = (FrameLayout) contentView.findViewById(R.id.community_func_popwindow_cut);
		downloadButton = (FrameLayout) contentView.findViewById(R.id.community_func_popwindow_download);
		deleteButton = (FrameLayout) contentView.findViewById(R.id.community_func_popwindow_delete);
		reportButton = (FrameLayout) contentView.findViewById(R.id.community_func_popwindow_report);
		deleteTextView = (TextView) contentView.findViewById(R.id.community_func_popwindow_delete_tv);
		videoTransferButton = (FrameLayout) contentView.findViewById(R.id.community_func_popwindow_video_transfer);
		
		// The VR180 button starts with its layout visibility; showVr180 can only reveal it, and no
		// method here hides it again.
		vr180Button = (FrameLayout) contentView.findViewById(R.id.func_popwindow_vr180); 
		vr180TextView = (TextView) contentView.findViewById(R.id.func_popwindow_vr180_tv);
		
		vr180Button.setOnClickListener(this);
		cutButton.setOnClickListener(this);
		downloadButton.setOnClickListener(this);
		deleteButton.setOnClickListener(this);
		reportButton.setOnClickListener(this);
		videoTransferButton.setOnClickListener(this);

		// showDelete sets only the starting state; hideDownloadDeleteReport can still hide delete
		// later.
		if (showDelete) {
			deleteButton.setVisibility(View.VISIBLE);
		} else {
			deleteButton.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// With no listener set, every click is silently ignored.
		if (listener == null) {
			return;
		}
		
		switch (v.getId()) {
		case R.id.community_func_popwindow_cut:
			listener.cutFunc();
			break;
		case R.id.community_func_popwindow_download:
			listener.downloadFun();
			break;
		case R.id.community_func_popwindow_report:
			listener.reportFun();
			break;
		case R.id.community_func_popwindow_video_transfer:
			listener.transferFun();
			break;
		case R.id.community_func_popwindow_delete:
			listener.deleteFun();
			break;
		case R.id.func_popwindow_vr180:
			listener.vr180();
			break;
		default:
			break;
		}
	}

	/**
	 * Leaves cut, video transfer and VR180 as they were.
	 */
	public void hideDownloadDeleteReport() {
		downloadButton.setVisibility(View.GONE);
		// This hides the whole delete frame, so delete can no longer be clicked.
		deleteButton.setVisibility(View.GONE);
		reportButton.setVisibility(View.GONE);
	}

	public void hideDownloadAndCut() {
		downloadButton.setVisibility(View.GONE);
		cutButton.setVisibility(View.GONE);
	}
	
	public void showVr180() {
		vr180Button.setVisibility(View.VISIBLE);
	}

	/**
	 * One callback per menu button, each invoked from onClick; none takes arguments.
	 */
	public interface FuncListener {
		public void cutFunc();

		public void downloadFun();

		public void deleteFun();

		public void reportFun();
		
		public void transferFun();
		
		public void vr180();
	}

	public void setListener(FuncListener listener) {
		this.listener = listener;
	}

	public void hideVideoTransfer() {
		videoTransferButton.setVisibility(View.GONE);
	}
	
	public void setVr180Text(String text) {
		vr180TextView.setText(text);
	}
	
	/**
	 * Reads back the label as currently shown, including any value set by setVr180Text.
	 */
	public String getVr180Text() {
		return vr180TextView.getText().toString();
	}
}
