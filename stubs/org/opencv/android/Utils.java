// Stand-in for OpenCV's org.opencv.android.Utils: copies pixels between a Bitmap and a stand-in Mat.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.Mat;

public class Utils {
    private static final int CV_8UC4 = 24;

    public static void bitmapToMat(Bitmap bmp, Mat mat) {
        int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        mat.create(bmp.getHeight(), bmp.getWidth(), CV_8UC4);
        // Keeps packed ARGB ints, where OpenCV's bitmapToMat fills four RGBA bytes per element.
        mat.put(0, 0, pixels);
    }

    public static void matToBitmap(Mat mat, Bitmap bmp) {
        if (mat.rows() != bmp.getHeight() || mat.cols() != bmp.getWidth()) {
            throw new IllegalArgumentException("Mat " + mat.cols() + "x" + mat.rows()
                    + " does not match Bitmap " + bmp.getWidth() + "x" + bmp.getHeight());
        }
        int[] pixels = new int[mat.rows() * mat.cols()];
        mat.get(0, 0, pixels);
        bmp.setPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
    }
}
