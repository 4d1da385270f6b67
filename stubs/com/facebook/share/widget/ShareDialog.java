// Stand-in for the Facebook SDK's com.facebook.share.widget.ShareDialog. The dialog posts at once: the
// activity gets the result under the SDK's share request code and the registered callback a success
// whose post id is made from the shared content, or an error when a local photo or video is missing.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideoContent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.signin.SignIn;

public final class ShareDialog {
    public enum Mode {
        AUTOMATIC,
        NATIVE,
        WEB,
        FEED
    }

    private static final String EXTRA_POST_ID = "standin.facebook.postId";
    private static final String EXTRA_ERROR = "standin.facebook.error";
    private static final int REQUEST_CODE = CallbackManagerImpl.RequestCodeOffset.Share.toRequestCode();

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public static boolean canShow(Class<? extends ShareContent> contentType) {
        // Always true here, whereas the SDK answers by whether a native or web dialog supports the
        // content type.
        return true;
    }

    public static void show(Activity activity, ShareContent content) {
        new ShareDialog(activity).show(content, Mode.AUTOMATIC);
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (callback == null) {
                    return true;
                }
                if (resultCode != Activity.RESULT_OK || data == null) {
                    callback.onCancel();
                } else if (data.hasExtra(EXTRA_ERROR)) {
                    callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
                } else {
                    callback.onSuccess(new Sharer.Result(data.getStringExtra(EXTRA_POST_ID)));
                }
                return true;
            }
        });
    }

    public boolean canShow(ShareContent content) {
        return canShow(content, Mode.AUTOMATIC);
    }

    public boolean canShow(ShareContent content, Mode mode) {
        // The mode is ignored and only null content is refused, whereas the SDK checks whether the
        // mode supports the content.
        return content != null;
    }

    /**
     * The mode is ignored and no dialog is shown: the content is posted at once, and the result
     * arrives with RESULT_OK even when it carries an error.
     */
    public void show(ShareContent content, Mode mode) {
        List<Uri> media = new ArrayList<>();
        if (content instanceof SharePhotoContent) {
            for (SharePhoto photo : ((SharePhotoContent) content).getPhotos()) {
                media.add(photo.getImageUrl());
            }
        } else if (content instanceof ShareVideoContent) {
            media.add(((ShareVideoContent) content).getVideo().getLocalUrl());
        } else if (content instanceof ShareLinkContent) {
            media.add(((ShareLinkContent) content).getContentUrl());
        }
        Intent data = new Intent();
        for (Uri uri : media) {
            if (uri == null || ("file".equals(uri.getScheme()) && !new File(uri.getPath()).isFile())) {
                data.putExtra(EXTRA_ERROR, "Nothing to share at " + uri);
            }
        }
        if (!data.hasExtra(EXTRA_ERROR)) {
            data.putExtra(EXTRA_POST_ID, SignIn.userId("post", media.toString()));
        }
        CallbackManagerImpl.deliver(activity, REQUEST_CODE, Activity.RESULT_OK, data);
    }
}
