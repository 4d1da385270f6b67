/*
 * Static entry points that wire the relay together. initialize connects the USB host transport and
 * RelayManager to each other, start initialises both transports, and onDeviceAttached hands a
 * device to the host transport.
 */
package com.velbevia;

import android.content.Context;
import android.hardware.usb.UsbDevice;

public final class UsbRelay {

    public static void shutdown() {
        UsbHostTransport.getInstance().stop();
    }

    public static void start(Context context) {
        UsbHostTransport.getInstance().init(context);
        UsbAccessoryTransport.getInstance().init(context);
    }

    public static void initialize(Context context, RelayContracts.DeviceCallback callback) {
        Context applicationContext = context.getApplicationContext();

        RelayManager relayManager = RelayManager.getInstance();
        UsbHostTransport usbHostTransport = UsbHostTransport.getInstance();

        // The transport receives relayManager, and is then installed as relayManager's packet
        // writer.
        usbHostTransport.start2(applicationContext, callback, relayManager);
        relayManager.setWriter(applicationContext, usbHostTransport);
    }

    public static void onDeviceAttached(UsbDevice device) {
        UsbHostTransport.getInstance().tryOpenDevice(device);
    }
}
