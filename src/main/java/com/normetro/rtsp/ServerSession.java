package com.normetro.rtsp;

import android.util.Log;

import com.normetro.network.Socket;
import com.normetro.network.UDPSocket;
import com.normetro.rtsp.header.TransportHeader;
import com.normetro.rtsp.message.Message;
import com.normetro.rtsp.message.Request;
import com.normetro.rtsp.message.Response;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Random;

/**
 * RTSP server session for a local player. It answers OPTIONS, DESCRIBE (an SDP built from the
 * session's properties), SETUP (interleaved or UDP), PLAY, PAUSE and TEARDOWN, and forwards the
 * source's '$' frames to the player while it plays, counting them for the transport's
 * statistics.
 */
public class ServerSession extends Session {
	private static final String LOG_TAG = "ServerSession";

	// Control names of the tracks in the SDP this session gives
	private static final String VIDEO_CONTROL = "trackID=1";
	private static final String AUDIO_CONTROL = "trackID=2";

	/** RTP packets received since resetStats */
	public int m_nRxPkts;
	/** RTP packets received since the session began */
	public long m_totalRxPkts;
	/** Video frames (RTP packets with the marker bit) received since resetStats */
	public int m_nRxFrames;
	/** Video packets missing from the sequence, or not delivered, since resetStats */
	public int m_nRxPktDropped;

	private boolean m_playing;
	private boolean m_started;
	private int m_lastVideoSeq = -1;

	// The player's interleaved RTP channels; the source uses VIDEO_CHANNEL_ID and AUDIO_CHANNEL_ID
	private int m_videoChannel = VIDEO_CHANNEL_ID;
	private int m_audioChannel = AUDIO_CHANNEL_ID;

	/**
	 * @param interleaved true when media goes on the RTSP connection; a SETUP sets it by its
	 *        Transport
	 */
	public ServerSession(com.normetro.core.Thread t, Socket receive, Socket send, RTSPListener listener,
			boolean interleaved) {
		super(t, receive, send, listener);
		m_interleaved = interleaved;
	}

	/**
	 * Restart the counters of one statistics interval
	 */
	public void resetStats() {
		m_nRxPkts = 0;
		m_nRxFrames = 0;
		m_nRxPktDropped = 0;
	}

	/**
	 * Answer one message of the player. The listener hears of PLAY, PAUSE and OPTIONS after the
	 * reply has gone out.
	 */
	public void handleMessage(Message message, InetSocketAddress from) {
		if (!(message instanceof Request))
			return;
		Request request = (Request) message;
		String method = request.getMethod();
		try {
			Response response = m_messageFactory.createResponse(200, request);
			if (method.equals("OPTIONS")) {
				response.addHeader("Public", "OPTIONS, DESCRIBE, SETUP, PLAY, PAUSE, TEARDOWN");
			}
			else if (method.equals("DESCRIBE")) {
				m_listener.rtspSessionDescriptionNeeded(this);
				if (m_properties == null) {
					response = m_messageFactory.createResponse(404, request);
				}
				else {
					response.addHeader("Content-Base", request.getRequestURI() + "/");
					response.addHeader("Content-Type", "application/sdp");
					response.setMessageContent(describe());
				}
			}
			else if (method.equals("SETUP")) {
				TransportHeader transport = setup(request, from);
				if (transport == null) {
					response = m_messageFactory.createResponse(461, request);
				}
				else {
					response.addHeader(transport);
					response.addHeader(m_headerFactory.createSessionHeader(m_sessionId, m_sessionTimeout));
				}
			}
			else if (method.equals("PLAY") || method.equals("PAUSE") || method.equals("TEARDOWN")) {
				// A PLAY without a Session header is accepted too, since some players send none.
				if (m_sessionId != null)
					response.addHeader(m_headerFactory.createSessionHeader(m_sessionId, m_sessionTimeout));
				m_playing = method.equals("PLAY");
			}
			else {
				response = m_messageFactory.createResponse(501, request);
			}
			send(response);

			if (method.equals("PLAY") && !m_started) {
				m_started = true;
				m_listener.rtspSessionStarted(this);
			}
			else if (method.equals("PLAY") || method.equals("PAUSE") || method.equals("OPTIONS")) {
				m_listener.rtspSessionCommandReceived(this, request);
			}
			else if (method.equals("TEARDOWN")) {
				endSession();
			}
		}
		catch (Exception e) {
			Log.d(LOG_TAG, "ServerSession.handleMessage " + method + ": " + e);
		}
	}

	// The SDP of the properties: a media section for video_format and one for audio_format
	private String describe() {
		StringBuilder sdp = new StringBuilder("v=0\r\no=- 0 0 IN IP4 127.0.0.1\r\ns=Bridge\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\n");
		describeMedia(sdp, "video", VIDEO_FORMAT_PARAM, VIDEO_FMTP_PARAM, "framerate", VIDEO_FRAMERATE_PARAM, VIDEO_CONTROL);
		describeMedia(sdp, "audio", AUDIO_FORMAT_PARAM, AUDIO_FMTP_PARAM, "ptime", AUDIO_PTIME_PARAM, AUDIO_CONTROL);
		return sdp.toString();
	}

