// Stand-in for the Weibo HTTP API the app calls itself (com.privaria.util.weibo.WBManager): users/show
// and the OAuth2 token revoke, on https://127.0.0.1:18606/. Tokens come from the Weibo SDK stand-in
// (SsoHandler); this server keeps the revoked ones.
package standin.social;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import standin.signin.SignIn;

/**
 * GET /2/users/show.json?access_token=&uid= answers the user with that uid (name as the sign-in
 * stand-in names Weibo users); GET /oauth2/revokeoauth2?access_token= answers {"result":"true"} and
 * the token stops working. Errors are Weibo's: HTTP 400 with error, error_code and request (10016 a
 * parameter missing, 21332 an empty or revoked token).
 */
public final class WeiboApiServer extends JsonApiServer {
    public static final int PORT = 18606;

    private final Set<String> revoked = new HashSet<>();

    private WeiboApiServer(int port) throws Exception {
        super(port);
    }

    public static WeiboApiServer start(int port) throws Exception {
        return new WeiboApiServer(port);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("Weibo API stand-in on https://127.0.0.1:" + port + "/");
    }

    @Override
    synchronized Answer get(String path, Map<String, String> q) {
        switch (path) {
            case "/2/users/show.json": {
                Answer refused = refuse(path, q, "access_token", "uid");
                if (refused != null) {
                    return refused;
                }
                String uid = q.get("uid");
                String name = SignIn.userName("Weibo", uid);
                return Answer.json(200, "id", uid.matches("\\d{1,18}") ? Long.parseLong(uid) : 0, "idstr", uid,
                        "screen_name", name, "name", name, "province", "", "city", "", "location", "",
                        "description", "", "url", "", "profile_image_url", "", "cover_image_phone", "",
                        "gender", "n", "followers_count", 0, "friends_count", 0, "statuses_count", 0,
                        "favourites_count", 0, "verified", false);
            }
            case "/oauth2/revokeoauth2": {
                Answer refused = refuse(path, q, "access_token");
                if (refused != null) {
                    return refused;
                }
                revoked.add(q.get("access_token"));
                return Answer.json(200, "result", "true");
            }
            default:
                return Answer.json(404, "error", "not found", "error_code", 10014, "request", path);
        }
    }

    /** The error for a missing parameter or a token that is empty or revoked, else null. */
    private Answer refuse(String path, Map<String, String> q, String... required) {
        for (String name : required) {
            if (!q.containsKey(name)) {
                return Answer.json(400, "error", "miss required parameter (" + name + ")", "error_code", 10016, "request", path);
            }
        }
        String token = q.get("access_token");
        if (token.isEmpty() || revoked.contains(token)) {
            return Answer.json(400, "error", "invalid_access_token", "error_code", 21332, "request", path);
        }
        return null;
    }
}
