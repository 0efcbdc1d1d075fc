package com.normetro.rtsp;

import android.util.Log;

import com.elnotra.module.vpm.bridge.BridgeSocket;
import com.normetro.network.Socket;
import com.normetro.network.SocketListener;
import com.normetro.network.TCPSocket;
import com.normetro.network.UDPSocket;
import com.normetro.rtsp.header.HeaderFactory;
import com.normetro.rtsp.message.Message;
import com.normetro.rtsp.message.MessageFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Properties;

public class Session implements SocketListener {
    private static final String LOG_TAG = "Session";

    public static final String VIDEO_FORMAT_PARAM = "video_format";
    public static final String VIDEO_FMTP_PARAM = "video_fmtp";
    public static final String VIDEO_FRAMERATE_PARAM = "video_framerate";
    public static final String AUDIO_FORMAT_PARAM = "audio_format";
    public static final String AUDIO_FMTP_PARAM = "audio_fmtp";
    public static final String AUDIO_PTIME_PARAM = "audio_ptime"; // Packet time

    /**
     * These fields are shared by all sessions and are not final.
     */
    public static int VIDEO_CHANNEL_ID = 0;
    public static int AUDIO_CHANNEL_ID = 10;

    /**
     * Ports are allocated from this shared counter for every session.
     */
    private static int m_startPort = 10000;

    // Have some factories to help creating the objects needed by a
    // Session...
    protected static MessageFactory m_messageFactory;
    /**
     * These are created once for all sessions by init(). A null from the factory is retried at the
     * next construction.
     */
    protected static HeaderFactory m_headerFactory;

    private boolean doLog = false;

    // The thread that is running the session
    protected com.normetro.core.Thread m_thread;

    // The receive socket for RTSP messages
    protected Socket m_recvSocket;

    // The send socket for RTSP messages
    protected Socket m_sendSocket;

    // Listener for RTSP events
    protected RTSPListener m_listener;

    // List of audio and video RTP/RTCP sockets
    protected UDPSocket[] m_audioSocketPair;
    protected UDPSocket[] m_videoSocketPair;

    // Features for the session
    protected int m_seq;
    protected String m_sessionId;
    protected int m_sessionTimeout;
    protected boolean m_interleaved;

    // The connection parameters
    private SocketAddress m_localAddr;
    private SocketAddress m_remoteAddr;

    // Session properties
    protected Properties m_properties;

    // Buffers for binary RTP headers
    protected ByteBuffer m_audioHeaderBuffer;
    protected ByteBuffer m_videoHeaderBuffer;

    public Session(com.normetro.core.Thread t, Socket receive, Socket send, RTSPListener listener) {
        init();

        m_thread = t;
        m_recvSocket = receive;
        m_sendSocket = send;

        m_seq = 1;
        m_sessionId = null;
        m_audioSocketPair = null;
        m_videoSocketPair = null;
        m_sessionTimeout = 60;
        m_listener = listener;
        m_properties = null;
        m_interleaved = false;

        // The addresses are captured now so that endSession can still log them after the sockets
        // are cleared.
        m_localAddr = m_recvSocket.getLocalAddress();
        m_remoteAddr = m_recvSocket.getRemoteAddress();
    }

    private static int getEndPort() {
        // The bound moves with the start, so one call tries at most 50 pairs, from start to start
        // + 98.
        return m_startPort + 100;
    }

    private static int getStartPort() {
        // The counter advances before use, so the first pair is 10002/10003. It stays even, which
        // keeps RTP on an even port and RTCP on the next odd one.
        m_startPort += 2;
        if (m_startPort >= 65500)
            m_startPort = 10000;

        return m_startPort;
    }

    protected static void init() {

        if (m_headerFactory == null)
            m_headerFactory = RtspFactory.getInstance().createHeaderFactory();

        if (m_messageFactory == null)
            m_messageFactory = RtspFactory.getInstance().createMessageFactory();
    }

    @Override
    public void connectEvent(Socket s) {
    }

    protected UDPSocket[] createUDPSocketPair(InetSocketAddress remoteAddr) throws IOException {
        UDPSocket[] sockets = new UDPSocket[2];
        // Create the sockets
        int port = getStartPort();

        // Loop lets us try the next port pair if binding fails
        while (port < getEndPort()) {
            try {
                // A fresh socket is needed on each attempt, because a failed connect clears the
                // socket's listener.
                sockets[0] = new UDPSocket(m_thread, this);
                // Bind the RTP Datagram channel to the local port
                sockets[0].connect(new InetSocketAddress("127.0.0.1", port), remoteAddr);

                // Create the address for the RTCP (inc. by 1)
                InetSocketAddress rtcpAddress = new InetSocketAddress(remoteAddr.getAddress(),
                        remoteAddr.getPort() + 1);

                sockets[1] = new UDPSocket(m_thread, this);
                sockets[1].connect(new InetSocketAddress("127.0.0.1", port + 1), rtcpAddress);
                break;

            } catch (IOException e) {
                Log.d(LOG_TAG, "Session.createUDPSocketPair: Cannot bind RTP/RTCP socket: "
                        + port, e);

                // Ensure we release the sockets
                if (sockets[0] != null) {
                    sockets[0].disconnect();
                    sockets[0] = null;
                }
                if (sockets[1] != null) {
                    sockets[1].disconnect();
                    sockets[1] = null;
                }

                // Try on the next pair
                port += 2;
                continue;
            }
        }

        // The loop can end without a bound pair when every port in the range fails.
        if (sockets[0] == null || sockets[1] == null) {
            Log.d(LOG_TAG, "Session.createUDPSocketPair: Cannot create RTP/RTCP socket pair");
            throw new IOException("Cannot create socket pair");
        }

        return sockets;
    }

