// Stand-in for OpenCV's org.opencv.core.Mat: a matrix of packed ARGB pixels held in Java, with a unique
// handle in place of the native object's address.
package org.opencv.core;

import java.util.concurrent.atomic.AtomicLong;

public class Mat {
    private static final AtomicLong handles = new AtomicLong();

    private long nativeObj = handles.incrementAndGet();
    private int rows;
    private int cols;
    private int[] data = new int[0];

    public Mat() {
    }

    /** Type is ignored: every stand-in matrix holds one packed int per element (CV_8UC4 pixels). */
    public void create(int rows, int cols, int type) {
        if (rows != this.rows || cols != this.cols) {
            this.rows = rows;
            this.cols = cols;
            data = new int[rows * cols];
        }
    }

    public int rows() {
        return rows;
    }

    public int cols() {
        return cols;
    }

    /**
     * OpenCV's int[] put and get need a CV_32S depth and throw otherwise; this stub ignores the
     * type.
     */
    public int put(int row, int col, int[] values) {
        int n = Math.min(values.length, data.length - (row * cols + col));
        System.arraycopy(values, 0, data, row * cols + col, n);
        return n;
    }

    public int get(int row, int col, int[] values) {
        int n = Math.min(values.length, data.length - (row * cols + col));
        System.arraycopy(data, row * cols + col, values, 0, n);
        return n;
    }

    public long getNativeObjAddr() {
        return nativeObj;
    }

    public void release() {
        rows = 0;
        cols = 0;
        data = new int[0];
    }
}
