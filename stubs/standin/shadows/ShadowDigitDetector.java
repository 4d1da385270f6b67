// Stand-in for the native library facedetectjni (and OpenCV's natives) behind
// com.privaria.viafacedetectlib.DigitDetector, as a Robolectric shadow of its static initializer and
// native methods: initialisation succeeds and no face is ever found, so pictures pass through unchanged.
package standin.shadows;

import com.privaria.viafacedetectlib.DigitDetector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = DigitDetector.class, isInAndroidSdk = false)
public class ShadowDigitDetector {
    /** No native library to load. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected void OpenCVInit(String dataPath, String modelNames) {
    }

    @Implementation
    protected void OpenCVDeInit() {
    }

    /** Element 0 is the face count: none. */
    @Implementation
    protected int[] GetFaceCount(int threshProb, long matIn, int detectFlags) {
        return new int[] {0, 0};
    }

    @Implementation
    protected void SetFaceFilter(long matIn, int verticalStart, int verticalEnd, int horizontalStart, int horizontalEnd,
            DigitDetector.Facebeauty_paras paras) {
    }
}
