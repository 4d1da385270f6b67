// Stand-in for OpenCV's org.opencv.android.OpenCVLoader: the stand-in OpenCV is plain Java, so there is
// no native library to load and initialisation succeeds.
package org.opencv.android;

public class OpenCVLoader {
    public static boolean initDebug() {
        return true;
    }
}
