// Stand-in for the vendor's update server: the camera firmware check (devicecheck), the app check
// (appcheck), the phone OTG check (phonecheck), downloads of the files it offers, and the device
// registration (devicereg), which it always refuses.
package standin.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;

import static standin.Http.query;
import static standin.Http.send;

import standin.Tls;

/**
 * The update server over HTTPS on 127.0.0.1, answering from a folder of files:
 * <ul>
 * <li>{@code GET /upgrade/devicecheck?module=&version=…}: the zip {@code <module>-<version>-<new>.zip}
 * with the highest new version above the asked one gives {@code {"ret":"0","url":…,"changelog":…}};
 * none gives {@code {"ret":"1","url":"","changelog":""}}.</li>
 * <li>{@code GET /upgrade/appcheck?version=<versionCode>…}: the APK with the highest versionCode (read
 * from its manifest) gives {@code {"ret":0,"latestversion":<versionName>,"latestversioncode":<code>,
 * "url":…,"changelog":…}} when it is above the asked one; otherwise latestversioncode is the asked
 * code and latestversion, url and changelog are empty.</li>
 * <li>{@code GET /upgrade/phonecheck?model=&language=}: the model's row of
 * {@code phones.txt} in the folder (lines {@code <model>=ok|na|set[,flag[,hint]]}) gives
 * {@code {"ret":0,"f":"phonecheck","supportvpai":…,"flag":…,"sethint":…}}; an unknown model
 * answers supportvpai "unknown".</li>
 * <li>{@code GET /files/<name>}: the file itself.</li>
 * <li>{@code POST /api/} with the body {@code devicereg{…}}: no key is valid, so the answer is always
 * {@code {"f":"devicereg","ret":500,"err":"invalid key","servmsg":…}}.</li>
 * </ul>
 * A changelog is the text of {@code <file name without extension>.txt} beside the file, if any.
 */
public final class UpdateServer {

    public static final int PORT = 18602;

    private static final Pattern FIRMWARE = Pattern.compile("(.+)-(\\d+)-(\\d+)\\.zip");
    private static final int ATTR_VERSION_CODE = 0x0101021b, ATTR_VERSION_NAME = 0x0101021c;

    private final HttpsServer server;
    private final File folder;

