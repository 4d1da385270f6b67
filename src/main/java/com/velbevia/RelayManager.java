/*
 * Relays TCP connections across a USB packet link in both directions. Local clients connect to
 * loopback listeners created per remote port. Each accepted socket becomes a RelaySession that
 * asks the peer to connect (type 10), waits for its reply (type 11), then forwards socket data as
 * type 20 packets. In the other direction, a type 10 packet for an unknown id creates a session
 * that connects to the loopback port named in its payload. Sessions are keyed by id in
 * relayConnections, which is shared by the thread calling onDataReceived, the listener threads and
 * each session's reader and writer threads; type 21 packets carry flow control and type 30 packets
 * carry teardown.
 */
package com.velbevia;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class RelayManager implements RelayContracts.UsbEventListener {

    private static RelayManager instance;
    /**
     * Maps each remote port to its loopback listener. The map is guarded by its own monitor, so
     * each remote port gets at most one listener.
     */
    private final SparseArray<PortMapping> portMappings = new SparseArray<>();
    /**
     * Maps session id to session. For a locally accepted socket the id is the client's source
     * port; for a peer-opened session it is the value the peer chose. Either way it is the value
     * field of every packet about that session.
     */
    private final SparseArray<RelaySession> relayConnections = new SparseArray<>();
    private RelayContracts.PacketWriter writer;

    public static RelayManager getInstance() {
        if (instance == null) {
            instance = new RelayManager();
        }
        return instance;
    }

    /**
     * Binds a loopback-only server socket and starts a ListenThread for it. Remote ports 23, 16888
     * and 21 first try local port remote + 10000 (23 becomes 10023). For other ports, or when that
     * bind fails, port 0 lets the system choose. Returns null if even the fallback bind fails.
     */
    private PortMapping createListener(int remotePort) {
        try {
            int preferredPort = 0;

            // a few well-known remote ports get a fixed local port, the rest an ephemeral one
            if (remotePort == 23 || remotePort == 16888 || remotePort == 21) {
                preferredPort = remotePort + 10000;
                Log.d("VELBEVIA", "port " + remotePort + ", perfer listen port:" + preferredPort);
            }

            ServerSocket serverSocket;
            try {
                serverSocket = new ServerSocket(preferredPort, 0, InetAddress.getByName("127.0.0.1"));
            } catch (Exception exception) {
                Log.e("VELBEVIA", "Error when bind special port:" + preferredPort + ",err:" + exception);
                serverSocket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
            }

            PortMapping mapping = new PortMapping(serverSocket.getLocalPort(), remotePort);
            Log.i("VELBEVIA", "map listen remote " + remotePort + " to " + mapping.localPort);
            new ListenThread(serverSocket, remotePort, mapping.localPort).start();

            return mapping;
        } catch (Exception exception) {
            Log.e("VELBEVIA", "Error when createListenerSocket", exception);
        }

        return null;
    }

    /**
     * Returns the cached local port for remotePort, creating the listener on first use; 0 means no
     * listener could be made. Holding the map lock while the listener is created keeps two callers
     * from binding two listeners for one remote port.
     */
    public int getListenPort(int remotePort) {
        synchronized (this.portMappings) {
            PortMapping mapping = this.portMappings.get(remotePort);

            if (mapping == null) {
                mapping = createListener(remotePort);
                if (mapping != null) {
                    this.portMappings.put(remotePort, mapping);
                    return mapping.localPort;
                } else {
                    return 0;
                }
            } else {
                return mapping.localPort;
            }
        }
    }

    /**
     * Performs the same lookup as getListenPort but returns host:port. remotePortStr must parse as
     * a decimal int, or Integer.parseInt throws NumberFormatException.
     */
    public String getLocalAddress(String address, String remotePortStr) {
        int remotePort = Integer.parseInt(remotePortStr);
        PortMapping mapping;

        synchronized (this.portMappings) {
            mapping = this.portMappings.get(remotePort);
            if (mapping == null) {
                mapping = createListener(remotePort);
                if (mapping != null) {
                    this.portMappings.put(remotePort, mapping);
                }
            }
        }
        return "127.0.0.1:" + mapping.localPort;
    }

    void setWriter(Context context, RelayContracts.PacketWriter packetWriter) {
        this.writer = packetWriter;
    }

    /**
     * Routes each inbound packet by its value field. An unknown id is treated as a peer request to
     * open a connection, and a known id goes to that session's handleCommand. If handling an
     * existing session throws, that session is closed and the peer is notified.
     */
    @Override
    public void onDataReceived(PacketHeader header) {
        RelaySession relaySession = null;
        boolean writeHandled = false;
        try {
            synchronized (this.relayConnections) {
                relaySession = relayConnections.get(header.value);
            }

            if (relaySession == null) {
                // A peer-opened session has remotePort -1. run later skips connectToRemote for it,
                // because openConnection has already connected the socket.
                RelaySession newSession = new RelaySession(header.value);
                boolean isConnected = newSession.openConnection(header);

                if (isConnected) {
                    synchronized (this.relayConnections) {
                        relayConnections.put(header.value, newSession);
                        writeHandled = true;
                    }
                } else if (header.type != 30) {
                    newSession.sendClose();
                }
            } else {
                relaySession.handleCommand(header);
                writeHandled = true;
            }
        } catch (Exception exception) {
            Log.w("VELBEVIA", "onUSBDataReceived error:", exception);
            writeHandled = false;
        }

        if (!writeHandled) {
            if (relaySession != null) {
                relaySession.close(true);
            }
        }
    }

    @Override
    public void onUsbReset() {
        // close removes the session from relayConnections under this same lock, which this thread
        // already holds and can re-enter. The map therefore shrinks on each pass, and the loop
        // ends when it is empty.
        synchronized (this.relayConnections) {
            Log.i("VELBEVIA", "onUSBReset ,map size=" + this.relayConnections.size());
            while (this.relayConnections.size() != 0) {
                this.relayConnections.valueAt(0).close(true);
            }
        }
    }

    /**
     * Handles one relayed TCP connection. The reader thread (run) sends socket data to the peer,
     * and a separate write thread drains buffer, which holds data from the peer, into the socket.
     * High and low thresholds on the buffer size drive type 21 flow control.
     */
    private final class RelaySession implements Runnable {
        /**
         * This is only the initial capacity; ByteArrayOutputStream grows past it. Its monitor also
         * guards peerOverflow, overflowSent and peerClosed, and both threads wait on it.
         */
        final RingBuffer buffer = new RingBuffer(524288);
        /**
         * Session id, used in packet value fields and as the relayConnections key.
         */
        int localPort;
        /**
         * Remote listener port to request from the peer, or -1 for a session the peer opened.
         */
        int remotePort;
        InputStream inStream;
        OutputStream outStream;
        // -404 marks a session that was closed while waiting for the reply
        Integer connectReply;
        /**
         * True while the peer has asked this side to stop sending; run blocks after each packet
         * until it clears.
         */
        boolean peerOverflow;
        /**
         * True after this side has told the peer to pause, so the pause packet and the resume
         * packet each go out only once per episode.
         */
        boolean overflowSent;
        // the peer closed while bytes it sent were still buffered: writeLoop closes once they are out
        boolean peerClosed;
        private final String tag;
        private Socket socket;

        public RelaySession(int remotePort) {
            localPort = remotePort;
            this.remotePort = -1;
            this.tag = "VELBEVIA_" + remotePort;
            Log.e(tag, "Remote connect Port " + remotePort);
        }

        public RelaySession(Socket socket, int remotePort) {
            this.socket = socket;
            InetSocketAddress remoteAddress = (InetSocketAddress) socket.getRemoteSocketAddress();

            this.localPort = remoteAddress.getPort();
            this.remotePort = remotePort;
            this.tag = "VELBEVIA_" + this.localPort;

            Log.d(tag,
                    "Local Port " + this.localPort + " Remote Port " + this.remotePort + " relay Created  mInStream " + this.inStream + " mOutStream =" + this.outStream);
        }

        /**
         * Tears the session down from any thread. It wakes a pending connectToRemote with -404 and
         * closes the socket and streams. It also wakes the reader waiting on peerOverflow and the
         * writer waiting on buffer. Later calls find socket null and send no further close from
         * here.
         */
        private void close(boolean noticePeer) {
            boolean socketWasOpen = false;

            Log.d(tag, "Socket closed:" + localPort + " noticePeer:" + noticePeer);
            synchronized (relayConnections) {
                relayConnections.remove(localPort);
                Log.d(tag, "Delete " + localPort + ", now size=" + relayConnections.size());
            }

            synchronized (this) {
                if (connectReply == null) {
                    connectReply = -404;
                    notifyAll();
                }
                if (socket != null) {
                    socketWasOpen = true;
                }

                ByteUtils.closeQuietly(inStream);
                ByteUtils.closeQuietly(outStream);
                ByteUtils.closeQuietly(socket);

                socket = null;
                outStream = null;
                inStream = null;
            }

            synchronized (buffer) {
                peerOverflow = false;
                buffer.notifyAll();
            }

            if (socketWasOpen && noticePeer) {
                sendClose();
            }

        }

        /**
         * Handles the first packet of a peer-opened session, which must be type 10 with the target
         * port at the start of its payload. It connects to that loopback port with a 2-second
         * timeout and answers with a type 11 value of 0 on success or -1 on failure. On success it
         * starts the reader thread.
         */
        private boolean openConnection(PacketHeader packet) {
            boolean isConnected = false;

            if (packet.type != 10) {
                Log.e(tag, "bad first command:" + packet.type);
            } else if (this.socket != null) {
                Log.e(tag, "already created socket");
            } else {
                int targetPort = ByteUtils.readInt(packet.payload, 0);
                this.socket = new Socket();

                byte[] sendBuf = new byte[64];
                int packetSize;
                try {
                    this.socket.connect(new InetSocketAddress("127.0.0.1", targetPort), 2000);
                    this.inStream = this.socket.getInputStream();
                    this.outStream = this.socket.getOutputStream();

                    packetSize = PacketHeader.buildValuePacket(sendBuf,
                            (byte) 11,
                            this.localPort,
                            0);
                    RelayManager.this.writer.write(sendBuf, packetSize);

                    Log.d(tag, "peer remote port " + localPort + " connect to " + targetPort);

                    startThread();
                    isConnected = true;

                } catch (Exception exception) {
                    Log.w(tag, "exception when connect port:" + targetPort + ", error:" + exception);

                    packetSize = PacketHeader.buildValuePacket(sendBuf,
                            (byte) 11,
                            localPort,
                            -1);
                    try {
                        RelayManager.this.writer.write(sendBuf, packetSize);
                    } catch (Exception err) {
                        // ignore
                    }
                    // The failure reply is best-effort. close(true) then also sends a close
                    // packet, because the socket object already exists.
                    close(true);
                }
            }

            return isConnected;
        }

        /**
         * Asks the peer to connect this session to remotePort and waits for the type 11 reply that
         * handleCommand stores in connectReply. Up to ten requests share one 10-second deadline,
         * with a 1-second pause after each non-zero reply. For example, replies of -1, -1 and 0
         * mean three requests and a return of true. No reply before the deadline, or -404 from
         * close, returns false at once.
         */
        private boolean connectToRemote()
                throws IOException, InterruptedException {
            byte[] buffer = new byte[64];
            long deadline = SystemClock.uptimeMillis() + 10000L;
            boolean connected = false;

            for (int retryCount = 0; retryCount < 10; retryCount++) {
                int packetSize = PacketHeader.buildValuePacket(buffer,
                        (byte) 10,
                        this.localPort,
                        remotePort);

                RelayManager.this.writer.write(buffer, packetSize);
                Log.d(tag, "Send Connect Command to mRemoteListenPort = " + remotePort);

                synchronized (this) {
                    // Rechecks after spurious wakeups and recomputes the remaining time from the
                    // shared deadline.
                    while (connectReply == null) {
                        long waitTime = deadline - SystemClock.uptimeMillis();
                        if (waitTime <= 0) {
                            break;
                        }
                        wait(waitTime);
                    }
                }

                if (connectReply == null) {
                    Log.w(tag, "peer connect not response");
                    break;
                }

                if (connectReply == 0) {
                    connected = true;
                    break;
                }

                Log.w(tag, "peer connect ret:" + connectReply + ",retry " + (retryCount + 1));

                if (connectReply == -404) {
                    break;
                }

                // Clears the old reply so the next pass waits for a fresh answer.
                this.connectReply = null;
                ByteUtils.sleep(1000);
            }

            return connected;
        }

        private void startWriteThread() {
            String name = this.tag + "_write";
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        writeLoop();
                    } catch (Exception exception) {
                        Log.w(tag, "writeLoop error:" + exception);
                    }

                    Log.d(tag, "write thread exited");
                }
            }, name).start();
        }

        /**
         * Runs until close sets socket to null. Data is drained up to 4096 bytes at a time under
         * the buffer lock but written to the socket outside it, so handleCommand can keep
         * appending while a write blocks.
         */
        private void writeLoop()
                throws IOException {
            byte[] temp = new byte[4096];
            int size;

            while (this.socket != null) {
                synchronized (this.buffer) {
                    // A notify from handleCommand, from close or from a resume packet ends this
                    // wait. The size is checked again afterwards, because a wakeup can come with
                    // nothing to write.
                    if (this.buffer.size() == 0) {
                        try {
                            this.buffer.wait();
                        } catch (InterruptedException interruptedException) {
                            // ignored
                        }
                    }

                    if (this.buffer.size() > 0) {
                        size = this.buffer.drain(temp);
                    } else {
                        size = 0;
                    }
                }

                if (size > 0) {
                    this.outStream.write(temp, 0, size);
                }

                boolean drained;
                synchronized (this.buffer) {
                    // Once the backlog is down to 262144 bytes, a pause sent at 419430 or more is
                    // lifted. The gap between the two thresholds keeps the peer from toggling on
                    // every packet.
                    if (this.buffer.size() <= 262144 && this.overflowSent) {
                        this.overflowSent = false;
                        sendOverflow(false);
                    }
                    // A close that arrived while data was still buffered is completed here once
                    // the buffer is empty. It uses close(false) because the peer has already
                    // closed.
                    drained = this.peerClosed && this.buffer.size() == 0;
                }
                if (drained) {
                    close(false);
                }
            }

        }

        public void startThread() {
            Thread t = new Thread(this, "RelaySocket:" + this.localPort);
            t.start();
        }

        /**
         * Dispatches a packet for an existing session; types other than 11, 20, 21 and 30 are
         * ignored.
         */
        public void handleCommand(PacketHeader packet) throws IOException {
            switch (packet.type) {
                case 11:
                    synchronized (this) {
                        connectReply = ByteUtils.readInt(packet.payload, 0);
                        notifyAll();
                        Log.d(tag, "Got Connect Reply on Port:" + packet.value);
                    }
                    break;
                case 20:
                    synchronized (this.buffer) {
                        // Peer payload is queued for the write thread. Reaching 419430 bytes asks
                        // the peer to pause, once, until writeLoop sends the resume.
                        this.buffer.write(packet.payload, 0, packet.length);

                        if (this.buffer.size() >= 419430 && !this.overflowSent) {
                            this.overflowSent = true;
                            sendOverflow(true);
                        }

                        this.buffer.notifyAll();
                    }
                    break;
                case 21:
                    // Any non-zero value means pause and zero means resume; only a resume needs to
                    // wake the reader.
                    int overflowValue = ByteUtils.readInt(packet.payload, 0);
                    synchronized (this.buffer) {
                        this.peerOverflow = overflowValue == 0 ? false : true;
                        Log.d(tag, "got peer overflow:" + this.peerOverflow);
                        if (!this.peerOverflow) {
                            this.buffer.notifyAll();
                        }
                    }
                    break;
                case 30:
                    Log.d(tag, "Got Close Command on Port " + packet.value);
                    synchronized (this.buffer) {
                        if (this.buffer.size() > 0) {
                            this.peerClosed = true;
                            // This break leaves the switch and skips close(false), so the queued
                            // data still gets written; writeLoop closes the session later.
                            break;
                        }
                    }
                    close(false);
                    break;
            }
        }

        void sendOverflow(boolean overflow) throws IOException {
            byte[] buf = new byte[16];
            int value = overflow ? 1 : 0;
            int packetSize = PacketHeader.buildValuePacket(buf,
                    (byte) 21, this.localPort, value);

            Log.d(tag, "send overflow " + overflow);
            RelayManager.this.writer.write(buf, packetSize);
        }

        /**
         * Sends a bare type 30 header for this id; write failures are swallowed.
         */
        void sendClose() {
            byte[] buf = new byte[12];
            int packetSize = PacketHeader.buildPacket(buf,
                    (byte) 30, this.localPort);

            Log.d(tag, "Send Close Port " + this.localPort + " command to Peer");
            try {
                RelayManager.this.writer.write(buf, packetSize);
            } catch (Exception exception) {
                // ignored
            }
        }

        /**
         * Reader thread body. A locally accepted session first obtains the peer's connect reply,
         * while a peer-opened session already has its streams. The write thread starts only after
         * that. The finally block closes with peer notice on end of stream, on an error or on a
         * failed connect.
         */
        @Override
        public void run() {
            byte[] buffer = new byte[4096];
            int readSize = -1;
            try {
                if (this.remotePort != -1) {
                    if (connectToRemote() == false) {
                        return;
                    }

                    this.inStream = this.socket.getInputStream();
                    this.outStream = this.socket.getOutputStream();

                    Log.d(tag, "establiseRemoteConnection Connectted " + this.localPort + " => " + this.remotePort);
                }

                startWriteThread();

                // the first 12 bytes of the buffer are reserved for the packet header
                while (this.inStream != null) {
                    readSize = this.inStream.read(buffer, 12, buffer.length - 12);

                    if (readSize > 0) {
                        int totalLength = readSize + 12;
                        // The header is written into the reserved front of the same array, so one
                        // write sends header and data together; for example, 100 bytes read become
                        // a 112-byte packet.
                        PacketHeader.writePacketHeader(buffer,
                                (byte) 20,
                                this.localPort,
                                readSize);
                        RelayManager.this.writer.write(buffer, totalLength);

                        synchronized (this.buffer) {
                            // Blocks further reads while the peer reports overflow; close and a
                            // resume packet both notify.
                            while (this.peerOverflow) {
                                this.buffer.wait();
                            }
                            readSize = 0;
                        }
                    } else {
                        break;
                    }
                }

                Log.d(tag, "read return " + readSize);
            } catch (Exception exception) {
                Log.w(tag, "socket read run error:" + exception);
            } finally {
                close(true);
                Log.d(tag, "thread exited:" + this.localPort);
            }
        }

        @Override
        public String toString() {
            return "Id:" + this.localPort + ",R:" + this.remotePort + ",S=" + this.socket + ",ConRet:" + this.connectReply;

        }
    }

    /**
     * Accepts loopback clients on one listener without end. If a new connection's source port
     * matches an existing session id, the old session is closed, with notice to the peer, before
     * the new session takes its key.
     */
    private class ListenThread extends Thread {
        private final ServerSocket serverSocket;
        private final int remotePort;
        private final int localPort;

        public ListenThread(ServerSocket socket, int remotePort, int localPort) {
            this.serverSocket = socket;
            this.remotePort = remotePort;
            this.localPort = localPort;
            Log.d("VELBEVIA", "ListenThread Created mLocalPort = " + this.localPort + " mRemotePort = " + this.remotePort);
        }

        @Override
        public void run() {
            Log.d("VELBEVIA", "ListenThread port = " + this.localPort + " start listened");

            while (true) {
                try {
                    Socket socket = serverSocket.accept();
                    RelaySession relaySession = new RelaySession(socket, this.remotePort);

                    synchronized (RelayManager.this.relayConnections) {
                        RelaySession existingSession = RelayManager.this.relayConnections.get(relaySession.localPort);
                        if (existingSession != null) {
                            Log.w("VELBEVIA", "Exist socket:" + existingSession);
                            existingSession.close(true);
                        }

                        RelayManager.this.relayConnections.put(relaySession.localPort, relaySession);
                    }

                    Log.d("VELBEVIA",
                            "got connection Local RemoteConnectPort = " + relaySession.localPort + " => LocalListenPort = " + this.localPort + " => Remote RemotePort = " + relaySession.remotePort);
                    relaySession.startThread();
                } catch (IOException exception) {
                    Log.e("VELBEVIA", "ServerSocket accept Error ", exception);
                }
            }
        }
    }

    private static final class PortMapping {
        int localPort;
        int remotePort;

        public PortMapping(int localPort, int remotePort) {
            this.localPort = localPort;
            this.remotePort = remotePort;
        }
    }
}
