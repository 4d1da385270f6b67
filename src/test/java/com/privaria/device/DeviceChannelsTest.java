/*
 * Tests the control and media websocket channels against a WebSocketServer on a loopback port,
 * played by the test as the camera. The server's callbacks feed shared state: onOpen keeps the
 * phone's connection for replies, onMessage parses each text frame into received, and onStart and
 * onClose release latches. next() takes requests off received, the test answers them through
 * phone.send, and until() pumps the main looper while the callbacks under test append to heard.
 * Assertions read heard by position. Each test gets its own server from startCamera, and
 * stopCamera stops it.
 */
package com.privaria.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The camera's two channels against a camera played by the test, which answers when and how it
 * is told: control replies found by cookie, media replies by command, the maker lock, and a camera
 * that doesn't answer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // no app start needed
public class DeviceChannelsTest {
    /**
     * Every text frame from the phone, parsed, in arrival order. The server thread fills it and
     * next drains it, so a request skipped by next is gone for later calls.
     */
    private final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
    /**
     * Released by onStart once the server listens; startCamera waits on it so clients don't
     * connect too early.
     */
    private final CountDownLatch started = new CountDownLatch(1);
    /**
     * Released on the first close; tests where the channel drops the camera wait on it.
     */
    private final CountDownLatch closed = new CountDownLatch(1);
    /**
     * Volatile because onOpen writes it on the server's thread while the test thread reads it to
     * send replies.
     */
    private volatile WebSocket phone;
    /**
     * Copy-on-write, because the callbacks under test add from other threads while the test thread
     * reads size and entries.
     */
    private final List<Object> heard = new CopyOnWriteArrayList<>();
    private WebSocketServer camera;

    @Before
    public void startCamera() throws Exception {
        // Port 0 lets the system choose a free port; uri() reads it back through getPort.
        camera = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                phone = conn;
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                closed.countDown();
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                received.add(json(message));
            }

            // Errors are ignored here; a broken exchange shows up as a timeout in next or until.
            @Override
            public void onError(WebSocket conn, Exception ex) {
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        camera.start();
        started.await(5, TimeUnit.SECONDS);
    }

    @After
    public void stopCamera() throws Exception {
        camera.stop();
    }

    /**
     * Builds the ws URL from the chosen port and a path: the control channel uses "/req", the
     * media channel "/Vpaimedia".
     */
    private URI uri(String path) {
        return URI.create("ws://127.0.0.1:" + camera.getPort() + path);
    }

    /** The next request with this action or cmd; others (the 5 s poll) are passed over. */
    private JSONObject next(String name) throws Exception {
        // Each poll waits up to 5 s, and a null fails the test naming the awaited request. The
        // name is taken from "action" and falls back to "cmd" for media requests: for
        // {"cmd":"takePic"}, optString("action", "takePic") gives "takePic".
        while (true) {
            JSONObject q = received.poll(5, TimeUnit.SECONDS);
            assertNotNull("no " + name, q);
            if (name.equals(q.optString("action", q.optString("cmd")))) {
                return q;
            }
        }
    }

    private void until(int n) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about 5 s, idling the main looper each round so callbacks
        // posted there run.
        for (int i = 0; i < 250 && heard.size() < n; i++) { // at least n: a lost link may be heard twice
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(heard.toString(), heard.size() >= n);
    }

    private CtrlPortConn connectCtrl() throws Exception {
        // Both listeners append to heard. A null DeviceInfo is recorded as "lost", otherwise its
        // manufactory, and pushes are recorded with a "push " prefix.
        CtrlPortConn c = new CtrlPortConn(uri("/req"));
        c.registerCallback(new CtrlPortConn.ConnectionListener() {
            @Override
            public void onCtrlPortConnection(CtrlPortConn conn, DeviceInfo di) {
                heard.add(di == null ? "lost" : di.manufactory);
            }

            @Override
            public void onDeviceInfoChanged(DeviceInfo di) {
            }
        });
        c.registerDeviceResponseCallback(s -> heard.add("push " + s));
        c.connect();
        // The first request on a new control link is synctime; consuming it here means phone is
        // set and next() in the tests sees only later requests.
        next("synctime");
        return c;
    }

