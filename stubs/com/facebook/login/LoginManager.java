// Stand-in for the Facebook SDK's com.facebook.login.LoginManager. Its login screen answers at once with
// the outcome standin.signin.SignIn.next asks for: the activity gets the result under the SDK's login
// request code, and the callback registered for it gets a signed-in user (the same user for the same
// app, holding every permission asked for so far), a cancel or an error.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import standin.signin.SignIn;

public class LoginManager {
    private static final String EXTRA_USER_ID = "standin.facebook.userId";
    private static final String EXTRA_PERMISSIONS = "standin.facebook.permissions";
    private static final String EXTRA_ERROR = "standin.facebook.error";
    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 3600 * 1000;
    private static final LoginManager instance = new LoginManager();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(
                CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(),
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        return LoginManager.this.onActivityResult(resultCode, data, callback);
                    }
                });
    }

    /**
     * Unlike the SDK, which throws a FacebookException when a publish permission is asked for
     * here, this stub checks nothing and logs in exactly as the publish variant does.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    private void logIn(Activity activity, Collection<String> permissions) {
        Intent data = new Intent();
        int resultCode = Activity.RESULT_OK;
        switch (SignIn.next) {
            case SUCCESS:
                data.putExtra(EXTRA_USER_ID, SignIn.userId("Facebook", activity.getPackageName()));
                data.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
                break;
            case CANCEL:
                resultCode = Activity.RESULT_CANCELED;
                break;
            default:
                data.putExtra(EXTRA_ERROR, "Facebook login failed, permissions asked: " + permissions);
                break;
        }
        CallbackManagerImpl.deliver(activity, CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), resultCode, data);
    }

    private boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            if (callback != null) {
                callback.onCancel();
            }
            return true;
        }
        String error = data.getStringExtra(EXTRA_ERROR);
        if (error != null) {
            if (callback != null) {
                callback.onError(new FacebookException(error));
            }
            return true;
        }
        String userId = data.getStringExtra(EXTRA_USER_ID);
        Set<String> asked = new HashSet<>(data.getStringArrayListExtra(EXTRA_PERMISSIONS));
        Set<String> granted = new TreeSet<>(asked);
        AccessToken old = AccessToken.getCurrentAccessToken();
        if (old != null && userId.equals(old.getUserId())) {
            granted.addAll(old.getPermissions());
            asked.removeAll(old.getPermissions());
        }
        AccessToken token = new AccessToken(SignIn.digest("Facebook", userId, granted.toString()), userId,
                granted, new Date(System.currentTimeMillis() + TOKEN_LIFETIME_MS));
        AccessToken.setCurrentAccessToken(token);
        String name = SignIn.userName("Facebook", userId);
        int space = name.indexOf(' ');
        Profile.setCurrentProfile(new Profile(userId, name.substring(0, space), null, name.substring(space + 1), name, null));
        if (callback != null) {
            // Denied permissions are always empty here because every asked permission is granted,
            // whereas the SDK reports the ones the user declined.
            callback.onSuccess(new LoginResult(token, asked, Collections.<String>emptySet()));
        }
        return true;
    }
}
