package com.pelvevan.vpailib.vpaiinterface;

import android.view.MotionEvent;

/**
 * Gestures on the 360 player: a tap, and a pinch that switches the projection mode.
 */
public interface IGestureListener {
    /**
     * event is the touch that was read as a tap.
     */
    void onClick(MotionEvent event);

    /**
     * projectMode is the mode the pinch switched to.
     */
    void onProjectModeChange(int projectMode);
}
