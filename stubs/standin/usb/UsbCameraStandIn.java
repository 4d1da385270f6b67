// Stand-in for the 360 camera on the phone's USB port (a device), as Android's USB host API sees it:
// a USB device (vendor 1037, product 12298: UVC mode) that on vendor request 113 ("bulk mode") drops
// off the bus and comes back as a new device in accessory mode (AOA's ids 0x18D1/0x2D00) with one
// interface of a bulk IN and a bulk OUT endpoint. On that link it runs the camera's side of the relay
// (com.velbevia's 12-byte frames): it answers the snoop request with its name, opens each session the
// phone asks for as a TCP connection to the camera's own services (the stand-in camera at the address
// it is given), carries the bytes both ways with flow control and close, and passes what the camera
// reports to the phone's upgrade port (8722, relay frames of type 80) over the link as it comes.
// ShadowUsbManager and ShadowUsbDeviceConnection put it behind UsbManager and UsbDeviceConnection.
package standin.usb;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class UsbCameraStandIn {
    public static final int VENDOR_ID = 1037, PRODUCT_ID = 12298;
    public static final int BULK_VENDOR_ID = 0x18D1, BULK_PRODUCT_ID = 0x2D00;
    /** The camera's reports to the phone's upgrade port. */
    public static final int REPORT_PORT = 8722;
    private static final int SNOOP = 0x27AFE2D8, MAX_DATA = 4084;
    private static final byte[] NONE = new byte[0];

    /** The devices on the phone's USB bus, by device name. */
    static final Map<String, UsbCameraStandIn> BUS = new ConcurrentHashMap<>();
    private static final AtomicInteger nextAddress = new AtomicInteger(1);

    private final InetAddress camera;
    private final String name;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Context context;
    private volatile UsbDevice device;
    private ServerSocket reports;

    /** The camera's frames to the phone, read by the host's IN transfers. */
    private final BlockingQueue<byte[]> toHost = new LinkedBlockingQueue<>();
    private byte[] pending;
    private int pendingOff;
    /** The phone's bytes not yet making a whole frame. */
    private byte[] fromHost = new byte[0];
    private final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    /** The camera's relay work, one frame after another. */
    private final ExecutorService firmware = Executors.newSingleThreadExecutor(r -> daemon(r, "usb-camera"));

    /** camera: where the camera's own services listen; name: its answer to the snoop request. */
    public UsbCameraStandIn(InetAddress camera, String name) {
        this.camera = camera;
        this.name = name;
    }

    /** Plugs the camera in (UVC mode); the system announces it to the app. */
    public void plugIn(Context context) throws IOException {
        this.context = context.getApplicationContext();
        reports = new ServerSocket();
        reports.setReuseAddress(true);
        reports.bind(new InetSocketAddress(camera, REPORT_PORT));
        ServerSocket server = reports;
        daemon(() -> forwardReports(server), "usb-camera-reports").start();
        attach(enumerate(VENDOR_ID, PRODUCT_ID, UsbConstants.USB_CLASS_VIDEO));
    }

    public void unplug() {
        detach();
        close(reports);
    }

    /** The device on the bus now (UVC or bulk mode), null when unplugged. */
    public UsbDevice device() {
        return device;
    }

    private UsbDevice enumerate(int vendorId, int productId, int interfaceClass) {
        UsbInterface intf = new UsbInterface(0, 0, null, interfaceClass, 0, 0);
        intf.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration config = new UsbConfiguration(1, null, 0x80, 250);
        config.setInterfaces(new Parcelable[] {intf});
        String path = String.format("/dev/bus/usb/001/%03d", nextAddress.incrementAndGet());
        return new UsbDevice.Builder(path, vendorId, productId, 0, 0, 0, "VPAI", "360 camera", "1.0",
                new UsbConfiguration[] {config}, name, false, false, false, false,
                interfaceClass == UsbConstants.USB_CLASS_VIDEO).build(new IUsbSerialReader.Stub() {
            @Override
            public String getSerial(String packageName) {
                return name;
            }
        });
    }

    private void attach(UsbDevice d) {
        synchronized (this) {
            pending = null;
            fromHost = new byte[0];
            toHost.clear();
            device = d;
        }
        BUS.put(d.getDeviceName(), this);
        // Only the broadcast goes out; Android also starts an activity whose intent filter matches
        // the attached device, which never happens here.
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, d));
    }

    private void detach() {
        UsbDevice d = device;
        if (d == null) {
            return;
        }
        device = null;
        BUS.remove(d.getDeviceName());
        ShadowUsbManager.permitted.remove(d.getDeviceName());
        closeSessions();
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, d));
    }

    // ---- the USB side, called through ShadowUsbDeviceConnection ----

    /** A control transfer: only 113 (switch to bulk mode) in UVC mode is known; the rest stall. */
    int control(UsbDevice on, int requestType, int request, int length) {
        if (on != device || on.getVendorId() != VENDOR_ID || request != 113
                || requestType != (UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT)) {
            return -1;
        }
        main.post(() -> {
            if (device == on) {
                detach();
                attach(enumerate(BULK_VENDOR_ID, BULK_PRODUCT_ID, UsbConstants.USB_CLASS_VENDOR_SPEC));
            }
        });
        return length;
    }

    /** The phone's OUT transfer: whole frames go to the camera's relay in order. */
    synchronized int receive(UsbDevice on, byte[] b, int off, int len) {
        if (on != device || on.getVendorId() != BULK_VENDOR_ID) {
            return -1;
        }
        byte[] buf = Arrays.copyOf(fromHost, fromHost.length + len);
        System.arraycopy(b, off, buf, fromHost.length, len);
        int p = 0;
        while (buf.length - p >= 12) {
            if ((buf[p] & 0xff) != 0xAC || (buf[p + 1] & 0xff) != 0xBD || (buf[p + 2] & 0xff) != 0x83
                    || buf[p + 3] != 3 || buf[p + 4] != 0) {
                p++;
                continue;
            }
            int length = (buf[p + 6] & 0xff) | (buf[p + 7] & 0xff) << 8;
            if (buf.length - p < 12 + length) {
                break;
            }
            byte type = buf[p + 5];
            int value = readInt(buf, p + 8);
            byte[] payload = Arrays.copyOfRange(buf, p + 12, p + 12 + length);
            firmware.execute(() -> handle(on, type, value, payload));
            p += 12 + length;
        }
        fromHost = Arrays.copyOfRange(buf, p, buf.length);
        return len;
    }

    /** The phone's IN transfer: the next bytes for the phone, waiting up to timeout ms (0: no limit). */
    int send(UsbDevice on, ShadowUsbDeviceConnection conn, byte[] b, int off, int len, int timeout) {
        long end = System.currentTimeMillis() + timeout;
        try {
            while (on == device && on.getVendorId() == BULK_VENDOR_ID && !conn.closed) {
                synchronized (this) {
                    if (pending != null) {
                        int n = Math.min(len, pending.length - pendingOff);
                        System.arraycopy(pending, pendingOff, b, off, n);
                        pendingOff += n;
                        if (pendingOff == pending.length) {
                            pending = null;
                        }
                        return n;
                    }
                }
                byte[] next = toHost.poll(20, TimeUnit.MILLISECONDS);
                synchronized (this) {
                    if (next != null && on == device) {
                        pending = next;
                        pendingOff = 0;
                    }
                }
                if (next == null && timeout > 0 && System.currentTimeMillis() >= end) {
                    return -1;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return -1;
    }

    // ---- the camera's relay ----

    private void handle(UsbDevice on, byte type, int value, byte[] payload) {
        if (on != device) {
            return;
        }
        Session s = sessions.get(value);
        switch (type) {
            case 1: // snoop: a new phone; what the last one left open goes
                if (value == SNOOP) {
                    closeSessions();
                    frame(2, SNOOP, name.getBytes(StandardCharsets.UTF_8));
                }
                break;
            case 10:
                open(value, readInt(payload, 0));
                break;
            case 20:
                if (s != null) {
                    s.write(payload);
                } else {
                    frame(30, value, NONE);
                }
                break;
            case 21:
                if (s != null) {
                    s.pause(readInt(payload, 0) != 0);
                }
                break;
            case 30:
                if (s != null && sessions.remove(value, s)) {
                    s.close();
                }
                break;
            default:
                break;
        }
    }

    /** Session id's connection to the camera's port; the reply is 11 with 0, or -1 when refused. */
    private void open(int id, int port) {
        Socket socket = new Socket();
        try {
            // from the camera's own address, as the camera's relay is: its reports go back here
            socket.bind(new InetSocketAddress(camera, 0));
            socket.connect(new InetSocketAddress(camera, port), 2000);
        } catch (IOException e) {
            close(socket);
            frame(11, id, intBytes(-1));
            return;
        }
        Session s = new Session(id, socket);
        Session old = sessions.put(id, s);
        if (old != null) {
            old.close();
        }
        frame(11, id, intBytes(0));
        daemon(s, "usb-camera-session-" + id).start();
    }

    private void closeSessions() {
        for (Integer id : sessions.keySet()) {
            Session s = sessions.remove(id);
            if (s != null) {
                s.close();
            }
        }
    }

    private void frame(int type, int value, byte[] payload) {
        byte[] f = new byte[12 + payload.length];
        f[0] = (byte) 0xAC;
        f[1] = (byte) 0xBD;
        f[2] = (byte) 0x83;
        f[3] = 3;
        f[5] = (byte) type;
        f[6] = (byte) payload.length;
        f[7] = (byte) (payload.length >> 8);
        System.arraycopy(intBytes(value), 0, f, 8, 4);
        System.arraycopy(payload, 0, f, 12, payload.length);
        toHost.add(f);
    }

    private void forwardReports(ServerSocket server) {
        byte[] b = new byte[4096];
        while (!server.isClosed()) {
            try (Socket c = server.accept(); InputStream in = c.getInputStream()) {
                int n;
                while ((n = in.read(b)) > 0) {
                    UsbDevice d = device;
                    if (d != null && d.getVendorId() == BULK_VENDOR_ID) {
                        toHost.add(Arrays.copyOf(b, n));
                    }
                }
            } catch (IOException e) {
                // the camera hung up, or the camera was unplugged
            }
        }
    }

    private final class Session implements Runnable {
        final int id;
        final Socket socket;
        private boolean paused;

        Session(int id, Socket socket) {
            this.id = id;
            this.socket = socket;
        }

        @Override
        public void run() {
            byte[] b = new byte[MAX_DATA];
            try {
                InputStream in = socket.getInputStream();
                int n;
                while ((n = in.read(b)) > 0) {
                    synchronized (this) {
                        while (paused && !socket.isClosed()) {
                            wait();
                        }
                    }
                    frame(20, id, Arrays.copyOf(b, n));
                }
            } catch (IOException | InterruptedException e) {
                // closed by the phone, or the camera
            }
            if (sessions.remove(id, this)) {
                close();
                frame(30, id, NONE);
            }
        }

        void write(byte[] data) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(data);
                out.flush();
            } catch (IOException e) {
                if (sessions.remove(id, this)) {
                    close();
                    frame(30, id, NONE);
                }
            }
        }

        synchronized void pause(boolean stop) {
            paused = stop;
            notifyAll();
        }

        synchronized void close() {
            UsbCameraStandIn.close(socket);
            notifyAll();
        }
    }

    private static int readInt(byte[] b, int p) {
        return (b[p] & 0xff) | (b[p + 1] & 0xff) << 8 | (b[p + 2] & 0xff) << 16 | (b[p + 3] & 0xff) << 24;
    }

    private static byte[] intBytes(int v) {
        return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    private static void close(Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException ignored) {
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }
}
