/*
 * Keeps one framed TCP session with the configured app server. connect opens the socket on a new
 * thread, sends a login and then blocks in handleResponse, which reads frames until an error or
 * unusable reply breaks the loop or the stream ends. Every outgoing write goes through
 * sendMsgInternal, which posts to one HandlerThread and writes a six-byte header plus body under
 * mSendLock. Incoming bodies are decrypted natively and parsed as JSON: a login reply with a user
 * id calls onConnect, one with only a server time triggers a fresh login, and anything else goes
 * to onMessage. The token, timestamp and socket fields are shared between the reader thread and
 * the handler thread.
 */
package com.privaria.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.privaria.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.SocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class AppServerTCPClient {
    private static final String TAG = "AppServerTCPClient";

    /**
     * Held while writing the header and body, so the two writes of one frame stay together on the
     * output stream.
     */
    private final Object mSendLock = new Object();
    private Listener mListener;
    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private Socket mSocket;

    /**
     * Set true by a login reply carrying a user id, and cleared by disconnect or EOF.
     */
    boolean mConnected;
    private Thread mThread;
    /**
     * Cleared in connect before a new reader thread starts; handleResponse keeps looping only
     * while it is false.
     */
    private boolean mQuit;
    private String mUserId;
    /**
     * Whole seconds as a decimal string, first from the device clock and later replaced by a
     * server-sent time; it goes into the login message and into the native encrypter.
     */
    private String mTimeStamp;
    /**
     * Prefixed token kept so that a reply carrying only a server time can trigger a re-login with
     * the same token.
     */
    private String mUserToken;

    /**
     * Picks the prefix added to the user token: FB_TOKEN gives "FB:", WX_TOKEN gives "WX:",
     * LI_TOKEN gives "LI:", and a null type sends the token without a prefix.
     */
    public enum TokenType{
        FB_TOKEN,
        WX_TOKEN,
        LI_TOKEN,
    }

    /**
     * Callbacks run on the reader thread or on the handler thread, not on the UI thread.
     */
    public interface Listener {
        /*
         * Called after successfully connecting.
         */
        public void onConnect(String userId);

        /**
         * Called on every text message.
         */
        public void onMessage(String message);

        /**
         * Called whenever an error occurs.
         */
        public void onError(Exception error);

        /**
         * Called whenever we disconnect.
         */
        public void onDisconnect(int code, String reason);

    }

    /**
     * Starts the HandlerThread whose looper runs every send and disconnect in the order they were
     * posted.
     */
    public AppServerTCPClient(Listener listener) {
        mListener = listener;
        mHandlerThread = new HandlerThread("websocket-thread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());
        mConnected = false;
    }

    /**
     * A null or empty token is rejected with only a log entry. While a reader thread is alive its
     * socket is reused, and only a new login frame is queued; otherwise a new reader thread is
     * started.
     */
    public void connect(final String usertoken, final TokenType tokenType) {
        if (usertoken == null || usertoken.isEmpty()) {
            Log.e(TAG, "invalid usertoken " + usertoken);
            return;
        }
        if (mThread != null && mThread.isAlive()) {
            Log.v(TAG, "send login msg by old connection " + mThread + ":" + mSocket);
            if (tokenType == TokenType.FB_TOKEN) {
                mUserToken = "FB:" + usertoken;
            } else if (tokenType == TokenType.WX_TOKEN) {
                mUserToken = "WX:" + usertoken;
            } else if (tokenType == TokenType.LI_TOKEN) {
                mUserToken = "LI:" + usertoken;
            } else {
                mUserToken = usertoken;
            }
            // On the live connection the login text is encrypted (encode true) and keeps the old
            // mTimeStamp, unlike the first login on a new socket, which is sent as plain bytes.
            sendMsgInternal(makeLoginMsg(mUserToken), true);
            return;
        }

        // Clears the earlier session's user id before the new thread starts; only a login reply
        // carrying a user id sets it again.
        mUserId = null;
        mQuit = false;

        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                SocketFactory sf = SocketFactory.getDefault();
                try {
                    // The connect and all later reads block, so they run on this new thread rather
                    // than on the caller's.
                    mSocket = sf.createSocket(AppConfig.appServerHost, AppConfig.appServerPort);
                    if (tokenType == TokenType.FB_TOKEN) {
                        mUserToken = "FB:" + usertoken;
                    } else if (tokenType == TokenType.WX_TOKEN) {
                        mUserToken = "WX:" + usertoken;
                    } else if (tokenType == TokenType.LI_TOKEN) {
                        mUserToken = "LI:" + usertoken;
                    } else {
                        mUserToken = usertoken;
                    }
                    // Integer division keeps whole seconds, e.g. 12345678 ms becomes "12345".
                    Long timeStamp = System.currentTimeMillis() / 1000;
                    mTimeStamp = timeStamp.toString();
                    // Set before makeLoginMsg calls encrypt and getHash for the message that
                    // carries the same time value.
                    AppServerEncrypter.setTimeStamp(mTimeStamp);

                    String loginMsg = makeLoginMsg(mUserToken);
                    Log.v(TAG, "send login msg");
                    // Sent raw (encode false), because the token inside the message is already
                    // encrypted and hex-encoded by makeLoginMsg.
                    sendMsgInternal(loginMsg, false);
                    HappyDataInputStream in = new HappyDataInputStream(mSocket.getInputStream());
                    // Blocks in the read loop for the life of the session.
                    handleResponse(in);
                } catch (EOFException eof) {
                    mListener.onDisconnect(0, "EOF");
                    mConnected = false;
                    eof.printStackTrace();
                } catch (IOException ex) {
                    mListener.onError(ex);
                    ex.printStackTrace();
                }
            }
        });
        mThread.start();
    }

    /**
     * Posts work only when a socket exists. The close runs on the handler thread after any sends
     * already queued, and a read blocked on the reader thread then fails with an IOException.
     */
    public void disconnect() {
        if (mSocket != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again on the handler thread because an earlier queued disconnect may
                    // already have cleared it.
                    if (mSocket != null) {
                        try {
                            mSocket.close();
                        } catch (IOException e) {
                            Log.d(TAG, "Error while disconnecting", e);
                            mListener.onError(e);
                        }
                        mSocket = null;
                    }
                    mConnected = false;
                }
            });
        }
    }

    /**
     * Joins the natively encrypted token, hex-encoded, with the current mTimeStamp unquoted and
     * the native hash of the same token. The "login:" prefix comes before the JSON object, so the
     * whole string is not JSON.
     */
    private String makeLoginMsg(String usertoken) {
        String loginMsg = String.format("login:{\"token\":\"%s\", \"time\":%s, \"hash\":\"%s\"}",
                bytesToHex(AppServerEncrypter.encrypt(usertoken)), mTimeStamp,
                AppServerEncrypter.getHash(usertoken));
        return loginMsg;
    }

    /**
     * Entry i is the uppercase hex digit for the value i.
     */
    final protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Turns each byte into two uppercase hex digits, high nibble first, e.g. -1 gives "FF" and 10
     * gives "0A".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking turns a negative byte into 0..255 before the shift, so -1 becomes 255 and
            // both digit indexes stay in 0..15.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    public void sendMsg(String msg) {
        sendMsgInternal(msg, true);
    }

    /**
     * Queues the frame on the handler thread, so the call returns at once and frames go out in the
     * order they were posted. With encode true the text goes through the native encrypt; with
     * false it is sent as its bytes in the platform default charset.
     */
    private void sendMsgInternal(final String msg, final boolean encode) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] b = null;
                    if (encode) {
                        b = AppServerEncrypter.encrypt(msg);
                    } else {
                        b = msg.getBytes();
                    }
                    // The header is two fixed marker bytes followed by the body length as a 4-byte
                    // big-endian int, e.g. a 300-byte body gives length bytes 0, 0, 1, 44.
                    byte[] headBytes = new byte[6];

                    headBytes[0] = (byte)80;
                    headBytes[1] = (byte)58;

                    headBytes[2] = (byte)(b.length>>24);
                    headBytes[3] = (byte)(b.length>>16);
                    headBytes[4] = (byte)(b.length>>8);
                    headBytes[5] = (byte)b.length;

                    synchronized (mSendLock) {
                        // With no socket, before connect or after disconnect, the frame is
                        // dropped.
                        if (mSocket != null) {
                            OutputStream out = mSocket.getOutputStream();
                            out.write(headBytes);
                            out.write(b);
                            out.flush();
                        }
                    }
                } catch (IOException e) {
                    mListener.onError(e);
                }
            }
        });
    }

    /**
     * Loops until mQuit is set, a login reply has neither a user id nor a time, or the JSON is
     * malformed; read errors propagate to the connect thread. Frames with a wrong header, and JSON
     * without an "f" field, are skipped.
     */
    private void handleResponse(HappyDataInputStream in) throws IOException {
        while (!mQuit) {
            int available = in.available();
            if (available == -1) {
                break;
            }
            String resp = readResponse(in);

            if (resp == null) {
                continue;
            }
            Log.v(TAG, "got " + resp);

            try {
                JSONObject mainJson = new JSONObject(resp);
                if (!mainJson.has("f")) {
                    continue;
                }
                String func = mainJson.getString("f");
                // Any function other than "login" passes the whole decrypted JSON to onMessage.
                if (!func.equals("login")) {
                    Log.v(TAG, "func is " + func);
                    mListener.onMessage(resp);
                    continue;
                }

                String userId = null;
                if (mainJson.has("userid")) {
                    userId = mainJson.getString("userid");
                }
                String serverTimeStamp = null;
                if (mainJson.has("time")) {
                    serverTimeStamp = mainJson.getString("time");
                }
                // A user id wins over a time in the same reply: the session counts as logged in
                // and the time is ignored.
                if (userId != null) {
                    mUserId = userId;
                    if (mListener != null) {
                        mListener.onConnect(mUserId);
                    }
                    mConnected = true;
                    continue;
                }

                // A reply with only a time replaces the timestamp, updates the native encrypter
                // and queues a fresh raw login, then the loop waits for the next reply.
                if (serverTimeStamp != null) {
                    mTimeStamp = serverTimeStamp;
                    AppServerEncrypter.setTimeStamp(mTimeStamp);
                    String loginMsg = makeLoginMsg(mUserToken);
                    sendMsgInternal(loginMsg, false);
                    continue;
                } else {
                    Log.e(TAG, "fail to log in , resp: " + resp);
                    mListener.onError(new Exception("fail to login"));
                    break;
                }
            } catch (JSONException e) {
                Log.w(TAG, "onMessage bad json: message = " + resp);
                e.printStackTrace();
                mListener.onError(e);
                break;
            }

        }
    }

    /**
     * Returns null when the first two header bytes do not match the markers, and the caller skips
     * the frame. On a mismatch only the six header bytes are consumed, so the next read starts
     * right after them.
     */
    private String readResponse(HappyDataInputStream in) throws IOException {
        byte[] head = in.readBytes(6);
        if (head[0] != 80 || head[1] != 58) {
            return null;
        }
        // The body length is decoded big-endian from header bytes 2 to 5, matching what
        // sendMsgInternal writes.
        byte[] body = in.readBytes(byteArrayToInt(head, 2, 4));
        return AppServerEncrypter.decrypt(body);
    }

    /**
     * Folds size bytes from offset into an int, most significant first, e.g. 0, 0, 1, 44 gives 256
     * + 44 = 300. A first byte with its top bit set gives a negative value, which readBytes
     * rejects.
     */
    private static int byteArrayToInt(byte[] b, int offset, int size) {
        if (b.length < size) {
            throw new IllegalArgumentException("length must be less than or equal to b.length");
        }
        int value = 0;
        for (int i = 0; i < size; i++) {
            int shift = (size - 1 - i) * 8;
            value += (b[i + offset] & 0x000000FF) << shift;
        }
        return value;
    }

    /**
     * DataInputStream that reads an exact count of bytes into a new array.
     */
    public static class HappyDataInputStream extends DataInputStream {

        public HappyDataInputStream(InputStream in) {
            super(in);
        }

        /**
         * Reads chunks of at most 8192 bytes until numBytes have arrived. The end of the stream
         * arriving first throws EOFException, a negative count throws IOException, and zero
         * returns an empty array.
         */
        public byte[] readBytes(int numBytes) throws IOException {
            if (numBytes < 0) {
                throw new IOException(String.format("Invalid number of bytes: %s.", numBytes));
            }
            // Keeping the chunk no larger than the request avoids allocating 8 KB for a six-byte
            // header.
            int chunkSize = Math.min(numBytes, 8192);
            ByteArrayOutputStream data = new ByteArrayOutputStream(chunkSize);
            byte[] chunk = new byte[chunkSize];
            int total = 0;
            while (total < numBytes) {
                int read = read(chunk, 0, Math.min(chunk.length, numBytes - total));
                if (read == -1) {
                    // EOF.
                    break;
                }
                data.write(chunk, 0, read);
                total += read;
            }
            if (total != numBytes) {
                throw new EOFException(String.format("Read wrong number of bytes. Got: %s, Expected: %s.", total, numBytes));
            }
            return data.toByteArray();
        }
    }
}
