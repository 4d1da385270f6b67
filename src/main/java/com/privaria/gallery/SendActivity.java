/*
 * Shares one photo or video chosen from the intent, either right away (share-only mode) or after
 * uploading it to the cloud through VpaiUploadController, which receives the finish, upload and
 * mask views. Each share button routes through onClick to ShareUtil or SocialShareUtil, reading
 * the shared mFileInfo and sometimes changing it. The in-app target posts to the community and
 * finishes on success. A separate button asks the cloud gallery to convert the shared video to
 * stereo. The close button and back both stop any running upload.
 */
package com.privaria.gallery;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qantik.astro.R;
import com.pelvevan.vpaicloud.community.callback.CommunityHttpCallback;
import com.pelvevan.vpaicloud.community.request.StereoProcessReq;
import com.pelvevan.vpaicloud.storage.CloudGalleryManager;
import com.privaria.Config;
import com.privaria.VPaiApplication;
import com.privaria.cloud.CloudConfig;
import com.privaria.community.event.IndexHolder;
import com.privaria.community.views.ProgressWheel;
import com.privaria.community.views.dialog.LoadingDialog;
import com.privaria.util.SocialShareUtil;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SendActivity extends Activity implements View.OnClickListener {
	/**
	 * Values of the "Type" extra: TYPE_PHOTO reads the item from the "FileList" extra, TYPE_VIDEO
	 * from the "FileInfo" extra.
	 */
	public static final int TYPE_PHOTO = 0;
	public static final int TYPE_VIDEO = 1;

	/**
	 * Values of the "ShareType" extra; in share-only mode the two WeChat values open the WeChat
	 * share from initData at once, while SHARE_TO_VPAI, the default, opens nothing automatically.
	 */
	public static final int SHARE_TO_VPAI = 0;
	public static final int SHARE_TO_WEIXIN_FRIEND = 1;
	public static final int SHARE_TO_WEIXIN_MOMENTS = 2;

	private final String TAG = "Vpai_" + SendActivity.class.getSimpleName();

	private int mType;
	private String mShareMsg;
	/**
	 * When true the upload is skipped and the share targets are shown at once; when false the
	 * upload runs first.
	 */
	private boolean mShareOnly;
	private int mShareType;
	private View layout_share_send_vpai;
	private View layout_share_send_weibo;
	private View layout_share_send_weixin;
	private View layout_share_send_weixin_moments;
	private View layout_share_send_facebook;
	private View layout_share_send_qq;
	private View layout_share_send_qq_zone;
	private View layout_share_send_others;
	private ProgressWheel mProgressWheel;
	private TextView mProgressTv;
	private Button mVideoTransfer;
	protected String mUserid;
	/**
	 * The single item being shared; initData fills shareUrl in share-only mode, and the Facebook
	 * branch copies shareUrl into url when not in share-only mode.
	 */
	protected FileInfo mFileInfo;

	protected ProgressBar pb_share_send_upload;
	protected TextView tv_share_send_upload;
	private View layout_share_send_upload;
	private View layout_share_send_mask;
	private View layout_share_send_finish;
	private ImageView layout_share_send_finish_iv;
	private TextView layout_share_send_finish_tv;
	private ImageButton ibtn_share_send_close;

	/**
	 * Created with the activity; initData calls its onCreate, close and back call stopUpload, and
	 * onDestroy releases it.
	 */
	private VpaiUploadController mVpaiUploadController = new VpaiUploadController();
	private boolean isShareFromOss = false;
	/**
	 * Blocks a second in-app share while one is running; it is reset only on failure, because
	 * success finishes the activity.
	 */
	private boolean isOnShareToSpace = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.hide();
		}

		setContentView(R.layout.activity_send);

		Config.getInstance().addActivity(this);

		/* Get widgets */
		findViews();

		setListener();

		initData();
	}

	private void findViews() {
		layout_share_send_finish = findViewById(R.id.layout_share_send_finish);
		mVideoTransfer = (Button) this
				.findViewById(R.id.video_transfer_text);
		layout_share_send_finish_iv = (ImageView) findViewById(R.id.layout_share_send_finish_iv);
		layout_share_send_finish_tv = (TextView) findViewById(R.id.layout_share_send_finish_tv);
		layout_share_send_vpai = findViewById(R.id.layout_share_send_vpai);
		layout_share_send_weibo = findViewById(R.id.layout_share_send_weibo);
		layout_share_send_weixin = findViewById(R.id.layout_share_send_weixin);
		layout_share_send_weixin_moments = findViewById(R.id.layout_share_send_weixin_moments);
		layout_share_send_facebook = findViewById(R.id.layout_share_send_facebook);
		layout_share_send_qq = findViewById(R.id.layout_share_send_qq);
		layout_share_send_qq_zone = findViewById(R.id.layout_share_send_qq_zone);
		layout_share_send_others = findViewById(R.id.layout_share_send_others);
		mProgressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);
		mProgressTv = (TextView) findViewById(R.id.percent_tv);
		mProgressWheel.setVisibility(View.GONE);
		mProgressTv.setVisibility(View.GONE);
		layout_share_send_upload = findViewById(R.id.layout_share_send_upload);
		pb_share_send_upload = (ProgressBar) findViewById(R.id.pb_share_send_upload);
		tv_share_send_upload = (TextView) findViewById(R.id.tv_share_send_upload);
		layout_share_send_mask = findViewById(R.id.layout_share_send_mask);
		ibtn_share_send_close = (ImageButton) findViewById(R.id.ibtn_share_send_close);
	}

	private void setListener() {
		layout_share_send_vpai.setOnClickListener(this);
		layout_share_send_weibo.setOnClickListener(this);
		layout_share_send_weixin.setOnClickListener(this);
		layout_share_send_weixin_moments.setOnClickListener(this);
		layout_share_send_facebook.setOnClickListener(this);
		layout_share_send_qq.setOnClickListener(this);
		layout_share_send_qq_zone.setOnClickListener(this);
		layout_share_send_others.setOnClickListener(this);
		ibtn_share_send_close.setOnClickListener(this);
		mVideoTransfer.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.video_transfer_text:
			// The wheel and mask cover the screen and close is hidden until
			// requestStereoVideoProcess restores them on every exit path.
			mProgressWheel.setVisibility(View.VISIBLE);
			layout_share_send_mask.setVisibility(View.VISIBLE);
			ibtn_share_send_close.setVisibility(View.GONE);
			requestStereoVideoProcess();
			break;
		case R.id.layout_share_send_vpai:
			onClickShareVpai();
			break;
		case R.id.layout_share_send_weibo:
			ShareUtil.shareWeibo(this, mType, mShareMsg, mFileInfo.getSharePageUrl());
			break;
		case R.id.layout_share_send_weixin:
			shareToWeixin(false);
			break;
		case R.id.layout_share_send_weixin_moments:
			shareToWeixin(true);
			break;
		case R.id.layout_share_send_facebook:
			// Before handing over to Facebook, an uploaded item's url is overwritten with its
			// shareUrl; the change stays on mFileInfo for later shares.
			if (!mShareOnly)
				mFileInfo.url = mFileInfo.shareUrl;
			SocialShareUtil.instance().shareLink2Facebook(this, mFileInfo,
					mShareOnly);
			break;
		case R.id.layout_share_send_qq:
			ShareUtil.shareQQ(this, mType, mShareMsg, mFileInfo.getSharePageUrl());
			break;
		case R.id.layout_share_send_qq_zone:
			ShareUtil.shareQQZone(this, mType, mShareMsg, mFileInfo.getSharePageUrl());
			break;
		case R.id.layout_share_send_others:
			ShareUtil.shareOthers(this, mType, mShareMsg, mFileInfo);
			break;
		case R.id.ibtn_share_send_close:
			// Uploads are stopped before finishing so none keep running for a closed screen.
			stopAllUpload();
			finish();
			break;
		}
	}

	private void onClickShareVpai() {
		if (!isOnShareToSpace) {
			final LoadingDialog dialog = new LoadingDialog(SendActivity.this);
			dialog.show();
			isOnShareToSpace = true;
			ShareUtil.shareVpai(SendActivity.this, mType, mFileInfo.name,
					mFileInfo.lsize, mFileInfo.shareUrl,
					mFileInfo.thumbnailUrl, mShareMsg, new CommunityHttpCallback() {
						@Override
						public void onCommunityHttpCallback(int errorCode,
								int retObj, List dataList) {
							dialog.dismiss();
							// Code 0 posts IndexHolder(0) on the EventBus and closes; 504 and
							// every other code show the same failure toast and allow a retry.
							if (errorCode == 0) {
								VPaiApplication.showToast(R.string.share_successful);
								EventBus.getDefault().post(new IndexHolder(0));
								SendActivity.this.finish();
							} else if (errorCode == 504) {
								isOnShareToSpace = false;
								VPaiApplication.showToast(R.string.share_failed);
							} else {
								isOnShareToSpace = false;
								VPaiApplication.showToast(R.string.share_failed);
							}
						}
					});
		}
	}

	private void initData() {
		CloudConfig.LoginUser user = CloudConfig.curUser();
		if (user == null) {
			VPaiApplication.showToast(R.string.msg_cloud_get_account_fail);
			finish();
			return;
		}
		mUserid = user.userid;
		Intent intent = getIntent();
		// Missing extras fall back to photo, no message, upload-then-share, in-app target and
		// not-from-OSS.
		mType = intent.getIntExtra("Type", TYPE_PHOTO);
		mShareMsg = intent.getStringExtra("ShareMsg");
		mShareOnly = intent.getBooleanExtra("ShareOnly", false);
		mShareType = intent.getIntExtra("ShareType", SHARE_TO_VPAI);
		isShareFromOss = intent.getBooleanExtra("ShareFromOss", false);
		if (mType == TYPE_PHOTO) {
			// Only the first element of the list is shared, so the list must hold at least one
			// item.
			ArrayList<FileInfo> files = (ArrayList<FileInfo>) intent
					.getSerializableExtra("FileList");
			mFileInfo = files.get(0);
			mVideoTransfer.setVisibility(View.GONE);
		} else if (mType == TYPE_VIDEO) {
			mFileInfo = (FileInfo) intent.getSerializableExtra("FileInfo");
		}
		// Stereo conversion is offered only for content shared from OSS that is not already 3D on
		// a device that supports 3D; the upload branch below hides it again regardless.
		if (isShareFromOss && !mFileInfo.is3DVideo() && Config.getInstance().isSupport3D()) {
			mVideoTransfer.setVisibility(View.VISIBLE);
		} else {
			mVideoTransfer.setVisibility(View.GONE);
		}

		Log.d(TAG, mFileInfo.toString());

		// Progress is reset before the bar is passed to the upload controller.
		pb_share_send_upload.setProgress(0);
		mVpaiUploadController.onCreate(this, layout_share_send_finish,
				layout_share_send_upload, layout_share_send_mask,
				mVideoTransfer, mShareType, mShareOnly, mShareMsg,
				mFileInfo, mType);

		// Share-only: shareUrl comes from url for photos and for videos without serverFileName;
		// for a video with serverFileName it is the share page URL.
		if (mShareOnly) {
			layout_share_send_finish.setVisibility(View.VISIBLE);
			if (isShareFromOss) {
				layout_share_send_finish_iv
						.setImageResource(R.drawable.share_app);
				layout_share_send_finish_tv.setVisibility(View.GONE);
			}
			layout_share_send_upload.setVisibility(View.GONE);
			layout_share_send_mask.setVisibility(View.GONE);
			if (mType == TYPE_PHOTO) {
				mFileInfo.shareUrl = mFileInfo.url;
			} else if (mType == TYPE_VIDEO) {
				if (mFileInfo.serverFileName == null) {
					mFileInfo.shareUrl = mFileInfo.url;
				} else {
					mFileInfo.shareUrl = mFileInfo.getSharePageUrl();
				}
			}
			if (mShareType == SHARE_TO_WEIXIN_FRIEND) {
				shareToWeixin(false);
			} else if (mShareType == SHARE_TO_WEIXIN_MOMENTS) {
				shareToWeixin(true);
			}
		} else {
			// Upload branch: works only with a cloud login; otherwise a toast is shown and the
			// screen closes.
			tv_share_send_upload.setText(R.string.share_upload);
			layout_share_send_finish.setVisibility(View.GONE);
			layout_share_send_upload.setVisibility(View.VISIBLE);
			mVideoTransfer.setVisibility(View.GONE);
			layout_share_send_mask.setVisibility(View.VISIBLE);
			if (user.isCloudLogin()) {
				startUpload();
			} else {
				VPaiApplication.showToast(R.string.login_error);
				finish();
			}
		}
	}

	private void startUpload() {
		// The cover is uploaded first, then the file itself.
		BaseUploadController.UploadTask first, next;
		// Photos use kinds 0 then 1, videos 3 then 2.
		first = mVpaiUploadController.createTask(mVpaiUploadController.new UploadBean(
				mFileInfo, mUserid, mType == TYPE_PHOTO ? 0 : 3));
		// Only this second bean gets the progress bar and text, so progress is shown for it alone;
		// it is created with the first task's bean, linking the two.
		next = mVpaiUploadController.createTask(mVpaiUploadController.new UploadBean(
				mFileInfo, mUserid, mType == TYPE_PHOTO ? 1 : 2, pb_share_send_upload, tv_share_send_upload, getString(R.string.share_upload)),
				first.mCurrentUploadBean);
		mVpaiUploadController.startUpload(first, next);
	}

	@Override
	protected void onDestroy() {
		// The controller is released before the activity's own teardown.
		mVpaiUploadController.onDestroy();

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The base call finishes the activity; uploads are stopped afterwards in the same call.
		super.onBackPressed();
		stopAllUpload();
	}

	private void shareToWeixin(boolean moments) {
		// Both remote URLs and local paths are passed, together with the share-only flag and
		// message.
		ShareUtil.shareWechat(this, mType, moments, mFileInfo.getSharePageUrl(),
				mFileInfo.thumbnailUrl, mFileInfo.getFullPath(),
				mFileInfo.thumbnailPath, mFileInfo.path, mFileInfo.url,
				mShareOnly, mShareMsg);
	}

	private void stopAllUpload() {
		mVpaiUploadController.stopUpload();
	}

	private void requestStereoVideoProcess() {
		CloudConfig.LoginUser user = CloudConfig.curUser();
		String uuid = user.unionid;
		// A null unionid aborts the request and restores the wheel, mask and close button changed
		// when the button was tapped.
		if (uuid == null) {
			Log.e(TAG, "invalid user uuid: " + uuid);
			mProgressWheel.setVisibility(View.GONE);
			layout_share_send_mask.setVisibility(View.GONE);
			ibtn_share_send_close.setVisibility(View.VISIBLE);
			return;
		}
		// The uuid is prefixed by login type, so a Facebook unionid "abc" is sent as "FB:abc";
		// other login types send the bare unionid.
		if (user.isWXLogin()) {
			uuid = "WX:" + user.unionid;
		} else if (user.isFBLogin()) {
			uuid = "FB:" + user.unionid;
		} else if (user.isLINELogin()) {
			uuid = "LI:" + user.unionid;
		}
		StereoProcessReq request = new StereoProcessReq();
		request.uuid = uuid;
		// The video URL is mFileInfo.shareUrl, which initData sets only in share-only mode.
		request.videoUrl = mFileInfo.shareUrl;
		request.thumbUrl = mFileInfo.thumbnailUrl;
		Log.d(TAG, "StereoProcessReq: uuid: " + uuid + ", videoUrl: " + request.videoUrl
				+ ", thumbUrl: " + request.thumbUrl);
		CloudGalleryManager.getInstance().startStereoProcess(request,
				new CloudGalleryManager.GalleryOpCallback() {
					@Override
					public void onSuccess() {
						Log.d(TAG, "startStereoProcess onSuccess");
						// A 1000 ms timer with 500 ms ticks and an empty onTick delays the UI
						// restore and the "transferring" toast by about one second after success.
						CountDownTimer countDownTimer = new CountDownTimer(1000L,
								500L) {
							@Override
							public void onTick(long millisUntilFinished) {
							}

							@Override
							public void onFinish() {
								mProgressWheel.setVisibility(View.GONE);
								layout_share_send_mask.setVisibility(View.GONE);
								ibtn_share_send_close
										.setVisibility(View.VISIBLE);
								VPaiApplication
										.showToast(R.string.transferring);
							}
						};
						countDownTimer.start();
					}

					@Override
					public void onFailure(int errCode) {
						mProgressWheel.setVisibility(View.GONE);
						layout_share_send_mask.setVisibility(View.GONE);
						ibtn_share_send_close.setVisibility(View.VISIBLE);
						// Error 1001 shows the server-busy toast; any other code shows the generic
						// transfer failure.
						if (errCode == 1001)
							VPaiApplication
									.showToast(R.string.err_server_busy);
						else
							VPaiApplication
									.showToast(R.string.transfer_failed);
						Log.d(TAG, "startStereoProcess onFailure");
					}
				});
	}
}
