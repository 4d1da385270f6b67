// Stand-in for the community (forum) API server the app reaches at AppConfig.communityUrl
// (CommunityClient): users, forums, posts with attachments, likes, comments, follows, reports,
// banners and the cloud-gallery entries, kept in memory.
package standin.community;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import standin.Tls;

/**
 * The forum API over HTTPS on 127.0.0.1: every call is a POST to {@code /api/} of the function name
 * followed by a JSON object ({@code postlike{"postid":3,...}}), every answer a JSON object with
 * {@code ret} (0 ok, 400 bad request, 403 not allowed, 404 no such user/comment/function, 505 the
 * post is gone) sent with its Content-Length.
 * <ul>
 * <li>userlogin makes or updates the user of a third-party id ({@code useruid}) and answers its
 * forum {@code userid}; the other calls name their user by {@code userid} and/or {@code useruid}.</li>
 * <li>Posts (postadd, postdel by the author, postlist, userpostlist) always carry a non-empty
 * {@code atts}, a numeric {@code createtime} (seconds, unique) and {@code likes[].userid}; best
 * posts also a {@code rank}. Lists run newest first and page by a cursor: {@code history} 0 gives the
 * first page ({@code updatetm} 0) or what is newer than {@code updatetm}, any other history what is
 * older; the cursor is {@code rank} for {@code best=1}, else {@code createtime} (for fans and
 * follows the time of the follow, sent as their {@code createtime}).</li>
 * <li>postlike (type 1 like, 0 unlike), commentlist/commentadd/commentdel (own comments only) and
 * reportadd answer 505 for a deleted post.</li>
 * <li>userfollow (type 1 follow, 0 unfollow), usercenter (top-level fields), userfanlist and
 * userfollowlist ({@code userlist}); {@code isfollowed}/{@code isfan} are seen from {@code userid}.</li>
 * <li>bannerlist: the visible banners with integer BannerID, Rank, Views, Visible.</li>
 * <li>listgallery/addgallery/delgallery by uuid and url; stereoprocess for a video in the uuid's
 * gallery, one job at a time ({@link #STEREO_JOB_MS} each; 1001 busy meanwhile).</li>
 * </ul>
 * Tests and {@link #main} add what has no API call ({@link #addPost} with best, {@link #addBanner},
 * {@link #deletePost} as an administrator would); {@link #handle} adds or replaces a function.
 */
public final class CommunityServer {

    public static final int PORT = 18601;

    public static final int RET_OK = 0;
    public static final int RET_BAD_REQUEST = 400;
    public static final int RET_NOT_ALLOWED = 403;
    public static final int RET_NOT_FOUND = 404;
    public static final int RET_POST_GONE = 505;
    /** stereoprocess: the converter is still on another job. */
    public static final int RET_BUSY = 1001;
    /** How long the converter takes over one stereo job. */
    public static final long STEREO_JOB_MS = 60_000;

    /** Computes the answer of one API function from its request; runs under the server's lock. */
    public interface Handler {
        JSONObject handle(JSONObject request) throws Exception;
    }

    private static final class User {
        long id;
        String uid;
        String nickname = "";
        String img = "";
        long createtime;
        /** Followed user id to the time of the follow. */
        final Map<Long, Long> follows = new LinkedHashMap<>();
    }

    private static final class Post {
        long id;
        long forumid;
        long authorid;
        String content = "";
        String thumburl = "";
        long createtime;
        long rank;
        boolean deleted;
        JSONArray atts;
        final Set<Long> likes = new LinkedHashSet<>();
        final List<JSONObject> comments = new ArrayList<>();
    }

    private final HttpsServer server;
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<Long, String> forums = new LinkedHashMap<>();
    private final Map<Long, Post> posts = new LinkedHashMap<>();
    private final List<JSONObject> banners = new ArrayList<>();
    private final List<JSONObject> reports = new ArrayList<>();
    private final Map<String, List<JSONObject>> gallery = new HashMap<>();
    private final List<JSONObject> stereoJobs = new ArrayList<>();
    private long stereoBusyUntil;
    private File filesDir;
    private long lastId;
    private long lastTime;
    private long lastRank;

