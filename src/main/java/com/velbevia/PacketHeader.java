/*
 * Builds and checks the 12-byte header that frames every packet. It holds five fixed bytes, the
 * command at offset 5, the payload length as a little-endian short at 6 and a 32-bit value at 8,
 * and any payload starts at offset 12.
 */
package com.velbevia;

import android.util.Log;

final class PacketHeader {


		byte type;
		int value;
		short length;

		byte[] payload;
		static int buildPacket(byte[] buffer, byte cmd, int value) {
			return writePacketHeader(buffer, cmd, value, 0);
		}

		static int writePacketHeader(byte[] buffer, byte cmd, int value, int length) {
			buffer[0] = (byte) 0xAC;
			buffer[1] = (byte) 0xBD;
			buffer[2] = (byte) 0x83;
			buffer[3] = (byte) 0x03;
			buffer[4] = (byte) 0;
			buffer[5] = cmd;
			ByteUtils.writeShort((short) length, buffer, 6);
			ByteUtils.writeInt(value, buffer, 8);
			// Returns the whole packet size, so a bare header comes to 12 bytes.
			return length + 12;
		}

		static final boolean parseHeader(byte[] bytes, int start, PacketHeader header) {
			if (bytes[start + 0] != (byte) 0xAC || bytes[start + 1] != (byte) 0xBD || bytes[start + 2] != (byte) 0x83 || bytes[start + 3] != 3 || bytes[start + 4] != 0)
				return false;
			header.type = bytes[5 + start];
			header.length = ByteUtils.readShort(bytes, start + 6);
			// Lengths outside 0 to 16384 fail the parse, which matches the 16384-byte read
			// buffers.
			if(header.length < 0 || header.length > 16384){
				Log.e("VELBEVIA", "bad head size:" + header.length);
				return false;
			}
			header.value = ByteUtils.readInt(bytes, start + 8);
			return true;
		}

		/**
		 * Writes port as a 4-byte payload at offset 12, so the result is 16.
		 */
		static int buildValuePacket(byte[] mBuffer, byte command, int sourceId, int port) {
			ByteUtils.writeInt(port, mBuffer, 12);
			return writePacketHeader(mBuffer, command, sourceId, 4);
		}

}
