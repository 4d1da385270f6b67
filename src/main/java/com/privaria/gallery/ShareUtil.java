/*
 * Sends a photo or video to a share destination: a community post built from the logged-in cloud
 * user, a web-page card sent through WXManager with a thumbnail, or a plain-text ACTION_SEND
 * intent aimed at a fixed app activity or at the system chooser. The WXManager paths first pick a
 * local thumbnail source, use GalleryUtil.sNullBitmap as a sentinel when none can be made, and
 * then finish on a one-shot background looper. That looper may fetch the thumbnail over the
 * network and stamp a play icon on video thumbnails. Every method is static and keeps no state
 * between calls.
 */
package com.privaria.gallery;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.qantik.astro.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.pelvevan.vpaicloud.community.CommunityClient;
import com.pelvevan.vpaicloud.community.callback.CommunityHttpCallback;
import com.pelvevan.vpaicloud.community.respond.Attachment;
import com.pelvevan.vpaicloud.community.respond.Post;
import com.privaria.VPaiApplication;
import com.privaria.cloud.CloudConfig;
import com.privaria.community.session.CommunityUserStore;
import com.privaria.util.SocialShareUtil;
import com.privaria.util.VPaiPicasso;
import com.privaria.util.weixin.WXManager;
import com.privaria.util.weixin.WXUtil;
import com.privaria.vpaiphoto.image.ImageLoader2;

import java.io.IOException;

public class ShareUtil {
	private static final String TAG = "Vpai_" + ShareUtil.class.getSimpleName();
	/**
	 * Type codes accepted by the share methods; shareVpai tests the literals 0 and 1, which are
	 * the same values.
	 */
	public static final int TYPE_PHOTO = 0;
	public static final int TYPE_VIDEO = 1;
	/**
	 * Request code passed to startActivityForResult by every intent-based share, so the calling
	 * activity's onActivityResult can recognize the return from the chooser.
	 */
	private static final int REQUEST_SHARE = 1001;
	/**
	 * Adds a community post with one attachment for the current cloud user and passes
	 * batchCallback straight to the community client. Type 0 gives attachment type 2 and type 1
	 * gives attachment type 1; the two branches otherwise match, and any other type does nothing.
	 * With no logged-in user a failure toast is shown and no request is made.
	 */
	public static void shareVpai(Context context,  int type, String path, long size, String url, String thumbUrl, String shareMsg, CommunityHttpCallback batchCallback) {
		if (type == 0){
	        CloudConfig.LoginUser user = CloudConfig.curUser();
	        CommunityUserStore userStore = CommunityUserStore.getInstance(context);
	        // Reloads the stored community session first, so userId read below reflects what is
	        // saved in preferences.
	        userStore.loadFromPreferences();
	        if (user == null) {
	        	VPaiApplication.showToast(R.string.msg_cloud_get_account_fail);
	        }
	        else{
	        	Post post = new Post();
	            Attachment photo = new Attachment();
	            post.atts = new Attachment[]{photo};
	            // The post always goes to forum 1; the author fields combine the community user id
	            // with the cloud user's union id, nickname and avatar.
	            post.forumid = 1;
	            post.authorid = userStore.userId;
	            post.authoruid = user.unionid;          
	            post.author = user.nickname;
	            post.authorimg = user.imageurl;
	            post.content = shareMsg;
	            post.thumburl = thumbUrl;
	            photo.type = 2;
	            photo.name = path;
	            photo.size = size;
	            photo.url = url;
	            CommunityClient.getClient().requestPostAdd(post, batchCallback);
	        }
		}
		else if (type == 1) {
			CloudConfig.LoginUser user = CloudConfig.curUser();
	        CommunityUserStore userStore = CommunityUserStore.getInstance(context);
	        userStore.loadFromPreferences();
	        if (user == null) {
	        	VPaiApplication.showToast(R.string.msg_cloud_get_account_fail);
	        }
	        else{
	        	Post post = new Post();
	            Attachment photo = new Attachment();
	            post.atts = new Attachment[]{photo};
	            post.forumid = 1;
	            post.authorid = userStore.userId;
	            post.authoruid = user.unionid;          
	            post.author = user.nickname;
	            post.authorimg = user.imageurl;
	            post.content = shareMsg;
	            post.thumburl = thumbUrl;
	            photo.type = 1;
	            photo.name = path;
	            photo.size = size;
	            photo.url = url;
	            CommunityClient.getClient().requestPostAdd(post, batchCallback);
	        }	
		}		
	}
	
