/*
 * Runs and displays a firmware upgrade of a connected device. onCreate takes the UpdateManager
 * from the static sUpdateManager, reads USB vendor/product filters, registers for USB attach and
 * detach broadcasts and posts MSG_START_SHOW_DLG. From then on everything runs as messages on
 * mHandler, which moves mUpgradeStatus from STATUS_START through sending and writing to
 * STATUS_SUCCESS or STATUS_FAILED, pacing the progress bar with self-rescheduling timer messages.
 * Real reports come either as 20-byte TCP packets on port 8722, which a background thread turns
 * into MSG_UPGRADE_USB, or as attach/detach of a filter-matched USB device. Every end state
 * schedules MSG_CLOSE_DLG, and onDestroy then detaches from the manager and closes the server
 * socket.
 */
package com.privaria.update;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velbevia.UsbRelay;
import com.qantik.astro.R;
import com.privaria.Config;
import com.privaria.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Must be started only after sUpdateManager is set, because onCreate uses it at once. UI and state
 * changes run on the main thread through mHandler. The TCP server thread reads mUpgradeStatus and
 * mUpdateManager and posts messages back.
 */
public class UpgradeDeviceActivity extends Activity {
	private final static String TAG = "Vpai_Upgrade";
	
	private Context mContext;
	private UpdateManager mUpdateManager;
	/**
	 * Static handoff. The caller stores the manager here before launching. onCreate copies it and
	 * calls getVpaiDevice() on it straight away, so a null here throws.
	 */
	public static UpdateManager sUpdateManager = null;
	public static final String ACTION_CHNAGELOG = "upgrade_change_log";
	/**
	 * Intent extra key for the device's current firmware version. A missing extra gives 0, which
	 * falls in the <= 1766 branches and selects the older fixed pacing.
	 */
	public static final String ACTION_VERSION = "curent_version";

	private TextView mChangelLogView;
	private TextView mNoteView;
	private TextView mPercentView;
	private ProgressBar mProgressBar;
	private ProgressBar mProgressWait;
	private ProgressDialog mWaitRebootDialog;

	/**
	 * Advances START, SENDING, SENT, UPGRADING, UPGRADED, then SUCCESS, or jumps to FAILED from
	 * any step. Back is honoured only in FAILED, and the TCP accept loop ends once it sees FAILED
	 * or SUCCESS between clients.
	 */
	private int mUpgradeStatus = STATUS_START;
	public static final int STATUS_START = 0;
	public static final int STATUS_SENDING = 1;
	public static final int STATUS_SENT = 2;
	public static final int STATUS_UPGRADING = 3;
	public static final int STATUS_UPGRADED = 4;
	public static final int STATUS_SUCCESS = 5;
	public static final int STATUS_FAILED = 6;
	/**
	 * 100 seconds. MSG_TIMEOUT is re-armed with this at send start, on every write tick and on
	 * completion reports, so it fires only after that long with none of them.
	 */
	public static final int UPGRADE_TIMEOUT = (100 * 1000);
	
	/**
	 * Delay in ms between showing a final note and MSG_CLOSE_DLG finishing the activity.
	 */
	public static final int DIALOG_DISMISS_TIMEOUT = 2500;
	public static final int MSG_TIMEOUT = 1007;
	public static final int MSG_REBOOT_TIMEOUT = 1008;
	public static final int MSG_CLOSE_DLG = 1009;
	
	/**
	 * Message.what codes handled by mHandler. MSG_UPGRADE_USB and MSG_UPGRADE_FAILED are also
	 * posted from the TCP server thread.
	 */
	public static final int MSG_START_SHOW_DLG = 1000;
	public static final int MSG_SEND_START = 1001;
	public static final int MSG_SEND_FINISH = 1002;
	public static final int MSG_SEND_FAIL = 1003;
	public static final int MSG_SEND_PERCENT = 1004;
	public static final int MSG_UPGRADE_PERCENT = 1005;
	public static final int MSG_UPGRADE_USB = 1006;
	public static final int MSG_UPGRADE_FAILED = 1010;

	/**
	 * Shared by both phases: the simulated percent while sending, then the bar value or reported
	 * percent while writing. Reset to 0 by MSG_SEND_START and MSG_SEND_FINISH.
	 */
	private int mPercent = 0;
	private int mCurVersion = 0;
	/**
	 * Byte count returned by sendFirmeareLength(). Used only to derive mProgressInterval.
	 */
	private int mFileLength = 0;
	// Time interval for updating the percent
	private int mProgressInterval = 400;
	/**
	 * True when the device reports itself as USB. Such upgrades end through the attach/detach
	 * receiver rather than the TCP server and MSG_REBOOT_TIMEOUT.
	 */
	private boolean mIsUSBCamera = false;
	
