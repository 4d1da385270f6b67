// Stand-in for the WeChat OAuth API the app calls itself (com.privaria.util.weixin.WXLoginHepler):
// code -> access token, and the user's info, on https://127.0.0.1:18607/sns/. Codes come from the WeChat
// SDK stand-in; each app id signs in one user, as the other sign-in stand-ins do.
package standin.social;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import standin.signin.SignIn;

/**
 * GET /sns/oauth2/access_token?appid=&secret=&code=&grant_type=authorization_code trades a code (once)
 * for {access_token, expires_in, refresh_token, openid, scope, unionid}; GET
 * /sns/userinfo?access_token=&openid= answers {openid, nickname, sex, province, city, country,
 * headimgurl, privilege, unionid}; headimgurl is a PNG this server draws (GET /headimg/<openid>.png).
 * Errors are WeChat's: HTTP 200 with errcode and errmsg.
 */
public final class WeChatApiServer extends JsonApiServer {
    public static final int PORT = 18607;

    private final int port;
    private final Set<String> usedCodes = new HashSet<>();
    /** access token -> app id. */
    private final Map<String, String> tokens = new HashMap<>();

    private WeChatApiServer(int port) throws Exception {
        super(port);
        this.port = port;
    }

    public static WeChatApiServer start(int port) throws Exception {
        return new WeChatApiServer(port);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("WeChat API stand-in on https://127.0.0.1:" + port + "/sns/");
    }

    @Override
    synchronized Answer get(String path, Map<String, String> q) {
        if (path.equals("/sns/oauth2/access_token")) {
            String appId = q.get("appid");
            String code = q.get("code");
            if (appId == null || appId.isEmpty()) {
                return error(41002, "appid missing");
            } else if (q.get("secret") == null || q.get("secret").isEmpty()) {
                return error(41004, "appsecret missing");
            } else if (code == null || code.isEmpty()) {
                return error(41008, "missing code");
            } else if (!"authorization_code".equals(q.get("grant_type"))) {
                return error(40002, "invalid grant_type");
            } else if (!code.matches("[0-9a-f]{32}")) {
                return error(40029, "invalid code");
            } else if (!usedCodes.add(code)) {
                return error(40163, "code been used");
            }
            String token = SignIn.digest("WeChat", "token", appId, code);
            tokens.put(token, appId);
            return Answer.json(200, "access_token", token, "expires_in", 7200,
                    "refresh_token", SignIn.digest("WeChat", "refresh", token), "openid", openId(appId),
                    "scope", "snsapi_userinfo", "unionid", unionId(appId));
        } else if (path.equals("/sns/userinfo")) {
            String appId = tokens.get(q.get("access_token"));
            if (appId == null) {
                return error(40001, "invalid credential, access_token is invalid or not latest");
            } else if (!openId(appId).equals(q.get("openid"))) {
                return error(40003, "invalid openid");
            }
            String openId = openId(appId);
            return Answer.json(200, "openid", openId,
                    "nickname", SignIn.userName("WeChat", SignIn.userId("WeChat", appId)), "sex", 0,
                    "province", "", "city", "", "country", "",
                    "headimgurl", "https://127.0.0.1:" + port + "/headimg/" + openId + ".png",
                    "privilege", new StringBuilder("[]"), "unionid", unionId(appId));
        } else if (path.matches("/headimg/o[0-9a-f]+\\.png")) {
            return headImage(path.substring(9, path.length() - 4));
        }
        return error(40066, "invalid url");
    }

    private static String openId(String appId) {
        return "o" + SignIn.digest("WeChat", "openid", appId).substring(0, 27);
    }

    private static String unionId(String appId) {
        return "u" + SignIn.digest("WeChat", "unionid", appId).substring(0, 27);
    }

    private static Answer error(int code, String message) {
        return Answer.json(200, "errcode", code, "errmsg", message);
    }

    /** A 64 x 64 PNG in one colour taken from the openid. */
    private static Answer headImage(String openId) {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Integer.parseInt(SignIn.digest(openId).substring(0, 6), 16);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            return error(-1, String.valueOf(e));
        }
        return new Answer(200, "image/png", out.toByteArray());
    }
}
