package com.privaria.device;

import java.nio.ByteBuffer;

/**
 * to send data callback from MediaPort
 * 
 */
public interface MediaPortListener {
	/**
	 * 
	 * callback for when media connection been build
	 * 
	 * @param conn
	 * @return
	 */
	int onMediaPortConnectted(MediaPortConn conn);
	
	/**
	 * callback for when media connection been broken
	 * 
	 * @param conn
	 * @return
	 */
	int onMediaPortDisconnected(MediaPortConn conn);

	/**
	 * callback for video/audio data received
	 * 
	 * @param data
	 * @param firstvideo is first frame of video?
	 * @param audio is audio data or video data
	 * @param time
	 */
	void onVideoDataCallback(ByteBuffer data, boolean firstvideo, int audio,
			int time);

	/**
	 * callback after the camera answers command startRec
	 * 
	 * @param ret
	 * @param recordTime recording time
	 * @param detail
	 */
	void onStartRecordCallback(int ret, int recordTime, String detail);

	/**
	 * callback after the camera answers command stopRec
	 * 
	 * @param ret
	 * @param filename file name been generated at stopping recording
	 */
	void onStopRecordCallback(int ret, String filename);
	
	/**
	 * Receives the raw JSON reply to takePic when no command callback consumed it.
	 */
	void onTakePicture(String jsonString);
	
	/**
	 * Called with "ret" from a "takingPic" message, or -100 if that field is absent.
	 */
	void onTakingPicture(int ret);

	/**
	 * Called with "ret" from a "toastcommand" message; runs on the main thread.
	 */
	void onToastCommand(int ret);

	/**
	 * status is -1 and streamId null when the message lacks those fields.
	 */
	void onLivestreamStatusCallback(String streamId, int status);
}
