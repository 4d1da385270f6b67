/*
 * Runs the accessory side of the packet link. A broadcast receiver reacts to attach, detach and
 * permission replies, tryOpenAccessory opens the accessory's file descriptor and starts a reader
 * thread, and closeAccessory tears the link down. The reader first sends a snoop response naming
 * this side, then feeds incoming bytes through a PacketReader, answering snoop requests and
 * handing other packets to the sink. The reader thread and closeAccessory share the descriptor,
 * the streams and readerRunning under this object's monitor. init must run before any open so that
 * context and usbManager are set.
 */
package com.velbevia;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.velbevia.RelayContracts.AccessoryCallback;
import com.velbevia.RelayContracts.PacketWriter;
import com.velbevia.RelayContracts.UsbEventListener;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

class UsbAccessoryTransport implements PacketWriter, Runnable {
    /**
     * A single shared instance, created lazily by getInstance without locking.
     */
    private static UsbAccessoryTransport instance = null;
    private UsbManager usbManager;
    private Context context;
    private UsbEventListener sink;
    private UsbAccessory accessory;
    private AccessoryCallback listener;
    private ParcelFileDescriptor descriptor;
    private FileInputStream inputStream;
    private FileOutputStream outputStream;
    /**
     * True from the reader thread's start until its finally block; closeAccessory waits on it.
     */
    private boolean readerRunning;
    private BroadcastReceiver accessoryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("VELBEVIA", "UsbActionReceiver recv:" + intent);
            if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action)) {
                UsbAccessory accessory = (UsbAccessory) intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                tryOpenAccessory(accessory);
            } else if (action == UsbManager.ACTION_USB_ACCESSORY_DETACHED) {
                UsbAccessory accessory = (UsbAccessory) intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                closeAccessory(accessory);
            } else if (action == "com.velbevia.usbdevice.USB_PERMISSION") {
                UsbAccessory accessory = (UsbAccessory) intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    tryOpenAccessory(accessory);
                } else {
                    Log.w("VELBEVIA", "no permisson for such accessory:" + accessory);
                    // Status -500 reports a denied permission with an empty name; 100 is reported
                    // on open and 0 on close.
                    listener.setPortName("", -500);
                }
            }
        }
    };

    public static UsbAccessoryTransport getInstance() {
        if (instance == null) {
            instance = new UsbAccessoryTransport();
        }
        return instance;
    }

    /**
     * Reuses the caller's buffer, with the name at offset 12 and the header in front of it. The
     * name must therefore fit in the buffer's length minus 12 bytes.
     */
    private void sendSnoopResponse(byte[] bytes, boolean first) throws IOException {
        String snoopString = listener.getName();
        // Encoded with the platform's default charset; the header length counts bytes, not
        // characters.
        byte[] nameBytes = snoopString.getBytes();
        System.arraycopy(nameBytes, 0, bytes, 12, nameBytes.length);
        int len = PacketHeader.writePacketHeader(bytes, (byte) 2, 665838296, nameBytes.length);
        write(bytes, len);
        Log.d("VELBEVIA", "write snoop response:" + snoopString + " ,first= " + first);
    }

    private boolean tryOpenAccessory(UsbAccessory accessory) {
        // The listener decides whether this accessory is handled at all; a rejected one returns
        // false without any permission request.
        if (listener.acceptAccessory(accessory)) {
            if (!usbManager.hasPermission(accessory)) {
                // Without permission the method returns false, and the open resumes only when the
                // permission broadcast comes back granted.
                // mutable (API 31+ wants a mutability flag), so the system can add the accessory and
                // the answer; API 34+ wants a mutable one's intent explicit
                PendingIntent pi = PendingIntent.getBroadcast(context, 0, new Intent("com.velbevia.usbdevice.USB_PERMISSION").setPackage(context.getPackageName()),
                        Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
                usbManager.requestPermission(accessory, pi);
            } else {
                synchronized (this) {
                    // Opening the accessory that is already open does nothing and reports success.
                    if (this.accessory != null && this.accessory.equals(accessory)) {
                        return true;
                    }
                    // Any previous accessory is closed first, which also waits for its reader
                    // thread to finish, so only one reader runs at a time.
                    closeAccessory(this.accessory);
                    descriptor = usbManager.openAccessory(accessory);
                    if (descriptor == null)
                        Log.w("VELBEVIA", "can't open accessroy:" + accessory);
                    else {
                        FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
                        outputStream = new FileOutputStream(fileDescriptor);
                        inputStream = new FileInputStream(fileDescriptor);
                        // The sink is reset before the new reader starts, and the accessory's
                        // version string is reported as the port name with status 100.
                        sink.onUsbReset();
                        listener.setPortName(accessory.getVersion(), 100);
                        this.accessory = accessory;
                        // Set before the thread starts, so any later closeAccessory waits for this
                        // reader even if it has not run yet.
                        readerRunning = true;
                        new Thread(this, "ReadLoop").start();
                        Log.i("VELBEVIA", "open accessory OK:" + this.accessory);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void closeAccessory(UsbAccessory accessory) {
        // Null or rejected accessories are ignored. This also makes the reader's own call from its
        // finally block do nothing once the accessory field has already been cleared.
        if (accessory == null || !listener.acceptAccessory(accessory)) return;
        sink.onUsbReset();
        synchronized (this) {
            String version = accessory.getVersion();
            this.accessory = null;
            ByteUtils.closeQuietly(descriptor);
            descriptor = null;
            outputStream = null;
            while (readerRunning) {
                try {
                    Log.d("VELBEVIA", "wait thread to exit...");
                    // wait releases the monitor, which lets the reader thread enter its finally
                    // block, clear readerRunning and call notifyAll.
                    wait();
                    Log.d("VELBEVIA", "wait thread to exit done");
                } catch (InterruptedException ignored) {
                }
            }
            inputStream = null;
            // Reports status 0 with the version of the accessory just closed.
            listener.setPortName(version, 0);
            Log.d("VELBEVIA", "close accessory OK");
        }
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
        usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Holding the monitor keeps writes from the reader thread and other callers from interleaving
     * inside a packet.
     */
    @Override
    public void write(byte[] bytes, int len) throws IOException {
        synchronized (this) {
            outputStream.write(bytes, 0, len);
        }
    }

    /**
     * Reader thread body. It exits when read returns 0 or less or when anything throws; it then
     * clears readerRunning, wakes a waiting closeAccessory and closes the current accessory.
     */
    @Override
    public void run() {
        Log.i("VELBEVIA", "usb readLoop enter");
        byte[] bytes = new byte[16384];
        PacketReader mPacketReader = new PacketReader();
        PacketHeader mPacketHeader = new PacketHeader();
        mPacketHeader.payload = bytes;
        sink.onUsbReset();
        try {
            // The snoop response goes out before any read, so the other side learns this side's
            // name at once.
            sendSnoopResponse(bytes, false);
            boolean firstSync = true;
            while (true) {
                int len = inputStream.read(bytes);
                if (len <= 0) {
                    Log.w("VELBEVIA", "usb read return " + len);
                    break;
                }

                mPacketReader.append(bytes, len);
                while (mPacketReader.parsePacket(false, mPacketHeader)) {
                    // type 1 is a snoop request; the first packet also triggers a snoop response
                    if (mPacketHeader.type == 1 || firstSync) {
                        // The sink is reset before answering, so its state starts over with each
                        // snoop exchange.
                        sink.onUsbReset();
                        sendSnoopResponse(bytes, firstSync);
                    } else {
                        // Packets reach the sink only after the first one. The header's payload is
                        // the shared read buffer, which the next read or snoop response
                        // overwrites.
                        sink.onDataReceived(mPacketHeader);
                    }
                    firstSync = false;
                }
            }
        } catch (Exception e) {
            Log.e("VELBEVIA", "usb readLoop error:" + e);
        } finally {
            synchronized (this) {
                Log.i("VELBEVIA", "usb read thread will exit");
                readerRunning = false;
                notifyAll();
                // The flag is cleared and waiters notified before this call, so the close below
                // does not wait on this same thread.
                closeAccessory(accessory);
            }
        }
        Log.i("VELBEVIA", "usb readLoop exited");
    }
}
