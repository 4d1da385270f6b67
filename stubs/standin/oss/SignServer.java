// Stand-in for the app's OSS sign servers (…/api/sign and …/upgrade/sign): a small working replacement
// on HTTPS. GET <path ending in /sign>?content=<string to sign> answers {"ret":"0","signature":
// "OSS <AccessKeyId>:<base64 HMAC-SHA1>"} computed from the content with the object store stand-in's
// key; a request without content answers {"ret":"1"}.
package standin.oss;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import standin.Tls;

public final class SignServer {

    public static final int PORT = 18604;

    private final HttpsServer server;

    private SignServer(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(Tls.serverContext()));
        server.createContext("/", this::handle);
    }

    public static SignServer start(int port) throws Exception {
        SignServer s = new SignServer(port);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("OSS sign server stand-in on https://127.0.0.1:" + port + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String content = null;
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    if (pair.startsWith("content=")) {
                        content = URLDecoder.decode(pair.substring(8), "UTF-8");
                    }
                }
            }
            boolean found = "GET".equals(ex.getRequestMethod()) && ex.getRequestURI().getPath().endsWith("/sign");
            String json;
            if (!found) {
                ex.sendResponseHeaders(404, -1);
                return;
            } else if (content == null || content.isEmpty()) {
                json = new JSONObject().put("ret", "1").toString();
            } else {
                json = new JSONObject().put("ret", "0").put("signature", ObjectStore.sign(content)).toString();
            }
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        } catch (Exception e) {
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }
}
