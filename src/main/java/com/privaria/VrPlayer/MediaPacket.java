/*
 * Holds one packet's bytes and presentation time, and can mark it as a GPS packet.
 */
package com.privaria.VrPlayer;

public final class MediaPacket {
	byte[] mData;
	int mPTS;
    public boolean isGPSPacket = false;
	public MediaPacket(byte[] data, int pts, boolean bGPS) {
		mData = data;
		mPTS = pts;
        isGPSPacket = bGPS;
	}
	public MediaPacket(byte[] data, int pts) {
		mData = data;
		mPTS = pts;
	}
}