	// Whether MSG_UPGRADE_PERCENT shows its progress on the progress bar
	private boolean mIsVisProgrees = false;

	// USB vendor/product id pairs read from R.xml.device_filter
	private ArrayList<int[]> mDeviceFilter = new ArrayList<int[]> ();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede every use of mUpdateManager below. Keeping a separate reference lets
        // closeUpgrade null it without touching the static.
        mUpdateManager = sUpdateManager;
        // Keeps the display awake while this activity is shown, so the screen does not sleep
        // mid-upgrade.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_upgrad_devices);
        Config.getInstance().applyOrientation(this);
        mContext = this;
        mCurVersion = getIntent().getIntExtra(ACTION_VERSION, 0);
        mIsUSBCamera = mUpdateManager.getVpaiDevice().isUSBDevice();
        
        mChangelLogView = (TextView) findViewById(R.id.id_msg_changed);
        mNoteView = (TextView) findViewById(R.id.idnote);
        mPercentView = (TextView) findViewById(R.id.id_pent);
        mProgressBar = (ProgressBar) findViewById(R.id.upgrade_progressbar);
        mProgressWait = (ProgressBar) findViewById(R.id.upgrade_waitprogress);
        try {
        	mChangelLogView.setText(mIsUSBCamera ? R.string.msg_update_usbcamera_log : R.string.msg_update_log);
    		mChangelLogView.setTextColor(Color.RED);
    		
    		mProgressBar.setMax(100);
    		mProgressWait.setVisibility(View.GONE);
    		// Non-cancelable wait dialog. It is shown when the write is done and dismissed on a
    		// matching USB attach or by MSG_REBOOT_TIMEOUT.
    		mWaitRebootDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_DARK);
    		mWaitRebootDialog.setMessage(getString(R.string.msg_update_reboot));
    		mWaitRebootDialog.setCancelable(false);
    		
