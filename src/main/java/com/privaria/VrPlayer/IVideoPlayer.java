package com.privaria.VrPlayer;

import android.app.Activity;
import android.net.Uri;

/**
 * Lifecycle hooks are meant to be driven from the hosting Activity's matching callbacks.
 */
public interface IVideoPlayer {
    // starts a video
    void startVideo(Uri videoUri);
    // call in your onPause()
    void onPause(Activity activity);
    // call in your onDestroy()
    void onDestroy();
    // call this in your onResume()
    void onResume(Activity activity);
}
