/*
 * Finds devices on the local network and over USB, keeps them in one shared list, and reports each
 * change to a single DeviceFoundCallBack. init registers for connectivity and hotspot broadcasts.
 * While Wi-Fi or the hotspot is up, NETWORK_CHECK opens a multicast receive socket, starts a
 * receiver thread, and sends a snoop query to the multicast, broadcast and fixed addresses.
 * Replies are parsed as JSON into VPaiDevice entries, and a DEVICE_CHECK tick every
 * SERVER_CHECK_TIME drops entries not heard from since the previous tick. USB attach and detach
 * events from the relay library add or remove USB entries in the same list, which every path locks
 * by synchronizing on it.
 */
package com.privaria.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.velbevia.RelayManager;
import com.velbevia.RelayContracts;
import com.velbevia.UsbRelay;
import com.privaria.AppConfig;
import com.privaria.camera.RemoteCameraConnectManager;
import com.privaria.device.VPaiDevice;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkListener extends BroadcastReceiver implements RelayContracts.DeviceCallback {
	private static final String TAG = "Vpai_NetworkListener";

	/**
	 * Handler message codes: NETWORK_CHECK sets up listening, and DEVICE_CHECK runs the periodic
	 * expiry pass.
	 */
	private static final int NETWORK_CHECK = 100;
	private static final int DEVICE_CHECK = 101;
	private static final int DEVICE_NOTIFY = 102; // delivers the device list on the handler's thread
	/**
	 * 1 * 10 * 1000 = 10000 ms. It is both the expiry interval and the receive socket timeout, so
	 * the receiver loop wakes at least this often even when nothing arrives.
	 */
	private static final int SERVER_CHECK_TIME = 1 * 10 * 1000; //ms

	private static final int MULTICAST_PORT = 8721;
	private static final String VPAI_TOKEN = "VPAI_TOKEN";

	private static final String MULTICAST_ADDR = AppConfig.multicastAddress;
	private static final String DEST_ADDR = AppConfig.cameraAddress;
	/**
	 * Query payload for every snoop; a reply is accepted by parseServerList only if it echoes the
	 * same token.
	 */
	private static final String MSG_CLIENT_SNOOP = 
		"{\"token\" : \"" + VPAI_TOKEN + "\"}";
	
    private InetAddress mMulticastAddr;
    private InetAddress mBroadcastAddr;
    private InetAddress mDestAddr;
    /**
     * Send-only socket, rebuilt by createSocket on each snoop and set to null by closeSocket.
     */
    private MulticastSocket mSendSocket; // UDP
    
    private Context mContext;
    private DeviceFoundCallBack mDeviceFoundCallback;
    
    /**
     * Guards replacing the static mMyRunnable in listeningReady and stopReceiving.
     */
    private Object mLock = new Object();
    
    public interface DeviceFoundCallBack
    {
    	void deviceNotify(ArrayList<VPaiDevice> list, boolean isChange);
    }
    
    /**
     * Every reader and writer synchronizes on this list; notifications sent from other threads
     * carry a clone of it.
     */
    private final ArrayList<VPaiDevice> mDeviceList = new ArrayList<VPaiDevice>();
    
    /**
     * The no-argument Handler binds to the looper of the thread that creates the listener, so all
     * three messages are handled on that thread.
     */
    Handler mHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		if (msg.what == NETWORK_CHECK) {
    			removeMessages(NETWORK_CHECK);
    			
    			// Schedules a retry one second later, but only if listening could not be set up
    			// while Wi-Fi or the hotspot is still up.
    			if (!listeningReady()) {
		            if (WifiHideAPI.isWifiNetworkConnected(mContext) 
		                    || WifiHideAPI.isWifiApEnabled(mContext)) {
		                sendEmptyMessageDelayed(NETWORK_CHECK, 1000);
		            }
				}
    			return;
    		} else if (msg.what == DEVICE_CHECK) {
				boolean isChange = false;
				synchronized (mDeviceList) {
					// drop devices not heard from since the last check, reset the counters of the others
					Iterator<VPaiDevice> it = mDeviceList.iterator();
					while (it.hasNext()) {
						VPaiDevice device = it.next();
						// Example: a device heard twice since the last tick has its count reset
						// from 2 to 0; if nothing arrives in the next 10 s, the following tick
						// finds 0 and removes it, unless needConnect() returns false.
						if (device.receiveCount == 0) {
							if (device.needConnect()) {
								it.remove();
								isChange = true;
								Log.i(TAG, "remove device:" + device);
							} else {
								Log.i(TAG, "connection ok, no need remove device:" + device);
							}
						} else {
							device.receiveCount = 0;
						}
					}
					// Called while still holding the list lock, with the live list rather than a
					// copy, on every tick even when nothing changed.
					mDeviceFoundCallback.deviceNotify(mDeviceList, isChange);
				}
				removeMessages(DEVICE_CHECK);
				// Reschedules itself, so after init posts the first DEVICE_CHECK the pass repeats
				// every 10 s until deInit removes it.
				sendEmptyMessageDelayed(DEVICE_CHECK, SERVER_CHECK_TIME);
    		} else if (msg.what == DEVICE_NOTIFY) {
    			@SuppressWarnings("unchecked")
				ArrayList<VPaiDevice> list = (ArrayList<VPaiDevice>) msg.obj;
    			mDeviceFoundCallback.deviceNotify(list, msg.arg1!=0);
			}
    	}
    };
    
	public NetworkListener() {
		Log.d(TAG, "create");
	}
	
	/**
	 * Resolves the three destination addresses and opens a fresh send socket. Failures are only
	 * logged and true is returned in every case, so callers check mSendSocket themselves, as
	 * snoopServer does.
	 */
	boolean createSocket() {
        try {
            // A broadcast address set for the run (vpai.broadcastAddress) replaces the interfaces' own.
            Object[] items = AppConfig.broadcastAddress.equals("255.255.255.255") ? Util.getBroadcast() : null;
            // Reached when no interface address was found or a specific address is configured; the
            // configured text is then resolved as is.
            if (items == null) {
                Log.d(TAG, "Can not find broadcast address");
                mBroadcastAddr = InetAddress.getByName(AppConfig.broadcastAddress);
            } else
                mBroadcastAddr = (InetAddress) items[0];

            mMulticastAddr = InetAddress.getByName(MULTICAST_ADDR);
            mDestAddr = InetAddress.getByName(DEST_ADDR);
            Log.d(TAG, "Bind to " + mBroadcastAddr);
            if (mSendSocket != null) {
                closeSocket();
            }
            mSendSocket = new MulticastSocket();
            Log.d(TAG, "mSendSocket=" + mSendSocket);
            // A TTL of 4 lets multicast packets cross at most four router hops.
            mSendSocket.setTimeToLive(4);
        } catch (UnknownHostException e) {
            Log.e(TAG, "UnknownHostException: " + e.getMessage());
        }
        catch (IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage());
        }
        
        return true;
    }

    /**
     * Errors from leaving the group are swallowed so that close still runs, and the field is
     * cleared either way.
     */
    protected void closeSocket() {
        if (mSendSocket != null) {
            try {
                try {
                    mSendSocket.leaveGroup(mMulticastAddr);
                } catch (SocketException e) {
                }
                mSendSocket.close();
            } catch (Exception e) {
            }
            mSendSocket= null;
        }
    }
    
    
    /**
     * Sends a one-shot unicast query to DEST_ADDR on its own thread and waits up to 5 s for a
     * single reply, which goes through parseServerList like a multicast reply. A timeout arrives
     * as SocketTimeoutException, which is an InterruptedIOException, and is only logged.
     */
    public void requestServerBroadcast() {
        // Try to connect device
        Log.d(TAG, "requestServerBroadcast");
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] sendData = MSG_CLIENT_SNOOP.getBytes();
                byte[] recvBuf = new byte[1024];
                DatagramPacket recvPacket = new DatagramPacket(recvBuf, recvBuf.length);
                
                try {
                    DatagramSocket client = new DatagramSocket();
                    client.setSoTimeout(5000);
                    InetAddress address = InetAddress.getByName(DEST_ADDR);
                    client.send(new DatagramPacket(sendData, sendData.length, address,
                            MULTICAST_PORT));
                    client.receive(recvPacket);
                    address = recvPacket.getAddress();
                    
                    String msg = new String(recvPacket.getData(),
                            0, recvPacket.getLength());
                    if (address != null) {
                        Log.d(TAG, "get msg:" + msg + " from " + address.getHostAddress());
                        parseServerList(msg, address.getHostAddress());
                    } else
                        Log.d(TAG, "address == null");

                } catch (InterruptedIOException e) {
                    Log.d(TAG, "requestServerBroadcast InterruptedIOException: "
                            + e.getMessage());
                } catch (SocketException e) {
                    Log.d(TAG, "requestServerBroadcast SocketException: "
                            + e.getMessage());
                } catch (UnknownHostException e) {
                    Log.d(TAG, "requestServerBroadcast UnknownHostException: "
                            + e.getMessage());
                    e.printStackTrace();
                } catch (IOException e) {
                    Log.d(TAG, "requestServerBroadcast IOException: "
                            + e.getMessage());
                }
            }
        }, "RequestServerThread");
        thread.start();
        return;
    }
	
	/**
	 * Recreates the send socket, then sends the same query to the multicast, broadcast and fixed
	 * addresses in that order.
	 */
	void snoopServer() {
		closeSocket();
		createSocket();
		byte[] data = MSG_CLIENT_SNOOP.getBytes();
	    DatagramPacket packet1 = new DatagramPacket(data, data.length, mMulticastAddr, MULTICAST_PORT);
	    DatagramPacket packet2 = new DatagramPacket(data, data.length, mBroadcastAddr, MULTICAST_PORT);
	    DatagramPacket packet3 = new DatagramPacket(data, data.length, mDestAddr, MULTICAST_PORT);
		Log.d(TAG, "snoopServer mSendSocket=" + mSendSocket);
	    try {
			if (mSendSocket!=null) {
			    Log.d(TAG, "send broastcast data: " + MSG_CLIENT_SNOOP);
				mSendSocket.send(packet1);//use multicast first.
				mSendSocket.send(packet2);
				mSendSocket.send(packet3);
			}
		} catch(IOException e){
			Log.e(TAG, "snoopServer send IOException: " + e.getMessage());
			// After any send failure, the broadcast and fixed-address packets go out again.
			// Example: if packet1 fails, packet2 and packet3 are each sent once; if packet3 fails,
			// packet2 is sent a second time and packet3 is retried.
			if (mSendSocket!=null){
		    	try {
		    	    Log.d(TAG, "send broastcast data2: " + MSG_CLIENT_SNOOP);
					mSendSocket.send(packet2);
					mSendSocket.send(packet3);
				} catch (IOException e1) {
					Log.e(TAG, "snoopServer packet2 IOException: " + e.getMessage());
				}
			}
		}
	}
	/**
	 * Receive loop tied to the current mReceiveSocket. It ends when stopped, when the socket is
	 * null or closed, or when a newer MyRunnable has replaced the static mMyRunnable. On exit it
	 * clears the whole list and sends a notification.
	 */
	public class MyRunnable implements Runnable {
		boolean mStop = false;
		/**
		 * Its own reference, compared with mMyRunnable after each receive, so an older loop exits
		 * once a new one is installed.
		 */
		MyRunnable mMe = this;
		
		/**
		 * Closing the socket makes a blocked receive throw; the exception is caught, so the loop
		 * reaches its stop check without waiting out the 10 s timeout.
		 */
		public void stop2Exit() {
			mStop = true;
			if (mReceiveSocket != null) {
				mReceiveSocket.close();
				mReceiveSocket = null;
			}
		}
		
		public boolean isRunning() {
			return !mStop;
		}
		
		@Override
		public void run() {
			mStop = false;
			final int CMD_LEN = 1024;
			WifiManager manager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
			// Wi-Fi may discard multicast packets unless this lock is held; it is acquired before
			// each receive and released after it.
			WifiManager.MulticastLock lock = manager.createMulticastLock("MyRunnable");
			while (!mStop) {
				try {
					if (mReceiveSocket == null) {
						Log.d(TAG, "mReceiveSocket == null");
						break;
					}
					if (mReceiveSocket.isClosed()) {
						Log.d(TAG, "mReceiveSocket is Closed");
						break;
					}
					byte[] buffer = new byte[CMD_LEN];
					if (!lock.isHeld()) {
					lock.acquire();
					}
					DatagramPacket dataPacket = new DatagramPacket(buffer, buffer.length);

					// Try to receive data
					mReceiveSocket.receive(dataPacket);
					InetAddress address = dataPacket.getAddress();
					String msg = new String(dataPacket.getData(), 0, dataPacket.getLength());
					Log.d(TAG, "Get message: " + msg + " from " + address.getHostAddress());
					parseServerList(msg, address.getHostAddress());

				} catch (SocketTimeoutException e) {
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				if (lock.isHeld())
					lock.release();
				// mMyRunnable becomes null after stopReceiving or points to a new instance after
				// listeningReady; either case ends this loop.
				if (mMe != mMyRunnable) {
					// stop it while another one is running
					break;
				}
			}
			mStop = true;
			// clear also removes USB entries. The notification carries isChange false, and because
			// this runs off the handler thread, it is posted as a copy.
			synchronized (mDeviceList) {
				Log.d(TAG, "clear DeviceList");
				mDeviceList.clear();
				sendDeviceNotify(false);
			}
		}
	};
	
	/**
	 * Joins the multicast group on MULTICAST_PORT with a 10 s read timeout, then starts the
	 * receiver and snoop threads. An IOException here is only printed, and both threads still
	 * start.
	 */
	boolean listeningReady() {
		try {
			mReceiveSocket = new MulticastSocket(MULTICAST_PORT);
			InetAddress mCastAddr = InetAddress.getByName(MULTICAST_ADDR);
			mReceiveSocket.setSoTimeout(SERVER_CHECK_TIME);
			mReceiveSocket.joinGroup(mCastAddr);
		} catch (IOException e) {
			e.printStackTrace();
		}
		synchronized (mLock) {
			// Publishing the new runnable makes any earlier loop exit at its next identity check.
			mMyRunnable = new MyRunnable();
			Thread thread = new Thread(mMyRunnable, "NetWorkThread");
			thread.start();
			// Snoop server
			thread = new Thread(new Runnable() {
				@Override
				public void run() {
					snoopServer();
				}
			}, "SnoopServerThread");
			thread.start();
		}
	
		return true;
	}
	
	/**
	 * Clearing the reference lets checkIntent start listening again on the next connectivity
	 * broadcast.
	 */
	void stopReceiving() {
		synchronized (mLock) {
			if (mMyRunnable != null) {
				mMyRunnable.stop2Exit();
				mMyRunnable = null;
			}
		}
	}
	
	/**
	 * Static, so all NetworkListener instances share it; each receiver compares its identity
	 * against this field.
	 */
	private static MyRunnable mMyRunnable;
	private MulticastSocket mReceiveSocket; 
	
	/**
	 * Must run before any handler message is processed, since the handler and callbacks use
	 * mContext and mDeviceFoundCallback. registerReceiver returns the current sticky intent when
	 * one matches, and it is checked at once so listening can start without waiting for a change.
	 */
	public void init(Context context, DeviceFoundCallBack callback) {
		mContext = context;
		mDeviceFoundCallback = callback;
		
		// Register receiver
		IntentFilter foundFilter = new IntentFilter();
		foundFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		foundFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
		Intent intent = mContext.registerReceiver(this, foundFilter);
		
		if (intent != null) {
			// Let's check
			checkIntent(intent);
		}
		
		mHandler.removeMessages(DEVICE_CHECK);
		// The first expiry pass runs after one second.
		mHandler.sendEmptyMessageDelayed(DEVICE_CHECK, 1000);

		// Init USB Device
		UsbRelay.initialize(mContext.getApplicationContext(), this);

		startMonitorPort();
	}

	private void startMonitorPort() {
		String port1 = RelayManager.getInstance().getLocalAddress("127.0.0.1", "16888");
		String port2 = RelayManager.getInstance().getLocalAddress("127.0.0.1", "23");
		String fecPort = port1.split(":")[1];
		String fecurl = getLocalIP() + ":" + fecPort;
		String telnetPort = port2.split(":")[1];
		String telneturl = getLocalIP() + ":" + telnetPort;
		Log.i(TAG, "Default Start Port map: fecurl = " + fecurl +" telneturl = " + telneturl);

	}

	private String getLocalIP() {
		return "127.0.0.1";
	}

	/**
	 * isDeinit makes a second call a no-op. DEVICE_NOTIFY messages already queued are not removed.
	 */
	public void deInit() {
		if (!isDeinit) {
			mContext.unregisterReceiver(this);
			mHandler.removeMessages(NETWORK_CHECK);
			mHandler.removeMessages(DEVICE_CHECK);
			stopReceiving();
			isDeinit = true;
		}
	}
	private boolean isDeinit = false;
	
	/**
	 * With neither Wi-Fi nor the hotspot up, listening stops. Otherwise NETWORK_CHECK is posted
	 * only when no receiver is running, so repeated broadcasts do not start a second loop.
	 */
	void checkIntent(Intent intent) {
		String action = intent.getAction();
		if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION) ||
				action.equals("android.net.wifi.WIFI_AP_STATE_CHANGED")) {
			Log.d(TAG, "checkIntent() " + intent.getAction());
            if (!WifiHideAPI.isWifiNetworkConnected(mContext) && !WifiHideAPI.isWifiApEnabled(mContext)) 
            {
				mHandler.removeMessages(NETWORK_CHECK);
				stopReceiving();
			} else {
                if (mMyRunnable == null || !mMyRunnable.isRunning()) {
				mHandler.removeMessages(NETWORK_CHECK);
				mHandler.sendEmptyMessage(NETWORK_CHECK);
			}
			}
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		checkIntent(intent);
	}
	
	// notifies directly on the handler's thread, otherwise posts a copy of the list to it
	private void sendDeviceNotify(boolean isChange) {
		@SuppressWarnings("unchecked")
		ArrayList<VPaiDevice> list = (ArrayList<VPaiDevice>) mDeviceList.clone();
		if (mHandler.getLooper().isCurrentThread()) {
			mDeviceFoundCallback.deviceNotify(list, isChange);
		} else {
			Message msg = mHandler.obtainMessage(DEVICE_NOTIFY);
			msg.arg1 = isChange?1:0;
			msg.obj = list;
			mHandler.sendMessage(msg);
		}
	}
	
	/**{
	  "token" : "VPAI_TOKEN",
	  "deviceid" : "xdlsjlfajfal",
	  "version" : "3.2.1",
	  "name" : "A1S_ABCD",
	  "module" : "720vpai",
	  "mediaport" : 8720,
	  "ctrlport" : 8721
	}*/
	private  void parseServerList(String msg, String addr) {
		// A reply is accepted only when its token equals VPAI_TOKEN and deviceid is non-empty.
		// Missing ports default to 8720 and 8721.
		try {
			JSONObject jsonObject = new JSONObject(msg);
			String token = jsonObject.optString("token", null);
			String deviceid = jsonObject.optString("deviceid", null);
			if (token != null && token.equals(VPAI_TOKEN) &&
					deviceid != null && !deviceid.equals("")) {
				String version = jsonObject.optString("version", "");
				String name = jsonObject.optString("name", null);
				int mediaport = jsonObject.optInt("mediaport", 8720);
				int ctrlport = jsonObject.optInt("ctrlport", 8721);
				String module = jsonObject.optString("module", "720vpai");
				synchronized (mDeviceList) {
					if (mDeviceList.size() > 0) {
					boolean isInList = false;
					Iterator<VPaiDevice> it = mDeviceList.iterator();
					while (it.hasNext()) {
						VPaiDevice server = it.next();
						// Entries are keyed by deviceid. A match with the same address and name
						// counts as a heartbeat, increments receiveCount, and notifies with
						// isChange false. A changed address or name drops the old entry, and a
						// fresh one is added below.
						if (server.serialNo.equals(deviceid)) {
							if (server.ipAddr.equals(addr) && server.name.equals(name)) {
								isInList = true;
								server.receiveCount ++;
							} else {
								// Removing through the list instead of the iterator works only
								// because the loop breaks right after.
								mDeviceList.remove(server);
								Log.d(TAG, "remove " + server);
							}
							break;
						}
					}
					if (isInList) {
						sendDeviceNotify(false);
					} else {
						VPaiDevice device = new VPaiDevice();
						device.ipAddr = addr;
						device.name = name;
						device.serialNo = deviceid;
						device.version = version;
						device.mediaPort = mediaport;
						device.ctrlPort = ctrlport;
						device.module = module;
						device.receiveCount++;
						mDeviceList.add(device);
						sendDeviceNotify(true);
					}
					} else {
						// An empty list always takes this path and adds the reply as a new device
						// with isChange true.
						VPaiDevice device = new VPaiDevice();
						device.ipAddr = addr;
						device.version = version;
						device.name = name;
						device.serialNo = deviceid;
						device.mediaPort = mediaport;
						device.ctrlPort = ctrlport;
						device.module = module;
						device.receiveCount++;
						mDeviceList.add(device);
						sendDeviceNotify(true);
				}
			}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	
	@Override
	public void onUSBDeviceStatus(String serialNo, int status) {
		Log.d(TAG, "onUSBDeviceStatus snoop: " + serialNo + ", status:" + status);
		// Status 100 is handled as connected and 0 as disconnected; any other value is ignored.
		if (status == 100) {
			synchronized (mDeviceList) {
				Log.d(TAG, "onUSBDeviceStatus  status==Status_Connected");
				final VPaiDevice device = new VPaiDevice();
				// find free port
				device.mediaPort = RelayManager.getInstance().getListenPort(device.mediaPort);
				device.ctrlPort = RelayManager.getInstance().getListenPort(device.ctrlPort);
				// receiveCount starts at 1 so the next expiry tick keeps the entry; the entry is
				// added only if initUSBDevice succeeds.
				device.receiveCount++;
				if (device.initUSBDevice(serialNo)) {
					mDeviceList.add(device);
					Log.d(TAG, "found new usb device: " + device.toString());
					sendDeviceNotify(true);
				}
			}
		} else if (status == 0) {
			Log.d(TAG, "onUSBDeviceStatus  status==Status_Disconnected");
			boolean isChange = false;
			synchronized (mDeviceList) {
				try {
					Iterator<VPaiDevice> it = mDeviceList.iterator();
					while (it.hasNext()) {
						VPaiDevice device = it.next();
						// A disconnect for any serial removes every USB entry, not only the entry
						// with that serial.
						if (device.isUSBDevice()) {
							it.remove();
							isChange = true;
						}
					}
					if (isChange) {
						sendDeviceNotify(isChange);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public int checkDeviceMode(UsbDevice usbDevice) {
		int mode;
		// Returns -1 for no device, 2 for vendor 1037 with product 12298, and 1 for anything else.
		if (usbDevice == null) {
			mode = -1;
		} else {
			Log.d(TAG, "checkDeviceMode usbDevice:" + usbDevice.toString());
			if (usbDevice.getVendorId() == 1037 && usbDevice.getProductId() == 12298) {
				Log.d(TAG, "device is in uvc mode!");
				mode = 2;
			} else {
				mode = 1;
			}
		}
		return mode;
	}

	@Override
	public RelayContracts.AccessoryInfo getAccessoryInfomation() {
		Log.d(TAG, "getAccessoryInfomation");
		return null;
	}

	/**
	 * While a network is up, sends a fresh unicast query; otherwise it only re-sends the current
	 * list flagged as changed.
	 */
	public void onDisconnected(VPaiDevice device) {
		Log.d(TAG, "## onDisconnected >>>>> device: " + device);

		if (WifiHideAPI.isWifiNetworkConnected(mContext) || WifiHideAPI.isWifiApEnabled(mContext)) {
			requestServerBroadcast();
		} else {
			sendDeviceNotify(true);
		}
	}

	// remote camera command interface
	@Override
	public void onCustomCommand(byte type, byte[] data) {
		RemoteCameraConnectManager.instance().onDeviceCustomCommand(type, data);
	}
}
