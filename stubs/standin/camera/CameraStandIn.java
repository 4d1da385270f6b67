// Stand-in for the 360 camera (a device): answers discovery probes on UDP 8721, the control channel
// (WebSocket /req and HTTP GETs of its files on port 8721) and the media channel (WebSocket /Vpaimedia
// on port 8720), takes the firmware upload, and keeps its state from what it is sent: a folder of
// photos, videos and thumbnails, its settings, Wi-Fi networks, recording and live stream.
package standin.camera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CameraStandIn {
    public static final int CTRL_PORT = 8721, MEDIA_PORT = 8720, DISCOVERY_PORT = 8721;
    /** The phone's TCP port for firmware-write progress (UpgradeDeviceActivity). */
    public static final int PHONE_UPGRADE_PORT = 8722;
    private static final String TOKEN = "VPAI_TOKEN";
    private static final int FRAME_MS = 100;
    private static final boolean LOG = Boolean.getBoolean("standin.camera.log");

    private final InetAddress address;
    private final File folder;
    private final Port ctrl = new Port("/req", new CtrlChannel());
    private final Port media = new Port("/Vpaimedia", new MediaChannel());
    private int ctrlPort, mediaPort;
    private DatagramSocket discovery;
    private Thread discoverer;
    private ScheduledExecutorService timer;

    private String manufactory = "VPAI", deviceId = "VP360A0001", module = "smalleye";
    private int version = 1680, battery = 80;
    private boolean externalPower, deleteFails;
    private long sdSize = 32_000_000_000L;
    /** Camera clock minus this machine's clock, from synctime. */
    private long clockOffset;
    private int width = 1920, height = 960, photos;
    private boolean audio;

    private final Map<String, String> settings = new ConcurrentHashMap<>();
    private final List<String> received = new CopyOnWriteArrayList<>();
    private final Set<String> named = new HashSet<>();

    /** Networks in range: ssid -> {security, signal, password}. */
    private final Map<String, String[]> inRange = new LinkedHashMap<>();
    /** Saved networks, oldest first: ssid -> password. */
    private final LinkedHashMap<String, String> saved = new LinkedHashMap<>();
    private boolean stationEnabled;
    private String station = "";

    private long recStart = -1;
    private ScheduledFuture<?> recLimit, recTicker;

    private int liveStatus = 0;
    private String liveId, liveTitle;
    private long liveTime;

    private Upgrade upgrade;
    private byte[] firmware;

    private final Map<WebSocket, ScheduledFuture<?>> previews = new ConcurrentHashMap<>();
    private final List<WebSocket> mediaConns = new CopyOnWriteArrayList<>();
    private final Map<String, byte[][]> gops = new ConcurrentHashMap<>();

    public CameraStandIn(InetAddress bindAddress, File folder) {
        this(bindAddress, folder, CTRL_PORT, MEDIA_PORT);
    }

    /** Ports 0 take free ports; discovery replies name the ports taken. */
    public CameraStandIn(InetAddress bindAddress, File folder, int ctrlPort, int mediaPort) {
        this.address = bindAddress;
        this.folder = folder;
        this.ctrlPort = ctrlPort;
        this.mediaPort = mediaPort;
        settings.put("idletime", "5");
        addNetwork("HomeNet", "PSK", -45, "homenet-pass");
        addNetwork("Cafe", "NONE", -70, "");
        addNetwork("Office", "EAP", -80, "office-pass");
    }

    public synchronized void start() throws IOException {
        folder.mkdirs();
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "camera-timer");
            t.setDaemon(true);
            return t;
        });
        ctrlPort = ctrl.start(address, ctrlPort);
        mediaPort = media.start(address, mediaPort);
        discovery = new DatagramSocket(null);
        discovery.setReuseAddress(true);
        discovery.bind(new InetSocketAddress(address, DISCOVERY_PORT));
        DatagramSocket udp = discovery;
        discoverer = thread("camera-discovery", () -> discover(udp));
        log("up at " + address.getHostAddress() + " ctrl " + ctrlPort + " media " + mediaPort);
    }

    /** Powers the camera off: every connection drops without a close handshake. */
    public void stop() {
        if (discovery != null) {
            discovery.close();
            join(discoverer);
        }
        ctrl.stop();
        media.stop();
        synchronized (this) {
            if (timer != null) {
                timer.shutdownNow();
            }
            previews.clear();
            mediaConns.clear();
            recStart = -1;
            liveStatus = 0;
            upgrade = null;
        }
    }

    public int ctrlPort() {
        return ctrlPort;
    }

    public int mediaPort() {
        return mediaPort;
    }

    /** The HTTP URL of a file in the camera's folder, as the camera reports it. */
    public String url(String name) {
        return "http://" + address.getHostAddress() + ":" + ctrlPort + "/" + name;
    }

    // ---- setters for tests ----

    public synchronized void setModule(String module) {
        this.module = module;
    }

    public synchronized void setBattery(int level, boolean externalPower) {
        this.battery = level;
        this.externalPower = externalPower;
    }

    /** SD card capacity in bytes; 0 = no card (photos are kept for download only, no recording). */
    public synchronized void setSdCardSize(long bytes) {
        this.sdSize = bytes;
    }

    /** Makes deletefiles fail (ret 1, storage error) and keep the files. */
    public synchronized void setDeleteFails(boolean fails) {
        this.deleteFails = fails;
    }

    /** Limits HTTP downloads to this many bytes per second (0 = no limit). */
    public void setDownloadRate(int bytesPerSecond) {
        ctrl.rate = bytesPerSecond;
    }

    /** Puts a network in the camera's range (security NONE, WEP, PSK or EAP; signal in dBm). */
    public synchronized void addNetwork(String ssid, String security, int signal, String password) {
        inRange.put(ssid, new String[] {security, String.valueOf(signal), password});
    }

    // ---- observers for tests ----

    /** Every text message the camera was sent on either channel, in order. */
    public List<String> received() {
        return new ArrayList<>(received);
    }

    /**
     * A setting as last sent: apPassword, idletime, language, date, time, timezone, resolution
     * ("1920x960"), audio, scaninterval, latitude, longitude, vbps, timelapse, timelimit, phonerecording.
     */
    public String setting(String key) {
        return settings.get(key);
    }

    public boolean isPreviewing() {
        return !previews.isEmpty();
    }

    public synchronized boolean isRecording() {
        return recStart >= 0;
    }

    /** 0 ready, 1 streaming, 2 stopped, 3 failed. */
    public synchronized int liveStatus() {
        return liveStatus;
    }

    public synchronized boolean stationEnabled() {
        return stationEnabled;
    }

    /** The network the camera's station is on, "" when none. */
    public synchronized String currentWifi() {
        return station;
    }

    public synchronized List<String> savedNetworks() {
        return new ArrayList<>(saved.keySet());
    }

    /** The last firmware image received whole, or null. */
    public synchronized byte[] firmware() {
        return firmware;
    }

    // ---- discovery ----

    private void discover(DatagramSocket discovery) {
        byte[] buf = new byte[1024];
        while (!discovery.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                discovery.receive(p);
                JSONObject probe = new JSONObject(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
                if (!TOKEN.equals(probe.optString("token")) || probe.has("deviceid")) {
                    continue;
                }
                byte[] reply;
                synchronized (this) {
                    reply = new JSONObject().put("token", TOKEN).put("deviceid", deviceId)
                            .put("version", String.valueOf(version)).put("name", "VPAI_" + deviceId.substring(Math.max(0, deviceId.length() - 4)))
                            .put("module", module).put("mediaport", mediaPort).put("ctrlport", ctrlPort)
                            .toString().getBytes(StandardCharsets.UTF_8);
                }
                log("discovery probe from " + p.getSocketAddress());
                // to the probing socket, and to the app's listener on the discovery port
                discovery.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                if (p.getPort() != DISCOVERY_PORT && !p.getAddress().equals(address)) {
                    discovery.send(new DatagramPacket(reply, reply.length, p.getAddress(), DISCOVERY_PORT));
                }
            } catch (Exception e) {
                if (!discovery.isClosed()) {
                    log("discovery: " + e);
                }
            }
        }
    }

    // ---- control channel ----

    private final class CtrlChannel implements Port.Handler {
        @Override
        public void onOpen(WebSocket conn) {
            log("ctrl connected from " + conn.getRemoteSocketAddress());
        }

        @Override
        public void onText(WebSocket conn, String text) throws Exception {
            received.add(text);
            log("ctrl <- " + text);
            JSONObject q = new JSONObject(text);
            String action = q.optString("action", null);
            if (action == null) {
                return;
            }
            JSONObject r = new JSONObject().put("action", action);
            if (q.has("cookie")) {
                r.put("cookie", q.get("cookie"));
            }
            int ret;
            synchronized (CameraStandIn.this) {
                ret = ctrlAction(conn, action, q, r);
            }
            send(conn, r.put("ret", ret));
            if ("restartdevice".equals(action) && ret == 0) {
                timer.schedule(CameraStandIn.this::reboot, 300, TimeUnit.MILLISECONDS);
            }
        }

        @Override
        public void onBinary(WebSocket conn, ByteBuffer data) throws Exception {
            firmwareFrame(conn, data);
        }

        @Override
        public void onClose(WebSocket conn) {
            log("ctrl closed");
        }

        @Override
        public File file(String path) {
            return CameraStandIn.this.file(path);
        }
    }

    private int ctrlAction(WebSocket conn, String action, JSONObject q, JSONObject r) throws Exception {
        switch (action) {
            case "synctime":
                for (String k : new String[] {"date", "time", "timezone"}) {
                    settings.put(k, q.optString(k));
                }
                try {
                    clockOffset = new SimpleDateFormat("yyyy/M/d H:m:s", Locale.US)
                            .parse(q.optString("date") + " " + q.optString("time")).getTime() - System.currentTimeMillis();
                } catch (java.text.ParseException e) {
                    return 4;
                }
                return 0;
            case "getdeviceinfo":
                r.put("version", version).put("product", "VPai360").put("manufactory", manufactory)
                        .put("module", module).put("sdsize", sdSize).put("sdused", sdSize > 0 ? used(folder) : 0)
                        .put("remainbattery", battery).put("devicestatus", recStart >= 0 ? 1 : liveStatus == 1 ? 2 : 0)
                        .put("externalpower", externalPower ? 1 : 0).put("deviceid", deviceId)
                        .put("mac", "02:00:00:36:30:01").put("stationenabled", stationEnabled ? 1 : 0)
                        .put("idletime", Integer.parseInt(settings.get("idletime")));
                return 0;
            case "setlanguage":
                settings.put("language", q.optString("language"));
                return 0;
            case "setconfig":
                String idle = q.optString("idletime");
                if (!idle.matches("\\d{1,4}")) {
                    return 4;
                }
                settings.put("idletime", idle);
                return 0;
            case "setwifiapinfo":
                String pw = q.optString("password");
                if (pw.length() < 8 || pw.length() > 63) {
                    return 4;
                }
                settings.put("apPassword", pw);
                return 0;
            case "filelist":
                if (sdSize <= 0) {
                    return 1;
                }
                r.put("list", fileList());
                return 0;
            case "deletefiles":
                return delete(q.optJSONArray("list"));
            case "getwifilist":
                if (!stationEnabled) {
                    return 2;
                }
                JSONArray list = new JSONArray();
                List<String> ids = new ArrayList<>(saved.keySet());
                for (Map.Entry<String, String[]> e : inRange.entrySet()) {
                    list.put(new JSONObject().put("ssid", e.getKey()).put("security", e.getValue()[0])
                            .put("signal", Integer.parseInt(e.getValue()[1])).put("id", ids.indexOf(e.getKey())));
                }
                r.put("curwifi", station).put("list", list);
                return 0;
            case "setwifiscaninterval":
                settings.put("scaninterval", q.optString("interval"));
                return 0;
            case "setwifistationinfo":
                return join(q.optString("ssid"), q.optString("password"));
            case "forgetnetwork":
                String ssid = q.optString("ssid");
                if (saved.remove(ssid) == null) {
                    return 4;
                }
                if (station.equals(ssid)) {
                    station = "";
                }
                return 0;
            case "enableinternet":
                stationEnabled = q.optInt("status") == 1;
                station = "";
                if (stationEnabled) {
                    for (String s : saved.keySet()) {
                        if (inRange.containsKey(s)) {
                            station = s;
                        }
                    }
                }
                return 0;
            case "updatedevice":
                long size;
                try {
                    size = Long.parseLong(q.optString("filesize"));
                } catch (NumberFormatException e) {
                    return 4;
                }
                if (size <= 0) {
                    return 4;
                }
                upgrade = new Upgrade(conn, size);
                return 0;
            case "restartdevice":
                return 0;
            case "startRec":
            case "stopRec":
                settings.put("phonerecording", "startRec".equals(action) ? "1" : "0");
                return 0;
            default:
                return 4;
        }
    }

    private int join(String ssid, String password) {
        String[] net = inRange.get(ssid);
        if (!stationEnabled || net == null) {
            return 5;
        }
        if (password.isEmpty() && saved.containsKey(ssid)) {
            password = saved.get(ssid);
        }
        if (!"NONE".equals(net[0]) && !net[2].equals(password)) {
            return 5;
        }
        saved.remove(ssid);
        saved.put(ssid, password);
        station = ssid;
        return 0;
    }

    // ---- files ----

    private static long used(File dir) {
        long n = 0;
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            n += f.isDirectory() ? used(f) : f.length();
        }
        return n;
    }

    private static String base(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    private File thumb(File media) {
        File t = new File(folder, ".thumb/" + base(media.getName()) + ".jpg");
        if (!t.exists()) {
            try {
                Media.thumbnail(media, t);
            } catch (IOException e) {
                log("thumbnail of " + media + ": " + e);
            }
        }
        return t;
    }

    /**
     * The camera's photos and videos, newest first, each {filename, url, thumbnail, filesize, time
     * (Unix seconds)} as FileScanner.readJSONArray reads them.
     */
    private JSONArray fileList() throws Exception {
        File[] files = folder.listFiles(f -> f.isFile() && !f.getName().startsWith(".")
                && (f.getName().endsWith(".jpg") || f.getName().endsWith(".mp4")));
        files = files == null ? new File[0] : files;
        Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        JSONArray list = new JSONArray();
        for (File f : files) {
            thumb(f);
            list.put(new JSONObject().put("filename", f.getName()).put("url", url(f.getName()))
                    .put("thumbnail", url(".thumb/" + base(f.getName()) + ".jpg")).put("filesize", f.length())
                    .put("time", f.lastModified() / 1000));
        }
        return list;
    }

    private int delete(JSONArray list) throws Exception {
        if (list == null || list.length() == 0) {
            return 4;
        }
        if (deleteFails) {
            return 1;
        }
        int ret = 0;
        for (int i = 0; i < list.length(); i++) {
            String name = list.getJSONObject(i).optString("filename");
            name = name.substring(name.lastIndexOf('/') + 1);
            File f = new File(folder, name);
            if (name.isEmpty() || name.startsWith(".") || !f.isFile() || !f.delete()) {
                ret = 1;
            } else {
                new File(folder, ".thumb/" + base(name) + ".jpg").delete();
            }
        }
        return ret;
    }

    /** The file for an HTTP path inside the folder; a missing thumbnail is made on demand. */
    private File file(String path) {
        try {
            String root = folder.getCanonicalPath() + File.separator;
            File f = new File(folder, path).getCanonicalFile();
            if (!f.getPath().startsWith(root)) {
                return null;
            }
            if (!f.isFile() && path.startsWith("/.thumb/")) {
                String b = base(f.getName());
                for (String ext : new String[] {".jpg", ".mp4"}) {
                    if (new File(folder, b + ext).isFile()) {
                        thumb(new File(folder, b + ext));
                    }
                }
            }
            return f.isFile() ? f : null;
        } catch (IOException e) {
            return null;
        }
    }

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    /** A new name from the camera's clock: P2024_03_05_09_07_04.jpg, then -1, -2... if taken. */
    private File newFile(String prefix, String ext) {
        String stamp = prefix + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(new Date(now()));
        File f = new File(folder, stamp + ext);
        // a name is given once, even after its file was fetched and deleted
        for (int i = 1; f.exists() || !named.add(f.getName()); i++) {
            f = new File(folder, stamp + "-" + i + ext);
        }
        return f;
    }

    // ---- media channel ----

    private final class MediaChannel implements Port.Handler {
        @Override
        public void onOpen(WebSocket conn) {
            mediaConns.add(conn);
            log("media connected");
        }

        @Override
        public void onText(WebSocket conn, String text) throws Exception {
            received.add(text);
            log("media <- " + text);
            JSONObject q = new JSONObject(text);
            String cmd = q.optString("cmd", null);
            if (cmd != null) {
                synchronized (CameraStandIn.this) {
                    mediaCmd(conn, cmd, q);
                }
            }
        }

        @Override
        public void onBinary(WebSocket conn, ByteBuffer data) {
        }

        @Override
        public void onClose(WebSocket conn) {
            mediaConns.remove(conn);
            ScheduledFuture<?> f = previews.remove(conn);
            if (f != null) {
                f.cancel(false);
            }
        }

        @Override
        public File file(String path) {
            return null;
        }
    }

    private JSONObject reply(JSONObject q, String cmd, int ret) throws Exception {
        JSONObject r = new JSONObject().put("cmd", cmd).put("ret", ret);
        if (q != null && q.has("cookie")) {
            r.put("cookie", q.get("cookie"));
        }
        return r;
    }

    private void mediaCmd(WebSocket conn, String cmd, JSONObject q) throws Exception {
        switch (cmd) {
            case "setResolution":
                width = q.optInt("width", width) & ~1;
                height = q.optInt("height", height) & ~1;
                settings.put("resolution", width + "x" + height);
                send(conn, reply(q, cmd, 0));
                break;
            case "audio":
                audio = q.optInt("audio") == 1;
                settings.put("audio", audio ? "1" : "0");
                send(conn, reply(q, cmd, 0));
                break;
            case "startPrv":
                stopPreview(conn);
                send(conn, reply(q, cmd, 0));
                previews.put(conn, timer.scheduleAtFixedRate(new Preview(conn), 50, FRAME_MS, TimeUnit.MILLISECONDS));
                break;
            case "stopPrv":
                stopPreview(conn);
                send(conn, reply(q, cmd, 0));
                break;
            case "takePic":
                takePicture(conn, q);
                break;
            case "toggleRec":
                settings.put("timelimit", q.optString("timelimit"));
                settings.put("timelapse", q.optString("timelapse"));
                if (recStart >= 0) {
                    stopRecording(conn);
                } else {
                    startRecording(conn, q.optInt("timelimit"));
                }
                break;
            case "startRec":
                startRecording(conn, 0);
                break;
            case "stopRec":
                stopRecording(conn);
                break;
            case "startLivestream":
                startLive(conn, q);
                break;
            case "stopLivestream":
                boolean live = liveStatus == 0 || liveStatus == 1;
                send(conn, reply(q, cmd, live && liveId != null ? 0 : -3));
                if (live && liveId != null) {
                    liveStatus = 2;
                    pushLive();
                }
                break;
            case "getLivestreamStatus":
                send(conn, reply(q, cmd, 0).put("status", liveStatus).put("streamid", liveId)
                        .put("title", liveTitle).put("publishtime", liveTime));
                break;
            case "setLocation":
                settings.put("latitude", q.optString("latitude"));
                settings.put("longitude", q.optString("longitude"));
                send(conn, reply(q, cmd, 0));
                break;
            case "setVideoConfig":
                settings.put("vbps", q.optString("vbps"));
                send(conn, reply(q, cmd, 0));
                break;
            case "videoInfo":
                send(conn, reply(q, cmd, 0).put("width", width).put("height", height).put("fps", 1000 / FRAME_MS));
                break;
            case "seek":
                send(conn, reply(q, cmd, 0));
                break;
            default:
                send(conn, reply(q, cmd, -100));
        }
    }

    private void stopPreview(WebSocket conn) {
        ScheduledFuture<?> f = previews.remove(conn);
        if (f != null) {
            f.cancel(false);
        }
    }

    private void takePicture(WebSocket conn, JSONObject q) throws Exception {
        if (sdSize > 0 && used(folder) + 4_000_000 > sdSize) {
            send(conn, reply(q, "takePic", -1));
            return;
        }
        // the shutter: takingPic at once, takePic with the file once it is written
        send(conn, new JSONObject().put("cmd", "takingPic").put("ret", 0));
        File f = newFile("P", ".jpg");
        Media.photo(f, width, height, ++photos, version <= 1684);
        f.setLastModified(now());
        thumb(f);
        // flag 1: no SD card, the photo waits in the camera's memory for the app to fetch and delete
        send(conn, reply(q, "takePic", 0).put("filename", url(f.getName())).put("flag", sdSize > 0 ? 0 : 1));
    }

    private void startRecording(WebSocket conn, int timelimit) throws Exception {
        int ret = 0;
        if (recStart >= 0) {
            ret = -1;
        } else if (sdSize <= 0) {
            ret = -3;
        } else if (!externalPower && battery < 10) {
            ret = -40;
        } else if (used(folder) + 10_000_000 > sdSize) {
            ret = -4;
        } else {
            recStart = System.currentTimeMillis();
            if (timelimit > 0) {
                recLimit = timer.schedule(() -> {
                    synchronized (CameraStandIn.this) {
                        try {
                            stopRecording(null);
                        } catch (Exception e) {
                            log("record limit: " + e);
                        }
                    }
                }, timelimit, TimeUnit.SECONDS);
            }
        }
        send(conn, new JSONObject().put("cmd", "startRec").put("ret", ret).put("recordtime", 0)
                .put("detail", width + "x" + height));
        if (ret == 0) {
            // while recording, startRec is pushed again each second with the time recorded so far
            recTicker = timer.scheduleAtFixedRate(this::recordTick, 1, 1, TimeUnit.SECONDS);
        }
    }

    private synchronized void recordTick() {
        if (recStart < 0) {
            return;
        }
        try {
            JSONObject push = new JSONObject().put("cmd", "startRec").put("ret", 0)
                    .put("recordtime", (System.currentTimeMillis() - recStart) / 1000).put("detail", width + "x" + height);
            for (WebSocket c : mediaConns) {
                send(c, push);
            }
        } catch (Exception e) {
            log("record time: " + e);
        }
    }

    /** Stops recording and pushes stopRec (to every media connection when conn is null). */
    private void stopRecording(WebSocket conn) throws Exception {
        JSONObject push = new JSONObject().put("cmd", "stopRec");
        long ms = System.currentTimeMillis() - recStart;
        if (recStart < 0) {
            push.put("ret", -2);
        } else if (ms < 1000) {
            push.put("ret", -5);
        } else {
            File f = newFile("V", ".mp4");
            Media.mp4(f, width, height, (int) Math.min(ms / FRAME_MS, 1200));
            f.setLastModified(now());
            // the app loads this URL as the new video's thumbnail
            push.put("ret", 0).put("filename", url(".thumb/" + thumb(f).getName()));
        }
        recStart = -1;
        if (recLimit != null) {
            recLimit.cancel(false);
            recLimit = null;
        }
        if (recTicker != null) {
            recTicker.cancel(false);
            recTicker = null;
        }
        for (WebSocket c : conn != null ? Arrays.asList(conn) : mediaConns) {
            send(c, push);
        }
    }

    private void startLive(WebSocket conn, JSONObject q) throws Exception {
        if (liveStatus == 1) {
            send(conn, reply(q, "startLivestream", -2));
            return;
        }
        String url = q.optString("streamurl");
        liveId = q.optString("streamid", null);
        liveTitle = q.optString("title");
        liveTime = q.optLong("time");
        width = q.optInt("width", width) & ~1;
        height = q.optInt("height", height) & ~1;
        liveStatus = 0;
        send(conn, reply(q, "startLivestream", 0));
        // the camera pushes to the URL's server; it reports failure for a URL it can't use
        boolean usable = url.matches("rtmps?://[^/\\s]+/\\S*");
        String id = liveId;
        timer.schedule(() -> {
            synchronized (CameraStandIn.this) {
                if (liveStatus == 0 && id == liveId) {
                    liveStatus = usable ? 1 : 3;
                    pushLive();
                }
            }
        }, 500, TimeUnit.MILLISECONDS);
    }

    private void pushLive() {
        try {
            JSONObject push = new JSONObject().put("cmd", "livestreamstatus").put("streamid", liveId).put("status", liveStatus);
            for (WebSocket c : mediaConns) {
                send(c, push);
            }
        } catch (Exception e) {
            log("live status: " + e);
        }
    }

    /** Sends the preview to one media connection: a frame each 100 ms, an IDR each second. */
    private final class Preview implements Runnable {
        final WebSocket conn;
        final long start = System.currentTimeMillis();
        final byte[] aac = Media.silentAac();
        int n;
        String size = "";

        Preview(WebSocket conn) {
            this.conn = conn;
        }

        @Override
        public void run() {
            String now;
            boolean withAudio;
            synchronized (CameraStandIn.this) {
                now = width + "x" + height;
                withAudio = audio;
            }
            if (!now.equals(size)) {
                size = now;
                n = 0;
            }
            int w = Integer.parseInt(now.substring(0, now.indexOf('x'))), h = Integer.parseInt(now.substring(now.indexOf('x') + 1));
            byte[][] gop = gops.computeIfAbsent(now, k -> {
                byte[][][] g = Media.gop(w, h);
                byte[][] frames = new byte[g.length][];
                for (int i = 0; i < g.length; i++) {
                    frames[i] = Media.annexB(g[i]);
                }
                return frames;
            });
            int t = (int) (System.currentTimeMillis() - start);
            send(conn, frame(t, 0, gop[n++ % gop.length]));
            if (withAudio) {
                send(conn, frame(t, 1, aac));
            }
        }
    }

    /** A media frame: a JSON header, one separator byte, then the payload. */
    static byte[] frame(int time, int audio, byte[] payload) {
        byte[] head = ("{\"time\":" + time + ",\"audio\":" + audio + "}").getBytes(StandardCharsets.US_ASCII);
        byte[] f = Arrays.copyOf(head, head.length + 1 + payload.length);
        System.arraycopy(payload, 0, f, head.length + 1, payload.length);
        return f;
    }

    // ---- firmware upload ----

    private final class Upgrade {
        final WebSocket conn;
        final long size, started = System.currentTimeMillis();
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        int next = 1, percent = -1;
        boolean little;

        Upgrade(WebSocket conn, long size) {
            this.conn = conn;
            this.size = size;
        }

        int int32(byte[] b, int off) {
            int v = 0;
            for (int i = 0; i < 4; i++) {
                v |= (b[off + i] & 0xff) << (little ? 8 * i : 24 - 8 * i);
            }
            return v;
        }

        void report(String finished) {
            try {
                send(conn, new JSONObject().put("action", "updatedevice_response").put("finished", finished)
                        .put("time", String.valueOf(System.currentTimeMillis() - started)));
            } catch (Exception e) {
                log("upgrade report: " + e);
            }
        }
    }

    /**
     * One firmware frame: bytes 0-3 the tag 0xAA01, 4-7 the chunk number from 1, 8-11 the chunk
     * length, 12-15 unused, then the chunk; the frame is at most the camera's buffer (60 KiB up to
     * version 1766, 400 KiB after) plus the header. The integers' byte order is taken from the tag.
     */
    private synchronized void firmwareFrame(WebSocket conn, ByteBuffer buf) {
        Upgrade u = upgrade;
        if (u == null || u.conn != conn) {
            log("firmware frame without updatedevice");
            return;
        }
        byte[] f = new byte[buf.remaining()];
        buf.get(f);
        if (u.next == 1 && f.length >= 4) {
            u.little = f[0] == 0x01 && (f[1] & 0xff) == 0xAA;
        }
        int max = version <= 1766 ? 60 * 1024 : 400 * 1024;
        int len = f.length >= 16 ? u.int32(f, 8) : -1;
        String err = null;
        if (f.length < 16 || f.length > max + 16) {
            err = "frame of " + f.length + " bytes";
        } else if (u.int32(f, 0) != 0xAA01) {
            err = "bad tag";
        } else if (u.int32(f, 4) != u.next) {
            err = "chunk " + u.int32(f, 4) + " where " + u.next + " was due";
        } else if (len <= 0 || len > f.length - 16 || u.data.size() + len > u.size) {
            err = "chunk length " + len;
        }
        if (err != null) {
            log("firmware refused: " + err);
            upgrade = null;
            u.report("-1");
            return;
        }
        u.data.write(f, 16, len);
        u.next++;
        if (u.data.size() == u.size) {
            upgrade = null;
            firmware = u.data.toByteArray();
            u.report("100");
            Socket s = ctrl.socket(conn);
            InetAddress phone = s != null ? s.getInetAddress() : null;
            boolean little = u.little;
            timer.schedule(() -> thread("camera-flash", () -> flash(phone, little)), 1000, TimeUnit.MILLISECONDS);
        } else {
            int p = (int) (u.data.size() * 100 / u.size);
            if (p != u.percent) {
                u.percent = p;
                u.report(String.valueOf(p));
            }
        }
    }

    /** Writes the firmware, telling the phone's port 8722 how far it got, then reboots. */
    private void flash(InetAddress phone, boolean little) {
        if (phone != null) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(phone, PHONE_UPGRADE_PORT), 3000);
                OutputStream out = s.getOutputStream();
                out.write(progress(1, 0, little));
                for (int p = 10; p <= 100; p += 10) {
                    sleep(100);
                    out.write(progress(2, p, little));
                }
                out.write(progress(3, 100, little));
                out.flush();
                sleep(200);
            } catch (IOException e) {
                log("no upgrade listener on the phone: " + e);
            }
        }
        reboot();
    }

    /** A 20-byte relay packet of type 80: header AC BD 83 03 00, type, length 8, value 0; step, percent. */
    static byte[] progress(int step, int percent, boolean little) {
        byte[] p = {(byte) 0xAC, (byte) 0xBD, (byte) 0x83, 3, 0, 80, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        for (int i = 0; i < 4; i++) {
            int shift = little ? 8 * i : 24 - 8 * i;
            p[12 + i] = (byte) (step >> shift);
            p[16 + i] = (byte) (percent >> shift);
        }
        return p;
    }

    /** Restarts: recording, preview and live stream end, every connection drops; the ports stay up. */
    private void reboot() {
        synchronized (this) {
            for (ScheduledFuture<?> f : previews.values()) {
                f.cancel(false);
            }
            previews.clear();
            recStart = -1;
            if (recTicker != null) {
                recTicker.cancel(false);
            }
            liveStatus = 0;
            liveId = null;
            upgrade = null;
        }
        log("rebooting");
        ctrl.dropAll();
        media.dropAll();
    }

    // ---- helpers ----

    private static void send(WebSocket conn, Object message) {
        try {
            if (conn == null || !conn.isOpen()) {
                return;
            }
            if (message instanceof byte[]) {
                conn.send((byte[]) message);
            } else {
                log("-> " + message);
                conn.send(message.toString());
            }
        } catch (RuntimeException e) {
            log("send: " + e);
        }
    }

    static Thread thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    /** Waits for a thread blocked on a socket just closed, so the socket's port is free again. */
    static void join(Thread t) {
        try {
            if (t != null) {
                t.join(2000);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static void log(String s) {
        if (LOG) {
            System.out.println("[camera] " + s);
        }
    }

    /** Runs the camera: {@code CameraStandIn [bindAddress (127.0.0.2)] [folder (target/standin/camera)]}. */
    public static void main(String[] args) throws Exception {
        CameraStandIn cam = new CameraStandIn(InetAddress.getByName(args.length > 0 ? args[0] : "127.0.0.2"),
                new File(args.length > 1 ? args[1] : "target/standin/camera"));
        cam.start();
        System.out.println("camera stand-in: discovery udp " + DISCOVERY_PORT + ", ctrl ws/http " + cam.url("")
                + " media ws://" + cam.address.getHostAddress() + ":" + cam.mediaPort() + "/Vpaimedia");
        Thread.currentThread().join();
    }
}
