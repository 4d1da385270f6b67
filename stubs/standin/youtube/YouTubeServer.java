// Stand-in for the YouTube Data API v3 server: the endpoints YouTubeManager calls, state kept in memory.
package standin.youtube;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.model.CdnSettings;
import com.google.api.services.youtube.model.IngestionInfo;
import com.google.api.services.youtube.model.LiveBroadcast;
import com.google.api.services.youtube.model.LiveBroadcastContentDetails;
import com.google.api.services.youtube.model.LiveBroadcastListResponse;
import com.google.api.services.youtube.model.LiveBroadcastSnippet;
import com.google.api.services.youtube.model.LiveBroadcastStatus;
import com.google.api.services.youtube.model.LiveStream;
import com.google.api.services.youtube.model.LiveStreamListResponse;
import com.google.api.services.youtube.model.LiveStreamSnippet;
import com.google.api.services.youtube.model.LiveStreamStatus;
import com.google.api.services.youtube.model.PageInfo;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatus;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import static standin.Http.query;
import static standin.Http.send;

import standin.Tls;

/**
 * A small YouTube Data API over HTTPS on 127.0.0.1 (the client's root URL points here). Each
 * account (read from the sign-in stand-in's bearer token "standin-" + base64url(account name)) has
 * one channel with its broadcasts, streams and videos.
 * <ul>
 * <li>liveBroadcasts: insert (created), bind to a stream (ready; unbinding goes back to created),
 * list by id or by broadcastStatus (upcoming = created/ready/testing, active = live, completed,
 * all), delete, transition.</li>
 * <li>Transitions: testing from ready; live from ready or testing, only while the bound stream is
 * active; complete from testing or live. The stream has no real encoder behind it: it becomes
 * active when its broadcast is transitioned to testing (the encoder's test).</li>
 * <li>liveStreams: insert (ready, with an rtmp ingestion address on this server's host), list by
 * id or mine.</li>
 * <li>videos: insert by the resumable upload protocol (initiate with POST, send the bytes with PUT
 * and Content-Range; 308 until all bytes are in).</li>
 * </ul>
 * Errors are Google JSON errors: required (missing parameter or field), liveStreamingNotEnabled
 * (inserts on an account whose live streaming was switched off), liveBroadcastNotFound,
 * liveStreamNotFound, redundantTransition, invalidTransition, errorStreamInactive,
 * liveBroadcastBindingNotAllowed, authError.
 */
public final class YouTubeServer {

    public static final int PORT = 18605;

    private static final JsonFactory JSON = JacksonFactory.getDefaultInstance();
    private static final String TOKEN_PREFIX = "standin-";
    private static final String UPLOAD_PATH = "/upload/youtube/v3/videos";
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

    private final HttpsServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Channel> channels = new HashMap<>();
    private final Set<String> liveDisabled = new HashSet<>();
    private final Map<String, Upload> uploads = new HashMap<>();

    private static final class Channel {
        String account;
        String id;
        final Map<String, LiveBroadcast> broadcasts = new LinkedHashMap<>();
        final Map<String, LiveStream> streams = new LinkedHashMap<>();
        final Map<String, Video> videos = new LinkedHashMap<>();
    }

    private static final class Upload {
        Channel channel;
        Video video;
        String part;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    private static final class ApiError extends Exception {
        final int code;
        final String reason;

        ApiError(int code, String reason, String message) {
            super(message);
            this.code = code;
            this.reason = reason;
        }
    }

    private YouTubeServer(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(Tls.serverContext()));
        server.createContext("/", this::handle);
    }

