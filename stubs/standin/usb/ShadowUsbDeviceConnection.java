// Stand-in for the USB link behind android.hardware.usb.UsbDeviceConnection (a Robolectric shadow):
// control and bulk transfers go to the UsbCameraStandIn the connection was opened on; an IN transfer
// waits for what the camera sends, and closing the connection ends a waiting one.
package standin.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbDeviceConnection {
    volatile boolean closed;

    @RealObject
    private UsbDeviceConnection realConnection;

    private UsbDevice device() {
        return ReflectionHelpers.getField(realConnection, "mDevice");
    }

    private UsbCameraStandIn camera() {
        return closed ? null : UsbCameraStandIn.BUS.get(device().getDeviceName());
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return camera() != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return camera() != null;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        UsbCameraStandIn camera = camera();
        // Unlike Android, which sends value, index and the buffer's bytes to the device and
        // honours timeout, this stub passes on only the request type, request and length.
        return camera == null ? -1 : camera.control(device(), requestType, request, length);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        UsbCameraStandIn camera = camera();
        if (camera == null) {
            return -1;
        }
        return endpoint.getDirection() == UsbConstants.USB_DIR_OUT
                ? camera.receive(device(), buffer, offset, length)
                : camera.send(device(), this, buffer, offset, length, timeout);
    }

    @Implementation
    protected void close() {
        closed = true;
    }
}
