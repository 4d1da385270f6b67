/*
 * Routes the app's media sharing. It turns FileInfo lists or URIs into Intents for the app's own
 * send and edit screens or for the system chooser, and builds Facebook SDK share dialogs and Graph
 * photo uploads. List-based paths into app screens and the chooser first classify the list with
 * getMediaListType (1 photos, 2 videos, 0 mixed or empty). They then map each entry to a Uri and
 * pick the target screen and ACTION_SEND versus ACTION_SEND_MULTIPLE. Facebook paths check that
 * the app is installed, and uploads also check login and publish permission, before any request is
 * made. The only static mutable state is the lazily created singleton, and failures from starting
 * an activity are printed rather than rethrown.
 */
package com.privaria.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.qantik.astro.R;
import com.pelvevan.vpailib.vpaiinterface.YouTubeApi;
import com.privaria.VPaiApplication;
import com.privaria.cloud.CloudConfig;
import com.privaria.common.util.FileMediaType;
import com.privaria.community.event.Marker;
import com.privaria.gallery.EditVideoActivity;
import com.privaria.gallery.FileInfo;
import com.privaria.gallery.SendActivity;
import com.privaria.gallery.SendPhotoActivity;
import com.privaria.gallery.SendVideoActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialShareUtil {
    /**
     * Log tag with a shared prefix, so this class's lines can be filtered together with other
     * tagged classes.
     */
    private final static String TAG = "VPAI_" + SocialShareUtil.class.getSimpleName();
    /**
     * Created on the first instance() call and reused afterwards; the class has no other instance
     * state.
     */
    private static SocialShareUtil mInstance = null;
    /**
     * Intent extra key that tells the receiving screen which destination the share targets,
     * holding one of the SHARE_2_ codes.
     */
    public static final String SHARE_TYPE = "share_type";
    /**
     * Destination codes for the SHARE_TYPE extra; only SHARE_2_VPAICLOUD and SHARE_2_WEIXIN are
     * written by this class.
     */
    public static final int SHARE_2_UNKNOWN = 0;
    public static final int SHARE_2_FACEBOOK = 1;
    public static final int SHARE_2_YOUTUBE = 2;
    public static final int SHARE_2_VPAICLOUD = 3;
    public static final int SHARE_2_OTHERS = 4;
    public static final int SHARE_2_WEIXIN = 5;

    /**
     * Failure codes for OnFacebookUploadCallback.onFailure. All are negative, so
     * uploadPhoto2Facebook treats any value of zero or above as "no error".
     */
    public static final int SHARE_ERROR_NOAPP = -1;
    public static final int SHARE_ERROR_NOLOGIN = -2;
    public static final int SHARE_ERROR_NOPERMISSION= -3;
    public static final int SHARE_ERROR_NETWORK = -4;
    public static final int SHARE_ERROR_CONTENT = -5;

    private SocialShareUtil() {
    }

    /**
     * Lazily creates the single shared object with no locking, and returns the same object on
     * every later call.
     */
    public static SocialShareUtil instance() {
        if (mInstance == null) {
            mInstance = new SocialShareUtil();
        }
        return mInstance;
    }

    /**
     * Returns true only when the Facebook ShareDialog can show both video content and photo
     * content; if either check fails, it returns false.
     */
    public boolean canFacebookShowDialog() {
        boolean canShowDialog = true;
        if (!ShareDialog.canShow(ShareVideoContent.class)
                || !ShareDialog.canShow(SharePhotoContent.class)) {
            canShowDialog = false;
        }

        return canShowDialog;
    }

    /**
     * A missing current token counts as no permission. Otherwise the granted permission set must
     * contain the publish_actions permission name.
     */
    public static boolean hasFacebookPublishPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && accessToken.getPermissions().contains("publish_actions");
    }

    /**
     * Detects the Facebook app by looking up its package. NameNotFoundException means it is
     * absent; no other outcome is treated as absent.
     */
    private static boolean isFacebookInstalled(Activity activity) {
        PackageManager packageManager = activity.getPackageManager();
        boolean isInstalled;
        try {
            packageManager.getPackageInfo("com.facebook.katana",
                    PackageManager.GET_ACTIVITIES);
            isInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            isInstalled = false;
        }

        return isInstalled;
    }

    /**
     * Starts the SDK login flow that asks for publish_actions. The result arrives through whatever
     * CallbackManager the activity has registered, not through this method.
     */
    public static void requestFacebookPublishPermission(Activity activity) {
        LoginManager.getInstance().logInWithPublishPermissions(activity, Arrays.asList("publish_actions"));
    }

    /**
     * Opens SendPhotoActivity with only the first item of the list, flagged for Facebook. The list
     * must hold at least one entry, because filelist.get(0) runs outside the try.
     */
    public void sharePhoto2Facebook(Activity activity, List<FileInfo> list){
        FileInfo fileInfo;
        getMediaListType(list);

        ArrayList<Uri> filelist = new ArrayList<Uri>();
        for(FileInfo info : list){
            fileInfo = info;
            Log.v(TAG, "sharePhoto2Facebook " + fileInfo.name + ", url " + fileInfo.url);
            Uri uri = null;
            if(fileInfo.url != null){
                uri = Uri.parse(fileInfo.url);
            }else {
                uri = Uri.fromFile(new File(fileInfo.getFullPath()));
            }
            filelist.add(uri);
        }

        Intent intent = new Intent();
        intent.setClass(activity, SendPhotoActivity.class);
        intent.setType(FileMediaType.getOpenMIMEType(1));
        // Tells SendPhotoActivity that this send is bound for Facebook.
        intent.putExtra("share_facebook_key", true);
        intent.setAction(android.content.Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, filelist.get(0));
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hook passed through the Facebook share methods for cases that need publish permission.
     */
    public interface MyFacebookShareCallback{
         void onNeedPublishPermission();
    }

    /**
     * Builds a native Facebook photo share from 1 to 6 image URIs. A null activity, a null list,
     * an empty list or a list of more than 6 URIs returns silently with no toast.
     */
    public void shareMultiplyPhoto2Facebook(Activity activity, List<Uri> list, com.facebook.CallbackManager callbackManager, FacebookCallback<com.facebook.share.Sharer.Result> callback, MyFacebookShareCallback myCallback){
        if(activity == null || list == null || list.size() == 0 || list.size() > 6){
            return;
        }

        // Stops with a toast when the Facebook app is missing, before any share content is built.
        if(!isFacebookInstalled(activity)){
            VPaiApplication.showToast(R.string.not_install_facebook);
            return;
        }

        List<SharePhoto> photos = new ArrayList<>();
        for(Uri uri : list) {
            SharePhoto photo = new SharePhoto.Builder()
                    .setImageUrl(uri)
                    .build();
            photos.add(photo);
        }

        // All photos go into one SharePhotoContent, so they are posted as a single multi-photo
        // share.
        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhotos(photos)
                .build();

            ShareDialog shareDialog = new ShareDialog(activity);
            // Results reach the caller's callback only if the activity forwards onActivityResult
            // to this same callbackManager.
            shareDialog.registerCallback(callbackManager, callback);

            // The logged check uses the dialog's automatic mode, but the branch below only accepts
            // native mode.
            Log.d(TAG, "shareDialog.canShow(SharePhotoContent)=" + shareDialog.canShow(content));
            // Only the native Facebook app dialog is used. If it cannot show this content, the
            // user gets the not-installed toast instead of a web fallback.
            if (shareDialog.canShow(content, ShareDialog.Mode.NATIVE)) {
                shareDialog.show(content, ShareDialog.Mode.NATIVE);
            } else {
                // The toast is posted to the UI thread, so the method can also be called off the
                // main thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VPaiApplication.showToast(R.string.not_install_facebook);
                    }
                });
            }
    }

    public void shareVideo2Facebook(Activity activity, String videoPath, com.facebook.CallbackManager callbackManager, FacebookCallback<com.facebook.share.Sharer.Result> callback, MyFacebookShareCallback myCallback){
        shareVideo2Facebook(activity, Uri.fromFile(new File(videoPath)), callbackManager, callback, myCallback);
    }
    /**
     * Shares one video through the native Facebook dialog. It has the same install check, callback
     * registration and native-only fallback toast as the photo share.
     */
    public void shareVideo2Facebook(Activity activity, Uri videoUri, com.facebook.CallbackManager callbackManager, FacebookCallback<com.facebook.share.Sharer.Result> callback, MyFacebookShareCallback myCallback){
        if (!isFacebookInstalled(activity)) {
            VPaiApplication.showToast(R.string.not_install_facebook);
            return;
        }

        // setLocalUrl expects a URI that points to a local file or content, not a web address.
        ShareVideo video = new ShareVideo.Builder()
                .setLocalUrl(videoUri)
                .build();
        ShareVideoContent content = new ShareVideoContent.Builder()
                .setVideo(video)
                .build();

            ShareDialog shareDialog = new ShareDialog(activity);
            shareDialog.registerCallback(callbackManager, callback);
            Log.d(TAG, "shareDialog.canShow(content)=" + shareDialog.canShow(content));
            if (shareDialog.canShow(content, ShareDialog.Mode.NATIVE)) {
                shareDialog.show(content, ShareDialog.Mode.NATIVE);
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        VPaiApplication.showToast(R.string.not_install_facebook);
                    }
                });
            }
    }

    // Returns 1 for photos only, 2 for videos only, 0 otherwise
    public int getMediaListType(List<FileInfo> fileInfoList){
        // Counts entries with fileType 1 as photos and fileType 2 as videos, and ignores any other
        // fileType. For example, types [1,1] give 1, [2] gives 2, [1,2] gives 0, and [1,3] gives 1
        // because the 3 is skipped.
        int type = 0;

        // A null or empty list returns 0, the same value as a mixed list.
        if(fileInfoList == null || fileInfoList.size() == 0){
            return type;
        }

        int photoCount = 0;
        int videoCount = 0;

        for(FileInfo info : fileInfoList){
            if(info.fileType == 1){
                photoCount ++;
            }else if(info.fileType == 2){
                videoCount ++;
            }
        }
        if(photoCount == 0 && videoCount >= 1){
            type = 2;
        } else if (videoCount == 0 && photoCount >= 1){
            type = 1;
        }

        return type;
    }

    /**
     * Turns each entry's local full path into a file Uri and forwards the list to the multi-photo
     * share only when every counted entry is a photo. For type 2 or 0, nothing is started.
     */
    public void share2Facebook(Activity activity, List<FileInfo> list, com.facebook.CallbackManager callbackManager, FacebookCallback<com.facebook.share.Sharer.Result> callback, MyFacebookShareCallback myCallback){
        if(list == null || list.size() == 0){
            return;
        }

        int type = getMediaListType(list);
        List<Uri> mediaList = new ArrayList<>();

        for(FileInfo info : list) {
            // Unlike sharePhoto2Facebook, this always uses the local path and never the url field.
            Uri uri = Uri.fromFile(new File(info.getFullPath()));
            mediaList.add(uri);
        }

        if(type == 1){
            //分享图片
            shareMultiplyPhoto2Facebook(activity, mediaList, callbackManager, callback, myCallback);
        }
    }

    /**
     * Opens the app's own send or edit screen for a list. A video list uses only its first entry;
     * a photo list passes one or many URIs. The list must be non-null and, for types 1 and 2,
     * non-empty.
     */
    public void share2VPaiCloud(Activity activity, List<FileInfo> list, boolean shareOnly, boolean weixin){
        FileInfo fileInfo;

        int type = getMediaListType(list);
        ArrayList<Uri> filelist = new ArrayList<Uri>();
        for(FileInfo info : list){
            fileInfo = info;
            Log.v(TAG, "share2VPaiCloud " + fileInfo.name + ", url " + fileInfo.url);
            Uri uri = null;
            // Same mapping as sharePhoto2Facebook: the url field wins when present, otherwise the
            // local path becomes a file URI.
            if(fileInfo.url != null){
                uri = Uri.parse(fileInfo.url);
            }else {
                uri = Uri.fromFile(new File(fileInfo.getFullPath()));
            }
            filelist.add(uri);
        }

        Intent intent = new Intent();
        // Videos: only filelist.get(0) and list.get(0) are sent, so with two videos the second is
        // dropped.
        if(type == 2){
            intent.setType(FileMediaType.getOpenMIMEType(2));
            intent.setAction(android.content.Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, filelist.get(0));
            // The first FileInfo object itself is attached as an extra, so the receiving screen
            // gets its metadata as well as its URI.
            intent.putExtra("FileInfo", list.get(0));
            // The weixin flag only changes the SHARE_TYPE code; the rest of the Intent is the
            // same.
            if(weixin == true){
                intent.putExtra(SHARE_TYPE, SHARE_2_WEIXIN);
            }else{
                intent.putExtra(SHARE_TYPE, SHARE_2_VPAICLOUD);
            }
            // shareOnly sends the untouched video straight to SendVideoActivity with its name.
            // Otherwise the video goes to the editor, which gets no share_only_key or file-name
            // extra.
            if( shareOnly ) {
                intent.setData(filelist.get(0));
                intent.putExtra("share_file_name_key", list.get(0).name);
                intent.putExtra("share_only_key", shareOnly);
                intent.setClass(activity, SendVideoActivity.class); //分享原始视频
            } else {
                intent.setClass(activity, EditVideoActivity.class); //分享编辑视频
            }
        } else if(type == 1){
            intent.setClass(activity, SendPhotoActivity.class);
            intent.setType(FileMediaType.getOpenMIMEType(1));
            intent.putExtra("share_only_key", shareOnly);
            // For photos, the weixin choice travels as a boolean extra instead of the SHARE_TYPE
            // code used for videos.
            intent.putExtra("share_weixin_key", weixin);
            if(filelist.size() == 1) {
                intent.setAction(android.content.Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, filelist.get(0));
            } else {
                intent.setAction(android.content.Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, filelist);
            }
        }
        // For a mixed or empty list (type 0), the Intent has no class or action. Any exception
        // from starting it is caught and printed, and nothing is reported to the caller.
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like share2VPaiCloud, but routes to SendActivity, adds the flags that screen reads, and
     * attaches the whole list. The parameter is an ArrayList so it can go into the Intent as a
     * single extra.
     */
    public void share2VPaiActivity(Activity activity, ArrayList<FileInfo> list, boolean shareOnly){
        FileInfo fileInfo;

        int type = getMediaListType(list);
        ArrayList<Uri> filelist = new ArrayList<Uri>();
        for(FileInfo info : list){
            fileInfo = info;
            Log.v(TAG, "share2VPaiActivity " + fileInfo.name + ", url " + fileInfo.url);
            Uri uri = null;
            if(fileInfo.url != null){
                uri = Uri.parse(fileInfo.url);
            }else {
                uri = Uri.fromFile(new File(fileInfo.getFullPath()));
            }
            filelist.add(uri);
        }

        Intent intent = new Intent();
        // Videos again use only the first entry for the stream and FileInfo extras, even though
        // FileList below carries every entry.
        if(type == 2){
            intent.setType(FileMediaType.getOpenMIMEType(2));
            intent.setAction(android.content.Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, filelist.get(0));
            intent.putExtra("FileInfo", list.get(0));
            if( shareOnly ) {
                intent.setData(filelist.get(0));
                intent.putExtra("share_file_name_key", list.get(0).name);
                intent.putExtra("share_only_key", shareOnly);
                intent.setClass(activity, SendActivity.class); //分享原始视频
                // SendActivity's Type extra separates the video case (1) from the photo case (0
                // below). ShareMsg starts empty and ShareFromOss is always true from this method.
                intent.putExtra("Type", 1);
                intent.putExtra("ShareMsg", "");
                intent.putExtra("ShareOnly", shareOnly);
                intent.putExtra("ShareFromOss", true);
                intent.putExtra("FileList", list);

            } else {
                // The edit path sets only the stream and FileInfo extras, so EditVideoActivity
                // gets none of the SendActivity flags.
                intent.setClass(activity, EditVideoActivity.class); //分享编辑视频

            }
        } else if(type == 1){
            intent.setClass(activity, SendActivity.class);
            intent.setType(FileMediaType.getOpenMIMEType(1));
            // Same one-versus-many choice of ACTION_SEND or ACTION_SEND_MULTIPLE as the other
            // photo paths.
            if(filelist.size() == 1) {
                intent.setAction(android.content.Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, filelist.get(0));
            } else {
                intent.setAction(android.content.Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, filelist);
            }
            intent.putExtra("Type", 0);
            intent.putExtra("ShareMsg", "");
            intent.putExtra("ShareOnly", shareOnly);
            intent.putExtra("ShareFromOss", true);
            intent.putExtra("FileList", list);
        }
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only calls YouTubeApi.loginYouTube with the activity and then returns true. The returned
     * value does not reflect the outcome of that call.
     */
    public boolean share2Youtube(Activity activity, List<FileInfo> list){
        boolean success = true;

        YouTubeApi.loginYouTube(activity);

        return success;
    }

    /**
     * Shares through the system chooser. Unlike the app-screen paths, it always builds file URIs
     * from local full paths and ignores the url field. The list must be non-null, and non-empty
     * for types 1 and 2.
     */
    public void share2Others(Activity activity, List<FileInfo> list){
        FileInfo fileInfo;

        int type = getMediaListType(list);
        ArrayList<Uri> filelist = new ArrayList<Uri>();
        for(FileInfo info : list){
            fileInfo = info;
            Uri uri = Uri.fromFile(new File(fileInfo.getFullPath()));
            filelist.add(uri);
        }

        Intent intent = new Intent();
        // Videos: only the first file is offered, typed with the video MIME type.
        if(type == 2){
            intent.setType(FileMediaType.getOpenMIMEType(2));
            intent.setAction(android.content.Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, filelist.get(0));

        } else if(type == 1){
            intent.setType(FileMediaType.getOpenMIMEType(1));
            // Photos: a single stream for one file, or ACTION_SEND_MULTIPLE with the whole
            // ArrayList for more.
            if(filelist.size() == 1) {
                intent.setAction(android.content.Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, filelist.get(0));
            } else {
                intent.setAction(android.content.Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, filelist);
            }
        }

        try {
            // The chooser wraps the Intent, so the user picks the receiving app. For type 0 the
            // inner Intent has no action or type set.
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.others_share_tips)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares the cloud share-page links as plain text. It returns silently when the current user
     * is not logged in to the cloud.
     */
    public void shareLink2Others(Activity activity, List<FileInfo> list){
        if(!CloudConfig.curUser().isCloudLogin()) {
            return;
        }
        Intent it = new Intent();
        it.setAction(android.content.Intent.ACTION_SEND);
        String urls = "";
        // Each link is prefixed with a space: "" becomes " u1", then " u1 u2". The text therefore
        // starts with a space, and an empty list gives "".
        for(FileInfo info : list) {
            String url = info.getSharePageUrl();
            urls = urls + " " + url;
        }
        it.putExtra(Intent.EXTRA_TEXT, urls);
        it.setType("text/plain");
        try{
            activity.startActivity(Intent.createChooser(it, activity.getString(R.string.share_to)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares one given text or link through the chooser, with no login check.
     */
    public void shareLink2Others(Activity activity, String url){
        Intent it = new Intent();
        it.setAction(android.content.Intent.ACTION_SEND);
        it.putExtra(Intent.EXTRA_TEXT, url);
        it.setType("text/plain");
        try{
            activity.startActivity(Intent.createChooser(it, activity.getString(R.string.share_to)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No MIME type is set, so the chooser lists targets by action and stream alone.
     */
    public void shareFile2Others(Activity activity, Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_to)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers a single image URI with the photo MIME type through the chooser.
     */
    public void sharePhoto2Others(Activity activity, Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType(FileMediaType.getOpenMIMEType(1));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_to)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers a single video URI with the video MIME type through the chooser.
     */
    public void shareVideo2Others(Activity activity, Uri uri){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType(FileMediaType.getOpenMIMEType(2));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_to)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses between sending cloud page links (login required) and sending the local files
     * themselves.
     */
    public void share2Others(Activity activity, List<FileInfo> list, boolean shareCloudLink){
        if (shareCloudLink){
            shareLink2Others(activity, list);
        } else {
            share2Others(activity, list);
        }
    }

    /**
     * Shows the not-installed toast when the Facebook app is missing. Otherwise it shares a link
     * built from the FileInfo.
     */
    public void shareLink2Facebook(Activity activity, FileInfo fileInfo, boolean shareCloudLink){
        if (!isFacebookInstalled(activity)) {
            VPaiApplication.showToast(R.string.not_install_facebook);
        } else {
            // The link defaults to the item's url field. It is replaced by the cloud share-page
            // URL only when cloud links are requested and the user is cloud-logged-in; if not
            // logged in, the plain url is used without notice.
            String contentURL = fileInfo.url;
            if(shareCloudLink == true && CloudConfig.curUser().isCloudLogin()) {
                contentURL = fileInfo.getSharePageUrl();
            }
            String imageURL = fileInfo.thumbnailUrl;
            Log.d(TAG, "shareLink2Facebook:contentURL" + contentURL + "...imageURL:" + imageURL);
            // The description is a single space, and the file name becomes the title.
            shareLink2Facebook(activity, contentURL, fileInfo.name, imageURL, " ");
        }
    }

    /**
     * Uses the static ShareDialog.show in the dialog's automatic mode. It registers no callback
     * and does no install check, so the caller learns nothing about the result.
     */
    public void shareLink2Facebook(Activity activity, String contentURL, String contentTitle, String imageURL, String contentDescription) {
        // A null contentURL or imageURL is left unset instead of being parsed.
        ShareDialog.show(activity,
                new ShareLinkContent.Builder()
                        .setContentUrl(contentURL != null ? Uri.parse(contentURL) : null)
                        .setContentTitle(contentTitle)
                        .setImageUrl(imageURL != null ? Uri.parse(imageURL) : null)
                        .setContentDescription(contentDescription)
                        .build());
    }

    /**
     * Upload results for uploadPhoto2Facebook. Failures carry one of the SHARE_ERROR_ codes;
     * progress reports bytes sent out of the total.
     */
    public interface OnFacebookUploadCallback{
        void onSuccess();
        void onFailure(int error, String errMsg);
        void onProgress(long current, long max);
    }
    /**
     * Uploads one image to the user's Facebook photos, marked as a 360° equirectangular photo. It
     * first checks the app, login and publish permission, and any failed check ends in onFailure
     * on the UI thread.
     */
    public static void uploadPhoto2Facebook(final Uri imageUri, final String text, final Activity activity, final OnFacebookUploadCallback callback) {

        // The checks run in order and each failure overwrites err, so the last failing check
        // decides the code. For example, no app and no login gives -2, and a missing publish
        // permission always ends as -3.
        int err = 0;

        if (!isFacebookInstalled(activity)) {
            VPaiApplication.showToast(R.string.not_install_facebook);
            err = SHARE_ERROR_NOAPP;
        }

        // When not logged in, this starts a login with public_profile read permission and posts a
        // Marker event on the EventBus default bus. The upload is not retried afterwards.
        if (!CloudConfig.curUser().isFBLogin()) {
            err = SHARE_ERROR_NOLOGIN;
            String[] array = {"public_profile"};
            LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList(array));
            EventBus.getDefault().post(new Marker());
        }

        if (!hasFacebookPublishPermission()) {
            err = SHARE_ERROR_NOPERMISSION;
            requestFacebookPublishPermission(activity);
        }

        // Any SHARE_ERROR_ code is negative, so the upload runs only when every check passed.
        if (err >= 0) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inJustDecodeBounds fills only outWidth and outHeight without decoding pixels,
                // which is enough for the metadata sizes. openFileDescriptor throws
                // FileNotFoundException if the URI cannot be opened.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFileDescriptor(activity.getContentResolver().openFileDescriptor(imageUri, "r").getFileDescriptor(), null, options);
                int width = options.outWidth;
                int height = options.outHeight;

                //publishPhotoSpherical
                Bundle params = new Bundle();
                JSONObject metaData = new JSONObject();
                // Declares the whole image as the full panorama with no crop: the cropped size
                // equals the full size and the offsets are 0. A 4000x2000 image yields 4000/2000
                // for both width/height pairs.
                metaData.put("ProjectionType", "equirectangular");
                metaData.put("CroppedAreaImageWidthPixels", width );
                metaData.put("CroppedAreaImageHeightPixels", height);
                metaData.put("FullPanoWidthPixels", width);
                metaData.put("FullPanoHeightPixels", height);
                metaData.put("CroppedAreaLeftPixels", 0);
                metaData.put("CroppedAreaTopPixels", 0);
                Log.d(TAG, "spherical_metadata: " + metaData.toString());

                // The metadata goes as a JSON string parameter, and allow_spherical_photo lets the
                // image be posted as a 360° photo.
                params.putString("spherical_metadata", metaData.toString());
                params.putBoolean("allow_spherical_photo", true);

                // Posts to the current user's photos edge, with the text as caption, using the
                // token that the checks above required.
                GraphRequest request = GraphRequest.newUploadPhotoRequest(
                        AccessToken.getCurrentAccessToken(),
                        "/" + AccessToken.getCurrentAccessToken().getUserId() + "/photos",
                        imageUri,
                        text,
                        params,
                        new GraphRequest.OnProgressCallback() {
                            @Override
                            public void onProgress(final long current, final long max) {
                                Log.d(TAG, "current:" + current + ", max:" + max);
                                if(callback != null) {
                                    callback.onProgress(current, max);
                                }
                            }

                            @Override
                            public void onCompleted(GraphResponse response) {
                                Log.d(TAG, "onCompleted: " + response);
                                try {
                                    // Missing response or connection, or an HTTP status other than
                                    // 200, counts as a network failure. Only a 200 status reaches
                                    // onSuccess.
                                    if(response == null || response.getConnection() == null || response.getConnection().getResponseCode() != 200) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(callback != null) {
                                                    callback.onFailure(SHARE_ERROR_NETWORK, "");
                                                }
                                            }
                                        });
                                    } else {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(callback != null) {
                                                    callback.onSuccess();
                                                }
                                            }
                                        });
                                    }
                                } catch (IOException e) {
                                    Log.e(TAG,"upload photo failed: " + e.getMessage());
                                    activity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(callback != null) {
                                                callback.onFailure(SHARE_ERROR_NETWORK, "");
                                            }
                                        }
                                    });
                                }
                            }
                        });
                // Runs the request in the background, so this method returns before the upload
                // finishes.
                request.executeAsync();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                if(callback != null) {
                    callback.onFailure(SHARE_ERROR_CONTENT, "FileNotFoundException: " + e.getMessage());
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if(callback != null) {
                    callback.onFailure(SHARE_ERROR_CONTENT, "JSONException: " + e.getMessage());
                }
            }
        } else {
            // The anonymous Runnable can only capture an effectively final variable, and err is
            // reassigned above, so its value is copied here first.
            final int error = err;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(callback != null){
                        callback.onFailure(error, "");
                    }
                }
            });
        }
    }
}
