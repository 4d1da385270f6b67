/*
 * Issues the vendor control requests of the Android Open Accessory protocol on a host-side USB
 * connection. switchToAccessoryMode reads the protocol version, sends the six identification
 * strings, then starts accessory mode. Every request uses a 10-second timeout.
 */
package com.velbevia;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

final class UsbControl {

    /**
     * Sends one string as a null-terminated byte array in the platform default charset, with its
     * index in the request's index field. A null str throws NullPointerException.
     */
    static void sendAccessoryString(UsbDeviceConnection connection, int index, String str) {
        byte[] stringBytes = str.getBytes();
        byte[] data = new byte[stringBytes.length + 1];

        System.arraycopy(stringBytes, 0, data, 0, stringBytes.length);
        data[stringBytes.length] = 0;

        // request 52: send accessory identification string
        connection.controlTransfer(
                UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT,
                52,
                0,
                index,
                data,
                data.length,
                10000
        );
    }

    /**
     * Sends vendor request 113 with no data. It always returns true, since the transfer result is
     * not read.
     */
    static boolean setBulkMode(UsbDeviceConnection connection) {
        connection.controlTransfer(
                UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT,
                113,
                0,
                0,
                null,
                0,
                10000
        );

        Log.d("VELBEVIA", "setBulkMode Done");
        return true;
    }

    /**
     * Returns false before any string is sent if the device leaves either preset byte unchanged.
     * Otherwise it sends strings 0 to 5 from accessoryInfo, each of which must be non-null, and
     * then starts accessory mode.
     */
    static boolean switchToAccessoryMode(UsbDeviceConnection connection, RelayContracts.AccessoryInfo accessoryInfo) {
        // preset marker bytes stay untouched if the device does not answer
        byte[] protocolBytes = {(byte) 0xBA, (byte) 0xAD};

        // request 51: get accessory protocol version
        connection.controlTransfer(
                UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_IN,
                51,
                0,
                0,
                protocolBytes,
                protocolBytes.length,
                10000
        );

        Log.d("VELBEVIA", "protocol version " + protocolBytes[0] + "," + protocolBytes[1]);

        if (protocolBytes[0] == (byte) 0xBA || protocolBytes[1] == (byte) 0xAD) {
            return false;
        }

        sendAccessoryString(connection, 0, accessoryInfo.manufacturer);
        sendAccessoryString(connection, 1, accessoryInfo.model);
        sendAccessoryString(connection, 2, accessoryInfo.description);
        sendAccessoryString(connection, 3, accessoryInfo.version);
        sendAccessoryString(connection, 4, accessoryInfo.uri);
        sendAccessoryString(connection, 5, accessoryInfo.serialNumber);

        // request 53: start accessory mode
        connection.controlTransfer(
                UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT,
                53,
                0,
                0,
                null,
                0,
                10000
        );

        Log.d("VELBEVIA", "setAccessoryMode Done");
        return true;
    }
}
