// Stand-in for the 360 camera (a device): one TCP port of the camera. A connection that asks for a
// WebSocket upgrade on the port's path gets a Java-WebSocket server engine on its socket; any other
// request is plain HTTP, answered with the camera's files (GET/HEAD) or 404.
package standin.camera;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketAdapter;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.Handshakedata;
import org.java_websocket.handshake.ServerHandshakeBuilder;

final class Port extends WebSocketAdapter {
    private static final Pattern UPGRADE = Pattern.compile("(?im)^upgrade:\\s*websocket\\s*$");

    interface Handler {
        void onOpen(WebSocket conn);

        void onText(WebSocket conn, String text) throws Exception;

        void onBinary(WebSocket conn, ByteBuffer data) throws Exception;

        void onClose(WebSocket conn);

        /** The file served for an HTTP path, or null (404). */
        File file(String path);
    }

    private final String path;
    private final Handler handler;
    private final Map<WebSocket, Socket> sockets = new ConcurrentHashMap<>();
    private final List<Socket> open = Collections.synchronizedList(new ArrayList<Socket>());
    private ServerSocket server;
    private Thread acceptor;
    /** Bytes per second for HTTP bodies; 0 = as fast as the socket goes. */
    volatile int rate;

    Port(String path, Handler handler) {
        this.path = path;
        this.handler = handler;
    }

    int start(InetAddress address, int port) throws IOException {
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, port));
        acceptor = CameraStandIn.thread("camera-accept" + path, () -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    open.add(s);
                    CameraStandIn.thread("camera-conn" + path, () -> serve(s));
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        });
        return server.getLocalPort();
    }

    /** Closes the port and drops every connection without a close handshake, as a powered-off camera. */
    void stop() {
        close(server);
        dropAll();
        CameraStandIn.join(acceptor);
    }

    void dropAll() {
        synchronized (open) {
            for (Socket s : open) {
                close(s);
            }
            open.clear();
        }
    }

    Socket socket(WebSocket conn) {
        return sockets.get(conn);
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }

    private void serve(Socket s) {
        try {
            InputStream in = s.getInputStream();
            byte[] buf = new byte[16384];
            int n = 0, end;
            while ((end = headEnd(buf, n)) < 0) {
                int r = n < buf.length ? in.read(buf, n, buf.length - n) : -1;
                if (r < 0) {
                    return;
                }
                n += r;
            }
            String head = new String(buf, 0, end, StandardCharsets.ISO_8859_1);
            if (UPGRADE.matcher(head).find()) {
                webSocket(s, in, buf, n);
            } else {
                http(s, head);
            }
        } catch (IOException e) {
            // the peer went away
        } finally {
            close(s);
            open.remove(s);
        }
    }

    private static int headEnd(byte[] b, int n) {
        for (int i = 3; i < n; i++) {
            if (b[i] == '\n' && b[i - 1] == '\r' && b[i - 2] == '\n' && b[i - 3] == '\r') {
                return i + 1;
            }
        }
        return -1;
    }

    private void webSocket(Socket s, InputStream in, byte[] buf, int n) throws IOException {
        WebSocketImpl ws = new WebSocketImpl(this, Collections.<Draft>singletonList(new Draft_6455()));
        sockets.put(ws, s);
        OutputStream out = s.getOutputStream();
        CameraStandIn.thread("camera-write" + path, () -> {
            try {
                while (!ws.isClosed() && !s.isClosed()) {
                    ByteBuffer b = ws.outQueue.poll(50, TimeUnit.MILLISECONDS);
                    if (b != null) {
                        byte[] a = new byte[b.remaining()];
                        b.get(a);
                        out.write(a);
                    } else if (ws.isFlushAndClose()) {
                        ws.closeConnection();
                    }
                }
            } catch (IOException | InterruptedException e) {
                ws.eot();
            } finally {
                close(s);
            }
        });
        ws.decode(ByteBuffer.wrap(buf, 0, n));
        byte[] rb = new byte[65536];
        int r;
        try {
            while (!ws.isClosed() && (r = in.read(rb)) != -1) {
                ws.decode(ByteBuffer.wrap(rb, 0, r));
            }
        } finally {
            ws.eot();
        }
    }

    private void http(Socket s, String head) throws IOException {
        String[] line = head.substring(0, head.indexOf('\r')).split(" ");
        String target = line.length > 1 ? line[1] : "/";
        int q = target.indexOf('?');
        File f = handler.file(URLDecoder.decode(q < 0 ? target : target.substring(0, q), "UTF-8"));
        boolean get = "GET".equals(line[0]), head0 = "HEAD".equals(line[0]);
        OutputStream out = s.getOutputStream();
        if (f == null || !(get || head0)) {
            String status = f == null ? "404 Not Found" : "405 Method Not Allowed";
            out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            return;
        }
        String name = f.getName();
        String type = name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".mp4") ? "video/mp4"
                : "application/octet-stream";
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + f.length()
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        if (get) {
            try (InputStream fin = new FileInputStream(f)) {
                byte[] b = new byte[8192];
                int r;
                while ((r = fin.read(b)) > 0) {
                    out.write(b, 0, r);
                    int bps = rate;
                    if (bps > 0) {
                        CameraStandIn.sleep(r * 1000L / bps);
                    }
                }
            }
        }
        out.flush();
    }

    // ---- the engine's listener ----

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
            ClientHandshake request) throws InvalidDataException {
        if (!path.equals(request.getResourceDescriptor())) {
            throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "no such path");
        }
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
    }

    @Override
    public void onWebsocketOpen(WebSocket conn, Handshakedata d) {
        handler.onOpen(conn);
    }

    @Override
    public void onWebsocketMessage(WebSocket conn, String message) {
        try {
            handler.onText(conn, message);
        } catch (Exception e) {
            CameraStandIn.log("bad message on " + path + ": " + e);
        }
    }

    @Override
    public void onWebsocketMessage(WebSocket conn, ByteBuffer blob) {
        try {
            handler.onBinary(conn, blob);
        } catch (Exception e) {
            CameraStandIn.log("bad frame on " + path + ": " + e);
        }
    }

    @Override
    public void onWebsocketClose(WebSocket conn, int code, String reason, boolean remote) {
        handler.onClose(conn);
        close(sockets.remove(conn));
    }

    @Override
    public void onWebsocketClosing(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onWebsocketCloseInitiated(WebSocket conn, int code, String reason) {
    }

    @Override
    public void onWebsocketError(WebSocket conn, Exception ex) {
        CameraStandIn.log("websocket error on " + path + ": " + ex);
    }

    @Override
    public void onWriteDemand(WebSocket conn) {
        // the connection's writer thread drains the queue
    }

    @Override
    public InetSocketAddress getLocalSocketAddress(WebSocket conn) {
        Socket s = sockets.get(conn);
        return s == null ? null : (InetSocketAddress) s.getLocalSocketAddress();
    }

    @Override
    public InetSocketAddress getRemoteSocketAddress(WebSocket conn) {
        Socket s = sockets.get(conn);
        return s == null ? null : (InetSocketAddress) s.getRemoteSocketAddress();
    }
}
