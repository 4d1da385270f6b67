// Stand-in infrastructure for the sign-in SDK stand-ins (Facebook, Weibo, LINE, WeChat): the answer the
// next sign-in gets, and the signed-in user, token and picture each service reports, derived from
// what the app asks for.
package standin.signin;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SignIn {
    public enum Outcome { SUCCESS, CANCEL, ERROR }

    /** The answer every following sign-in gets; a test or a run sets it (-Dstandin.signIn=CANCEL). */
    public static volatile Outcome next = Outcome.valueOf(System.getProperty("standin.signIn", "SUCCESS"));

    private SignIn() {
    }

    /** Lower-case hex SHA-256 of the parts joined by '/'. */
    public static String digest(String... parts) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest(String.join("/", parts).getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, d));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user a service signs in for an app: the same service and app always give the same id. */
    public static String userId(String service, String app) {
        return new BigInteger(digest(service, app).substring(0, 13), 16).toString();
    }

    /** The display name of a user: the service's name and the end of the user id. */
    public static String userName(String service, String userId) {
        return service + " user " + userId.substring(userId.length() - 4);
    }

    /**
     * A w x h PNG in one colour taken from the user id, written once to the temporary directory, as
     * the user's picture (no picture host is reached).
     */
    public static Uri picture(String userId, int w, int h) {
        File file = new File(System.getProperty("java.io.tmpdir"), "standin-picture-" + userId + "-" + w + "x" + h + ".png");
        if (!file.exists()) {
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(0xff000000 | Integer.parseInt(digest(userId).substring(0, 6), 16));
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                return null;
            }
        }
        return Uri.fromFile(file);
    }
}