    @Override
    public void disconnectEvent(Socket s, IOException e) {
    }

    /**
     * Allow higher layer to end a session.
     * 
     * The method will close all RTP/RTCP sockets setup for the session
     */
    public void endSession() {
        try {
            // A socket is disconnected here only when one socket serves both directions. Separate
            // sockets are just dropped.
            if ((m_recvSocket == m_sendSocket) && (m_recvSocket != null)) {
                Log.d(LOG_TAG, "Session.endSession: disconnecting local: " + m_localAddr
                        + " remote: " + m_remoteAddr);
                m_recvSocket.disconnect();
            }
            m_recvSocket = null;
            m_sendSocket = null;

            // Close all the UDP connections
            if (m_audioSocketPair != null) {
                m_audioSocketPair[0].disconnect();
                m_audioSocketPair[1].disconnect();
            }

            if (m_videoSocketPair != null) {
                m_videoSocketPair[0].disconnect();
                m_videoSocketPair[1].disconnect();
            }

            // Notify listener that this session has ended
            if (m_listener != null) {
                // Clearing the listener means it is notified only once, even if endSession is
                // called again.
                m_listener.rtspSessionEnded(this);
                m_listener = null;
            }

            m_audioHeaderBuffer = null;
            m_videoHeaderBuffer = null;

        } catch (Exception e) {
            // An exception skips the rest of the cleanup, including the listener notification.
            Log.e(LOG_TAG, "endSession() caught " + e);
        }
    }

    public Properties getProperties() {
        return m_properties;
    }

    public Socket getRecvSocket() {
        return m_recvSocket;
    }

    /**
     * Return the session ID
     * 
     * @return the session ID, or null if none is set
     */
    public String getSessionId() {
        return m_sessionId;
    }

    @Override
    public void readEvent(Socket s, ByteBuffer buf, InetSocketAddress from) {
    }

    /**
     * Send the message through the session's send socket
     * 
     * Only TCP and bridge sockets are supported; other socket types are ignored
     * 
     * @param msg RTSP message to send
     * @throws IOException
     */
    protected void send(Message msg) throws IOException {
        // Check if the connection is still active
        if (m_sendSocket == null) {
            // This is also reached after endSession, which clears the send socket.
            throw new IOException("Session.send: Socket closed");
        }

        String resultMsg;
        if (m_sendSocket instanceof TCPSocket) {
            TCPSocket socket = (TCPSocket) m_sendSocket;
            if (!socket.isConnected()) {
                // A disconnected TCP socket causes the message to be dropped without an error.
                return;
            }

            resultMsg = msg.encode();

            if (doLog) {
                // Add some info about the send
                StringBuilder str = new StringBuilder();
                str.append("\n------------ TCP Send to: ").append(
                        socket.getRemoteAddress().getAddress().getHostAddress()).append(":")
                        .append(socket.getRemoteAddress().getPort()).append(" ------------------\n")
                        .append(resultMsg);

                Log.d(LOG_TAG,"Session.send: "+str.toString());
            }
        } else if (m_sendSocket instanceof BridgeSocket) {
            BridgeSocket socket = (BridgeSocket) m_sendSocket;
            if (!socket.isConnected()) {
                return;
            }
            resultMsg = msg.encode();

            if (doLog) {
                // Add some info about the send
                StringBuilder str = new StringBuilder();
                str.append("\n------------ IcSSL Send to: ")
                        .append(((InetSocketAddress) socket.getRemoteAddress()).getAddress()
                                .getHostAddress()).append(":")
                        .append(((InetSocketAddress) socket.getRemoteAddress()).getPort())
                        .append(" ------------------\n").append(resultMsg);
                Log.d(LOG_TAG,"Session.send: "+str.toString());
            }

        } else {
            // Any other socket type also causes the message to be dropped without an error.
            return;
        }

        // Create a byte buffer from the encoded message and send it
        ByteBuffer bytesToSend = ByteBuffer.wrap(resultMsg.getBytes("UTF-8"));
        m_sendSocket.send(bytesToSend);
    }

    public void setProperties(Properties props) {
        m_properties = props;
    }
}
