package com.normetro.rtsp;

import com.normetro.rtsp.message.Request;

import java.nio.ByteBuffer;
import java.util.Properties;

/**
 * Events of RTSP client and server sessions.
 */
public interface RTSPListener {

	/** Where media data came in: the RTSP connection itself, or the audio or video UDP pair */
	enum RTPChannel {INTERLEAVED, AUDIO, VIDEO}

	/** Which socket of a UDP pair; null for interleaved data */
	enum ProtocolChannel {RTP, RTCP}

	/** A server session needs its properties (the SDP attributes) to answer DESCRIBE. */
	void rtspSessionDescriptionNeeded(Session s);

	/** A client session has parsed the DESCRIBE reply into its properties. */
	void rtspSessionDescriptionAvailable(Session s);

	/** A client session's PLAY was answered, or a server session's player sent PLAY. */
	void rtspSessionStarted(Session s);

	void rtspSessionEnded(Session s);

	/** Media data; interleaved data comes as whole '$' frames. */
	void rtspData(Session s, RTPChannel channel, ProtocolChannel protocolChannel, ByteBuffer payload);

	/** A server session's player sent PAUSE, OPTIONS or another PLAY. */
	void rtspSessionCommandReceived(Session s, Request request);

	/** A client session's last SETUP was answered. */
	void rtspSessionSetupCompleted(Session s);

	/** The attributes of the DESCRIBE reply: video_format, video_fmtp, audio_format... */
	void sdpAttributesParsed(Properties p);
}