    private CommunityServer(int port) throws Exception {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(Tls.serverContext()));
        server.createContext("/api/", this::serveApi);
        server.createContext("/files/", this::serveFile);
        forums.put(1L, "360");
        registerCommunity();
        registerGallery();
    }

    public static CommunityServer start(int port) throws Exception {
        CommunityServer s = new CommunityServer(port);
        s.server.start();
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL of the API, as AppConfig.communityUrl names it. */
    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    /** Adds or replaces the handler of an API function. */
    public synchronized void handle(String function, Handler handler) {
        handlers.put(function, handler);
    }

    /** Runs one API call as if posted, and gives its answer. */
    public synchronized JSONObject call(String function, JSONObject request) {
        Handler h = handlers.get(function);
        if (h == null) {
            return ret(RET_NOT_FOUND);
        }
        try {
            return h.handle(request);
        } catch (Exception e) {
            return ret(RET_BAD_REQUEST);
        }
    }

    /** As userlogin: the forum id of the user of this third-party id. */
    public synchronized long addUser(String uid, String nickname, String img) {
        return login(uid, nickname, img).id;
    }

    /** A post with one attachment (type 1 video, 2 photo); best posts get the next rank. */
    public synchronized long addPost(long authorId, String content, int type, String url, boolean best)
            throws JSONException {
        Post p = newPost(1, authorId, content, url);
        p.atts = new JSONArray().put(new JSONObject().put("name", url.substring(url.lastIndexOf('/') + 1))
                .put("size", 0).put("type", type).put("url", url));
        attachIds(p);
        if (best) {
            p.rank = ++lastRank;
        }
        return p.id;
    }

    /** Deletes a post as an administrator would; calls on it answer 505 from then on. */
    public synchronized void deletePost(long postId) {
        posts.get(postId).deleted = true;
    }

    /** The reports received, as sent. */
    public synchronized List<JSONObject> reports() {
        return new ArrayList<>(reports);
    }

    public synchronized void addBanner(String imageUrl, String linkUrl) throws JSONException {
        banners.add(new JSONObject().put("BannerID", banners.size() + 1).put("ImageURL", imageUrl)
                .put("LinkURL", linkUrl).put("Rank", banners.size() + 1).put("Views", 0).put("Visible", 1));
    }

    // ---- the community functions

    private void registerCommunity() {
        handlers.put("userlogin", req -> {
            String uid = req.optString("useruid");
            if (uid.isEmpty()) {
                return ret(RET_BAD_REQUEST);
            }
            return ret(RET_OK).put("userid", login(uid, req.optString("nickname"), req.optString("userimg")).id);
        });
        handlers.put("forumlist", req -> {
            JSONArray list = new JSONArray();
            for (Map.Entry<Long, String> f : forums.entrySet()) {
                list.put(new JSONObject().put("id", f.getKey()).put("class", f.getValue()));
            }
            return ret(RET_OK).put("list", list);
        });
        handlers.put("bannerlist", req -> {
            JSONArray list = new JSONArray();
            for (JSONObject b : banners) {
                if (b.optInt("Visible") == 1) {
                    list.put(b);
                }
            }
            return ret(RET_OK).put("list", list);
        });
        handlers.put("postlist", req -> {
            final boolean best = req.optInt("best") == 1;
            List<Post> found = new ArrayList<>();
            for (Post p : posts.values()) {
                if (!p.deleted && p.forumid == req.optLong("forumid") && (!best || p.rank > 0)) {
                    found.add(p);
                }
            }
            return ret(RET_OK).put("list", postPage(found, best, req));
        });
        handlers.put("userpostlist", req -> {
            List<Post> found = new ArrayList<>();
            for (Post p : posts.values()) {
                if (!p.deleted && p.authorid == req.optLong("lookeduserid")) {
                    found.add(p);
                }
            }
            return ret(RET_OK).put("list", postPage(found, false, req));
        });
        handlers.put("postadd", req -> {
            User author = user(req.optLong("authorid"), req.optString("authoruid"));
            JSONArray atts = req.optJSONArray("atts");
            if (author == null) {
                return ret(RET_NOT_ALLOWED);
            }
            if (atts == null || atts.length() == 0 || !forums.containsKey(req.optLong("forumid"))) {
                return ret(RET_BAD_REQUEST);
            }
            Post p = newPost(req.optLong("forumid"), author.id, req.optString("content"), req.optString("thumburl"));
            p.atts = atts;
            attachIds(p);
            return ret(RET_OK).put("postid", p.id);
        });
        handlers.put("postdel", req -> {
            Post p = livePost(req.optLong("postid"));
            if (p == null) {
                return ret(RET_POST_GONE);
            }
            if (user(p.authorid, req.optString("authoruid")) == null) {
                return ret(RET_NOT_ALLOWED);
            }
            p.deleted = true;
            return ret(RET_OK);
        });
        handlers.put("postlike", req -> {
            Post p = livePost(req.optLong("postid"));
            if (p == null) {
                return ret(RET_POST_GONE);
            }
            User u = user(req.optLong("userid"), req.optString("useruid"));
            if (u == null) {
                return ret(RET_NOT_ALLOWED);
            }
            if (req.optInt("type") == 1) {
                p.likes.add(u.id);
            } else {
                p.likes.remove(u.id);
            }
            return ret(RET_OK);
        });
        handlers.put("commentlist", req -> {
            Post p = livePost(req.optLong("postid"));
            if (p == null) {
                return ret(RET_POST_GONE);
            }
            List<JSONObject> newestFirst = new ArrayList<>(p.comments);
            newestFirst.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
            JSONArray list = new JSONArray();
            for (JSONObject c : page(newestFirst, c -> c.optLong("time"), req.optLong("time"), req.optInt("history"),
                    req.optInt("count"))) {
                list.put(new JSONObject(c.toString()).put("time", String.valueOf(c.optLong("time"))));
            }
            return ret(RET_OK).put("list", list);
        });
        handlers.put("commentadd", req -> {
            Post p = livePost(req.optLong("postid"));
            if (p == null) {
                return ret(RET_POST_GONE);
            }
            User u = user(0, req.optString("replyuid"));
            if (u == null) {
                return ret(RET_NOT_ALLOWED);
            }
            if (req.optString("content").trim().isEmpty()) {
                return ret(RET_BAD_REQUEST);
            }
            long id = ++lastId;
            p.comments.add(new JSONObject().put("commentid", id).put("forumid", p.forumid).put("postid", p.id)
                    .put("userid", u.id).put("replyid", req.optLong("replyid")).put("replyuid", u.uid)
                    .put("replyname", req.optString("replyname", u.nickname)).put("replyimg", req.optString("replyimg", u.img))
                    .put("at", req.optLong("at")).put("atname", req.optString("atname")).put("time", tick())
                    .put("content", req.optString("content")).put("ipaddr", "").put("visible", 1));
            return ret(RET_OK).put("commentid", id);
        });
        handlers.put("commentdel", req -> {
            Post p = livePost(req.optLong("postid"));
            if (p == null) {
                return ret(RET_POST_GONE);
            }
            for (Iterator<JSONObject> it = p.comments.iterator(); it.hasNext(); ) {
                JSONObject c = it.next();
                if (c.optLong("commentid") == req.optLong("commentid")) {
                    if (!c.optString("replyuid").equals(req.optString("replyuid"))) {
                        return ret(RET_NOT_ALLOWED);
                    }
                    it.remove();
                    return ret(RET_OK);
                }
            }
            return ret(RET_NOT_FOUND);
        });
        handlers.put("reportadd", req -> {
            if (req.optLong("postid") != 0 && livePost(req.optLong("postid")) == null) {
                return ret(RET_POST_GONE);
            }
            if (req.optInt("type") < 1 || user(req.optLong("userid"), req.optString("useruid")) == null) {
                return ret(req.optInt("type") < 1 ? RET_BAD_REQUEST : RET_NOT_ALLOWED);
            }
            reports.add(req);
            return ret(RET_OK);
        });
        handlers.put("userfollow", req -> {
            User u = user(req.optLong("userid"), req.optString("useruid"));
            User looked = users.get(req.optLong("lookeduserid"));
            if (u == null || looked == null) {
                return ret(u == null ? RET_NOT_ALLOWED : RET_NOT_FOUND);
            }
            if (u == looked) {
                return ret(RET_BAD_REQUEST);
            }
            if (req.optInt("type") == 1) {
                if (!u.follows.containsKey(looked.id)) {
                    u.follows.put(looked.id, tick());
                }
            } else {
                u.follows.remove(looked.id);
            }
            return ret(RET_OK);
        });
        handlers.put("usercenter", req -> {
            User looked = users.get(req.optLong("lookeduserid"));
            if (looked == null) {
                return ret(RET_NOT_FOUND);
            }
            JSONObject info = userInfo(looked, req.optLong("userid"), looked.createtime);
            int postNum = 0;
            int likeNum = 0;
            for (Post p : posts.values()) {
                if (!p.deleted) {
                    postNum += p.authorid == looked.id ? 1 : 0;
                    likeNum += p.likes.contains(looked.id) ? 1 : 0;
                }
            }
            info.put("ret", RET_OK).put("postnum", postNum).put("likenum", likeNum)
                    .put("follownum", looked.follows.size()).put("fannum", fans(looked).size());
            return info;
        });
        handlers.put("userfanlist", req -> {
            User looked = users.get(req.optLong("lookeduserid"));
            if (looked == null) {
                return ret(RET_NOT_FOUND);
            }
            Map<Long, Long> fans = fans(looked);
            return ret(RET_OK).put("userlist", userPage(fans, req));
        });
        handlers.put("userfollowlist", req -> {
            User looked = users.get(req.optLong("lookeduserid"));
            if (looked == null) {
                return ret(RET_NOT_FOUND);
            }
            return ret(RET_OK).put("userlist", userPage(looked.follows, req));
        });
    }

    // ---- the cloud-gallery functions (keyed by the prefixed uuid of the cloud user)

    private void registerGallery() {
        handlers.put("listgallery", req -> {
            JSONArray list = new JSONArray();
            for (JSONObject g : galleryOf(req.optString("uuid"))) {
                list.put(g);
            }
            return ret(RET_OK).put("list", list);
        });
        handlers.put("addgallery", req -> {
            JSONArray list = req.optJSONArray("list");
            if (list == null || list.length() == 0) {
                return ret(RET_BAD_REQUEST);
            }
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                if (item.optString("uuid").isEmpty() || item.optString("url").isEmpty()) {
                    return ret(RET_BAD_REQUEST);
                }
            }
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                removeGallery(item.optString("uuid"), item.optString("url"));
                galleryOf(item.optString("uuid")).add(item);
            }
            return ret(RET_OK);
        });
        handlers.put("delgallery", req -> {
            JSONArray list = req.optJSONArray("list");
            boolean removed = false;
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                removed |= removeGallery(item.optString("uuid"), item.optString("url"));
            }
            return ret(removed ? RET_OK : RET_NOT_FOUND);
        });
        handlers.put("stereoprocess", req -> {
            for (JSONObject g : galleryOf(req.optString("uuid"))) {
                if (g.optString("url").equals(req.optString("videourl"))) {
                    // one job at a time
                    if (System.currentTimeMillis() < stereoBusyUntil) {
                        return ret(RET_BUSY);
                    }
                    stereoBusyUntil = System.currentTimeMillis() + STEREO_JOB_MS;
                    stereoJobs.add(req);
                    return ret(RET_OK);
                }
            }
            return ret(RET_NOT_FOUND);
        });
    }

    private List<JSONObject> galleryOf(String uuid) {
        return gallery.computeIfAbsent(uuid, k -> new ArrayList<>());
    }

    private boolean removeGallery(String uuid, String url) {
        return galleryOf(uuid).removeIf(g -> g.optString("url").equals(url));
    }

    // ---- state helpers

    private static JSONObject ret(int code) {
        try {
            return new JSONObject().put("ret", code);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** A time in seconds that is never the same twice, so time cursors never skip an entry. */
    private long tick() {
        lastTime = Math.max(System.currentTimeMillis() / 1000, lastTime + 1);
        return lastTime;
    }

    private User login(String uid, String nickname, String img) {
        for (User u : users.values()) {
            if (u.uid.equals(uid)) {
                u.nickname = nickname;
                u.img = img;
                return u;
            }
        }
        User u = new User();
        u.id = ++lastId;
        u.uid = uid;
        u.nickname = nickname;
        u.img = img;
        u.createtime = tick();
        users.put(u.id, u);
        return u;
    }

    /** The user of this forum id (0: any) whose third-party id is uid (empty: any), or null. */
    private User user(long id, String uid) {
        for (User u : users.values()) {
            if ((id == 0 || u.id == id) && (uid.isEmpty() || u.uid.equals(uid)) && (id != 0 || !uid.isEmpty())) {
                return u;
            }
        }
        return null;
    }

    private Post livePost(long id) {
        Post p = posts.get(id);
        return p == null || p.deleted ? null : p;
    }

    private Post newPost(long forumId, long authorId, String content, String thumburl) {
        Post p = new Post();
        p.id = ++lastId;
        p.forumid = forumId;
        p.authorid = authorId;
        p.content = content;
        p.thumburl = thumburl;
        p.createtime = tick();
        posts.put(p.id, p);
        return p;
    }

    private void attachIds(Post p) throws JSONException {
        for (int i = 0; i < p.atts.length(); i++) {
            p.atts.getJSONObject(i).put("attid", ++lastId).put("postid", p.id);
        }
    }

    private JSONArray postPage(List<Post> found, final boolean byRank, JSONObject req) throws JSONException {
        found.sort((a, b) -> byRank ? Long.compare(b.rank, a.rank) : Long.compare(b.createtime, a.createtime));
        JSONArray list = new JSONArray();
        for (Post p : page(found, q -> byRank ? q.rank : q.createtime, req.optLong("updatetm"), req.optInt("history"),
                req.optInt("count"))) {
            list.put(postJson(p));
        }
        return list;
    }

    private JSONObject postJson(Post p) throws JSONException {
        User author = users.get(p.authorid);
        JSONArray likes = new JSONArray();
        for (long id : p.likes) {
            likes.put(new JSONObject().put("userid", id));
        }
        return new JSONObject().put("postid", p.id).put("forumid", p.forumid).put("authorid", p.authorid)
                .put("authoruid", author.uid).put("author", author.nickname).put("authorimg", author.img)
                .put("thumburl", p.thumburl).put("ipaddr", "").put("content", p.content).put("addr", "")
                .put("createtime", String.valueOf(p.createtime)).put("rank", p.rank).put("views", 0).put("favs", 0)
                .put("up", p.likes.size()).put("down", 0).put("comments", p.comments.size())
                .put("isbest", p.rank > 0 ? 1 : 0).put("status", 1)
                .put("atts", new JSONArray(p.atts.toString())).put("likes", likes);
    }

    /** The users following this one, with the time of each follow. */
    private Map<Long, Long> fans(User looked) {
        Map<Long, Long> fans = new LinkedHashMap<>();
        for (User u : users.values()) {
            if (u.follows.containsKey(looked.id)) {
                fans.put(u.id, u.follows.get(looked.id));
            }
        }
        return fans;
    }

    private JSONArray userPage(Map<Long, Long> followTimes, JSONObject req) throws JSONException {
        List<Map.Entry<Long, Long>> entries = new ArrayList<>(followTimes.entrySet());
        entries.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        JSONArray list = new JSONArray();
        for (Map.Entry<Long, Long> e : page(entries, Map.Entry::getValue, req.optLong("updatetm"), req.optInt("history"),
                req.optInt("count"))) {
            list.put(userInfo(users.get(e.getKey()), req.optLong("userid"), e.getValue()));
        }
        return list;
    }

    /** A user as usercenter and the user lists give it, seen by the viewer. */
    private JSONObject userInfo(User u, long viewerId, long time) throws JSONException {
        User viewer = users.get(viewerId);
        return new JSONObject().put("userid", u.id).put("nickname", u.nickname).put("userimg", u.img)
                .put("location", "").put("createtime", String.valueOf(time))
                .put("isfollowed", viewer != null && viewer.follows.containsKey(u.id) ? 1 : 0)
                .put("isfan", viewer != null && u.follows.containsKey(viewer.id) ? 1 : 0);
    }

    private interface Key<T> {
        long of(T t);
    }

    /** One page of a newest-first list, as the class comment says. */
    private static <T> List<T> page(List<T> newestFirst, Key<T> key, long cursor, int history, int count) {
        List<T> out = new ArrayList<>();
        for (T t : newestFirst) {
            long k = key.of(t);
            boolean in = history != 0 ? k < cursor : cursor == 0 || k > cursor;
            if (in && out.size() < (count > 0 ? count : 10)) {
                out.add(t);
            }
        }
        return out;
    }

    // ---- HTTP

    private void serveApi(HttpExchange ex) throws IOException {
        JSONObject answer;
        if (!"POST".equals(ex.getRequestMethod())) {
            answer = ret(RET_BAD_REQUEST);
        } else {
            String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            int brace = body.indexOf('{');
            if (brace <= 0) {
                answer = ret(RET_BAD_REQUEST);
            } else {
                JSONObject req;
                try {
                    req = new JSONObject(body.substring(brace));
                } catch (Exception e) {
                    req = null;
                }
                answer = req == null ? ret(RET_BAD_REQUEST) : call(body.substring(0, brace).trim(), req);
            }
        }
        send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The media of the posts main() makes from a folder. */
    private void serveFile(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        File f = filesDir == null || name.contains("/") ? null : new File(filesDir, name);
        if (f == null || !f.isFile()) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, name.endsWith(".mp4") ? "video/mp4" : "image/jpeg", Files.readAllBytes(f.toPath()));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Runs the server on 127.0.0.1:18601. With a folder argument, each photo (.jpg/.png) and video
     * (.mp4) in it becomes a best post of a user "standin", served under /files/, and the photos
     * also banners.
     */
    public static void main(String[] args) throws Exception {
        CommunityServer s = start(PORT);
        if (args.length > 0) {
            s.filesDir = new File(args[0]);
            File[] files = s.filesDir.listFiles();
            long author = s.addUser("standin", "standin", "");
            if (files != null) {
                Arrays.sort(files);
                for (File f : files) {
                    String name = f.getName().toLowerCase(Locale.ROOT);
                    String url = "https://127.0.0.1:" + PORT + "/files/" + f.getName();
                    boolean video = name.endsWith(".mp4");
                    if (video || name.endsWith(".jpg") || name.endsWith(".png")) {
                        s.addPost(author, f.getName(), video ? 1 : 2, url, true);
                    }
                    if (!video && (name.endsWith(".jpg") || name.endsWith(".png"))) {
                        s.addBanner(url, "");
                    }
                }
            }
        }
        System.out.println("community stand-in: " + s.url());
        Thread.currentThread().join();
    }
}
