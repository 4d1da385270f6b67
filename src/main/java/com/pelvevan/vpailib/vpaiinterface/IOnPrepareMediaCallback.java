package com.pelvevan.vpailib.vpaiinterface;

/**
 * Called once the player's surface is ready to take a photo or video.
 */
public interface IOnPrepareMediaCallback {
    void onPrepareMedia();
}