    		// Walks the pull events of the device_filter XML. Each usb-device start tag becomes
    		// one [vendor-id, product-id] pair, with 0 for a missing attribute. getName() is null
    		// for non-tag events, so the equals test rejects them.
    		final XmlResourceParser parser = getResources().getXml(R.xml.device_filter);
    		int eventType = parser.getEventType();
    		while (eventType != XmlPullParser.END_DOCUMENT) {
    			if ("usb-device".equals(parser.getName()) && eventType == XmlPullParser.START_TAG) {
    				final int[] filter = new int[2];
    				final int N = parser.getAttributeCount();
    				String name = "";
    				int value = 0;
    				for (int i = 0; i < N; i++) {
    					name = parser.getAttributeName(i);
    					// Every attribute is parsed as a decimal integer, so the filter file needs
    					// decimal ids.
    					value = Integer.parseInt(parser.getAttributeValue(i));
    					if ("vendor-id".equals(name)) {
    						filter[0] = value;
    					} else if ("product-id".equals(name)) {
    						filter[1] = value;
    					}
    				}
    				mDeviceFilter.add(filter);
    			}
    			eventType = parser.next();
    		}
    	} catch (XmlPullParserException e) {
    		e.printStackTrace();
    	} catch (IOException e) {
			e.printStackTrace();
    	}
        // An empty list means the receiver never matches, so a USB upgrade can then end only
        // through handler messages such as MSG_TIMEOUT.
        if (mDeviceFilter.size() > 0) {
        	for (int[] devifter : mDeviceFilter) {
        		Log.d(TAG, "## onCreate, dump usbDevice filters: " + devifter[0] + ", " + devifter[1]);
        	}
        } else {
        	Log.d(TAG, "## onCreate, no usbDevice filter!");
        }
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Registered here and unregistered in onDestroy. Both actions arrive for any device and
        // are filtered in onReceive.
        registerReceiver(mReceiver, intentFilter);

		// The start is posted rather than run inline, so the manager calls happen 50 ms after
		// onCreate returns.
		mHandler.sendEmptyMessageDelayed(MSG_START_SHOW_DLG, 50);
    }

	@Override
	public void onBackPressed() {
		// In any other state back is swallowed, so the user cannot leave mid-transfer. After a
		// failure the activity detaches from the manager before finishing.
		if (mUpgradeStatus == STATUS_FAILED) {
			closeUpgrade();
			finish();
		}
	}
    
	@Override
	protected void onDestroy() {
		// A no-op if back after a failure already ran it.
		closeUpgrade();
		try { // frees port 8722 for the next upgrade
			// Closing also makes a blocked accept() in the server thread throw, which ends that
			// thread through its catch block.
			if (mServerSocket != null) mServerSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Acts only for USB cameras whose device matches a pair in mDeviceFilter. A matching detach
	 * followed by an attach while STATUS_UPGRADED is what marks a USB upgrade successful.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			Log.d(TAG, "## BroadcastReceiver, bUSBDevice: [" + mIsUSBCamera + "],  received:" + intent);
			if (mIsUSBCamera && (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction()) ||
					UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction()))) {
				final UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (usbDevice != null) {
					final int vendorId = usbDevice.getVendorId();
					final int productId = usbDevice.getProductId();
				
	    			boolean filterMatched = false;
	    			for (final int[] filter: mDeviceFilter) {
	    				Log.d(TAG, "check usbDevice ," + vendorId + "/" + filter[0] + ", " + productId + "/" + filter[1] + ", UpgradeStatus:" + mUpgradeStatus + ", usbDevice = " + usbDevice);
	    				// Both ids must match the same pair. A filter with a missing id (0)
	    				// matches only a device reporting 0 there.
	    				if (vendorId == filter[0] && productId == filter[1]) {
	    					filterMatched = true;
	    					break;
	    				}
	    			}
	    			if (filterMatched) {
    					// Drops every pending message, including MSG_TIMEOUT and the progress
    					// ticks, so only the branches below decide the outcome. After a detach in
    					// STATUS_UPGRADED nothing is scheduled, so only the matching attach ends
    					// the wait.
    					mHandler.removeCallbacksAndMessages(null);
    					// Once the write is done, the bar is forced to 100 on either event.
    					if (mUpgradeStatus == STATUS_UPGRADED) {
    						mPercent = 100;
    						mProgressBar.setProgress(mPercent);
    						mPercentView.setText(String.format("%d", mPercent) + "%");
    					}
    					if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
    						// UsbRelay is shut down on every matching detach, whether or not the
    						// write had finished.
    						UsbRelay.shutdown();
    						if (mUpgradeStatus == STATUS_UPGRADED) {
    							mNoteView.setText(R.string.msg_update_reboot);
    							if (!mWaitRebootDialog.isShowing()) {
    								mWaitRebootDialog.show();
    							}
    						} else {
    							// A detach before the write finished counts as a failure.
    							mUpgradeStatus = STATUS_FAILED;
    							mNoteView.setText(R.string.msg_update_fail);
    							mHandler.sendEmptyMessageDelayed(MSG_CLOSE_DLG, DIALOG_DISMISS_TIMEOUT);
    						}
    						mIsVisProgrees = false;
    					} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
    						// An attach is a success only when the write had finished. In any
    						// other state, including STATUS_SENDING, it fails.
    						if (mUpgradeStatus != STATUS_UPGRADED) {
    							mNoteView.setText(R.string.msg_update_fail);
    							mUpgradeStatus = STATUS_FAILED;
    						} else {
    							mUpgradeStatus = STATUS_SUCCESS;
    							mNoteView.setText(R.string.msg_update_finished);
    							if (mWaitRebootDialog.isShowing()) {
           							mWaitRebootDialog.dismiss();
           						}
    						}
    						mHandler.sendEmptyMessageDelayed(MSG_CLOSE_DLG, DIALOG_DISMISS_TIMEOUT);
    					}
	    			}
	    		}
	    	}
	    }
	};
	
	/**
	 * All upgrade state changes run here on the main thread. The shown percent is mostly paced by
	 * self-rescheduling MSG_SEND_PERCENT and MSG_UPGRADE_PERCENT messages, with MSG_UPGRADE_USB
	 * reports lifting it. The tick cases remove pending copies of themselves before re-posting, so
	 * one chain of each runs.
	 */
	private Handler mHandler = new Handler() {
		
		@SuppressLint("DefaultLocale")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_START_SHOW_DLG:
				mHandler.removeMessages(MSG_START_SHOW_DLG);
				// Registers this handler with the manager. The TCP thread later fetches it back
				// through getUpgradeHandler() to post packets.
				mUpdateManager.setUpgradeHandler(mHandler);
				// A length of 0 or less means there is nothing to send, and the activity closes
				// after 1.2 s.
				mFileLength = mUpdateManager.sendFirmeareLength();
				if (mFileLength <= 0) {
					mUpgradeStatus = STATUS_FAILED;
					mNoteView.setText(R.string.msg_update_fail);
					mHandler.sendEmptyMessageDelayed(MSG_CLOSE_DLG, 1200);
					break;
				}
				
				// Version 1766 or older gets a fixed 2 s write tick. Newer versions scale with
				// size: a 5,200,000-byte image gives 5,200,000/2600 + 1000 = 3000 ms per percent.
				if (mCurVersion <= 1766) {
					mProgressInterval = 2000;
				} else {
					mProgressInterval = mFileLength/2600 + 1000 ;
				}
				Log.i(TAG, "## upgrade start,   mFileLength:  " + mFileLength
							+ ", interval:  " + mProgressInterval);
				if (!mIsUSBCamera) {
					// Non-USB devices report their progress to a local TCP server
					createUpgradeTCPServer();
				}
				break;
			case MSG_SEND_START:
				mHandler.removeMessages(MSG_SEND_START);
				Log.d(TAG, "handleMessage MSG_SEND_START");
				// Reset so the send animation counts up from 0.
				mPercent = 0;
				// Only a true return enters STATUS_SENDING, which both MSG_SEND_PERCENT and
				// MSG_SEND_FINISH require.
				if (mUpdateManager.startUpgradeDevice()) {
					mUpgradeStatus = STATUS_SENDING;
					mHandler.removeMessages(MSG_TIMEOUT);
					mHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, UPGRADE_TIMEOUT);
				} else {
					mUpgradeStatus = STATUS_FAILED;
					mNoteView.setText(R.string.msg_update_fail);
					mHandler.sendEmptyMessageDelayed(MSG_CLOSE_DLG, DIALOG_DISMISS_TIMEOUT);
				}
				break;
			case MSG_SEND_FINISH:
				Log.d(TAG, "MSG_SEND_FINISH, mUpgradeStatus:" + mUpgradeStatus);
				// The timeout is dropped here and not re-armed until the MSG_UPGRADE_PERCENT
				// posted 500 ms later does so.
				mHandler.removeMessages(MSG_TIMEOUT);
				mHandler.removeMessages(MSG_SEND_PERCENT);
				// A finish arriving after a failure, or a second finish, is ignored, since only
				// STATUS_SENDING moves on.
				if (mUpgradeStatus == STATUS_SENDING) {
					mUpgradeStatus = STATUS_SENT;
					mPercent = 0;
					mProgressBar.setProgress(mPercent);
					mPercentView.setText("");
					// The note gets its text but is hidden. The spinner stands in for the bar
					// until the first write tick.
					mNoteView.setText(R.string.msg_push_usb_camera_tip);
					mNoteView.setVisibility(View.INVISIBLE);
					mPercentView.setVisibility(View.INVISIBLE);
					mProgressBar.setVisibility(View.GONE);
					mProgressWait.setVisibility(View.VISIBLE);
					// arg1 0 with arg2 -1 marks the first write tick. Newer firmware uses that
					// pair to reveal the bar, while self-posted empty ticks carry 0 and 0.
					mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UPGRADE_PERCENT, 0 ,-1), 500);
				}
				break;
			case MSG_SEND_FAIL:
				removeMessages(MSG_SEND_PERCENT);
				Log.d(TAG, "MSG_SEND_FAIL, mUpgradeStatus: " + mUpgradeStatus);
				// Stops the send animation and fails whatever the current status is.
				mUpgradeStatus = STATUS_FAILED;
				mNoteView.setText(R.string.msg_update_fail);
				mHandler.sendEmptyMessageDelayed(MSG_CLOSE_DLG, DIALOG_DISMISS_TIMEOUT);
				break;
			case MSG_SEND_PERCENT: 
				// update percent while sending data
				if (mUpgradeStatus == STATUS_SENDING) {
					// Each tick adds one percent and schedules the next. Once status leaves
					// STATUS_SENDING, the chain stops without re-posting.
					mHandler.removeMessages(MSG_SEND_PERCENT);
					mPercent++;
					mNoteView.setVisibility(View.VISIBLE);
					mPercentView.setVisibility(View.VISIBLE);
					mProgressBar.setVisibility(View.VISIBLE);
					// Below 99 the bar moves one step per tick. When mPercent reaches 99 it jumps
					// to 100 and queues MSG_SEND_FINISH, so the animation itself ends the send
					// phase 500 ms later.
					if (mPercent < 99 && mProgressBar.getProgress() < 99) {
						mProgressBar.setProgress(mPercent);
						mPercentView.setText(String.format("%d", mPercent) + "%");
						int interval = 140;
						if (mCurVersion <= 1766) {
							if (mPercent > 90) {
								// Old firmware slows past 90%: at 91 the delay is (91-78)*140/10 =
								// 182 ms, at 98 it is 280 ms.
								interval = (mPercent - 78) * interval / 10;
							}
							Log.d(TAG, mCurVersion + ", MSG_SEND_PERCENT Ppent=" + mPercent + " >> " + msg.arg1 + ", interval:" + msg.arg2 + " >> " + interval);
					    	mHandler.sendEmptyMessageDelayed(MSG_SEND_PERCENT, interval);
					    } else {
							// Newer firmware treats arg1 as a target percent and arg2 as a base
							// delay in ms. At or below the target the delay shrinks as the gap
							// grows: arg1=50, arg2=200, percent 30 gives 200*10/30 = 66 ms. The
							// divisor is at least 10, so it is never zero.
							if (mPercent <= msg.arg1) {
								interval = Math.min(140, msg.arg2 * 10 / (msg.arg1 - mPercent + 10));
					        } else {
					            // Past the target the delay grows with the overshoot and never
					            // drops below 140: with arg1=50, arg2=200, percent 60 gives
					            // 200*20/10 = 400 ms.
					            interval = Math.max(interval, msg.arg2 * (mPercent - msg.arg1 + 10) / 10);
					        }
							if (mPercent > 90) {
								// Above 90% every delay is stretched by a fifth, e.g. 400 becomes
								// 480 ms.
								interval = interval * 12 / 10;
							}
							Log.d(TAG, "MSG_SEND_PERCENT Ppent=" + mPercent + " >> " + msg.arg1 + ", interval:" + msg.arg2 + " >> " + interval);
					        // arg1 and arg2 are passed on unchanged, so the whole chain keeps the
					        // first message's target and base delay.
					        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SEND_PERCENT, msg.arg1, msg.arg2, null), interval);
					    }
					} else if (mPercent >= 99) { // Set 100 when sending is done
						mPercent = 100;
						mProgressBar.setProgress(mPercent);
						mPercentView.setText(String.format("%d", mPercent) + "%");
						// Any earlier queued finish is replaced, so one arrives 500 ms after 100
						// is shown.
						removeMessages(MSG_SEND_FINISH);
						sendEmptyMessageDelayed(MSG_SEND_FINISH, 500);
					}
				}
				break;

			case MSG_UPGRADE_PERCENT: // update progress percent while the firmware is written
				// Each write tick replaces any pending one and pushes MSG_TIMEOUT another 100 s
				// out, so the timeout fires only if ticks stop.
				mHandler.removeMessages(MSG_UPGRADE_PERCENT);
				mHandler.removeMessages(MSG_TIMEOUT);
				mHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, UPGRADE_TIMEOUT); // extend the timeout
				// The bar, not mPercent, is the source here. It is 0 right after MSG_SEND_FINISH,
				// and MSG_UPGRADE_USB may have raised it since.
				int progress = mPercent = mProgressBar.getProgress();
				Log.d(TAG, "MSG_UPGRADE_PERCENT process=" + progress);
				if (mCurVersion <= 1766) {
					if (progress < 99) {
						mUpgradeStatus = STATUS_UPGRADING;
						// A bar at 0 marks the first write tick after sending, so the progress
						// views replace the spinner.
						if (progress == 0) {
							mNoteView.setVisibility(View.VISIBLE);
							mPercentView.setVisibility(View.VISIBLE);
							mProgressBar.setVisibility(View.VISIBLE);
							mProgressWait.setVisibility(View.GONE);
							mChangelLogView.setTextColor(Color.RED);
							mPercent = 0;
							mIsVisProgrees = true;
						}
						progress++;
						if (mIsVisProgrees) {
							mProgressBar.setProgress(progress);
							mPercentView.setText(String.format("%d", progress) + "%");
						}
						if (progress >= 85) {
							// From 85% each tick lengthens the interval for good. progress/45 is 1
							// up to 89, giving x1.1 (2000 ms becomes 2200, then 2420), and 2 from
							// 90, giving x1.2.
							mProgressInterval = (10 + progress / 45) * mProgressInterval / 10;
						}
						mHandler.sendEmptyMessageDelayed(MSG_UPGRADE_PERCENT, mProgressInterval);
					} else if (progress == 99) {  // progress reached 99, the device reboots
						mUpgradeStatus = STATUS_UPGRADED;
						if (!mIsUSBCamera) {
							if (mIsVisProgrees) {
								progress++;
								mChangelLogView.setText(R.string.msg_update_successed);
								mNoteView.setText(R.string.msg_update_reboot);
								mChangelLogView.invalidate();
								mNoteView.invalidate();
								mIsVisProgrees = false;
								mProgressBar.setProgress(progress);
								mPercentView.setText(String.format("%d", progress) + "%");
							}
							mHandler.sendEmptyMessageDelayed(MSG_UPGRADE_PERCENT, 5000);
						}
					} else if (progress >= 100) {
						if (!mIsUSBCamera) {
							mUpgradeStatus = STATUS_SUCCESS;
							mHandler.removeMessages(MSG_TIMEOUT);
							mHandler.sendEmptyMessageDelayed(MSG_CLOSE_DLG, DIALOG_DISMISS_TIMEOUT);
						}
					}
				} else {
					// Newer firmware ticks only up to 99 and then stops. Completion has to come
					// from MSG_UPGRADE_USB or the USB receiver, or MSG_TIMEOUT fails the upgrade
					// 100 s after the last tick.
					mHandler.removeMessages(MSG_UPGRADE_PERCENT);
					if (progress < 99) {
						mUpgradeStatus = STATUS_UPGRADING;
						// Only the first tick posted by MSG_SEND_FINISH reveals the bar. While
						// mIsVisProgrees is false the bar is not written, so the count stays put.
						if (progress == 0 && msg.arg1 == 0 && msg.arg2 == -1) {
							mIsVisProgrees = true;
							mNoteView.setVisibility(View.VISIBLE);
							mPercentView.setVisibility(View.VISIBLE);
							mProgressBar.setVisibility(View.VISIBLE);
							mProgressWait.setVisibility(View.GONE);
							mChangelLogView.setTextColor(Color.RED);
						}
						progress++;
						if (mIsVisProgrees) {
							mProgressBar.setProgress(progress);
							mPercentView.setText(String.format("%d", progress) + "%");
						}
						if (progress >= 85) {
							mProgressInterval = (10 + progress / 45) * mProgressInterval / 10;
						}
						mHandler.sendEmptyMessageDelayed(MSG_UPGRADE_PERCENT, mProgressInterval);
					}
				}
				break;
			case MSG_UPGRADE_USB:
				// arg1 carries packet byte 5. The step itself is read from the payload.
				int commandId = msg.arg1;
				// The payload holds packet bytes 12 to 19 in its first eight slots. The log below
				// reads indices up to 7.
				byte[] receivBuf = msg.getData().getByteArray("payload");
				if (receivBuf.length >= 2) {
					Log.d(TAG, "------receivBuf:"
							+ (0xff & receivBuf[0]) + "," + (0xff & receivBuf[1]) + "," + (0xff & receivBuf[2]) + ","
							+ (0xff & receivBuf[3]) + "," + (0xff & receivBuf[4]) + ", "
							+ (0xff & receivBuf[5]) + "," + receivBuf[6] + "," + receivBuf[7]);
					// Util.bytes2Int at offset 0 gives the step id for the cases below. At offset
					// 4 it gives the reported percent used by case 2.
					int progressId = Util.bytes2Int(receivBuf, 0);
					switch (progressId) {
					case 1: // Begin upgrade firmware
						mNoteView.setVisibility(View.VISIBLE);
						mPercentView.setVisibility(View.VISIBLE);
						mProgressBar.setVisibility(View.VISIBLE);
						mProgressWait.setVisibility(View.GONE);
						mChangelLogView.setTextColor(Color.RED);
						mUpgradeStatus = STATUS_UPGRADING;
						break;
					case 2: // Writing upgrade data
						mUpgradeStatus = STATUS_UPGRADING;
						// Once the bar is visible and mPercent is non-zero, only a reported 100
						// passes this test. In-between percentages are left to the
						// MSG_UPGRADE_PERCENT tick, which this block restarts.
						if (mProgressBar.getVisibility() != View.VISIBLE || mPercent == 0
								|| Util.bytes2Int(receivBuf, 4) == 100) {
							mNoteView.setVisibility(View.VISIBLE);
							mPercentView.setVisibility(View.VISIBLE);
							mProgressBar.setVisibility(View.VISIBLE);
							mProgressWait.setVisibility(View.GONE);
							// The bar never moves backwards. The first report shows at least 1%,
							// and later ones take the larger of the report and the bar.
							if (mPercent == 0) {
								mPercent = Math.max(mProgressBar.getProgress(), 1);
							} else {
								mPercent = Math.max(Util.bytes2Int(receivBuf, 4), mProgressBar.getProgress());
							}
							mProgressBar.setProgress(mPercent);
							mPercentView.setText(String.format("%d", mPercent) + "%");
							mChangelLogView.invalidate();
							mPercentView.invalidate();
							mHandler.removeMessages(MSG_UPGRADE_PERCENT);
							mHandler.sendEmptyMessageDelayed(MSG_UPGRADE_PERCENT, mProgressInterval);
							mIsVisProgrees = true;
							// A reported 100 does most of what case 3 does: STATUS_UPGRADED, a
							// fresh 100 s timeout and the reboot dialog. Non-USB devices are then
							// declared successful by MSG_REBOOT_TIMEOUT 15 s later.
							if (Util.bytes2Int(receivBuf, 4) == 100) {
								mUpgradeStatus = STATUS_UPGRADED;
								mHandler.removeMessages(MSG_TIMEOUT);
								mHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, UPGRADE_TIMEOUT); // extend the timeout
								mChangelLogView.setText(R.string.msg_update_successed);
								mNoteView.setText(R.string.msg_update_reboot);
								if (!mWaitRebootDialog.isShowing()) {
									mWaitRebootDialog.show();
								}
								if (!mIsUSBCamera) {
									mHandler.removeMessages(MSG_REBOOT_TIMEOUT);
									mHandler.sendEmptyMessageDelayed(MSG_REBOOT_TIMEOUT, 15000);
								}
							}
						}
						Log.d(TAG, "USB upgrading Ppent=" + mPercent);
						break;
					case 3: // Writing upgrade data done
						// Non-USB devices become successful through MSG_REBOOT_TIMEOUT 15 s later.
						// USB cameras wait for the matching reattach, with MSG_TIMEOUT re-armed
						// here as the limit.
						mUpgradeStatus = STATUS_UPGRADED;
						mHandler.removeMessages(MSG_TIMEOUT);
						mHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, UPGRADE_TIMEOUT); // extend the timeout
						mChangelLogView.setText(R.string.msg_update_successed);
						mChangelLogView.invalidate();
						mNoteView.setText(R.string.msg_update_reboot);
						mNoteView.invalidate();
						if (!mIsUSBCamera) {
							mHandler.removeMessages(MSG_REBOOT_TIMEOUT);
							mHandler.sendEmptyMessageDelayed(MSG_REBOOT_TIMEOUT, 15000);
						}
						if (!mWaitRebootDialog.isShowing()) {
							mWaitRebootDialog.show();
						}
						mIsVisProgrees = false;
						break;
					case 4: // Upgrade failed
						// Fails at once and closes after 1.2 s instead of the usual 2.5 s.
						mUpgradeStatus = STATUS_FAILED;
						mHandler.removeMessages(MSG_TIMEOUT);
						mProgressWait.setVisibility(View.GONE);
						mIsVisProgrees = false;
						
						mNoteView.setText(R.string.msg_update_fail);
		                mHandler.sendEmptyMessageDelayed(MSG_CLOSE_DLG, 1200);
		                break;
		            default:
		                break;
		            }
				}
				break;
			case MSG_UPGRADE_FAILED: // TCP server error
        		// Posted by the TCP thread when the server fails before the write is done. The
        		// note and percent text turn red.
        		mUpgradeStatus = STATUS_FAILED;
				mProgressWait.setVisibility(View.GONE);
				mIsVisProgrees = false;
				mNoteView.setText(R.string.msg_update_fail);
				mNoteView.setTextColor(Color.RED);
				mPercentView.setTextColor(Color.RED);
                mHandler.sendEmptyMessageDelayed(MSG_CLOSE_DLG, DIALOG_DISMISS_TIMEOUT);
				break;
			// Reached only when 100 s pass with no send start, write tick or completion report
			// re-arming it.
			case MSG_TIMEOUT:
				Log.d(TAG, ">>> MSG_TIMEOUT");
				mUpgradeStatus = STATUS_FAILED;
				mNoteView.setText(R.string.msg_update_fail);
				mHandler.sendEmptyMessageDelayed(MSG_CLOSE_DLG, DIALOG_DISMISS_TIMEOUT);
				break;
			case MSG_REBOOT_TIMEOUT:
				Log.d(TAG, ">>> MSG_REBOOT_TIMEOUT");
				if (mWaitRebootDialog.isShowing()) {
					mWaitRebootDialog.dismiss();
				}
				// Non-USB devices have no reattach event, so 15 s after the write is done the
				// upgrade is marked successful.
				mUpgradeStatus = STATUS_SUCCESS;
				mNoteView.setText(R.string.msg_update_finished);
				mHandler.sendEmptyMessageDelayed(MSG_CLOSE_DLG, DIALOG_DISMISS_TIMEOUT);
				break;
			case MSG_CLOSE_DLG:
				Log.d(TAG, ">>> MSG_CLOSE_DLG");
				// Finishing leads to onDestroy, which detaches from the manager and closes the
				// server socket.
				UpgradeDeviceActivity.this.finish();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Clears the handler first so the manager holds no handler, then stops the device upgrade.
	 * Nulling mUpdateManager makes a second call return early.
	 */
	public void closeUpgrade() {
		if (mUpdateManager == null) { // already closed: back on a failure, then onDestroy
			return;
		}
		mUpdateManager.setUpgradeHandler(null);
		mUpdateManager.stopUpgradeDevice();
		mUpdateManager = null;
	}

	/**
	 * Assigned on the server thread and closed in onDestroy. Stays null unless MSG_START_SHOW_DLG
	 * started the server for a non-USB device.
	 */
	private ServerSocket mServerSocket;

	/**
	 * Runs the status server on its own thread, so accept() and read() never block the main
	 * thread. Reports reach the UI only as messages to the handler registered with the manager.
	 */
	public void createUpgradeTCPServer() {
		Log.d(TAG, ">>>   createUpgradeTCPServer");
		new Thread(new Runnable() {
			@SuppressWarnings("resource")
			@Override
			public void run() {
				try {
					// receivTCPBuf collects received bytes until a whole 20-byte packet is present
					int length = 20;
					// sum counts the buffered bytes. It and receivTCPBuf live across clients, so
					// bytes left by one connection are prepended to the next.
					int sum = 0;
					byte[] receivTCPBuf = new byte[1024];
				    byte[] temp = new byte[length];
					// mServerSocket: waits for client connections
					mServerSocket = new ServerSocket(8722);
				    InetAddress address = mServerSocket.getInetAddress();
				    // The logged address comes from the host's own lookup, not from the bound
				    // wildcard address.
				    address = InetAddress.getLocalHost();
				    Log.d(TAG, "Server binded at " + address.getHostAddress() + ":" + mServerSocket.getLocalPort());
				    // Accept clients until the upgrade has finished or failed
					while (mUpgradeStatus != STATUS_FAILED && mUpgradeStatus != STATUS_SUCCESS) {
						// The status check runs only between clients, since accept() blocks until
						// a connection arrives or the socket is closed.
						Socket mClientSocket = mServerSocket.accept();
						Log.d(TAG, "Handling client at " + mClientSocket.getRemoteSocketAddress());
						InputStream clientIn = mClientSocket.getInputStream();
						OutputStream clientOut = mClientSocket.getOutputStream();
						Arrays.fill( temp, (byte) 0 ); // clear old data.
						int count = 0;
						// count: number of bytes read, -1 at end of stream
						while ((count = clientIn.read(temp)) != -1) {
							if (sum + count > receivTCPBuf.length) {
								// drop buffered data that never formed a whole packet
								Arrays.fill( receivTCPBuf, (byte) 0 );
								sum = 0;
							}
							// append the received data
							System.arraycopy(temp, 0, receivTCPBuf, sum, count);
							sum += count;
							Log.d(TAG, "------receivTCPBuf(" + sum + "):" + (0xff & receivTCPBuf[0])
									+ "," + (0xff & receivTCPBuf[1]) + "," + (0xff & receivTCPBuf[2])
									+ "," + (0xff & receivTCPBuf[3]) + "," + (0xff & receivTCPBuf[4])
									+ " | " + (0xff & receivTCPBuf[5]) + "," + receivTCPBuf[6]
									+ "," + receivTCPBuf[7]);
							// Packets are 20 bytes and must begin with the five-byte header
							// checked here. A buffer that does not start with it is never consumed
							// and only grows until the overflow reset above.
							while (sum >= length && (0xff & receivTCPBuf[0]) == 0xac && (0xff & receivTCPBuf[1]) == 0xbd 
									&& (0xff & receivTCPBuf[2]) == 0x83 && (0xff & receivTCPBuf[3]) == 0x03
									&& (0xff & receivTCPBuf[4]) == 0x00) {
								// This local shadows the activity's mHandler. It is whichever
								// handler the manager holds, normally the one registered in
								// MSG_START_SHOW_DLG.
								Handler mHandler = mUpdateManager.getUpgradeHandler();
								// Only packets whose byte 5 equals 80 are forwarded. Others are
								// still removed from the buffer.
								if (mHandler != null && receivTCPBuf[5] == 80) {
									Message msg = new Message();
									msg.what = MSG_UPGRADE_USB;
									msg.arg1 = receivTCPBuf[5];
									Bundle b = new Bundle();
									byte[] payload = new byte[10];
									// Bytes 12 to 19 become payload[0..7]. payload[8] and
									// payload[9] stay 0.
									System.arraycopy( receivTCPBuf, 12, payload, 0, 8 );
									b.putByteArray("payload", payload);
									msg.setData(b);
									mHandler.sendMessage(msg);
								}
								// remove used data
								byte[] temp1 = new byte[1024];
								// Shifts the rest to the front through a scratch copy so the next
								// packet starts at index 0. For example, 45 buffered bytes leave
								// 25, and the loop tests again.
								sum -= length;
								System.arraycopy( receivTCPBuf, length, temp1, 0, sum );
								Arrays.fill( receivTCPBuf, (byte) 0 ); // clear old data.
								System.arraycopy( temp1, 0, receivTCPBuf, 0, sum );
							}
						}
						// close socket
						clientIn.close();
						// Only the client socket is closed. The server keeps listening for the
						// next connection.
						mClientSocket.close();
					}
				} catch (Exception e) {
					Log.d(TAG, "TCP Server error!");
					System.err.println("* err" + e);
					// Errors after STATUS_UPGRADED or STATUS_SUCCESS are not reported. That covers
					// the accept() failure when onDestroy closes the socket after success. Any
					// other state posts MSG_UPGRADE_FAILED.
					if (mUpgradeStatus != STATUS_UPGRADED && mUpgradeStatus != STATUS_SUCCESS) {
						mHandler.sendEmptyMessage(MSG_UPGRADE_FAILED);
					}
				}
			}
		}).start();
	}
}