	/**
	 * Shares a file's share page through WXManager as a web-page card, to the timeline when
	 * isShareTimeLine is true. The thumbnail is chosen and decoded on the calling thread, and the
	 * share itself runs on a new looper thread so that a blocking network fetch can happen there.
	 */
	public static void shareWechat(Context context, int fileType, boolean isShareTimeLine, String sharePageUrl, String thumbUrl, String proxyFilePath, String thumbPath,
			String orgPath, String orgURI, boolean isPhotosLocked, String shareMsg) {
		// Thumbnail source: for a photo without orgPath, thumbUrl or else orgURI; for a photo with
		// orgPath, proxyFilePath; for an unlocked video, thumbPath. A locked video, a video with
		// no thumbPath, or any other fileType leaves it null.
		String path = null;
		if (fileType == TYPE_PHOTO) {
			if (orgPath == null) {
				if (thumbUrl != null)
					path = thumbUrl;
				else
					path = orgURI;
			} else {
				path = proxyFilePath;
			}
		} else if (fileType == TYPE_VIDEO) {
			if (isPhotosLocked) {
				path = null;
			} else {
				if (thumbPath != null)
					path = thumbPath;
			}
		}
		Log.d(TAG, "shareContent : thumbBitmap filepath=" + path);

		Bitmap thumbBitmap = null;
		// A locked video decodes a frame from thumbPath directly; the crop keeps only the top-left
		// quarter, so a 640x360 frame becomes its 320x180 top-left region.
		if(fileType == TYPE_VIDEO && isPhotosLocked && path == null){
			Bitmap tmp = null;
	        try {
	        	// A failure here is only logged; tmp stays null and the network thumbnail is used
	        	// instead.
	        	tmp = GalleryUtil.createVideoThumbnail(thumbPath);
	        } catch (Exception e) {
	            Log.d(TAG,"Exception : " + e.getMessage());
	        }
	        if (tmp == null) {
				// sNullBitmap acts as a sentinel: the handler below compares against it by
				// identity and, on a match, downloads thumbUrl instead.
				thumbBitmap = GalleryUtil.sNullBitmap;
			} else {
				thumbBitmap = Bitmap.createBitmap(tmp, 0, 0, tmp.getWidth() / 2, tmp.getHeight() / 2, null, false);
			}
		} else {
			// Every other case builds the thumbnail from path through WXUtil, and a null result
			// also falls back to the sentinel.
			thumbBitmap = WXUtil.extractThumbNail(path, 320, 150, true);
			if (thumbBitmap == null) 
				thumbBitmap = GalleryUtil.sNullBitmap;
		}
		
		Log.d(TAG, "sendToTimeline() ");
		// Copied into final locals so that the anonymous Handler can capture them.
		final String title = context.getString(R.string.app_name);
		final String url = sharePageUrl;
		final String description = shareMsg;
		final boolean showToastWhileSuccess = true;
		final String finalthumbUrl = thumbUrl;
		final int finalType = fileType;
		final Bitmap tmpBitmap = thumbBitmap;
		final boolean isShareCircle = isShareTimeLine;
		// This HandlerThread handles a single message, and its looper quits once that message
		// is done.
		HandlerThread handlerThread = new HandlerThread("thumb");
		handlerThread.start();
		// Runs on the new thread's looper, so the blocking Picasso get() never runs on the main
		// thread, where Picasso refuses synchronous loads.
		Handler thumbHandler = new Handler(handlerThread.getLooper()){
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Quitting first is allowed: the current message still runs to the end, and then
				// the loop returns and the thread can finish.
				getLooper().quit();
				Bitmap bitmap;
				if (tmpBitmap == GalleryUtil.sNullBitmap) {
					// no local thumbnail: fetch it from the network
					try {
						// If the download throws IOException, the stack trace is printed and
						// nothing is shared or shown to the user.
						bitmap = VPaiPicasso.networkPicasso(context).load(finalthumbUrl).get();
						if (finalType == TYPE_VIDEO) {
							// Videos get the play icon on both the downloaded and the local
							// thumbnail; photos are shared unchanged.
							bitmap = thumbAddPlayIcon(context, bitmap);
						}
						WXManager.getInstance().shareWebPage(isShareCircle, url, title, description, bitmap, showToastWhileSuccess);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}else {
					if (finalType == TYPE_VIDEO) {
						bitmap = thumbAddPlayIcon(context, tmpBitmap);
						WXManager.getInstance().shareWebPage(isShareCircle, url, title, description, bitmap, showToastWhileSuccess);
					}else {
						WXManager.getInstance().shareWebPage(isShareCircle, url, title, description, tmpBitmap, showToastWhileSuccess);
					}					
				}			
			}			
		};
		// Sends the single trigger message from a short-lived thread; any thread may post to the
		// handler, and the message is handled on the looper thread.
		new Thread(){
			public void run() {
				super.run();
				thumbHandler.sendEmptyMessage(0);
			}
		}.start();
	}
	
