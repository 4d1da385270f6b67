/*
 * Runs a WebSocket client that sends JSON commands to a camera and turns its replies into
 * callbacks. Each command carries a fresh cookie, but replies are matched by their "cmd" name
 * alone: a callback registered under that name is posted to the main thread and then removed,
 * otherwise a few known names go to the MediaPortListener. Binary frames carry a JSON header
 * followed by media bytes; the header is skipped by counting braces, and the payload goes straight
 * to the listener. connect() arms a 20-second main-thread timer that closes the socket unless
 * onOpen, onClose or onError reports first through reportConnect.
 */
package com.privaria.device;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.net.URI;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Websocket Client for media port
 * 
 * Sends media commands to the camera and receives the media data
 * (json header + frame data) from it.
 *
 */
public class MediaPortConn extends WebSocketClient {

	/**
	 * Key names used for the two coordinates in the setLocation command built by updateLocation.
	 */
	public final static String KEY_LOCATION_LATITUDE = "latitude";
	public final static String KEY_LOCATION_LONGITUDE = "longitude";
	public final static String KEY_LIVESTREAM_STREAMID = "KEY_LIVESTREAM_STREAMID";
	public final static int LIVESTREAM_STATUS_READY = 0;
	public final static int LIVESTREAM_STATUS_STARTED = 1;
	public final static int LIVESTREAM_STATUS_STOPED = 2;
	public final static int LIVESTREAM_STATUS_ERROR = 3;

	public final static String KEY_ONWEBSOCKETMESSAGE_CALLBACK = "key_mDeviceMessageCallbackList";
	private static final String TAG = "Vpai_MediaPortConn";
	/**
	 * Delay in milliseconds for sendEmptyMessageDelayed, so a connection attempt gets 20 seconds.
	 */
	private static final long TIMEOUT_VALUE = 20000;
	private static final int MSG_CONNECT_TIMEOUT = 1;
	/**
	 * Frame counters bumped by parseBinaryMessgae according to each header's audio flag; a header
	 * with no audio field counts as video.
	 */
	public int mVideoFrames = 0;
	public int mAudioFrames = 0;
	private MediaPortListener mMediaPortListener = null;
	private final ConnectionListener mConnectionListener;
	/**
	 * Cleared by startPreview and set by the first binary frame after that, so onVideoDataCallback
	 * sees firstvideo=true once per preview start. It starts false, so the first frame after
	 * construction is flagged too.
	 */
	private boolean mPreviewDataArrived;
	/**
	 * Bound to the main looper; it runs the connect timeout and every posted listener or command
	 * callback.
	 */
	private Handler mUiHandler = null;
	/**
	 * Last cookie handed out, guarded by mCookieLock; the first command gets 1.
	 */
	private int mCookie = 0;
	private Object mCookieLock = new Object();
	/**
	 * Pending one-shot callbacks keyed by command name, guarded by locking the map itself. Because
	 * the key is the name, a second registration for the same command replaces the first one.
	 */
	private HashMap<String, DeviceMessage.DeviceMessageCallback> mDeviceMessageCallbackList = new HashMap<String, DeviceMessage.DeviceMessageCallback>();

	/**
	 * Media connection listener
	 */
	interface ConnectionListener {
		/**
		 * @param conn
		 * @param connected
		 */
		void onMediaPortConnection(MediaPortConn conn, boolean connected);
	}

