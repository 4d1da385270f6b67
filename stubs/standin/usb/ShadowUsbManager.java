// Stand-in for the phone's USB host service behind android.hardware.usb.UsbManager (a Robolectric
// shadow): the devices on the bus are the plugged-in UsbCameraStandIns, and the permission dialog is
// answered by a user who allows, with the system's reply broadcast to the app's PendingIntent.
package standin.usb;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@Implements(UsbManager.class)
public class ShadowUsbManager {
    /** Names of the devices the user let the app use; a device loses it when it leaves the bus. */
    static final Set<String> permitted = ConcurrentHashMap.newKeySet();

    @RealObject
    private UsbManager realManager;

    @Implementation
    protected HashMap<String, UsbDevice> getDeviceList() {
        HashMap<String, UsbDevice> list = new HashMap<>();
        for (UsbCameraStandIn camera : UsbCameraStandIn.BUS.values()) {
            UsbDevice d = camera.device();
            if (d != null) {
                list.put(d.getDeviceName(), d);
            }
        }
        return list;
    }

    @Implementation
    protected boolean hasPermission(UsbDevice device) {
        return device != null && permitted.contains(device.getDeviceName());
    }

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        Context context = ReflectionHelpers.getField(realManager, "mContext");
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!UsbCameraStandIn.BUS.containsKey(device.getDeviceName())) {
                return;
            }
            permitted.add(device.getDeviceName());
            Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true);
            try {
                pi.send(context, 0, answer);
            } catch (PendingIntent.CanceledException e) {
                // the app dropped its request
            }
        });
    }

    @Implementation
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        // Permission is not checked here, while Android's openDevice throws SecurityException for
        // a device the app was not permitted to use.
        if (device == null || !UsbCameraStandIn.BUS.containsKey(device.getDeviceName())) {
            return null;
        }
        return new UsbDeviceConnection(device);
    }
}
