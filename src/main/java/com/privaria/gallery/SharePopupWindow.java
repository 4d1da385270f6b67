/*
 * Builds a full-width popup listing five share targets, each wired to the same click listener
 * supplied by the caller, which receives the clicked view. Weixin and the cloud item are hidden at
 * construction and can only be made visible while AppConfig.isTestServer or
 * AppConfig.isOssEnabled, respectively, is set. Callers switch items on or off either with a bit
 * mask of the int constants or with one ShareItem value.
 */
package com.privaria.gallery;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.qantik.astro.R;
import com.privaria.AppConfig;

/**
 * 浮动菜单类
 */
public class SharePopupWindow extends PopupWindow {
	/**
	 * One value per share item for the single-item overload; its order does not follow the bit
	 * values below.
	 */
	public enum ShareItem {
		ALL,
		FACEBOOK,
		YOUTUBE,
		VPAICLOUD,
		WEIXIN,
		OTHERS,
	}
	
	private View mShareView;

	private View mFacebookView;
	private View mYouTubeView;
	private View mVpaiCloudView;
	private View mWeixinView;
	private View mOthersView;
	
	
	/**
	 * Distinct powers of two, so several items can be combined into one mask with |.
	 */
	public static final int FACEBOOK = 1;
	public static final int YOUTUBE = 2;
	public static final int VPAICLOUD = 4;
	public static final int OTHERS = 8;
	public static final int WEIXIN = 16;
	
	/**
	 * Because the bits are disjoint, the sum equals their OR, 31.
	 */
	public static final int ALL = FACEBOOK + YOUTUBE + VPAICLOUD + OTHERS + WEIXIN;

	
	public SharePopupWindow(Activity context, View.OnClickListener itemOnClick) {
		super(context);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		mShareView = inflater.inflate(R.layout.share_window, null);
		
		setContentView(mShareView);
		
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		setFocusable(true);
		
		setAnimationStyle(R.style.PopupAnimation_up);
		
		setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.popup_bg)));

		mFacebookView = mShareView.findViewById(R.id.share_to_facebook);
		mFacebookView.setOnClickListener(itemOnClick);
		
		mYouTubeView = mShareView.findViewById(R.id.share_to_youtube);
		mYouTubeView.setOnClickListener(itemOnClick);

		mVpaiCloudView = mShareView.findViewById(R.id.share_to_vpaicloud);
		mVpaiCloudView.setOnClickListener(itemOnClick);

		mOthersView = mShareView.findViewById(R.id.share_to_others);
		mOthersView.setOnClickListener(itemOnClick);
		
		mWeixinView = mShareView.findViewById(R.id.share_to_weixin);
		mWeixinView.setOnClickListener(itemOnClick);

		if (!AppConfig.isTestServer) {
			mWeixinView.setVisibility(View.GONE);
		}
		
		if (!AppConfig.isOssEnabled) {
			mVpaiCloudView.setVisibility(View.GONE);
		}
	}

	/**
	 * 展示菜单项，WEIXIN 和 VPAICLOUD 还受全局配置控制
	 */
	public void showShareItem(int shareItems, boolean visibility) {
		// With every bit set the whole group is toggled here, and the per-item checks below then
		// repeat the same result. Example: FACEBOOK | WEIXIN (17) with visibility true shows
		// Facebook, and Weixin only when isTestServer; a mask of 0 changes nothing.
		if ((shareItems & ALL) == ALL) {
			if (visibility) {
				mFacebookView.setVisibility(View.VISIBLE);
				mYouTubeView.setVisibility(View.VISIBLE);
				if (AppConfig.isTestServer) {
					mWeixinView.setVisibility(View.VISIBLE);
				}
				if (AppConfig.isOssEnabled) {
					mVpaiCloudView.setVisibility(View.VISIBLE);
				}
				mOthersView.setVisibility(View.VISIBLE);
			} else {
				mFacebookView.setVisibility(View.GONE);
				mYouTubeView.setVisibility(View.GONE);
				mWeixinView.setVisibility(View.GONE);
				mVpaiCloudView.setVisibility(View.GONE);
				mOthersView.setVisibility(View.GONE);
			}
		}
		
		if ((shareItems & FACEBOOK) == FACEBOOK) {
			if (visibility) {
				mFacebookView.setVisibility(View.VISIBLE);
			} else {
				mFacebookView.setVisibility(View.GONE);
			}
		}
		
		if ((shareItems & YOUTUBE) == YOUTUBE) {
			if (visibility) {
				mYouTubeView.setVisibility(View.VISIBLE);
			} else {
				mYouTubeView.setVisibility(View.GONE);
			}
		}

		if ((shareItems & VPAICLOUD) == VPAICLOUD) {
			// Showing is refused while the cloud feature is disabled; hiding always applies.
			if (visibility && AppConfig.isOssEnabled) {
				mVpaiCloudView.setVisibility(View.VISIBLE);
			} else {
				mVpaiCloudView.setVisibility(View.GONE);
			}
		}

		if ((shareItems & OTHERS) == OTHERS) {
			if (visibility) {
				mOthersView.setVisibility(View.VISIBLE);
			} else {
				mOthersView.setVisibility(View.GONE);
			}
		}

		if ((shareItems & WEIXIN) == WEIXIN) {
			// Showing is refused unless isTestServer is set; hiding always applies.
			if (visibility && AppConfig.isTestServer) {
				mWeixinView.setVisibility(View.VISIBLE);
			} else {
				mWeixinView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Same rules as the mask overload but for exactly one item; ALL toggles the whole group at
	 * once.
	 */
	public void showShareItem(ShareItem item, boolean visibility) {
		switch(item) {
		case ALL:
			if (visibility) {
				mFacebookView.setVisibility(View.VISIBLE);
				mYouTubeView.setVisibility(View.VISIBLE);
				if (AppConfig.isTestServer) {
					mWeixinView.setVisibility(View.VISIBLE);
				}
				if (AppConfig.isOssEnabled) {
					mVpaiCloudView.setVisibility(View.VISIBLE);
				}
				mOthersView.setVisibility(View.VISIBLE);
			} else {
				mFacebookView.setVisibility(View.GONE);
				mYouTubeView.setVisibility(View.GONE);
				mWeixinView.setVisibility(View.GONE);
				mVpaiCloudView.setVisibility(View.GONE);
				mOthersView.setVisibility(View.GONE);
			}
			break;
		case FACEBOOK:
			if (visibility) {
				mFacebookView.setVisibility(View.VISIBLE);
			} else {
				mFacebookView.setVisibility(View.GONE);
			}
			break;
		case YOUTUBE:
			if (visibility) {
				mYouTubeView.setVisibility(View.VISIBLE);
			} else {
				mYouTubeView.setVisibility(View.GONE);
			}
			break;
		case OTHERS:
			if (visibility) {
				mOthersView.setVisibility(View.VISIBLE);
			} else {
				mOthersView.setVisibility(View.GONE);
			}
			break;
		case VPAICLOUD:
			if (visibility && AppConfig.isOssEnabled) {
				mVpaiCloudView.setVisibility(View.VISIBLE);
			} else {
				mVpaiCloudView.setVisibility(View.GONE);
			}
			break;
		case WEIXIN:
			if (visibility && AppConfig.isTestServer) {
				mWeixinView.setVisibility(View.VISIBLE);
			} else {
				mWeixinView.setVisibility(View.GONE);
			}
			break;
		}
	}
}
