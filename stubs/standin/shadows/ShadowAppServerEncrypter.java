// Stand-in for the native library "encrypter" behind com.privaria.util.AppServerEncrypter, as a Robolectric
// shadow of its static initializer and native methods. Exact behaviour (the app-server stand-in mirrors it):
//   setTimeStamp(t) keeps t and returns true (false for null);
//   encrypt(s)      = the UTF-8 bytes of s (identity, no cipher);
//   decrypt(b)      = b decoded as UTF-8 (identity);
//   getHash(s)      = SHA-256 of the UTF-8 bytes of s, as 64 lower-case hex digits (the time stamp is not used).
package standin.shadows;

import com.privaria.util.AppServerEncrypter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

@Implements(value = AppServerEncrypter.class, isInAndroidSdk = false)
public class ShadowAppServerEncrypter {
    private static volatile String timeStamp;

    /** No native library to load. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static boolean setTimeStamp(String stamp) {
        timeStamp = stamp;
        return stamp != null;
    }

    @Implementation
    protected static byte[] encrypt(String jsonMsg) {
        return jsonMsg.getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected static String decrypt(byte[] encryptedBytes) {
        return new String(encryptedBytes, StandardCharsets.UTF_8);
    }

    @Implementation
    protected static String getHash(String jsonString) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(jsonString.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
