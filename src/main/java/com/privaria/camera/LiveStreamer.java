/*
 * Runs a live stream on top of FlexibleRecorder. startStreaming and stopStreaming store a reply
 * callback for their action and then start or stop the recorder. The private listener turns the
 * recorder's start and stop events into a JSON reply that carries the stream id, title and publish
 * time set by setLiveStreamingInfo. The same listener moves the integer mStatus on recording-time,
 * stop and error events, and reports each change to an optional StreamerStatusCb. Callbacks are
 * kept in one map keyed by action, so a new request for an action replaces the callback of the
 * earlier one.
 */
package com.privaria.camera;

import android.util.Log;

import com.pelvevan.vpailib.vpaiinterface.FlexibleRecorder;
import com.pelvevan.vpailib.vpaiinterface.RecorderStatusListener;
import com.privaria.device.DeviceMessage.DeviceMessageCallback;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveStreamer extends FlexibleRecorder {
    private final String TAG = "Vpai_LiveStreamer";

    /**
     * Elapsed-time threshold compared with onRecordingTime's time value. Past it, status moves
     * from 0 to 1.
     */
    private final int RTMP_LIVE_MESSAGE_DELAY_TIME_MS = 5000;
    private final int MSG_START_LIVESTREAM = 0;
    private final int MSG_STOP_LIVESTREAM = MSG_START_LIVESTREAM + 1;
    private final int MSG_GET_LIVESTREAM_STATUS = MSG_STOP_LIVESTREAM + 1;
    private String mStreamId = null;
    private String mStreamTitle = null;
    private String mStreamPublishTime = null;

    public static interface StreamerStatusCb {
        public void onLiveStreamStatusChanged(int status);
    }
    /**
     * Starts at 2, and onStop puts it back to 2. Recording-time events move it to 0 and then 1,
     * and onError sets 3.
     */
    private int mStatus = 2;
    private StreamerStatusCb mStatusCallback = null;

    /**
     * Holds one reply callback per action key. Writes are synchronized on the map itself.
     */
    private HashMap<Integer, DeviceMessageCallback> mOnMediaPortMessageCallbackList;

    public LiveStreamer() {
        mOnMediaPortMessageCallbackList = new HashMap<Integer, DeviceMessageCallback>();
    }

    public void setStreamerStatusCb(StreamerStatusCb cb) {
        mStatusCallback = cb;
    }


    /**
     * The callback is stored before startRecording so that an early onStart can already find it.
     */
    public void startStreaming(DeviceMessageCallback callback) {
        addOnMediaPortMessageCallback(MSG_START_LIVESTREAM, callback);

        startRecording(new MyListener());
    }

    public void stopStreaming(DeviceMessageCallback callback){
        addOnMediaPortMessageCallback(MSG_STOP_LIVESTREAM, callback);
        stopRecording();
    }

    /**
     * Only registers the callback under the status key. A reply for that key also carries the
     * current mStatus.
     */
    public void getLivestreamStatus(DeviceMessageCallback callback){
        addOnMediaPortMessageCallback(MSG_GET_LIVESTREAM_STATUS, callback);
    }

    public void setLiveStreamingInfo(String streamId, String streamTitle, String publishTime) {
        mStreamId = streamId;
        mStreamTitle = streamTitle;
        mStreamPublishTime = publishTime;
        Log.d(TAG, "mStreamId:" + mStreamId + ",mStreamTitle:"+mStreamTitle + ",mStreamPublishTime:"+ mStreamPublishTime);
    }

    /**
     * Builds a reply such as {"cmd":"stopLivestream","ret":0,...} and hands it to the callback
     * stored for the action. With org.json, a null stream field removes the key, so fields that
     * were never set are left out.
     */
    private void feedbackRecorderInfo(int action, int ret) {
        JSONObject jsonMsg = new JSONObject();
        try {
            switch (action) {
                case MSG_START_LIVESTREAM:
                    jsonMsg.put("cmd", "startLivestream");
                    break;
                case MSG_STOP_LIVESTREAM:
                    jsonMsg.put("cmd", "stopLivestream");
                    break;
                case MSG_GET_LIVESTREAM_STATUS:
                    jsonMsg.put("cmd", "getLivestreamStatus");
                    jsonMsg.put("status", mStatus);
                    break;
                default:
                    // An unknown action sends no reply at all.
                    return;
            }

            jsonMsg.put("ret", ret);
            jsonMsg.put("streamid",mStreamId);
            jsonMsg.put("title", mStreamTitle);
            jsonMsg.put("publishtime", mStreamPublishTime);
            // The latest callback for the action receives the reply. If none was stored, the JSON
            // is built and then dropped.
            DeviceMessageCallback cb = mOnMediaPortMessageCallbackList
                    .get(action);
            if (cb != null) {
                cb.onMessageResult(jsonMsg.toString());
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A later call with the same key overwrites the earlier callback.
     */
    private void addOnMediaPortMessageCallback(int key,
                                               DeviceMessageCallback cb) {
        synchronized (mOnMediaPortMessageCallbackList) {
            mOnMediaPortMessageCallbackList.put(key, cb);
        }
    }

    private void removeOnMediaPortMessageCallback(int key) {
        synchronized (mOnMediaPortMessageCallbackList) {
            mOnMediaPortMessageCallbackList.remove(key);
        }
    }

    private class MyListener implements RecorderStatusListener {

        @Override
        public void onInfo(String json, boolean isFilled) {

        }

        @Override
        public void onError(String errMsg, boolean isFilled) {
            // Sets 3 and notifies on every error, even when the status is already 3.
            mStatus = 3;
            if (mStatusCallback != null) {
                mStatusCallback.onLiveStreamStatusChanged(mStatus);
            }
        }

        @Override
        public void onStart(int ret, boolean isFilled) {
            Log.d(TAG, "Streamer onStart status = " + ret);
            feedbackRecorderInfo(MSG_START_LIVESTREAM, ret);
        }

        @Override
        public void onStop(int ret, boolean isFilled) {
            Log.d(TAG, "Streamer onStop status = " + ret);
            feedbackRecorderInfo(MSG_STOP_LIVESTREAM, ret);

            // The stop reply is sent first. The listener then hears about the reset to 2 only if
            // the status actually changed.
            if (mStatus != 2) {
                mStatus = 2;
                if (mStatusCallback != null) {
                    mStatusCallback.onLiveStreamStatusChanged(mStatus);
                }
            }

        }

        @Override
        public void onRecordingTime(long time, boolean isFilled) {
            // The first tick after status 2 sets 0. In the same call, a time of 6000 is greater
            // than 5000, so the status also becomes 1. The listener is therefore notified twice in
            // one call.
            if (mStatus == 2) {
                mStatus = 0;
                if (mStatusCallback != null) {
                    mStatusCallback.onLiveStreamStatusChanged(mStatus);
                }
            }
           if (time > RTMP_LIVE_MESSAGE_DELAY_TIME_MS
                    && mStatus == 0) {
                mStatus = 1;
                if (mStatusCallback != null) {
                    mStatusCallback.onLiveStreamStatusChanged(mStatus);
                }
            }
        }

    }
}