    public static YouTubeServer start(int port) throws Exception {
        YouTubeServer s = new YouTubeServer(port);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    /** Live streaming is on for every account unless switched off here. */
    public synchronized void setLiveStreamingEnabled(String account, boolean enabled) {
        if (enabled) {
            liveDisabled.remove(account);
        } else {
            liveDisabled.add(account);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("YouTube Data API stand-in on https://127.0.0.1:" + port + "/");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            InputStream in = ex.getRequestBody();
            if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            byte[] body = in.readAllBytes();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            Object answer;
            synchronized (this) {
                answer = route(ex, q, body);
            }
            if (answer == null) {
                ex.sendResponseHeaders(204, -1);
            } else if (answer instanceof Integer) {
                ex.sendResponseHeaders((Integer) answer, -1);
            } else {
                send(ex, 200, JSON.toString(answer));
            }
        } catch (ApiError e) {
            send(ex, e.code, error(e));
        } catch (Exception e) {
            send(ex, 500, error(new ApiError(500, "backendError", String.valueOf(e))));
        } finally {
            ex.close();
        }
    }

    private Object route(HttpExchange ex, Map<String, String> q, byte[] body) throws Exception {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if (path.equals(UPLOAD_PATH) && method.equals("PUT") && q.containsKey("upload_id")) {
            return uploadBytes(ex, q, body);
        }
        Channel channel = channel(ex);
        switch (method + " " + path) {
            case "GET /youtube/v3/liveBroadcasts":
                return listBroadcasts(channel, q);
            case "POST /youtube/v3/liveBroadcasts":
                return insertBroadcast(channel, q, body);
            case "DELETE /youtube/v3/liveBroadcasts":
                broadcast(channel, required(q, "id"));
                channel.broadcasts.remove(q.get("id"));
                return null;
            case "POST /youtube/v3/liveBroadcasts/bind":
                return bind(channel, q);
            case "POST /youtube/v3/liveBroadcasts/transition":
                return transition(channel, q);
            case "GET /youtube/v3/liveStreams":
                return listStreams(channel, q);
            case "POST /youtube/v3/liveStreams":
                return insertStream(ex, channel, q, body);
            case "POST " + UPLOAD_PATH:
                return startUpload(ex, channel, q, body);
            default:
                throw new ApiError(404, "notFound", method + " " + path + " is not served here");
        }
    }

    // accounts

    private Channel channel(HttpExchange ex) throws ApiError {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null) {
            throw new ApiError(401, "required", "Login Required");
        }
        String account = null;
        // Any bearer token made of "standin-" and base64url text counts as that account, with no
        // check beyond decoding; the real API verifies an OAuth access token instead.
        if (auth.startsWith("Bearer " + TOKEN_PREFIX)) {
            try {
                account = new String(Base64.getUrlDecoder().decode(
                        auth.substring(("Bearer " + TOKEN_PREFIX).length())), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                account = null;
            }
        }
        if (account == null || account.isEmpty()) {
            throw new ApiError(401, "authError", "Invalid Credentials");
        }
        Channel channel = channels.get(account);
        // A channel is made for any new account on its first request, while the real API answers
        // only for accounts that already have a YouTube channel.
        if (channel == null) {
            channel = new Channel();
            channel.account = account;
            channel.id = "UC" + newId(22);
            channels.put(account, channel);
        }
        return channel;
    }

    private void checkLiveEnabled(Channel channel) throws ApiError {
        if (liveDisabled.contains(channel.account)) {
            throw new ApiError(403, "liveStreamingNotEnabled",
                    "The user is not enabled for live streaming.");
        }
    }

    // liveBroadcasts

    private LiveBroadcast insertBroadcast(Channel channel, Map<String, String> q, byte[] body) throws Exception {
        String part = required(q, "part");
        checkLiveEnabled(channel);
        LiveBroadcast b = parse(body, LiveBroadcast.class);
        LiveBroadcastSnippet snippet = b.getSnippet();
        requireField(snippet == null ? null : snippet.getTitle(), "snippet.title");
        requireField(snippet.getScheduledStartTime(), "snippet.scheduledStartTime");
        requireField(b.getStatus() == null ? null : b.getStatus().getPrivacyStatus(), "status.privacyStatus");
        b.setId(newId(11));
        b.setKind("youtube#liveBroadcast");
        snippet.setChannelId(channel.id);
        snippet.setPublishedAt(new DateTime(System.currentTimeMillis()));
        b.getStatus().setLifeCycleStatus("created");
        b.getStatus().setRecordingStatus("notRecording");
        if (b.getContentDetails() == null) {
            b.setContentDetails(new LiveBroadcastContentDetails());
        }
        b.getContentDetails().setBoundStreamId(null);
        channel.broadcasts.put(b.getId(), b);
        return parts(b, part);
    }

    private LiveBroadcastListResponse listBroadcasts(Channel channel, Map<String, String> q) throws ApiError {
        String part = required(q, "part");
        List<LiveBroadcast> items = new ArrayList<>();
        if (q.containsKey("id")) {
            for (String id : q.get("id").split(",")) {
                LiveBroadcast b = channel.broadcasts.get(id);
                if (b != null) {
                    items.add(parts(b, part));
                }
            }
        } else {
            // With neither id nor broadcastStatus this lists every broadcast, and mine and
            // pageToken are not read; the real liveBroadcasts.list rejects a request that names
            // none of its filters.
            String status = q.containsKey("broadcastStatus") ? q.get("broadcastStatus") : "all";
            List<String> wanted;
            switch (status) {
                case "upcoming":
                    wanted = Arrays.asList("created", "ready", "testStarting", "testing");
                    break;
                case "active":
                    wanted = Arrays.asList("liveStarting", "live");
                    break;
                case "completed":
                    wanted = Arrays.asList("complete", "revoked");
                    break;
                case "all":
                    wanted = null;
                    break;
                default:
                    throw new ApiError(400, "invalidValue", "broadcastStatus " + status + " is not valid");
            }
            int max = q.containsKey("maxResults") ? Integer.parseInt(q.get("maxResults")) : 5;
            for (LiveBroadcast b : channel.broadcasts.values()) {
                if (items.size() < max && (wanted == null || wanted.contains(b.getStatus().getLifeCycleStatus()))) {
                    items.add(parts(b, part));
                }
            }
        }
        LiveBroadcastListResponse r = new LiveBroadcastListResponse();
        r.setKind("youtube#liveBroadcastListResponse");
        r.setItems(items);
        // No nextPageToken is ever set and totalResults counts only the returned items, unlike the
        // real API, which reports the whole result set's total and pages the rest.
        r.setPageInfo(new PageInfo().setTotalResults(items.size()).setResultsPerPage(items.size()));
        return r;
    }

    private LiveBroadcast bind(Channel channel, Map<String, String> q) throws ApiError {
        String part = required(q, "part");
        LiveBroadcast b = broadcast(channel, required(q, "id"));
        String lifeCycle = b.getStatus().getLifeCycleStatus();
        if (!lifeCycle.equals("created") && !lifeCycle.equals("ready")) {
            throw new ApiError(403, "liveBroadcastBindingNotAllowed",
                    "A " + lifeCycle + " broadcast cannot be bound or unbound.");
        }
        String streamId = q.get("streamId");
        if (streamId != null && !channel.streams.containsKey(streamId)) {
            throw new ApiError(404, "liveStreamNotFound", "Stream " + streamId + " not found.");
        }
        b.getContentDetails().setBoundStreamId(streamId);
        b.getContentDetails().setBoundStreamLastUpdateTimeMs(new DateTime(System.currentTimeMillis()));
        b.getStatus().setLifeCycleStatus(streamId == null ? "created" : "ready");
        return parts(b, part);
    }

    private LiveBroadcast transition(Channel channel, Map<String, String> q) throws ApiError {
        String target = required(q, "broadcastStatus");
        String part = required(q, "part");
        LiveBroadcast b = broadcast(channel, required(q, "id"));
        LiveBroadcastStatus status = b.getStatus();
        String from = status.getLifeCycleStatus();
        if (from.equals(target)) {
            throw new ApiError(403, "redundantTransition", "The broadcast is already " + target + ".");
        }
        LiveStream stream = channel.streams.get(b.getContentDetails().getBoundStreamId());
        switch (target) {
            case "testing":
                allowed(from, target, "ready");
                // The real API sets a stream active only once an encoder sends it video; here
                // moving the broadcast to testing makes its bound stream active with no data sent.
                stream.getStatus().setStreamStatus("active");
                break;
            case "live":
                allowed(from, target, "ready", "testing");
                if (!"active".equals(stream.getStatus().getStreamStatus())) {
                    throw new ApiError(403, "errorStreamInactive", "The bound stream is not active.");
                }
                b.getSnippet().setActualStartTime(new DateTime(System.currentTimeMillis()));
                status.setRecordingStatus("recording");
                break;
            case "complete":
                allowed(from, target, "testing", "live");
                b.getSnippet().setActualEndTime(new DateTime(System.currentTimeMillis()));
                status.setRecordingStatus("recorded");
                break;
            default:
                throw new ApiError(400, "invalidValue", "broadcastStatus " + target + " is not valid");
        }
        // The broadcast goes straight to the target status, without the testStarting and
        // liveStarting steps the real service passes through first.
        status.setLifeCycleStatus(target);
        return parts(b, part);
    }

    private static void allowed(String from, String target, String... froms) throws ApiError {
        if (!Arrays.asList(froms).contains(from)) {
            throw new ApiError(403, "invalidTransition", "A " + from + " broadcast cannot go " + target + ".");
        }
    }

    private static LiveBroadcast broadcast(Channel channel, String id) throws ApiError {
        LiveBroadcast b = channel.broadcasts.get(id);
        if (b == null) {
            throw new ApiError(404, "liveBroadcastNotFound", "Broadcast " + id + " not found.");
        }
        return b;
    }

    // liveStreams

    private LiveStream insertStream(HttpExchange ex, Channel channel, Map<String, String> q, byte[] body)
            throws Exception {
        String part = required(q, "part");
        checkLiveEnabled(channel);
        LiveStream s = parse(body, LiveStream.class);
        LiveStreamSnippet snippet = s.getSnippet();
        CdnSettings cdn = s.getCdn();
        requireField(snippet == null ? null : snippet.getTitle(), "snippet.title");
        requireField(cdn == null ? null : cdn.getIngestionType(), "cdn.ingestionType");
        requireField(cdn.getResolution(), "cdn.resolution");
        requireField(cdn.getFrameRate(), "cdn.frameRate");
        s.setId(channel.id.substring(2) + newId(16));
        s.setKind("youtube#liveStream");
        snippet.setChannelId(channel.id);
        snippet.setPublishedAt(new DateTime(System.currentTimeMillis()));
        // Ingestion addresses point at the host this request reached rather than at YouTube's own
        // ingestion servers, so an encoder sends its RTMP stream there.
        String host = ex.getLocalAddress().getAddress().getHostAddress();
        cdn.setIngestionInfo(new IngestionInfo()
                .setIngestionAddress("rtmp://" + host + "/live2")
                .setBackupIngestionAddress("rtmp://" + host + "/live2?backup=1")
                .setStreamName(newId(4) + "-" + newId(4) + "-" + newId(4) + "-" + newId(4)));
        s.setStatus(new LiveStreamStatus().setStreamStatus("ready"));
        channel.streams.put(s.getId(), s);
        return parts(s, part);
    }

    private LiveStreamListResponse listStreams(Channel channel, Map<String, String> q) throws ApiError {
        String part = required(q, "part");
        List<LiveStream> items = new ArrayList<>();
        // With no id every stream of the channel is listed, and mine, maxResults and pageToken are
        // not read, whereas the real liveStreams.list needs an id or mine filter.
        List<String> ids = q.containsKey("id") ? Arrays.asList(q.get("id").split(",")) : null;
        for (LiveStream s : channel.streams.values()) {
            if (ids == null || ids.contains(s.getId())) {
                items.add(parts(s, part));
            }
        }
        LiveStreamListResponse r = new LiveStreamListResponse();
        r.setKind("youtube#liveStreamListResponse");
        r.setItems(items);
        r.setPageInfo(new PageInfo().setTotalResults(items.size()).setResultsPerPage(items.size()));
        return r;
    }

    // videos: resumable upload

    private Integer startUpload(HttpExchange ex, Channel channel, Map<String, String> q, byte[] body)
            throws Exception {
        // Only resumable uploads are served; the real API also accepts uploadType media and
        // multipart.
        if (!"resumable".equals(q.get("uploadType"))) {
            throw new ApiError(400, "invalidValue", "uploadType " + q.get("uploadType") + " is not served here");
        }
        Upload upload = new Upload();
        upload.channel = channel;
        upload.part = required(q, "part");
        upload.video = body.length == 0 ? new Video() : parse(body, Video.class);
        String id = newId(24);
        uploads.put(id, upload);
        ex.getResponseHeaders().set("Location", "https://" + ex.getRequestHeaders().getFirst("Host")
                + UPLOAD_PATH + "?uploadType=resumable&upload_id=" + id);
        return 200;
    }

    // Takes "Content-Range: bytes first-last/total"; total may be "*" (not yet known), and a span of
    // "*" only asks how far the upload got.
    private Object uploadBytes(HttpExchange ex, Map<String, String> q, byte[] body) throws ApiError {
        Upload upload = uploads.get(q.get("upload_id"));
        if (upload == null) {
            throw new ApiError(404, "notFound", "No upload session " + q.get("upload_id"));
        }
        String range = ex.getRequestHeaders().getFirst("Content-Range");
        if (range == null || !range.startsWith("bytes ")) {
            throw new ApiError(400, "required", "Content-Range is required");
        }
        String[] spanAndTotal = range.substring(6).split("/");
        long received = upload.data.size();
        if (!spanAndTotal[0].equals("*") && Long.parseLong(spanAndTotal[0].split("-")[0]) == received) {
            upload.data.write(body, 0, body.length);
            received = upload.data.size();
        }
        if (!spanAndTotal[1].equals("*") && Long.parseLong(spanAndTotal[1]) == received) {
            uploads.remove(q.get("upload_id"));
            Video video = upload.video;
            video.setId(newId(11));
            video.setKind("youtube#video");
            if (video.getSnippet() == null) {
                video.setSnippet(new VideoSnippet());
            }
            video.getSnippet().setChannelId(upload.channel.id);
            video.getSnippet().setPublishedAt(new DateTime(System.currentTimeMillis()));
            if (video.getStatus() == null) {
                video.setStatus(new VideoStatus().setPrivacyStatus("public"));
            }
            video.getStatus().setUploadStatus("uploaded");
            upload.channel.videos.put(video.getId(), video);
            return parts(video, upload.part);
        }
        if (received > 0) {
            ex.getResponseHeaders().set("Range", "bytes=0-" + (received - 1));
        }
        return 308;
    }

    // helpers

    /** A copy holding only the requested parts (plus kind, etag and id). */
    @SuppressWarnings("unchecked")
    private static <T extends GenericJson> T parts(T resource, String part) {
        T copy = (T) resource.clone();
        List<String> keep = new ArrayList<>(Arrays.asList(part.split(",")));
        keep.addAll(Arrays.asList("kind", "etag", "id"));
        for (String key : new ArrayList<>(copy.keySet())) {
            if (!keep.contains(key)) {
                copy.set(key, null);
            }
        }
        return copy;
    }

    private String newId(int length) {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < length; i++) {
            id.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
        }
        return id.toString();
    }

    private static String required(Map<String, String> q, String name) throws ApiError {
        String value = q.get(name);
        if (value == null || value.isEmpty()) {
            throw new ApiError(400, "required", "Required parameter: " + name);
        }
        return value;
    }

    private static void requireField(Object value, String name) throws ApiError {
        if (value == null) {
            throw new ApiError(400, "required", "Required field: " + name);
        }
    }

    private static <T> T parse(byte[] body, Class<T> type) throws ApiError {
        try {
            return JSON.createJsonParser(new String(body, StandardCharsets.UTF_8)).parse(type);
        } catch (IOException | IllegalArgumentException e) {
            throw new ApiError(400, "parseError", "The request body is not valid JSON for " + type.getSimpleName());
        }
    }

    private static String error(ApiError e) throws IOException {
        GenericJson info = new GenericJson();
        info.set("domain", "youtube.api");
        info.set("reason", e.reason);
        info.set("message", e.getMessage());
        GenericJson error = new GenericJson();
        error.set("errors", Collections.singletonList(info));
        error.set("code", e.code);
        error.set("message", e.getMessage());
        GenericJson body = new GenericJson();
        body.set("error", error);
        return JSON.toString(body);
    }
}
