/*
 * Runs the host side of the packet link over a USB device connection. The receiver and a startup
 * scan pass devices to tryOpenDevice, which either requests permission or calls openUsbDevice.
 * Depending on the mode the callback reports, openUsbDevice asks the device to switch to accessory
 * mode, asks it to switch to bulk mode, or claims interface 0 and starts a reader thread. The
 * reader sends a snoop request, waits for a type 2 snoop response, then forwards data packets to
 * the sink and custom commands to the callback. closeDevice and the reader share the connection,
 * endpoints, device and readerRunning under this object's monitor, and callback notifications are
 * posted to the Handler created in start2.
 */
package com.velbevia;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.velbevia.RelayContracts.AccessoryInfo;
import com.velbevia.RelayContracts.DeviceCallback;
import com.velbevia.RelayContracts.PacketWriter;
import com.velbevia.RelayContracts.UsbEventListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

class UsbHostTransport implements PacketWriter, Runnable  {
    /**
     * A single shared instance, created lazily by getInstance without locking.
     */
    static UsbHostTransport instance = null;

    private UsbManager usbManager;
    private UsbInterface usbInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    private UsbDeviceConnection connection;
    private DeviceCallback deviceListener;
    private UsbEventListener sink;
    private Context context;
    private Handler handler;
    private UsbDevice device;
    /**
     * True while a reader thread runs; closeDevice waits until the reader clears it.
     */
    private boolean readerRunning;
    /**
     * The last snoop response from the device, null until one arrives; closeDevice reports it with
     * status 0.
     */
    private String snoopString;
    private BroadcastReceiver deviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("VELBEVIA_HOST", "UsbActionReceiver recv:" + intent);
            if ("com.velbevia.usbhost.USB_PERMISSION".equals(action)) {
                UsbDevice deviceInfo = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                // A granted reply goes through tryOpenDevice, which checks permission again before
                // opening.
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    if(deviceInfo != null) {
                        tryOpenDevice(deviceInfo);
                    }
                } else {
                    Log.w("VELBEVIA_HOST", "no permisson for such device:" + deviceInfo);
                    // Status -500 marks a denied permission; elsewhere 2 marks an open failure,
                    // 100 a snoop response and 0 a close.
                    deviceListener.onUSBDeviceStatus("", -500);
                }
            } else if (action == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
                UsbDevice pendingUsbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                Log.d("VELBEVIA_HOST", "attached device:" + pendingUsbDevice);
                // a camera switched to bulk mode comes back as a new device: open it
                if (pendingUsbDevice != null) tryOpenDevice(pendingUsbDevice);
            } else if (action == UsbManager.ACTION_USB_DEVICE_DETACHED) {
                UsbDevice deviceInfo = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                Log.d("VELBEVIA_HOST", "detached device:" + deviceInfo);
                // Detaching the open device, or any device whose mode checkDeviceMode reports as 0
                // or more, closes the current device.
                if (device == deviceInfo || deviceListener.checkDeviceMode(deviceInfo) >= 0)
                    closeDevice();
            }
        }
    };

        public static UsbHostTransport getInstance(){
            if(instance == null){
                instance = new UsbHostTransport();
            }
            return instance;
        }

    /**
     * The mode comes from the callback. -1 ignores the device, 0 asks it to switch to accessory
     * mode, 2 asks it to switch to bulk mode, and any other value treats it as already in
     * accessory mode and opens it for transfer. Only that last case can return true.
     */
    private boolean openUsbDevice(UsbDevice deviceInfo) {
        int mode = deviceListener.checkDeviceMode(deviceInfo);
        if (mode == -1) return false;
        if (mode == 0) {
            // try switch to accessory Mode
            UsbDeviceConnection conn = usbManager.openDevice(deviceInfo);
            if (conn == null) Log.w("VELBEVIA_HOST", "can't openDevice:" + deviceInfo);
            else {
                boolean switched = UsbControl.switchToAccessoryMode(conn, deviceListener.getAccessoryInfomation());
                if (!switched)
                    Log.w("VELBEVIA_HOST", "can't set accessory mode" + deviceInfo);
                // The connection is needed only for the switch request and is closed right after
                // it.
                conn.close();
            }
        } else if (mode == 2) {
            // The bulk-mode request uses its own connection, and the method returns false whether
            // or not the request succeeds.
            UsbDeviceConnection deviceConnection = usbManager.openDevice(deviceInfo);
            if (deviceConnection != null) {
                boolean changed = UsbControl.setBulkMode(deviceConnection);
                if (!changed)
                    Log.w("VELBEVIA_HOST", "can't set bulk mode" + deviceInfo);
            }
            // we not in AOA mode here, so exit now
            return false;
        }
        else {
            // is in accessoryMode, let's try transfer data
            closeDevice();

            try {
                // The closeDevice call just above waited for any old reader and cleared both
                // endpoints, so the null check below sees only endpoints found on this device.
                int interface_count = deviceInfo.getInterfaceCount();
                Log.i("VELBEVIA_HOST", "interfaceCount = " + interface_count);
                // With no interfaces nothing is opened, and the method returns false without a
                // status report.
                if (interface_count > 0) {
                    synchronized (this) {
                        connection = usbManager.openDevice(deviceInfo);

                        usbInterface = deviceInfo.getInterface(0);
                        // The claim is forced, so the interface is taken even if a kernel driver
                        // holds it.
                        if (!connection.claimInterface(usbInterface, true)) {
                            Log.e("VELBEVIA_HOST", "claimInterface error, we will continue to run....");
                            deviceListener.onUSBDeviceStatus("", 2);
                            closeDevice();
                            return false;
                        }

                        Log.d("VELBEVIA_HOST", "Inertface 0 has endpoint count = " + usbInterface.getEndpointCount());

                        // When the interface has several endpoints in one direction, the last one
                        // listed wins.
                        for (int ep = 0; ep < usbInterface.getEndpointCount(); ep++) {
                            UsbEndpoint endPoint = usbInterface.getEndpoint(ep);
                            if (endPoint.getDirection() == UsbConstants.USB_DIR_IN) {
                                inEndpoint = endPoint;
                                Log.d("VELBEVIA_HOST","endpoint "+ep+" is IN endpoint");
                            }
                            if (endPoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                                outEndpoint = endPoint;
                                Log.d("VELBEVIA_HOST","endpoint "+ep+" is OUT endpoint");
                            }
                        }
                        if(inEndpoint == null || outEndpoint == null) {
                            Log.e("VELBEVIA_HOST", "endpoins in both direction not found");
                            deviceListener.onUSBDeviceStatus("", 2);
                            closeDevice();
                            return false;
                        }
                        // device, snoopString and readerRunning are set inside the monitor before
                        // the reader starts. A closeDevice on another thread therefore either sees
                        // no device or waits for this reader.
                        device = deviceInfo;
                        snoopString = null;
                        readerRunning = true;
                        new Thread(this, "UsbReadLoop").start();
                        Log.i("VELBEVIA_HOST", "open usb device ok:" + deviceInfo);
                        return true;
                    }
                }
            } catch(Exception exception){
                // Any exception during setup reports status 2 and closes whatever was opened.
                Log.e("VELBEVIA_HOST", "openUsbDevice", exception);
                deviceListener.onUSBDeviceStatus("", 2);
                Log.i("VELBEVIA_HOST", "open usb device fail:" + deviceInfo);
                closeDevice();
            }
        }
        return false;
    }


    /**
     * Offers each attached device to tryOpenDevice in HashMap order. Because tryOpenDevice returns
     * true after requesting permission, a device without permission also ends the scan.
     */
    private void scanDevices() {
        HashMap<String, UsbDevice> usbMap = usbManager.getDeviceList();
        if (usbMap == null) {
            Log.d("VELBEVIA_HOST", "No Device List Found");
        } else {
            Set<String> keys = usbMap.keySet();
            for (Iterator<String> i = keys.iterator(); i.hasNext(); ) {
                String key = i.next();
                UsbDevice device = usbMap.get(key);
                if (tryOpenDevice(device))
                    break;
            }
        }
    }