	/**
	 * @param serverUri
	 * @param l
	 * @param cconcl
	 */
	public MediaPortConn(URI serverUri, MediaPortListener l, ConnectionListener cconcl) {
		super(serverUri);
		mMediaPortListener = l;
		mConnectionListener = cconcl;
		// The timeout message and all posted callbacks run on the main thread because this handler
		// uses the main looper.
		mUiHandler = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				if (msg.what == MSG_CONNECT_TIMEOUT) {
					Log.w(TAG, "connect timeout");
					MediaPortConn.this.close();
				}
			};
		};

		Log.d(TAG, "MediaPortConn connect to " + serverUri.toString());
		mVideoFrames = 0;
		mAudioFrames = 0;
	}

	private void registerDeviceMessageCallback(String cmd,
			DeviceMessage.DeviceMessageCallback cb) {
		// put overwrites any callback already waiting on the same command name.
		synchronized (mDeviceMessageCallbackList) {
			mDeviceMessageCallbackList.put(cmd, cb);
		}
	}

	private void unregisterDeviceMessageCallback(String cmd) {
		synchronized (mDeviceMessageCallbackList) {
			mDeviceMessageCallbackList.remove(cmd);
		}
	}

	private void clearDeviceMessageCallback(String cmd) {
		// Removes every registered callback, whatever cmd is passed.
		synchronized (mDeviceMessageCallbackList) {
			mDeviceMessageCallbackList.clear();
		}
	}

	/* (non-Javadoc)
	 * @see org.java_websocket.client.WebSocketClient#connect()
	 */
	@Override
	public void connect() {
		// The old timeout message is removed before a new one is queued. Calling connect again
		// therefore restarts the 20-second window rather than leaving two timers.
		super.connect();
		mUiHandler.removeMessages(MSG_CONNECT_TIMEOUT);
		mUiHandler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, TIMEOUT_VALUE);
	}

	/* (non-Javadoc)
	 * @see org.java_websocket.client.WebSocketClient#close()
	 */
	@Override
	public void close() {
		Log.d(TAG, "close");
		// Cancelling the timer first stops a pending timeout from calling close a second time
		// later.
		mUiHandler.removeMessages(MSG_CONNECT_TIMEOUT);
		super.close();
	}

	/**
	 * The outcome is known by now, so the timeout is cancelled. The report is posted to the main
	 * thread. ConnectionListener is called with no null check, so it must be supplied;
	 * MediaPortListener is optional.
	 */
	private void reportConnect(final boolean status) {
		mUiHandler.removeMessages(MSG_CONNECT_TIMEOUT);
		final MediaPortConn self = this;
		mUiHandler.post(new Runnable() {
			public void run() {
				if (status) {
					mConnectionListener.onMediaPortConnection(self, true);
					if (mMediaPortListener != null)
						mMediaPortListener.onMediaPortConnectted(self);
				} else {
					mConnectionListener.onMediaPortConnection(self, false);
					if (mMediaPortListener != null)
						mMediaPortListener.onMediaPortDisconnected(self);
				}
			}
		});
	}

	/* (non-Javadoc)
	 * @see org.java_websocket.WebSocket#onOpen(org.java_websocket.handshake.ServerHandshake)
	 */
	@Override
	public void onOpen(ServerHandshake handshakedata) {
		Log.d(TAG, "onOpen");
		reportConnect(true);
	}

	/* (non-Javadoc)
	 * @see org.java_websocket.WebSocket#onClose(int, java.lang.String, boolean)
	 */
	@Override
	public void onClose(int code, String reason, boolean remote) {
		Log.i(TAG, "onClose code=" + code + ",reason=" + reason + ",remote="
				+ remote);

		reportConnect(false);
	}

	/* (non-Javadoc)
	 * @see org.java_websocket.WebSocket#onError(java.lang.Exception)
	 */
	@Override
	public void onError(Exception ex) {
		Log.e(TAG, "WebSocket onError: " + ex);
		// An error reports a disconnect through the same path as onClose.
		reportConnect(false);
	}

	/* (non-Javadoc)
	 * @see org.java_websocket.client.WebSocketClient#send(java.lang.String)
	 */
	@Override
	public void send(String text) {
		Log.d(TAG, "====> send msg:"+text);
		super.send(text);
	}

	/* (non-Javadoc)
	 * @see org.java_websocket.WebSocket#onMessage(java.lang.String)
	 */
	@Override
	public void onMessage(String message) {
		Log.d(TAG, "<=== rece msg: "+message);
		parseTextMessgae(message);
	}

	/* (non-Javadoc)
	 * @see org.java_websocket.WebSocket#onMessage(java.nio.ByteBuffer)
	 */
	@Override
	public void onMessage(ByteBuffer message) {
		parseBinaryMessgae(message);
	}

	private int generateCookie() {
		// Increments under the lock, so concurrent commands get distinct cookies 1, 2, 3, and so
		// on. Past Integer.MAX_VALUE the int wraps to a negative value.
		synchronized (mCookieLock) {
			mCookie = mCookie+1;
			return mCookie;
		}
	}

	/**
	 * The class to describe recording options, including timelimit&timelapse.
	 * 
	 *
	 */
	public class RecordOption {
		/**
		 * Both fields default to 0. These are the same values toggleRecord sends when it gets no
		 * option at all.
		 */
		int timeLimit;
		int timeLapse;

		RecordOption() {
		}
	}

	/**
	 * start stop recording, either start or stop base on current recording status
	 * 
	 * @param c
	 * @param o
	 */
	public void toggleRecord(DeviceMessage.DeviceMessageCallback c, RecordOption o) {
		try {
			// The cookie is sent, but replies are routed by "cmd", not by cookie. Here the
			// callback is registered only after send returns. On any exception the callback gets
			// an empty string in place of the reply JSON.
			int cookie = generateCookie();
			JSONObject json = new JSONObject();
			json.put("cmd", "toggleRec");
			json.put("cookie", cookie);
			if (o != null) {
				json.put("timelimit", o.timeLimit);
				json.put("timelapse", o.timeLapse);
			} else {
				json.put("timelimit", 0);
				json.put("timelapse", 0);
			}
			send(json.toString());
			if (c != null) {
				registerDeviceMessageCallback("toggleRec", c);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e);
			if (c != null) {
				c.onMessageResult("");
			}
		}
	}

	/**
	 * start recording
	 * 
	 * @param c
	 */
	public void startRecord(DeviceMessage.DeviceMessageCallback c) {
		try {
			int cookie = generateCookie();
			JSONObject json = new JSONObject();
			json.put("cmd", "startRec");
			json.put("cookie", cookie);
			send(json.toString());
			if (c != null) {
				registerDeviceMessageCallback("startRec", c);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e);
			if (c != null) {
				c.onMessageResult("");
			}
		}
	}

	/**
	 * stop recording
	 * 
	 * @param c
	 */
	public void stopRecord(DeviceMessage.DeviceMessageCallback c) {
		try {
			int cookie = generateCookie();
			JSONObject json = new JSONObject();
			json.put("cmd", "stopRec");
			json.put("cookie", cookie);
			send(json.toString());
			if (c != null) {
				registerDeviceMessageCallback("stopRec", c);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e);
			if (c != null) {
				c.onMessageResult("");
			}
		}
	}

	/**
	 * start preview
	 * 
	 * @param c
	 */
	public void startPreview(DeviceMessage.DeviceMessageCallback c) {
		try {
			int cookie = generateCookie();
			// The flag is reset before the command goes out, so the next binary frame is marked as
			// the first video.
			mPreviewDataArrived = false;
			JSONObject json = new JSONObject();
			json.put("cmd", "startPrv");
			json.put("cookie", cookie);
			send(json.toString());
			if (c != null) {
				registerDeviceMessageCallback("startPrv", c);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e);
			if (c != null) {
				c.onMessageResult("");
			}
		}
	}

	/**
	 * stop preview
	 * 
	 * @param c
	 */
	public void stopPreview(DeviceMessage.DeviceMessageCallback c) {
		try {
			int cookie = generateCookie();
			JSONObject json = new JSONObject();
			json.put("cmd", "stopPrv");
			json.put("cookie", cookie);
			send(json.toString());
			if (c != null) {
				registerDeviceMessageCallback("stopPrv", c);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e);
			if (c != null) {
				c.onMessageResult("");
			}
		}
	}

	/**
	 * to take one snapshot
	 * 
	 * @param c
	 */
	public void takePicture(DeviceMessage.DeviceMessageCallback c) {
		try {
			int cookie = generateCookie();
			JSONObject json = new JSONObject();
			json.put("cmd", "takePic");
			json.put("cookie", cookie);
			send(json.toString());
			if (c != null) {
				registerDeviceMessageCallback("takePic", c);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e);
			if (c != null) {
				c.onMessageResult("");
			}
		}
	}

	/**
	 * send a seek command; position and offset are not sent to the camera
	 * 
	 * @param position
	 * @param offset
	 * @param c
	 */
	public void seek(int position, int offset, DeviceMessage.DeviceMessageCallback c) {
		// Only cmd and cookie are sent; the callback waits under "seek".
		try {
			int cookie = generateCookie();
			JSONObject json = new JSONObject();
			json.put("cmd", "seek");
			json.put("cookie", cookie);
			send(json.toString());
			if (c != null) {
				registerDeviceMessageCallback("seek", c);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e);
			if (c != null) {
				c.onMessageResult("");
			}
		}
	}

	/**
	 * request the current video information
	 * 
	 * @param c
	 */
	public void getVideoInfo(DeviceMessage.DeviceMessageCallback c) {
		try {
			int cookie = generateCookie();
			JSONObject json = new JSONObject();
			json.put("cmd", "videoInfo");
			json.put("cookie", cookie);
			send(json.toString());
			if (c != null) {
				registerDeviceMessageCallback("videoInfo", c);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e);
			if (c != null) {
				c.onMessageResult("");
			}
		}
	}

	/**
	 * turn on/off audio encoding for media stream
	 * 
	 * @param audio Specified to turn on/off audio encoding
	 * @param c
	 */
	public void setAudioOn(int audio, DeviceMessage.DeviceMessageCallback c) {
		try {
			int cookie = generateCookie();
			JSONObject json = new JSONObject();
			json.put("cmd", "audio");
			// The int is sent as given, with no mapping to a boolean.
			json.put("audio", audio);
			json.put("cookie", cookie);
			send(json.toString());
			if (c != null) {
				registerDeviceMessageCallback("audio", c);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e);
			if (c != null) {
				c.onMessageResult("");
			}
		}
	}

	/**
	 * to set the camera's media resolution
	 * 
	 * @param width Specified the resolution width
	 * @param height Specified the resolution height
	 * @param c
	 */
	public void setResolution(int width, int height, DeviceMessage.DeviceMessageCallback c) {
		try {
			int cookie = generateCookie();
			JSONObject json = new JSONObject();
			json.put("cmd", "setResolution");
			json.put("width", width);
			json.put("height", height);
			json.put("cookie", cookie);
			send(json.toString());
			if (c != null) {
				registerDeviceMessageCallback("setResolution", c);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e);
			if (c != null) {
				c.onMessageResult("");
			}
		}
	}

	/**
	 * set a new video bitrate
	 * 
	 * @param videobps Specified new video bps you want to set
	 * @param c
	 */
	public void setVideoConfig(int videobps, DeviceMessage.DeviceMessageCallback c) {
		try {
			int cookie = generateCookie();
			JSONObject json = new JSONObject();
			json.put("cmd", "setVideoConfig");
			json.put("vbps", videobps);
			json.put("cookie", cookie);
			send(json.toString());
			if (c != null) {
				registerDeviceMessageCallback("setVideoConfig", c);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e);
			if (c != null) {
				c.onMessageResult("");
			}
		}
	}

	/**
	 * start livestream
	 * 
	 * @param url
	 * @param streamid
	 * @param width
	 * @param height
	 * @param title
	 * @param time
	 * @param c
	 */
	public void startLiveStream(String url, String streamid, int width,
			int height, String title, long time, DeviceMessage.DeviceMessageCallback c) {
		try {
			int cookie = generateCookie();
			JSONObject json = new JSONObject();
			json.put("cmd", "startLivestream");
			json.put("streamurl", url);
			json.put("streamid", streamid);
			json.put("width", width);
			json.put("height", height);
			json.put("title", title);
			json.put("time", time);
			json.put("cookie", cookie);
			// registered before the send, so a fast reply finds it
			if (c != null) {
				registerDeviceMessageCallback("startLivestream", c);
			}
			send(json.toString());
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e);
			if (c != null) {
				c.onMessageResult("");
			}
		}
	}

	/**
	 * stop livestream
	 * 
	 * @param streamId
	 * @param c
	 */
	public void stopLiveStream(String streamId, DeviceMessage.DeviceMessageCallback c) {
		try {
			int cookie = generateCookie();
			JSONObject json = new JSONObject();
			json.put("cmd", "stopLivestream");
			json.put("streamid", streamId);
			json.put("cookie", cookie);
			// registered before the send, so a fast reply finds it
			if (c != null) {
				registerDeviceMessageCallback("stopLivestream", c);
			}
			send(json.toString());
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e);
			if (c != null) {
				c.onMessageResult("");
			}
		}
	}

	/**
	 * get current livestream status
	 * 
	 * @param c
	 */
	public void getLiveStreamStatus(DeviceMessage.DeviceMessageCallback c) {
		try {
			int cookie = generateCookie();
			JSONObject json = new JSONObject();
			// The callback waits under "getLivestreamStatus". A reply whose cmd is
			// "livestreamstatus" does not match that key, so it goes to
			// onLivestreamStatusCallback.
			json.put("cmd", "getLivestreamStatus");
			json.put("cookie", cookie);
			send(json.toString());
			if (c != null) {
				registerDeviceMessageCallback("getLivestreamStatus", c);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e);
			if (c != null) {
				c.onMessageResult("");
			}
		}
	}

	/**
	 * for app to send the current location to camera
	 * 
	 * @param latitude
	 * @param longitude
	 * @param c
	 */
	public void updateLocation(double latitude, double longitude, DeviceMessage.DeviceMessageCallback c) {
		try {
			int cookie = generateCookie();
			JSONObject json = new JSONObject();
			json.put("cmd", "setLocation");
			json.put(KEY_LOCATION_LATITUDE, latitude);
			json.put(KEY_LOCATION_LONGITUDE, longitude);
			json.put("cookie", cookie);
			send(json.toString());
			if (c != null) {
				registerDeviceMessageCallback("setLocation", c);
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e);
			if (c != null) {
				c.onMessageResult("");
			}
		}
	}

	/**
	 * parse the text(json) message received from camera
	 * 
	 * @param message
	 */
	private void parseTextMessgae(final String message) {
		try {
			JSONObject json = new JSONObject(message);
			// The reply's cookie is read but not used for routing.
			json.optInt("cookie", -1);
			// A missing cmd gives null. The callback lookup is then skipped, and none of the
			// listener branches below match.
			final String cmd = json.optString("cmd", null);
			// A reply without "ret" reports -100 to the listener callbacks.
			final int ret = json.optInt("ret", -100);
			if (cmd != null) {
				// The lookup is case-sensitive, while the listener branches below compare names
				// with equalsIgnoreCase.
				final DeviceMessage.DeviceMessageCallback callback = mDeviceMessageCallbackList
						.get(cmd);
				// A registered callback takes priority: it gets the raw JSON, and the method
				// returns. For example, a startRec reply while startRecord's callback is waiting
				// never reaches onStartRecordCallback. The entry is removed only after the
				// callback runs on the main thread.
				if (callback != null) {
					mUiHandler.post(new Runnable() {
						public void run() {
							callback.onMessageResult(message);
							unregisterDeviceMessageCallback(cmd);
						}
					});
					return;
				} else {
					unregisterDeviceMessageCallback(cmd);
				}
			}
			
			// This check stands apart from the else-if chain below; a name matches at most one
			// branch, so the outcome is the same. recordtime defaults to 0 and detail to null.
			if ("startRec".equalsIgnoreCase(cmd) && mMediaPortListener != null) {
				final int recordtime = json.optInt("recordtime", 0);
				final String detail = json.optString("detail", null);
				mUiHandler.post(new Runnable() {
					public void run() {
						mMediaPortListener
								.onStartRecordCallback(ret, recordtime, detail);
					}
				});
			}
			
			if ("stopRec".equalsIgnoreCase(cmd)) {
				if (mMediaPortListener != null) {
					final String filename = json.optString("filename", null);
					mUiHandler.post(new Runnable() {
						public void run() {
							mMediaPortListener
									.onStopRecordCallback(ret, filename);
						}
					});
				}
			} else if ("takingPic".equalsIgnoreCase(cmd)) {
				if (mMediaPortListener != null) {
					mUiHandler.post(new Runnable() {
						public void run() {
							mMediaPortListener
									.onTakingPicture(ret);
						}
					});
				}
			} else if ("toastcommand".equalsIgnoreCase(cmd)) {
				if (mMediaPortListener != null) {
					mUiHandler.post(new Runnable() {
						public void run() {
							mMediaPortListener
									.onToastCommand(ret);
						}
					});
				}
			} else if ("takePic".equalsIgnoreCase(cmd)) {
				if (mMediaPortListener != null) {
					mUiHandler.post(new Runnable() {
						public void run() {
							mMediaPortListener
									.onTakePicture(message);
						}
					});
				}
			} else if ("livestreamstatus".equalsIgnoreCase(cmd)) {
				if (mMediaPortListener != null) {
					final String streamid = json.optString("streamid", null);
					// A missing status gives -1, outside the 0 to 3 range of the LIVESTREAM_STATUS
					// constants.
					final int status = json.optInt("status", -1);
					mUiHandler.post(new Runnable() {
						public void run() {
							mMediaPortListener.onLivestreamStatusCallback(
									streamid, status);
						}
					});
				}
			}
		} catch (Exception e) {
			// Any parse or listener-lookup failure is logged, and the message is dropped.
			Log.e(TAG, "parseTextMessgae error: ", e);
		}
	}

	/**
	 * Parse the binary(json+h264) frame received from camera
	 * 
	 * @param message
	 */
	private void parseBinaryMessgae(ByteBuffer message) {

		// The whole backing array is decoded with the platform default charset so the JSON header
		// at its start can be parsed.
		String msg = new String(message.array());
		try {
			JSONObject json = null;
			json = new JSONObject(msg);
			// time and audio default to 0 when absent.
			int time = json.optInt("time");
			int audio = json.optInt("audio");
			int cookie = json.optInt("cookie", -1);

			int p, open, close;
			if (audio == 1) {
				mAudioFrames++;
			} else {
				mVideoFrames++;
			}
			((Buffer) message).position(0);
			byte[] no_data = new byte[message.remaining()];
			message.get(no_data);
			// find the closing brace of the leading json header
			for (p = 0, open = 0, close = 0; p < no_data.length; p++) {
				if (no_data[p] == 0x7b)
					open++;

				if (no_data[p] == 0x7d)
					close++;

				if (open != 0 && open == close) {
					break;
				}
			}
			
			// media data starts two bytes after the json header
			if (p + 2 > no_data.length) {
				Log.w(TAG, "onMessage frame too short: len=" + no_data.length);
				return;
			}
			// The new buffer shares no_data. Its position is p+2 and its limit is the frame
			// length, so readers must start at position(), not at array index 0.
			message = ByteBuffer.wrap(no_data, p+2, no_data.length-p-2);

			boolean firstvideo = false;
			if (!mPreviewDataArrived) {
				Log.i(TAG, "startPrv data coming,cookie=" + cookie + ",len="
						+ no_data.length + ",l=" + mMediaPortListener);
				mPreviewDataArrived = true;
				firstvideo = true;
			}
			
			// Unlike the text callbacks, the payload is delivered here without posting, on the
			// thread that received the frame.
			if (mMediaPortListener != null) {
				mMediaPortListener.onVideoDataCallback(message, firstvideo,
						audio, time);
			}
		} catch (JSONException e) {
			// Only JSON errors are caught here, and the frame is skipped.
			Log.w(TAG, "onMessage bad json: message = " + msg.toString());
		}
	}

}
