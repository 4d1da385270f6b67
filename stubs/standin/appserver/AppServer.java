// Stand-in for the app server behind com.privaria.util.AppServerTCPClient (the cloud login): plain TCP,
// "P:" frames, the login function only; users kept in memory. Its cipher mirrors the encrypter
// stand-in (standin.shadows.ShadowAppServerEncrypter): bodies are UTF-8 text, the hash is SHA-256 hex.
package standin.appserver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Frames both ways: 'P' ':' + 4-byte big-endian length + body. A client sends
 * {@code login:{"token":"<HEX(encrypt(T))>", "time":<s>, "hash":"<getHash(T)>"}} with T = "FB:", "WX:"
 * or "LI:" + the account id. The server answers {@code {"f":"login","userid":"<id>"}} (the same id for
 * the same T), {@code {"f":"login","time":"<server s>"}} when the client's time is more than
 * {@link #MAX_SKEW_S} off its own clock (the client logs in again with that time), or
 * {@code {"f":"login","error":"..."}} for a bad token or hash. Any other function gets
 * {@code {"f":"<name>","error":"unknown function"}}.
 */
public final class AppServer {
    public static final int PORT = 18008;
    public static final long MAX_SKEW_S = 300;

    private static final Pattern LOGIN = Pattern.compile(
            "\\{\\s*\"token\"\\s*:\\s*\"([0-9A-Fa-f]*)\"\\s*,\\s*\"time\"\\s*:\\s*\"?(-?\\d+)\"?\\s*,\\s*\"hash\"\\s*:\\s*\"([0-9a-f]*)\"\\s*}");

    private final ServerSocket server;
    private final Map<String, String> users = new HashMap<>();
    private volatile long clockOffsetS;

    private AppServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::accept, "appserver-accept");
        t.setDaemon(true);
        t.start();
    }

    public static AppServer start(int port) throws IOException {
        return new AppServer(port);
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    /** Moves this server's clock, as a server whose time differs from the phone's. */
    public void setClockOffset(long seconds) {
        clockOffsetS = seconds;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("App server stand-in on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "appserver-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                if (in.readUnsignedByte() != 'P' || in.readUnsignedByte() != ':') {
                    return;
                }
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                String msg = new String(body, StandardCharsets.UTF_8);
                int colon = msg.indexOf(':');
                String func = colon < 0 ? msg : msg.substring(0, colon);
                String reply = func.equals("login") ? login(msg.substring(colon + 1))
                        : "{\"f\":\"" + func.replaceAll("[^\\w]", "") + "\",\"error\":\"unknown function\"}";
                byte[] b = reply.getBytes(StandardCharsets.UTF_8);
                out.writeByte('P');
                out.writeByte(':');
                out.writeInt(b.length);
                out.write(b);
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private synchronized String login(String json) {
        Matcher m = LOGIN.matcher(json);
        if (!m.matches() || m.group(1).length() % 2 != 0) {
            return "{\"f\":\"login\",\"error\":\"bad login message\"}";
        }
        long now = System.currentTimeMillis() / 1000 + clockOffsetS;
        if (Math.abs(Long.parseLong(m.group(2)) - now) > MAX_SKEW_S) {
            return "{\"f\":\"login\",\"time\":\"" + now + "\"}";
        }
        byte[] token = new byte[m.group(1).length() / 2];
        for (int i = 0; i < token.length; i++) {
            token[i] = (byte) Integer.parseInt(m.group(1).substring(2 * i, 2 * i + 2), 16);
        }
        String account = new String(token, StandardCharsets.UTF_8);
        if (!account.matches("(FB|WX|LI):.+") || !m.group(3).equals(sha256(account))) {
            return "{\"f\":\"login\",\"error\":\"bad token\"}";
        }
        String userId = users.get(account);
        if (userId == null) {
            userId = Integer.toString(100001 + users.size());
            users.put(account, userId);
        }
        return "{\"f\":\"login\",\"userid\":\"" + userId + "\"}";
    }

    private static String sha256(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
