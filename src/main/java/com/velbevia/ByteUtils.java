/*
 * Converts shorts and ints to and from little-endian bytes at a given offset, and closes file
 * descriptors, streams and sockets while swallowing any exception. The byte helpers do no bounds
 * checks, so the caller must keep pos plus the value's width inside the array.
 */
package com.velbevia;

import android.os.ParcelFileDescriptor;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

final class ByteUtils {
		/**
		 * The byte at pos is the low half, so {0x34, 0x12} reads as 0x1234.
		 */
		static final short readShort(byte[] bytes, int pos) {
			return (short) ((bytes[pos + 1] << 8) & 0xff00 | (bytes[pos] & 0xff));
		}

		/**
		 * An interrupt ends the sleep early and is dropped.
		 */
		public static void sleep(int time) {
			try {
				Thread.sleep(time);
			} catch (InterruptedException ignored) {
			}
		}

		/**
		 * The lowest byte goes first, so 0x01020304 is stored as 04 03 02 01.
		 */
		static final void writeInt(int value, byte[] buffer, int pos) {
			buffer[pos + 0] = (byte) (value & 0xff);
			buffer[pos + 1] = (byte) ((value >> 8) & 0xff);
			buffer[pos + 2] = (byte) ((value >> 16) & 0xff);
			buffer[pos + 3] = (byte) ((value >> 24) & 0xff);
		}

		public static void closeQuietly(ParcelFileDescriptor fileDescriptor)
		{
			if(fileDescriptor == null) return;
			try {
				fileDescriptor.close();
			}catch (Exception ignore){
			}
		}

		public static void closeQuietly(InputStream stream)
		{
			if(stream == null) return;
			try {
				stream.close();
			}catch (Exception ignore){
			}
		}
		public static void closeQuietly(OutputStream stream)
		{
			if(stream == null) return;
			try {
				stream.close();
			}catch (Exception ignore){
			}
		}
		public static void closeQuietly(Socket socket)
		{
			if(socket == null) return;
			try {
				socket.close();
			}catch (Exception ignore){
			}
		}

		static final void writeShort(short value, byte[] buffer, int pos) {
			buffer[pos + 0] = (byte) (value & 0xff);
			buffer[pos + 1] = (byte) ((value >> 8) & 0xff);
		}

		static final int readInt(byte[] bytes, int pos) {
			// Each byte is masked after its shift, so a negative byte cannot sign-extend into the
			// higher bytes.
			return (bytes[pos + 3] << 24) & 0xff000000 | ((bytes[pos + 2] << 16) & 0xff0000) | ((bytes[pos + 1] << 8) & 0xff00) | (bytes[pos] & 0xff);
		}
}
