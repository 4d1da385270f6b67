package com.pelvevan.vpailib.vpaiinterface;

/**
 * Start and end of loading a photo into the player.
 */
public interface ILoadImageListener {
    /**
     * Paired with endLoadImage; the photo loads between the two calls.
     */
    void startLoadImage();

    void endLoadImage();
}
