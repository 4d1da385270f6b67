/*
 * A growable byte queue on ByteArrayOutputStream: write appends bytes, and drain removes them from
 * the front.
 */
package com.velbevia;

import java.io.ByteArrayOutputStream;

class RingBuffer extends ByteArrayOutputStream {
    public RingBuffer(int maxSize) {
        super(maxSize);
    }

    /**
     * Copies up to dest.length bytes from the front and shifts the rest down; for example, 5000
     * bytes held and 4096 requested returns 4096 and leaves 904.
     */
    int drain(byte[] dest) {
        int actual;

        if (this.count > dest.length) {
            actual = dest.length;

            System.arraycopy(this.buf, 0, dest, 0, dest.length);
            System.arraycopy(this.buf, actual, this.buf, 0, this.count - actual);
            this.count -= actual;
        } else {
            actual = this.count;

            System.arraycopy(this.buf, 0, dest, 0, actual);
            this.count = 0;
        }

        return actual;
    }
}
