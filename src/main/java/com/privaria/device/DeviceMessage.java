/*
 * Defines the command names and numeric result codes for JSON messages exchanged with a device,
 * plus two parsers that turn a JSON reply into a result object. parse fills the common fields
 * (action, cmd, cookie, ret), while parseTakePictureResult reads cmd, cookie and ret and adds the
 * picture filename and flag. Both parsers log and return null for null input, malformed JSON, or a
 * reply lacking its identifying field, so callers must null-check.
 */
package com.privaria.device;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceMessage {
  private static final String TAG = "Vpai_DeviceMessage";

  /**
   * Command names, sent or matched as plain strings, so their spelling must match the device side
   * exactly.
   */
  public static final String MSG_MEDIA_START_RECORD = "startRec";
  public static final String MSG_MEDIA_STOP_RECORD = "stopRec";
  public static final String MSG_MEDIA_TOGGLE_RECORD = "toggleRec";
  public static final String MSG_MEDIA_GET_LIVESTREAM_STATUS = "getLivestreamStatus";
  public static final String MSG_MEDIA_START_LIVESTREAM = "startLivestream";
  public static final String MSG_MEDIA_STOP_LIVESTREAM = "stopLivestream";
  public static final String MSG_MEDIA_SEEK = "seek";
  public static final String MSG_MEDIA_SET_LOCATION_INFORMATION = "setLocation";
  public static final String MSG_MEDIA_START_PREVIEW = "startPrv";
  public static final String MSG_MEDIA_TAKE_PICTURE = "takePic";
  public static final String MSG_MEDIA_STOP_PREVIEW = "stopPrv";
  public static final String MSG_MEDIA_SET_RESOLUTION = "setResolution";
  public static final String MSG_MEDIA_SET_VIDEO_CONFIG = "setVideoConfig";
  public static final String MSG_MEDIA_AUDIO_ON = "audio";
  public static final String MSG_CTRL_SYNC_TIME = "synctime";
  public static final String MSG_DEVICE_SHUTDOWN_TIME = "deviceShutdownTime";

  public static final String MSG_MEDIA_VIDEO_INFO = "videoInfo";
  public static final String MSG_MEDIA_TAKING_PICTURE = "takingPic";
  public static final String MSG_MEDIA_TOAST_CMD = "toastcommand";
  public static final String MSG_MEDIA_LIVESTREAM_STATUS_CMD = "livestreamstatus";

  /**
   * Control-point codes are zero or positive, with 0 meaning success and 8 doubling as the
   * parsers' default when "ret" is absent.
   */
  public static final int ERR_CODE_CTRLPOINT_NO_ERROR = 0;
  public static final int ERR_CODE_CTRLPOINT_STORAGE_ERROR = 1;
  public static final int ERR_CODE_CTRLPOINT_SYSTEM_ERROR = 2;
  public static final int ERR_CODE_CTRLPOINT_MEMORY_ERROR = 3;
  public static final int ERR_CODE_CTRLPOINT_MESSAGE_ERROR = 4;
  public static final int ERR_CODE_CTRLPOINT_NETWORK_ERROR = 5;
  public static final int ERR_CODE_CTRLPOINT_SERVER_ERROR = 6;
  public static final int ERR_CODE_CTRLPOINT_REGISTERED_BEFORE = 7;
  public static final int ERR_CODE_CTRLPOINT_UNKOWN_ERROR = 8;

  /**
   * Media codes are negative. Several values overlap the recorder codes below with different
   * meanings (-1 is a storage error here but "already started" there), so a code can only be read
   * against the family it came from.
   */
  public static final int ERR_CODE_MEDIA_NO_ERROR = 0;
  public static final int ERR_CODE_MEDIA_STORAGE_ERROR = -1;
  public static final int ERR_CODE_MEDIA_ALREADY_START = -2;
  public static final int ERR_CODE_MEDIA_NOT_START = -3;
  public static final int ERR_CODE_MEDIA_VIDEO_SOURCE_ERROR = -10;
  public static final int ERR_CODE_MEDIA_VIDEO_ENCODER_ERROR = -11;
  public static final int ERR_CODE_MEDIA_AUDIO_SOURCE_ERROR = -12;
  public static final int ERR_CODE_MEDIA_AUDIO_ENCODER_ERROR = -13;
  public static final int ERR_CODE_MEDIA_FFMPEG_ERROR = -20;
  public static final int ERR_CODE_MEDIA_UNKOWN_ERROR = -100;

  public static final int MEDIA_RECORDER_ERROR_NO_ERROR = 0;
  public static final int MEDIA_RECORDER_ERROR_ALREADY_START = -1;
  public static final int MEDIA_RECORDER_ERROR_NOT_START = -2;
  public static final int MEDIA_RECORDER_ERROR_STORAGE = -3;
  public static final int MEDIA_RECORDER_ERROR_STORAGE_NOT_ENOUGH = -4;
  public static final int MEDIA_RECORDER_ERROR_TOO_SHORT = -5;
  public static final int MEDIA_RECORDER_ERROR_VIDEO_SOURCE = -10;
  public static final int MEDIA_RECORDER_ERROR_VIDEO_ENCODER = -11;
  public static final int MEDIA_RECORDER_ERROR_AUDIO_SOURCE = -12;
  public static final int MEDIA_RECORDER_ERROR_AUDIO_ENCODER = -13;
  public static final int MEDIA_RECORDER_ERROR_SEEK = -20;
  public static final int MEDIA_RECORDER_ERROR_SEEK_MISS_FILE = -21;
  public static final int MEDIA_RECORDER_ERROR_FFMPEG = -30;

  public static final int MEDIA_RECORDER_LOW_BATTERY = -40;

  public static final int MEDIA_RECORDER_ERROR_UNKNOWN = -100;

  /**
   * TAKEPIC_FLAG_NONE is what parseTakePictureResult stores when the reply has no "flag" field.
   */
  public static final int TAKEPIC_FLAG_NONE = -1;
  public static final int TAKEPIC_FLAG_NO_SDCARD = 1;
  

  /**
   * Holds the fields common to every parsed reply, and is filled directly by the static parsers.
   */
  public static class DeviceMessageResult {
    public int cookie;
    public int ret;
    public String action;
    public String cmd;

    /**
     * A freshly built result reports -1 until a parser overwrites ret.
     */
    public DeviceMessageResult() {
      ret = -1;
    }
  }

  /**
   * Adds the picture's "filename" (stored as url) and flag to the common reply fields.
   */
  public static class TakePictureResult extends DeviceMessageResult {
    public String url;
    public int flag;
  }

  public static interface DeviceMessageCallback {
    public void onMessageResult(String name);
  }

  /**
   * Returns null when msg is null, is not valid JSON, or has neither "action" nor "cmd".
   */
  public static DeviceMessageResult parse(String msg) {
    DeviceMessageResult result = null;
    if (msg == null)
      return null;

    try {
      JSONObject jMsg = new JSONObject(msg);
      if (jMsg == null) {
        Log.e(TAG, "invalid message: " + msg);
      } else {
        result = new DeviceMessageResult();
        // A missing key yields null here rather than an empty string, which the check below relies
        // on.
        result.action = jMsg.optString("action", null);
        result.cmd = jMsg.optString("cmd", null);
        // Either field alone is enough, so a reply carrying only "cmd" is accepted.
        if (result.action == null && result.cmd == null) {
          result = null;
          Log.e(TAG, "no action field: " + msg);
        } else {
          // Absent fields get sentinel defaults: for input {"action":"startRec"} the result has
          // cookie -1 and ret 8, the unknown control-point error.
          result.cookie = jMsg.optInt("cookie", -1);
          result.ret = jMsg.optInt("ret", ERR_CODE_CTRLPOINT_UNKOWN_ERROR);
        }
      }
    } catch (JSONException e) {
      // result is still null because the exception comes from the JSONObject constructor, before
      // any result is built.
      Log.e(TAG, "JSONException: " + e.getMessage() + ", raw message: " + msg);
    }
    return result;
  }

  /**
   * Unlike parse, this requires "cmd" and ignores "action".
   */
  public static TakePictureResult parseTakePictureResult(String msg) {
    TakePictureResult result = null;
    if (msg == null)
      return null;

    try {
      JSONObject jMsg = new JSONObject(msg);
      if (jMsg == null) {
        Log.e(TAG, "invalid message: " + msg);
      } else {
        result = new TakePictureResult();
        result.cmd = jMsg.optString("cmd", null);
        if (result.cmd == null) {
          result = null;
          Log.e(TAG, "no action field: " + msg);
        } else {
          result.cookie = jMsg.optInt("cookie", -1);
          result.ret = jMsg.optInt("ret", ERR_CODE_CTRLPOINT_UNKOWN_ERROR);
          // For input {"cmd":"takePic","filename":"a.jpg"} this gives url "a.jpg", cookie -1, ret
          // 8 and flag -1.
          result.url = jMsg.optString("filename", null);
          result.flag = jMsg.optInt("flag", TAKEPIC_FLAG_NONE);
        }
      }
    } catch (JSONException e) {
      Log.e(TAG, "JSONException: " + e.getMessage() + ", raw message: " + msg);
    }
    return result;
  }
}