    private UpdateServer(int port, File folder) throws Exception {
        this.folder = folder;
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(Tls.serverContext()));
        server.createContext("/", this::handle);
    }

    public static UpdateServer start(int port, File folder) throws Exception {
        UpdateServer s = new UpdateServer(port, folder);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    /** Runs the server: {@code UpdateServer [folder (target/standin/update)] [port (18602)]}. */
    public static void main(String[] args) throws Exception {
        File folder = new File(args.length > 0 ? args[0] : "target/standin/update");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : PORT;
        folder.mkdirs();
        start(port, folder);
        System.out.println("update server stand-in on https://127.0.0.1:" + port + "/ serving " + folder);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String base = "https://" + ex.getRequestHeaders().getFirst("Host") + "/files/";
            if ("POST".equals(ex.getRequestMethod()) && path.equals("/api/")) {
                send(ex, 200, register(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else if (path.equals("/upgrade/devicecheck")) {
                send(ex, 200, deviceCheck(q.get("module"), number(q.get("version")), base));
            } else if (path.equals("/upgrade/appcheck")) {
                send(ex, 200, appCheck(number(q.get("version")), base));
            } else if (path.equals("/upgrade/phonecheck")) {
                send(ex, 200, phoneCheck(q.get("model")));
            } else if (path.startsWith("/files/") && file(path.substring(7)) != null) {
                File f = file(path.substring(7));
                ex.sendResponseHeaders(200, f.length());
                try (OutputStream out = ex.getResponseBody(); InputStream in = new FileInputStream(f)) {
                    in.transferTo(out);
                }
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        } catch (Exception e) {
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private String deviceCheck(String module, long version, String base) throws Exception {
        File best = null;
        long bestVersion = version;
        for (File f : files()) {
            Matcher m = FIRMWARE.matcher(f.getName());
            if (m.matches() && m.group(1).equals(module) && Long.parseLong(m.group(2)) == version
                    && Long.parseLong(m.group(3)) > bestVersion) {
                best = f;
                bestVersion = Long.parseLong(m.group(3));
            }
        }
        if (best == null) {
            return new JSONObject().put("ret", "1").put("url", "").put("changelog", "").toString();
        }
        return new JSONObject().put("ret", "0").put("url", base + encode(best.getName()))
                .put("changelog", changelog(best)).toString();
    }

    private String appCheck(long version, String base) throws Exception {
        File best = null;
        int bestCode = 0;
        String bestName = "";
        for (File f : files()) {
            if (f.getName().endsWith(".apk")) {
                Object[] v = apkVersion(f);
                if (v != null && (Integer) v[0] > bestCode) {
                    best = f;
                    bestCode = (Integer) v[0];
                    bestName = (String) v[1];
                }
            }
        }
        JSONObject r = new JSONObject().put("ret", 0);
        if (best == null || bestCode <= version) {
            return r.put("latestversion", "").put("latestversioncode", version).put("url", "").put("changelog", "").toString();
        }
        return r.put("latestversion", bestName).put("latestversioncode", bestCode)
                .put("url", base + encode(best.getName())).put("changelog", changelog(best)).toString();
    }

    private synchronized String phoneCheck(String model) throws Exception {
        String row = null;
        File table = new File(folder, "phones.txt");
        if (model != null && table.isFile()) {
            for (String line : Files.readAllLines(table.toPath(), StandardCharsets.UTF_8)) {
                if (line.startsWith(model + "=")) {
                    row = line.substring(model.length() + 1);
                }
            }
        }
        String[] cols = (row == null ? "unknown" : row).split(",", 3);
        return new JSONObject().put("ret", 0).put("f", "phonecheck").put("supportvpai", cols[0].trim())
                .put("flag", cols.length > 1 ? Integer.parseInt(cols[1].trim()) : 0)
                .put("sethint", cols.length > 2 ? cols[2].trim() : "").toString();
    }

    /** The registration-key check: no key is made for it, so every request is refused. */
    private static String register(String body) throws Exception {
        int brace = body.indexOf('{');
        String f = brace < 0 ? body.trim() : body.substring(0, brace).trim();
        if (!f.equals("devicereg")) {
            return new JSONObject().put("f", f).put("ret", -1).put("servmsg", "unknown request").toString();
        }
        return new JSONObject().put("f", "devicereg").put("ret", 500).put("err", "invalid key")
                .put("servmsg", "The registration key is not valid.").toString();
    }

    /** [versionCode, versionName] from the APK's binary AndroidManifest.xml, or null. */
    static Object[] apkVersion(File apk) {
        try (ZipFile zip = new ZipFile(apk)) {
            ZipEntry e = zip.getEntry("AndroidManifest.xml");
            if (e == null) {
                return null;
            }
            ByteBuffer b = ByteBuffer.wrap(zip.getInputStream(e).readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
            String[] strings = new String[0];
            int[] ids = new int[0];
            for (int at = b.getShort(2) & 0xffff; at + 8 <= b.limit(); at += b.getInt(at + 4)) {
                int type = b.getShort(at) & 0xffff, head = b.getShort(at + 2) & 0xffff;
                if (type == 0x0001) { // string pool
                    strings = new String[b.getInt(at + 8)];
                    boolean utf8 = (b.getInt(at + 16) & 0x100) != 0;
                    for (int i = 0; i < strings.length; i++) {
                        strings[i] = poolString(b, at + b.getInt(at + 20) + b.getInt(at + head + 4 * i), utf8);
                    }
                } else if (type == 0x0180) { // resource ids of the attribute names
                    ids = new int[(b.getInt(at + 4) - head) / 4];
                    for (int i = 0; i < ids.length; i++) {
                        ids[i] = b.getInt(at + head + 4 * i);
                    }
                } else if (type == 0x0102) { // the first start tag: <manifest>
                    Integer code = null;
                    String name = "";
                    int attrs = at + head + (b.getShort(at + 24) & 0xffff), size = b.getShort(at + 26) & 0xffff;
                    for (int i = 0; i < (b.getShort(at + 28) & 0xffff); i++) {
                        int a = attrs + i * size, n = b.getInt(a + 4), raw = b.getInt(a + 8), data = b.getInt(a + 16);
                        int id = n >= 0 && n < ids.length ? ids[n] : 0;
                        if (id == ATTR_VERSION_CODE) {
                            code = raw >= 0 ? Integer.valueOf(strings[raw].trim()) : data;
                        } else if (id == ATTR_VERSION_NAME) {
                            name = raw >= 0 ? strings[raw] : String.valueOf(data);
                        }
                    }
                    return code == null ? null : new Object[] {code, name};
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    private static String poolString(ByteBuffer b, int at, boolean utf8) {
        if (utf8) {
            at += (b.get(at) & 0x80) != 0 ? 2 : 1; // length in characters
            int len = b.get(at) & 0xff;
            if ((len & 0x80) != 0) {
                len = (len & 0x7f) << 8 | (b.get(++at) & 0xff);
            }
            return new String(b.array(), at + 1, len, StandardCharsets.UTF_8);
        }
        int len = b.getShort(at) & 0xffff;
        if ((len & 0x8000) != 0) {
            len = (len & 0x7fff) << 16 | (b.getShort(at += 2) & 0xffff);
        }
        return new String(b.array(), at + 2, len * 2, StandardCharsets.UTF_16LE);
    }

    private File[] files() {
        File[] files = folder.listFiles(File::isFile);
        return files == null ? new File[0] : files;
    }

    private File file(String name) {
        File f = new File(folder, URLDecoder.decode(name, StandardCharsets.UTF_8));
        return !name.contains("/") && !name.startsWith(".") && f.isFile() ? f : null;
    }

    private static String changelog(File f) throws IOException {
        File log = new File(f.getParentFile(), f.getName().substring(0, f.getName().lastIndexOf('.')) + ".txt");
        return log.isFile() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).trim() : "";
    }

    private static long number(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String encode(String name) {
        return URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