/**
 * Can be called repeatedly, since each step checks for null. The finally block resets all link
 * state and the sink whatever happened before it.
 */
private void closeDevice() {
    synchronized (this) {
        try {
            if (device != null) {
                Log.i("VELBEVIA_HOST", "device " + snoopString + " closed");
                device = null;
            }
            if(snoopString != null){
                deviceListener.onUSBDeviceStatus(snoopString, 0);
                snoopString = null;
            }
            // The field is cleared before closing, so the reader's loop condition stops seeing a
            // connection.
            UsbDeviceConnection connection;
            connection = this.connection;
            this.connection = null;
            if (usbInterface != null) {
                if (connection != null)
                    connection.releaseInterface(usbInterface);
                usbInterface = null;
            }
            if (connection != null)
                connection.close();

            // When called from the reader's own finally, the flag is already false and there is no
            // wait. Otherwise wait releases the monitor, even when it is re-entered from
            // openUsbDevice, so the reader can finish.
            while (readerRunning) {
                Log.d("VELBEVIA_HOST", "wait thread to exit ...");
                wait();
                Log.d("VELBEVIA_HOST", "wait thread wait exited");
            }
        } catch (Exception e) {
            Log.e("VELBEVIA_HOST", "closeUsbDevice", e);
        } finally {
            // These resets run even if releasing, closing or waiting threw.
            usbInterface = null;
            connection = null;
            inEndpoint = null;
            outEndpoint = null;
            device = null;
            readerRunning = false;
            snoopString = null;
            sink.onUsbReset();
        }
    }
}
    /**
     * Sets only context and usbManager; start2 sets them too when they are still unset.
     */
    public void init(Context context){
        this.context = context.getApplicationContext();
        usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
    }
    /**
     * Must run on a thread with a Looper, because the Handler built here uses the calling thread's
     * Looper and all status and custom command notifications are posted to it.
     */
    public void start2(Context context, DeviceCallback deviceListener, UsbEventListener listener) {
        if (this.context == null)
            this.context = context.getApplicationContext();
        if(usbManager == null){
            usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
        }
        // The callback is wrapped so that status and custom command notifications reach it on the
        // handler's thread.
        this.deviceListener = new DeviceListenerProxy(deviceListener);
        sink = listener;
        handler = new Handler();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        intentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        intentFilter.addAction("com.velbevia.usbhost.USB_PERMISSION");
        // the permission reply is the app's own broadcast: API 33+ wants the receiver marked unexported
        if (Build.VERSION.SDK_INT >= 33) this.context.registerReceiver(deviceReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else this.context.registerReceiver(deviceReceiver, intentFilter);
        // The scan runs off the calling thread; it stops at the first device for which
        // tryOpenDevice returns true.
        new Thread(new Runnable() {
            @Override
            public void run() {
                scanDevices();
            }
        }).start();
    }


/**
 * Sends one whole packet with a bulk transfer under the monitor. It throws RuntimeException on an
 * oversized length, a short write or a missing connection.
 */
@Override
public void write(byte[] data, int length) {
        // This limit matches the 16384-byte buffers used on both sides.
        if(length > 16384)
            throw new RuntimeException("Length too big:"+length);
        synchronized (this){
            if (connection != null) {
                // Uses a 10000 ms timeout. A transfer that returns fewer bytes than asked, or a
                // negative error code, counts as a failure.
                int write_reply = connection.bulkTransfer(outEndpoint, data, length, 10000);
                if (write_reply != length){
                    Log.w("VELBEVIA_HOST", "write length error " + write_reply + " != " + length);
                    throw new RuntimeException("bulkTransfer error");
                }
            } else {
            	throw  new RuntimeException("bulkTransfer connection is null");
            }
    }


    }

    /**
     * With permission this returns openUsbDevice's result. Otherwise it asks for permission, and a
     * granted reply comes back in through the receiver.
     */
    public boolean tryOpenDevice(UsbDevice usbDevice) {
            if (usbManager.hasPermission(usbDevice)) {
                Log.d("VELBEVIA_HOST", "tryOpenOurUsbDevice call With Permission");
                return openUsbDevice(usbDevice);
            } else {
                Log.d("VELBEVIA_HOST", "tryOpenOurUsbDevice call Without Permission, request Permission");
                // mutable (API 31+ wants a mutability flag), so the system can add the device and
                // the answer; API 34+ wants a mutable one's intent explicit
                PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent("com.velbevia.usbhost.USB_PERMISSION").setPackage(context.getPackageName()),
                        Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
                usbManager.requestPermission(usbDevice, pi);
            }
            // This returns true when permission was requested.
            return true;
    }

    /**
     * Unregisters the receiver only once, clearing the field so a second stop skips that step,
     * then closes any open device.
     */
    public void stop() {
            Log.d("VELBEVIA_HOST", "deinit host side");
        synchronized (this) {
            if(deviceReceiver != null) {
                this.context.unregisterReceiver(deviceReceiver);
                deviceReceiver = null;
            }
        }
            closeDevice();

    }

    /**
     * Passes mode checks and accessory info straight through on the caller's thread, but posts
     * custom commands and status changes to the handler.
     */
    final class DeviceListenerProxy implements DeviceCallback {

        DeviceCallback delegate;
        public DeviceListenerProxy(DeviceCallback listener) {
            delegate = listener;
        }

        @Override
        public int checkDeviceMode(UsbDevice device) {
            return delegate.checkDeviceMode(device);
        }

        @Override
        public AccessoryInfo getAccessoryInfomation() {
            return delegate.getAccessoryInfomation();
        }

        @Override
        public void onCustomCommand(final byte command, byte[] payload) {
			if (delegate != null) {
                // The log reads payload[0] and payload[4], so payload must hold at least 5 bytes.
                Log.d("VELBEVIA_HOST",String.format("onCustomCommand %d, %d, %d",command, payload[0], payload[4]));
                handler.post(new CustomCommandTask(command, payload));
			}
		}

        private class CustomCommandTask implements Runnable{
            public byte command;
            public byte[] payload;

            public CustomCommandTask(byte command, byte[] payload) {
                this.command = command;
                // The copy is taken before posting because the reader passes its read buffer,
                // which the next transfer overwrites. The whole array is copied, not only the
                // packet's length.
                this.payload = new byte[payload.length];
                System.arraycopy(payload, 0, this.payload, 0, payload.length);
            }

            @Override
            public void run() {
                if(DeviceListenerProxy.this.delegate != null) {
                    DeviceListenerProxy.this.delegate.onCustomCommand(command, payload);
                }
            }
        }
        @Override
        public void onUSBDeviceStatus(final String device, final int status) {
			// delegate is checked for null when the task is posted, not when it runs.
			if (delegate != null)
				handler.post(new Runnable() {
					@Override
					public void run() {
						delegate.onUSBDeviceStatus(device, status);
					}
				});
		}
		
	}

    /**
     * Reader thread body, started by openUsbDevice.
     */
    @Override
    public void run() {

        UsbDeviceConnection readConnection;
        // The connection seen at start is kept so the finally block can tell whether this reader
        // still owns the link.
        synchronized (this) {
            readConnection = connection;
        }
        byte[] bytes = new byte[16384];
        Log.i("VELBEVIA_HOST", "readLoop enter");
        PacketReader mPacketReader = new PacketReader();
        try {
            Log.d("VELBEVIA_HOST", "send snoop request to device...");
            // A header-only snoop request: type 1, no payload, 12 bytes.
            int len = PacketHeader.buildPacket(bytes, (byte) 1, 665838296);
            write(bytes, len);

            PacketHeader mPacketHeader = new PacketHeader();
            mPacketHeader.payload = bytes;
            int timeoutTime = 0;
            boolean firstSync = true;
            // The loop ends once closeDevice clears the connection field, after 500 failed reads
            // in a row, or on any exception, including a failed write.
            while (connection != null) {
                // Waits up to one hour for data. The buffer is also the header's payload, so each
                // transfer overwrites the previous packet body.
                int reply = connection.bulkTransfer(inEndpoint, bytes, bytes.length, 3600000);
                    if (reply > 0) {
                            timeoutTime = 0;

                        mPacketReader.append(bytes, reply);
                        // firstSync is passed to the parser until the first snoop response
                        // arrives.
                        while (mPacketReader.parsePacket(firstSync, mPacketHeader)) {
                            if (mPacketHeader.type == 2){
                                String response = new String(mPacketHeader.payload, 0, mPacketHeader.length, "UTF-8");
                                Log.i("VELBEVIA_HOST", "snoop response is :" + response + " mSnoopString :" + snoopString);
                                boolean deviceChanged = true;
                                // For example, a first response "X" with snoopString null counts
                                // as changed. A later identical response counts as unchanged only
                                // if it contains "_PID_"; a repeat without it resets the sink and
                                // reports 100 again.
                                if(response.contains("_PID_") && snoopString != null && snoopString.equals(response))
                                    deviceChanged = false;
                                snoopString = response;
                                Log.i("VELBEVIA_HOST", "mSnoopString = " + snoopString + " deviceChanged = " + deviceChanged + " firstSync = " + firstSync);
                                if(deviceChanged) {
                                    sink.onUsbReset();
                                    deviceListener.onUSBDeviceStatus(snoopString, 100);
                                }
                                firstSync = false;
                            } else if (mPacketHeader.type >= 80) {
                                deviceListener.onCustomCommand(mPacketHeader.type, mPacketHeader.payload);
                            } else if (!firstSync) {
                                sink.onDataReceived(mPacketHeader);
                            } else {
                                Log.d("VELBEVIA_HOST", "ignore un-sync command:"+mPacketHeader.type);
                            }
                        }
                    }else{
                            Log.d("VELBEVIA_HOST", "read timeout or error, ret:" + reply + " timeoutTimes =" + timeoutTime);
                            Thread.sleep(10);
                            timeoutTime ++;
                            // 500 failures in a row, each followed by a 10 ms sleep, end the loop
                            // after at least 5 seconds; one successful read resets the count.
                            if(timeoutTime >= 500){
                                Log.d("VELBEVIA_HOST", "read timeout or error break the loop");
                                break;
                            }
                        }
            }
            } catch(Exception exception){
                // Exceptions from write, a bulk transfer or the UTF-8 decoding all end the reader
                // here.
                Log.e("VELBEVIA_HOST", "usb readLoop error" + exception);
            } finally{
                synchronized (this) {
                    Log.i("VELBEVIA_HOST", "will exit read thread now...");
                        readerRunning = false;
                        notifyAll();
                    // closeDevice is called after the flag is cleared, so it does not wait on this
                    // thread, and only while this thread's connection is still the current one.
                    if (connection == readConnection)
                        closeDevice();
                }
            }

                Log.i("VELBEVIA_HOST", "readLoop exited");
            }

}
