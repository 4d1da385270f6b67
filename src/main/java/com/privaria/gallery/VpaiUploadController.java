/*
 * Ends an upload for a screen that shows an upload view, a mask and a finish view. onCreate stores
 * those views and the share options. On success, customSuccess may share through ShareUtil and,
 * half a second later, swaps the upload and mask views for the finish view. On failure, a toast is
 * shown and the activity closes.
 */
package com.privaria.gallery;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import com.qantik.astro.R;
import com.privaria.Config;
import com.privaria.VPaiApplication;

public class VpaiUploadController extends BaseUpdateController {
	/**
	 * Milliseconds between a successful upload and the view swap.
	 */
	private static final int DELAY_UPLOADSUCCESS = 500;
	private View mFinishView;
	private View mUploadView;
	private View mMaskView;
	private View mVideoTransfer;
	private String mShareMsg;
	private boolean mShareOnly;
	private int mShareType;
	private Activity mActivity;
	
	protected void onCreate(Activity context,			
			View finishView,
			View uploadView,
			View maskView,
			View videoTransferView,
			int shareType,
			boolean shareOnly,
			String shareMsg,
			FileInfo fileInfo,
			int status) {
		super.onCreate(context);
		mActivity = context;
		mFinishView = finishView;
		mUploadView = uploadView;
		mMaskView = maskView;
		mShareMsg = shareMsg;
		mShareType = shareType;
		mShareOnly = shareOnly;
		mVideoTransfer = videoTransferView;
	}

	@Override
	void customSuccess(BaseUploadController.UploadBean uploadBean) {
		// mShareType 1 shares with isShareTimeLine false and 2 with it true; any other value skips
		// sharing. Upload type 1 maps to TYPE_PHOTO, and every other value maps to TYPE_VIDEO.
		if(mShareType == 1){
			int isVideo = uploadBean.mType == 1 ? ShareUtil.TYPE_PHOTO
					: ShareUtil.TYPE_VIDEO;
			// mShareOnly is passed as isPhotosLocked, which for a video makes shareWechat decode
			// its thumbnail from thumbnailPath.
			ShareUtil.shareWechat(mContext,
					isVideo,
					false,
					uploadBean.mFileInfo.getSharePageUrl(),
					uploadBean.mFileInfo.thumbnailUrl,
					uploadBean.mFileInfo.getFullPath(),
					uploadBean.mFileInfo.thumbnailPath,
					uploadBean.mFileInfo.path,
					uploadBean.mFileInfo.url,
					mShareOnly,
					mShareMsg
					);
		}else if(mShareType == 2){
			int isVideo = uploadBean.mType == 1 ? ShareUtil.TYPE_PHOTO
					: ShareUtil.TYPE_VIDEO;
			ShareUtil.shareWechat(mContext,
					isVideo,
					true,
					uploadBean.mFileInfo.getSharePageUrl(),
					uploadBean.mFileInfo.thumbnailUrl,
					uploadBean.mFileInfo.getFullPath(),
					uploadBean.mFileInfo.thumbnailPath,
					uploadBean.mFileInfo.path,
					uploadBean.mFileInfo.url,
					mShareOnly,
					mShareMsg
					);
		}
		// new Handler() binds to the calling thread's looper, so this must be called on a thread
		// that has one; the view changes then run on that thread.
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				// The video-transfer view is shown only for upload type 2 on devices whose Config
				// reports 3D support.
				if(support3DTransform() && uploadBean.mType == 2){
					mVideoTransfer.setVisibility(View.VISIBLE);
				}else{
					mVideoTransfer.setVisibility(View.GONE);
				}
				mFinishView.setVisibility(View.VISIBLE);
				mUploadView.setVisibility(View.GONE);
				mMaskView.setVisibility(View.GONE);	
			}			
		}, DELAY_UPLOADSUCCESS);	
		
	}
	
	private boolean support3DTransform(){
		Config config = Config.getInstance();
		return config.isSupport3D();
	}

	@Override
	void customFail(String errorMsg) {
		VPaiApplication.showToast(R.string.msg_upload_failed);
		// A failure closes the screen rather than leaving the upload view shown.
		mActivity.finish();
	}

}
