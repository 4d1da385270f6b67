package com.pelvevan.vpailib.vpaiinterface;

/**
 * Start and end of saving the player's picture to a file.
 */
public interface ISaveFileListener {
    void startSave();

    /**
     * Follows startSave; status and errorCode report how the save ended.
     */
    void endSave(int status, int errorCode);
}
