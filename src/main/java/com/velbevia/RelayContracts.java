/*
 * Declares the contracts the relay classes share. UsbEventListener receives parsed packets and USB
 * resets, and PacketWriter sends framed bytes. AccessoryInfo carries the six identification
 * strings that UsbControl sends, by index 0 to 5, when switching a device into accessory mode.
 */
package com.velbevia;

import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;

import java.io.IOException;

public class RelayContracts {
    interface UsbEventListener {
        void onDataReceived(PacketHeader packet);

        void onUsbReset();
    }

    interface PacketWriter {
        void write(byte[] data, int length)
                throws IOException;
    }


    public static final class AccessoryInfo {
        public String manufacturer;
        public String model;
        public String description;
        public String version;
        public String uri;
        public String serialNumber;
    }

    public interface AccessoryCallback {
        String getName();

        void setPortName(String portName, int remotePort);

        boolean acceptAccessory(UsbAccessory usbAccessory);
    }

    public interface DeviceCallback {

        int checkDeviceMode(UsbDevice device);

        void onUSBDeviceStatus(String action, int deviceCount);

        void onCustomCommand(byte command, byte[] payload);

        AccessoryInfo getAccessoryInfomation();
    }
}
