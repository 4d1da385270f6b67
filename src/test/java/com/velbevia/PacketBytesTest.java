package com.velbevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.privaria.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

/**
 * The firmware update packs and reads its ints with Util, the camera's relay packets with
 * ByteUtils: both must agree (little-endian).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // no app start needed
public class PacketBytesTest {

    @Test
    public void utilAndTheRelayPacketsShareTheByteOrder() {
        // the firmware frame header, as UpdateManager sends it
        byte[] header = Util.intToByte(43521);
        assertArrayEquals(new byte[]{0x01, (byte) 0xAA, 0, 0}, header);
        assertEquals(43521, ByteUtils.readInt(header, 0));
        assertEquals(-2, ByteUtils.readInt(Util.intToByte(-2), 0));

        // an upgrade progress report (type 80: progress id 2 "writing", 57 %), as the camera sends
        // it; UpgradeDeviceActivity reads the payload with Util.bytes2Int
        byte[] packet = new byte[20];
        ByteUtils.writeInt(2, packet, 12);
        ByteUtils.writeInt(57, packet, 16);
        PacketHeader.writePacketHeader(packet, (byte) 80, 0, 8);
        PacketHeader parsed = new PacketHeader();
        assertTrue(PacketHeader.parseHeader(packet, 0, parsed));
        byte[] payload = Arrays.copyOfRange(packet, 12, 12 + parsed.length);
        assertEquals(2, Util.bytes2Int(payload, 0));
        assertEquals(57, Util.bytes2Int(payload, 4));

        byte[] negative = new byte[4];
        ByteUtils.writeInt(-1, negative, 0);
        assertEquals(-1, Util.bytes2Int(negative, 0));
    }
}