	private void describeMedia(StringBuilder sdp, String media, String format, String fmtp, String extraName,
			String extra, String control) {
		String rtpmap = m_properties.getProperty(format);
		if (rtpmap == null)
			return;
		sdp.append("m=").append(media).append(" 0 RTP/AVP ").append(rtpmap.split(" ")[0]).append("\r\n");
		sdp.append("a=rtpmap:").append(rtpmap).append("\r\n");
		if (m_properties.getProperty(fmtp) != null)
			sdp.append("a=fmtp:").append(m_properties.getProperty(fmtp)).append("\r\n");
		if (m_properties.getProperty(extra) != null)
			sdp.append("a=").append(extraName).append(':').append(m_properties.getProperty(extra)).append("\r\n");
		sdp.append("a=control:").append(control).append("\r\n");
	}

	/**
	 * Set up the track named by the request URI as the Transport asks: interleaved channels, or a
	 * UDP pair sending to the player's client ports.
	 *
	 * @return the Transport of the reply, or null when it asks for neither
	 */
	private TransportHeader setup(Request request, InetSocketAddress from) throws IOException {
		TransportHeader transport = (TransportHeader) request.getHeader("Transport");
		if (transport == null)
			return null;
		boolean audio = request.getRequestURI().toString().endsWith(AUDIO_CONTROL);
		String interleaved = transport.getParameter("interleaved");
		String clientPorts = transport.getParameter("client_port");
		TransportHeader reply;
		if (interleaved != null) {
			m_interleaved = true;
			int channel = Integer.parseInt(interleaved.split("-")[0].trim());
			if (audio)
				m_audioChannel = channel;
			else
				m_videoChannel = channel;
			reply = m_headerFactory.createTransportHeader("RTP", "AVP", "TCP", "unicast", -1, -1, -1, -1);
			reply.setParameter("interleaved", channel + "-" + (channel + 1));
		}
		else if (clientPorts != null) {
			m_interleaved = false;
			int port = Integer.parseInt(clientPorts.split("-")[0].trim());
			UDPSocket[] pair = createUDPSocketPair(new InetSocketAddress(from.getAddress(), port));
			if (audio)
				m_audioSocketPair = pair;
			else
				m_videoSocketPair = pair;
			int serverPort = pair[0].getLocalAddress().getPort();
			reply = m_headerFactory.createTransportHeader("RTP", "AVP", null, "unicast", port, port + 1,
					serverPort, serverPort + 1);
		}
		else {
			return null;
		}
		if (m_sessionId == null)
			m_sessionId = Integer.toHexString(new Random().nextInt() & 0x7fffffff);
		return reply;
	}

	/**
	 * Forward one '$' frame of the source (header included, from position to limit) to the
	 * player while it plays, and count it. The buffer's position is left as it is.
	 */
	public void sourceData(RTSPListener.RTPChannel channel, RTSPListener.ProtocolChannel proto, ByteBuffer frame) {
		ByteBuffer data = frame.duplicate();
		int pos = data.position();
		int source = data.get(pos + 1);
		boolean audio = source >= AUDIO_CHANNEL_ID;
		boolean rtcp = ((source - (audio ? AUDIO_CHANNEL_ID : VIDEO_CHANNEL_ID)) & 1) != 0;
		if (!rtcp) {
			m_nRxPkts++;
			m_totalRxPkts++;
			// RTP header: marker bit in byte 1, sequence number in bytes 2-3
			if (!audio && data.remaining() >= 16) {
				if ((data.get(pos + 5) & 0x80) != 0)
					m_nRxFrames++;
				int seq = ((data.get(pos + 6) & 0xff) << 8) | (data.get(pos + 7) & 0xff);
				if (m_lastVideoSeq >= 0)
					m_nRxPktDropped += (seq - m_lastVideoSeq - 1) & 0xffff;
				m_lastVideoSeq = seq;
			}
		}
		if (!m_playing || m_sendSocket == null)
			return;
		try {
			if (m_interleaved) {
				int target = (audio ? m_audioChannel : m_videoChannel) + (rtcp ? 1 : 0);
				if (target != source) {
					ByteBuffer copy = ByteBuffer.allocate(data.remaining());
					copy.put(data).flip();
					copy.put(1, (byte) target);
					data = copy;
				}
				m_sendSocket.send(data);
			}
			else {
				UDPSocket[] pair = audio ? m_audioSocketPair : m_videoSocketPair;
				if (pair != null) {
					data.position(pos + 4);
					pair[rtcp ? 1 : 0].send(data);
				}
			}
		}
		catch (IOException e) {
			m_nRxPktDropped++;
		}
	}
}