	/**
	 * Shares a community post page through WXManager, using thumbUrl loaded by ImageLoader2 as the
	 * card image. The share happens in the Target callbacks, so it runs only after the load ends.
	 * A failed load still shares, with sNullBitmap as the image.
	 */
	public static void sharePostWechat(Context context, boolean isShareTimeLine, String sharePageUrl, String thumbUrl, String shareMsg) {
		final String title = context.getString(R.string.app_name);
		final String url = sharePageUrl;
		final String description = shareMsg;
		final boolean showToastWhileSuccess = true;
		final boolean isShareCircle = isShareTimeLine;
		
		Log.d(TAG, "sharePostWechat : sharePageUrl =" + sharePageUrl + "...thumbUrl:" + thumbUrl + "...shareMsg:" + shareMsg);
		ImageLoader2.loadImage(thumbUrl, new Target() {		
			
			@Override
			public void onPrepareLoad(Drawable placeHolderDrawable) {
			
			}
			
			@Override
			public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
				WXManager.getInstance().shareWebPage(isShareCircle, url, title, description, bitmap, showToastWhileSuccess);
			}
			
			@Override
			public void onBitmapFailed(Drawable errorDrawable) {
				WXManager.getInstance().shareWebPage(isShareCircle, url, title, description, GalleryUtil.sNullBitmap, showToastWhileSuccess);
			}
		}, context);
	}
	
	/**
	 * Returns a mutable ARGB_8888 copy of rawBitmap with the video drawable centered on it, or
	 * rawBitmap itself when it is null or the decoded icon is null. Drawing happens only on the
	 * copy, never on the caller's bitmap.
	 */
	private static Bitmap thumbAddPlayIcon(Context mContext, Bitmap rawBitmap) {
		Bitmap newBitmap = null;
		if (rawBitmap != null) {
			newBitmap = rawBitmap.copy(Bitmap.Config.ARGB_8888, true);
			Bitmap playBitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.video).copy(Bitmap.Config.ARGB_8888, true);
			
			if (playBitmap != null){
				// shrink the play icon to at most 1/2.5 of the thumbnail width
				float radio = newBitmap.getWidth() / 2.5f / playBitmap.getWidth();
				if (radio < 1) {
					Matrix matrix = new Matrix();
					matrix.postScale(radio, radio);
					playBitmap = Bitmap.createBitmap(playBitmap, 0, 0, playBitmap.getWidth(), playBitmap.getHeight(), matrix, true);
				}
				
				// Centers the icon: for a 320x150 thumbnail and a 128x128 icon the offsets are 160
				// - 64 = 96 and 75 - 64 = 11. Math.max pins the icon to the left or top edge when
				// it is larger than the thumbnail in that direction.
				int offsetX = Math.max(0, newBitmap.getWidth() / 2 - playBitmap.getWidth() / 2);
				int offsetY = Math.max(0, newBitmap.getHeight() / 2 - playBitmap.getHeight() / 2);
				Canvas canvas = new Canvas(newBitmap);
				canvas.drawBitmap(playBitmap, offsetX, offsetY, null);
				canvas.save(Canvas.ALL_SAVE_FLAG);
				canvas.restore();
				// Only the pixels already drawn onto newBitmap are kept, so the icon bitmap is
				// released here.
				playBitmap.recycle();
			} else {
				return rawBitmap;
			}
		}else{
			return rawBitmap;
		}
		return newBitmap;
	}
	
	/**
	 * Sends the file name and url as plain text to the activity named in the ComponentName,
	 * wrapped in a chooser titled share_to. Photo and video build identical text; any other type
	 * sends null text.
	 */
	public static void shareQQ(Activity activity, int type, String fileName, String url) {
		String content = null;
		if (type == TYPE_PHOTO) {
			content = fileName + "\n" + url;
		} else if (type == TYPE_VIDEO) {
			content = fileName + "\n" + url;
		}
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");										
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Vpai");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, content);
		sharingIntent.setComponent(new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity"));
		activity.startActivityForResult(Intent.createChooser(sharingIntent, activity.getString(R.string.share_to)), REQUEST_SHARE);
	}
	
	/**
	 * Same flow as shareQQ, aimed at a different package and activity.
	 */
	public static void shareQQZone(Activity activity, int type, String fileName, String url) {
		String content = null;
		if (type == TYPE_PHOTO) {
			content = fileName + "\n" + url;
		} else if (type == TYPE_VIDEO) {
			content = fileName + "\n" + url;
		}
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");										
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Vpai");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, content);
		sharingIntent.setComponent(new ComponentName("com.qzone",
				"com.qzonex.module.operation.ui.QZonePublishMoodActivity"));
		activity.startActivityForResult(Intent.createChooser(sharingIntent, activity.getString(R.string.share_to)), REQUEST_SHARE);
	}
	
	/**
	 * Same flow as shareQQ, aimed at a different package and activity.
	 */
	public static void shareWeibo(Activity activity, int type, String fileName, String url) {
		String content = null;
		if (type == TYPE_PHOTO) {
			content = fileName + "\n" + url;
		} else if (type == TYPE_VIDEO) {
			content = fileName + "\n" + url;
		}
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");										
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Vpai");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, content);
		sharingIntent.setComponent(new ComponentName("com.sina.weibo",
				"com.sina.weibo.composerinde.ComposerDispatchActivity"));
		activity.startActivityForResult(Intent.createChooser(sharingIntent, activity.getString(R.string.share_to)), REQUEST_SHARE);
	}
	/**
	 * For a file not from the server, finfo.url is overwritten with its shareUrl before
	 * SocialShareUtil links it, so this call changes the caller's FileInfo.
	 */
	public static void onClickShareFacebook(Activity activity, boolean isServerVideo, FileInfo finfo) {
		if (!isServerVideo) {
			finfo.url = finfo.shareUrl;
		}
		SocialShareUtil.instance().shareLink2Facebook(activity, finfo, isServerVideo);
	}

	
	/**
	 * Plain-text send with no target component, so the chooser lists every app that accepts
	 * text/plain; the link is the file's share page URL.
	 */
	public static void shareOthers(Activity activity,int type,String fileName,FileInfo finfo) {
		String content = null;
		if (type == TYPE_PHOTO) {
			content = fileName + "\n" + finfo.getSharePageUrl();
		} else if (type == TYPE_VIDEO) {
			content = fileName + "\n" + finfo.getSharePageUrl();
		}
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, "Vpai");
		intent.putExtra(Intent.EXTRA_TEXT,content);
		intent.setType("text/plain");
		activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.share_to)), REQUEST_SHARE);
		
	}
	
	/**
	 * Same as the FileInfo overload, but the link is passed in directly as url.
	 */
	public static void shareOthers(Activity activity, int type, String fileName, String url) {
		String content = null;
		if (type == TYPE_PHOTO) {
			content = fileName + "\n" + url;
		} else if (type == TYPE_VIDEO) {
			content = fileName + "\n" + url;
		}
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, "Vpai");
		intent.putExtra(Intent.EXTRA_TEXT,content);
		intent.setType("text/plain");
		activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.share_to)), REQUEST_SHARE);
		
	}

}