    private static JSONObject json(String s) {
        try {
            return new JSONObject(s);
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Echoes the request's action and cookie with ret 0. fields must start with a comma: a
     * getwifilist request with cookie 5 and "" gives {"action":"getwifilist","cookie":5,"ret":0}.
     */
    private String reply(JSONObject q, String fields) throws Exception {
        return "{\"action\":\"" + q.getString("action") + "\",\"cookie\":" + q.getInt("cookie") + ",\"ret\":0" + fields + "}";
    }

    @Test
    public void ctrlRepliesReachTheirRequestByCookieAndPushesTheResponseCallbacks() throws Exception {
        CtrlPortConn c = connectCtrl();
        phone.send(reply(next("getdeviceinfo"), ",\"manufactory\":\"VPAI\""));
        until(1);
        assertEquals("VPAI", heard.get(0));

        c.requestGetFileList(s -> heard.add("files " + json(s).optString("action")));
        c.getWifiList(s -> heard.add("wifi " + json(s).optString("action")));
        JSONObject files = next("filelist");
        JSONObject wifi = next("getwifilist");
        // Replies are sent in the opposite order to the requests. The callbacks still fire in
        // reply order, wifi then files, each on its own request, because the cookie picks the
        // request.
        phone.send(reply(wifi, ""));
        phone.send(reply(files, ""));
        until(3);
        assertEquals("wifi getwifilist", heard.get(1));
        assertEquals("files filelist", heard.get(2));

        // a cookie is answered once; a message without one goes to the response callbacks
        phone.send(reply(wifi, ",\"again\":1"));
        phone.send("{\"action\":\"updatedevice_response\",\"finished\":\"50\"}");
        until(5);
        // The reply repeats a cookie already answered, so it no longer finds a request and lands
        // on the push callback.
        assertTrue(heard.get(3).toString().startsWith("push ") && heard.get(3).toString().contains("again"));
        assertTrue(heard.get(4).toString().contains("updatedevice_response"));
    }

    @Test
    public void aCameraOfAnotherMakerIsRefused() throws Exception {
        CtrlPortConn c = connectCtrl();
        // The reply names another maker. The channel then reports the link as lost, closes the
        // socket and sets bMismatchDevice; until(2) waits for a further entry after the close.
        phone.send(reply(next("getdeviceinfo"), ",\"manufactory\":\"OTHER\",\"deviceid\":\"X1\""));
        until(1);
        assertEquals("lost", heard.get(0));
        assertTrue(closed.await(5, TimeUnit.SECONDS));
        until(2);
        assertTrue(c.bMismatchDevice);
    }

    @Test
    public void aCameraThatDoesNotAnswerIsLostAfter20s() throws Exception {
        connectCtrl();
        next("getdeviceinfo");
        // getdeviceinfo is never answered. idleFor moves the looper's clock, so nothing is heard
        // at 19 s and the lost report and close come at 20 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertTrue(heard.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        until(1);
        assertEquals("lost", heard.get(0));
        assertTrue(closed.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void mediaRepliesReachTheirRequestByCmdAndPushesAndFramesTheListener() throws Exception {
        // A dynamic proxy stands in for every listener method. Calls with no arguments, such as
        // toString, get "listener". A video frame records a copy of its buffer's remaining bytes
        // and the next three arguments. Methods starting with onMediaPort are ignored, and any
        // other records its name and first argument. Int-returning methods get 0, all others null.
        MediaPortListener listener = (MediaPortListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MediaPortListener.class}, (p, m, a) -> {
                    if (a == null) {
                        return "listener"; // toString
                    } else if (m.getName().equals("onVideoDataCallback")) {
                        ByteBuffer b = (ByteBuffer) a[0];
                        byte[] data = new byte[b.remaining()];
                        b.get(data);
                        heard.add(new Object[] {data, a[1], a[2], a[3]});
                    } else if (!m.getName().startsWith("onMediaPort")) {
                        heard.add(m.getName() + " " + a[0]);
                    }
                    return m.getReturnType() == int.class ? 0 : null;
                });
        MediaPortConn m = new MediaPortConn(uri("/Vpaimedia"), listener, (conn, ok) -> { });
        m.connect();
        // Nothing is awaited with next() before the first request here, so this loop waits up to
        // about 5 s for onOpen to set phone.
        for (int i = 0; i < 250 && phone == null; i++) {
            Thread.sleep(20);
        }
        m.setResolution(1920, 960, s -> heard.add("size " + s));
        m.takePicture(s -> heard.add("photo " + s));
        next("setResolution");
        next("takePic");
        // Replies go in the opposite order to the requests. The media channel finds the request by
        // cmd, so the photo callback hears first and the resolution callback second.
        phone.send("{\"cmd\":\"takePic\",\"ret\":0,\"cookie\":77,\"filename\":\"http://x/P1.jpg\",\"flag\":1}");
        phone.send("{\"cmd\":\"setResolution\",\"ret\":0,\"cookie\":78}");
        until(2);
        assertTrue(heard.get(0).toString().startsWith("photo ") && heard.get(0).toString().contains("P1.jpg"));
        assertTrue(heard.get(1).toString().startsWith("size "));

        // with no request waiting, the camera's messages go to the listener
        phone.send("{\"cmd\":\"takePic\",\"ret\":0,\"filename\":\"http://x/P2.jpg\",\"flag\":1}");
        phone.send("{\"cmd\":\"startRec\",\"ret\":0,\"recordtime\":3,\"detail\":\"1920x960\"}");
        until(4);
        // An unanswered takePic reaches onTakePicture with the whole message, and startRec reaches
        // onStartRecordCallback with ret 0.
        assertTrue(heard.get(2).toString().startsWith("onTakePicture ") && heard.get(2).toString().contains("P2.jpg"));
        assertEquals("onStartRecordCallback 0", heard.get(3));

        // a frame: its JSON header, one separator byte, the payload
        m.startPreview(null);
        next("startPrv");
        byte[] payload = {0, 0, 0, 1, 0x65, 9};
        // The NUL after the header is the separator byte. The listener must get only the six
        // payload bytes, then true, 0 and the header's time of 40.
        phone.send(ByteBuffer.wrap(concat("{\"time\":40,\"audio\":0}\0".getBytes(StandardCharsets.US_ASCII), payload)));
        until(5);
        Object[] frame = (Object[]) heard.get(4);
        assertArrayEquals(payload, (byte[]) frame[0]);
        assertEquals(true, frame[1]);
        assertEquals(0, frame[2]);
        assertEquals(40, frame[3]);
        m.close();
    }

    /**
     * Joins two arrays, a first, into a new one of their combined length.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
}
