/*
 * Shows a full-width share panel for one post and sends the post to the chosen social target. The
 * constructor builds the share link from the post id, inflates the panel, dismisses on an up-touch
 * above it, and points every target button at onClick. onClick logs the link and closes the popup.
 * For most targets it then shows a network-error toast when offline, or else passes the post text,
 * link and sometimes its thumbnail to ShareUtil or SocialShareUtil. Weibo, QQ, QQ zone and others
 * also choose a media kind from the first attachment.
 */
package com.privaria.community.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.qantik.astro.R;
import com.pelvevan.vpaicloud.community.respond.Post;
import com.privaria.VPaiApplication;
import com.privaria.gallery.ShareUtil;
import com.privaria.util.SocialShareUtil;
import com.privaria.util.Util;

public class SharePopupWindow2 extends PopupWindow implements OnClickListener {

	private static final String TAG = SharePopupWindow2.class.getSimpleName();

	private Context context;
	private View contentView;
	private Post post;
	private String shareUrl;

	private View facebookButton;
	private View youtubeButton;
	private View weiboButton;
	private View othersButton;
	private View wxFriendButton;
	private View wxMomentsButton;
	private View qqFriendButton;
	private View qqZoneButton;

	public SharePopupWindow2(Activity context, Post post) {
		super(context);
		this.context = context;
		this.post = post;
		// Built once from the post id as the post query parameter, so a different post needs a new
		// popup.
		shareUrl = "http://forum.community.example:8000/share/?post=" + this.post.postid;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so width and height are set on the popup below rather than
		// taken from the layout root.
		contentView = inflater.inflate(R.layout.share_window_community, null);
		setContentView(contentView);
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		// Focusable so the popup takes input focus and the back key dismisses it.
		setFocusable(true);
		setAnimationStyle(R.style.PopupAnimation_up);
		ColorDrawable dw = new ColorDrawable(
				context.getResources().getColor(R.color.popup_bg));
		setBackgroundDrawable(dw);
		// Dismiss when a touch is released above the share panel
		contentView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// getTop is relative to the panel's parent and y to contentView; with the panel
				// top at 300, lifting the finger at y 120 dismisses and at y 400 does not.
				int height = contentView.findViewById(R.id.share_post_view).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				// Consuming every event, including the initial down, is what lets the later up
				// event arrive here.
				return true;
			}
		});

		facebookButton = contentView.findViewById(R.id.share_post_to_facebook);
		facebookButton.setOnClickListener(this);
		youtubeButton = contentView.findViewById(R.id.share_post_to_youtube);
		youtubeButton.setOnClickListener(this);
		weiboButton = contentView.findViewById(R.id.share_post_to_weibo);
		weiboButton.setOnClickListener(this);
		othersButton = contentView.findViewById(R.id.share_post_to_others);
		othersButton.setOnClickListener(this);
		wxFriendButton = contentView.findViewById(R.id.share_post_to_wx_friend);
		wxFriendButton.setOnClickListener(this);
		wxMomentsButton = contentView
				.findViewById(R.id.share_post_to_wx_moments);
		wxMomentsButton.setOnClickListener(this);
		qqFriendButton = contentView
				.findViewById(R.id.share_post_to_qq_friend);
		qqFriendButton.setOnClickListener(this);
		qqZoneButton = contentView.findViewById(R.id.share_post_to_qq_zone);
		qqZoneButton.setOnClickListener(this);


	}

	@Override
	public void onClick(View v) {
		// Logs the share link on each click, whichever target was pressed.
		Log.d(TAG, "share url:" + shareUrl);
		// Every branch dismisses first, so the popup closes even when the share then stops at the
		// network check.
		switch (v.getId()) {
		// The YouTube target only closes the popup and, when offline, shows the network error
		// toast; online it shares nothing.
		case R.id.share_post_to_youtube:
			dismiss();
			if (!Util.isNetworkAvailable(context)) {
				VPaiApplication.showToast(R.string.error_network_not_available);
			}

			break;
		case R.id.share_post_to_weibo:
			dismiss();
			if (!Util.isNetworkAvailable(context)) {
				VPaiApplication.showToast(R.string.error_network_not_available);
			} else {
				// An attachment type of 1 passes 1 as the share kind and any other type passes 0;
				// post.atts must hold at least one element or this indexing throws. Weibo, QQ, QQ
				// zone and others use the same rule.
				if (post.atts[0].type == 1) {
					ShareUtil.shareWeibo((Activity) context, 1, post.content, shareUrl);
				} else {
					ShareUtil.shareWeibo((Activity) context, 0, post.content, shareUrl);
				}
			}
			break;
		case R.id.share_post_to_wx_friend:
			dismiss();
			if (!Util.isNetworkAvailable(context)) {
				VPaiApplication.showToast(R.string.error_network_not_available);
			} else {
                // Friend and moments sharing differ only in the boolean, false here and true
                // below; both also send the post thumbnail.
                ShareUtil.sharePostWechat(context, false, shareUrl, post.thumburl, post.content);
			}
			break;
		case R.id.share_post_to_wx_moments:
			dismiss();
			if (!Util.isNetworkAvailable(context)) {
				VPaiApplication.showToast(R.string.error_network_not_available);
			} else {
				ShareUtil.sharePostWechat(context, true, shareUrl, post.thumburl,  post.content);
			}
			break;
		case R.id.share_post_to_facebook:
			dismiss();
			if (!Util.isNetworkAvailable(context)) {
				VPaiApplication.showToast(R.string.error_network_not_available);
			} else {
				// Facebook receives the link, post text, thumbnail URL and a single space as the
				// last argument.
				SocialShareUtil.instance().shareLink2Facebook(((Activity)context), shareUrl, post.content, post.thumburl, " ");
			}
			break;
		case R.id.share_post_to_qq_friend:
			dismiss();
			if (!Util.isNetworkAvailable(context)) {
				VPaiApplication.showToast(R.string.error_network_not_available);
			} else {
				if (post.atts[0].type == 1) {
					ShareUtil.shareQQ((Activity) context, 1, post.content, shareUrl);
				} else {
					ShareUtil.shareQQ((Activity) context, 0, post.content, shareUrl);
				}
			}
			break;
		case R.id.share_post_to_qq_zone:
			dismiss();
			if (!Util.isNetworkAvailable(context)) {
				VPaiApplication.showToast(R.string.error_network_not_available);
			} else {
				if (post.atts[0].type == 1) {
					ShareUtil.shareQQZone((Activity)context,1, post.content, shareUrl);
				} else {
					ShareUtil.shareQQZone((Activity)context,0, post.content, shareUrl);
				}
			}
			break;
		// Unlike the other targets, this one skips the network check.
		case R.id.share_post_to_others:
			dismiss();
			if (post.atts[0].type == 1) {
				ShareUtil.shareOthers((Activity)context,1, post.content, shareUrl);
			} else {
				ShareUtil.shareOthers((Activity)context,0, post.content, shareUrl);
			}
			break;
		default:
			break;
		}

	}

}
