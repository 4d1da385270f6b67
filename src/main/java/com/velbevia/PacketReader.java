/*
 * Buffers bytes from a stream in a fixed 32 KB array and extracts one framed packet at a time: a
 * 12-byte header, read by PacketHeader.parseHeader into the caller's PacketHeader, then length
 * payload bytes. parsePacket skips one byte at a time past anything that is not an acceptable
 * header. It then moves the unread bytes to the front, where the next append continues.
 */
package com.velbevia;

import android.util.Log;

class PacketReader {
    private final byte[] buffer = new byte[32768];
    /**
     * Count of unread bytes, which start at index 0 between calls.
     */
    private int writePos;

    void append(byte[] data, int size) {
        if (this.writePos + size >= this.buffer.length) {
            Log.e("VELBEVIA", "reader buf overflow:" + this.writePos + ",len=" + size);

            this.writePos = 12;
        }

        System.arraycopy(data, 0, this.buffer, this.writePos, size);
        this.writePos += size;
    }

    /**
     * During the scan, offset marks the candidate header and writePos counts the bytes from offset
     * on. Example: 30 bytes are held, two junk bytes come first, then a header with length 10.
     * offset reaches 2 and writePos 28, the packet needs 22 bytes, the payload is copied from
     * index 14, and the 6 bytes left over are moved to index 0.
     */
    boolean parsePacket(boolean discardKnownPakcket, PacketHeader outPacket) {
        boolean hasPacket = false;

        int offset = 0;
        while (this.writePos >= 12) {
            if (!PacketHeader.parseHeader(this.buffer, offset, outPacket)) {
                // Logging only at offset 0 gives one message per run of skipped bytes, not one per
                // byte.
                if (offset == 0) {
                    Log.e("VELBEVIA", "loop unmatch magic:" + this.buffer[offset] + "," + offset);
                }

                offset++;
                this.writePos -= 1;
            } else {
                // in snoop mode only packets of type 1 or 2 on the snoop socket id are accepted
                if (discardKnownPakcket) {
                    boolean isKnownPacket = outPacket.type == 1 || outPacket.type == 2;

                    if (!isKnownPacket) {
                        if (offset == 0) {
                            Log.d("VELBEVIA", "Not snoop packet:" + outPacket.type + ",off=" + offset + "/size=" + this.writePos);
                        }

                        offset++;
                        this.writePos -= 1;
                        continue;
                    }

                    if (outPacket.value != 665838296) {
                        if (offset == 0) {
                            Log.d("VELBEVIA", "Not snoop socketid:" + outPacket.value + ",off=" + offset + "/size=" + this.writePos);
                        }

                        offset++;
                        this.writePos -= 1;
                        continue;
                    }
                }

                if (outPacket.length < 0 || outPacket.length > outPacket.payload.length
                        || outPacket.length > this.buffer.length - 12) {
                    if (offset == 0) {
                        Log.w("VELBEVIA", "Bad packet length:" + outPacket.length + ",off=" + offset + "/size=" + this.writePos);
                    }

                    offset++;
                    this.writePos -= 1;
                    continue;
                }

                int packetSize = 12 + outPacket.length;

                // A header whose payload has not fully arrived is left unconsumed and is parsed
                // again after more data is appended.
                if (this.writePos < packetSize) {
                    Log.w("VELBEVIA", "Not Enough Data Left, needed:" + packetSize + ",Left:" + this.writePos);
                } else {
                    System.arraycopy(this.buffer, 12 + offset, outPacket.payload, 0, outPacket.length);

                    this.writePos -= packetSize;
                    offset += packetSize;
                    hasPacket = true;
                }
                break;
            }
        }

        if (offset > 0 && this.writePos > 0) {
            System.arraycopy(this.buffer, offset, this.buffer, 0, this.writePos);
        }

        return hasPacket;
    }
}
