/*
 * Drives the client side of an RTSP session through a fixed sequence of states, either directly or
 * tunnelled over HTTP. In direct mode startClientSession sends DESCRIBE at once. In tunnel mode it
 * first sends an HTTP GET carrying a generated session cookie, opens a second TCP connection once
 * the GET gets 200, sends an HTTP POST on it when it connects, and then writes Base64-encoded RTSP
 * requests into that POST. handleMessage parses the SDP, sends SETUP for audio and then video,
 * stores the session ID and sends PLAY if one was asked for. A caught failure calls release, which
 * returns to IDLE, drops the POST socket and ends the base session.
 */
package com.normetro.rtsp;

import android.util.Log;

import com.normetro.http.HttpFactory;
import com.normetro.http.header.HeaderFactory;
import com.normetro.http.message.Message;
import com.normetro.http.message.MessageFactory;
import com.normetro.http.message.Response;
import com.normetro.http.util.Base64;
import com.normetro.mimemessage.SDPMessage;
import com.normetro.mimemessage.sdp.fields.AttributeField;
import com.normetro.mimemessage.sdp.fields.MediaDescriptionField;
import com.normetro.mimemessage.sdp.fields.SDPField;
import com.normetro.network.Socket;
import com.normetro.network.TCPSocket;
import com.normetro.rtsp.address.URIImpl;
import com.normetro.rtsp.header.ExtensionHeader;
import com.normetro.rtsp.header.SessionHeader;
import com.normetro.rtsp.header.TransportHeader;
import com.normetro.rtsp.header.impl.ExtensionHeaderList;
import com.normetro.rtsp.message.Request;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

public class ClientSession extends Session {

	public static final String LOG_TAG = "ClientSession";
	
	/**
	 * Shared by every instance and passed as the User-Agent value of each RTSP request built here;
	 * the HTTP GET and POST write the same text as a literal header instead.
	 */
	private static final List<String> USER_AGENT = new ArrayList<String>();
	static {
		USER_AGENT.add("Acme Applet 1.0");		
	}
	
	// media types contained in the sdp
	private static final String VIDEO = "video";
	private static final String AUDIO = "audio";
	
	//rtsp URLs parsed from describe response
	private String m_videoURL;
	private String m_audioURL;

	private String m_password;
	/**
	 * Generated once per tunnelled start and sent as x-sessioncookie on both the GET and the POST,
	 * so both connections carry the same value.
	 */
	private String m_sessionCookie;
	private String m_baseURL;
	private String m_serverHost;
	/**
	 * Tunnel mode keeps the start arguments here because the POST and DESCRIBE are sent later,
	 * from connectEvent, after the second connection opens.
	 */
	private String m_url;
	private String m_username;
	private String m_videoToken;
	private com.normetro.core.Thread m_thread;
	/**
	 * Carries the HTTP GET in tunnel mode; RTSP requests in that mode go through m_socketPOST
	 * instead.
	 */
	private Socket m_sendSocket;
	/**
	 * Selects HTTP tunnelling; it is fixed at construction and checked by sendmessage on every
	 * RTSP send.
	 */
	private boolean m_httpPOSTmode;
	/**
	 * Names the reply the session is waiting for; handleMessage and handleHttpResponse act on a
	 * reply only as this value allows.
	 */
	private RtspState m_rtspState;
	/**
	 * Set only by endSession. Once true, the send methods other than sendTeardown return at once,
	 * and pending replies lead to TEARDOWN or release instead of the next step.
	 */
	private boolean m_terminating;
	private int m_serverPort;
	private TCPSocket m_socketPOST;
	/**
	 * Set when PLAY is asked for before setup is finished; the SETUP reply that reaches
	 * SETUP_COMPLETE sends PLAY and clears it.
	 */
	private boolean m_pendingStartPlay;
	private String m_errorCodeStr;

	/**
	 * Gates the optional trace logs in endSession and startPlay; the other log calls ignore it.
	 */
	private boolean doLog = false;
	
	
	private static HeaderFactory m_httpHeaderFactory = null;
	private static MessageFactory m_httpMessageFactory = null;

	/**
	 * Lazily creates the shared HTTP header and message factories. Each constructor calls it, so
	 * both static fields are set before any HTTP request is built, and repeat calls create nothing
	 * new.
	 */
	protected static void init() {
		if (m_httpHeaderFactory == null) {
			m_httpHeaderFactory = HttpFactory.getInstance()
					.createHeaderFactory();
		}
		if (m_httpMessageFactory == null) {
			m_httpMessageFactory = HttpFactory.getInstance()
					.createMessageFactory();
		}
	}

	/**
	 * Starts in IDLE with no POST connection, cookie or pending PLAY, and sends nothing until
	 * startClientSession. serverHost and serverPort are used only in tunnel mode, to open the POST
	 * connection.
	 */
	public ClientSession(com.normetro.core.Thread thread, Socket serverSocket,
			Socket sendSocket, RTSPListener listener,
			boolean interleaved, boolean httpPOSTmode, String serverHost, int serverPort) {
		
		super(thread, serverSocket, sendSocket, listener);
		init();
		m_thread = thread;
		m_sendSocket = sendSocket;

		m_rtspState = RtspState.IDLE;
		m_interleaved = interleaved;
		m_httpPOSTmode = httpPOSTmode;
		m_socketPOST = null;
		m_sessionCookie = null;
		m_url = null;
		m_serverHost = serverHost;
		m_serverPort = serverPort;
		m_pendingStartPlay = false;
		m_errorCodeStr = null;
	}

	/**
	 * Opens the second TCP connection used for the tunnelled POST. The connect completes later, so
	 * the state is set to POST_PENDING and connectEvent continues the start-up when the socket
	 * reports it; a null host or a failed connect ends the session.
	 */
	private void createPOSTconnection(String serverHost, int serverPort) {
		if (m_terminating) {
			return; // in terminate mode
		}
		// must connect to a remote host for POST mode
		if (serverHost == null) {
			Log.d(LOG_TAG,"ClientSession.createPOSTconnection: null server host");
			release();
			return;
		}

		try {
			m_socketPOST = new TCPSocket(m_thread, this);
			m_socketPOST.connect(null, new InetSocketAddress(serverHost,serverPort));
			Log.d(LOG_TAG,
					"ClientSession.createPOSTconnection connecting to: "+m_socketPOST.getRemoteAddress());
			
			//wait for the socket connect event here before attempting
			//to read from or write to this connection
			m_rtspState = RtspState.POST_PENDING;
		} catch (Exception e) {
			Log.d(LOG_TAG, "ClientSession.createPOSTconnection: caught exception: ", e);
			release();
		}
	}

	/**
	 * Builds the tunnel cookie from the current time in decimal followed by a random non-negative
	 * int in hex; for example, time 12345 and random 255 give "12345ff".
	 */
	private String generateCookie() {
		long        time;
		int         random;

		time = System.currentTimeMillis();
		random = new SecureRandom().nextInt(0x7fffffff);
		return Long.toString(time) + Integer.toHexString(random);

	}

	/**
	 * Common failure and end path. It resets the state to IDLE so later replies match no pending
	 * step, disconnects and drops the POST socket if one exists, then runs the base endSession. It
	 * does not clear m_terminating.
	 */
	private void release() {

		m_rtspState = RtspState.IDLE;
		if (m_socketPOST != null) {
			// Only the log text is guarded, so a failure while reading the addresses still lets
			// the disconnect below run.
			try {
				Log.d(LOG_TAG, (m_socketPOST.isConnected() 
						? "ClientSession.release: disconnecting POST socket. local: "
							+m_socketPOST.getLocalAddress()+" remote: "+m_socketPOST.getRemoteAddress()
						: "ClientSession.release: disconnecting POST socket"));
			} catch (Exception ignored) {
			}
			
			m_socketPOST.disconnect();
			m_socketPOST = null;
		}
		super.endSession();
	}
	
	//checks whether the ID is one of the video or audio RTP/RTCP channel IDs
	public boolean ValidChannelID(byte channelID) {
		// Each stream uses its base ID for RTP and the next ID for RTCP, matching the pairs the
		// SETUP requests advertise; with a base ID n, both n and n+1 pass.
		return ((channelID == VIDEO_CHANNEL_ID) ||
				(channelID == VIDEO_CHANNEL_ID+1) ||
				(channelID == AUDIO_CHANNEL_ID) ||
				(channelID == AUDIO_CHANNEL_ID+1));		
	}

	/**
	 * Sends SETUP for the audio control URL and waits in AUDIO_SETUP_PENDING. Interleaved mode
	 * asks for audio on the audio channel pair of the TCP connection; otherwise a new UDP pair is
	 * opened and its ports are offered as client ports.
	 */
	private void sendAudioSetup() {
		if (m_terminating) {
			return; // in terminate mode
		}
		try {
			Request req = new Request();
			req.setMethod("SETUP");
			req.setRequestURI(new URIImpl(m_audioURL));
			req.addHeader(m_headerFactory.createAcceptLanguageHeader(Locale.ENGLISH));
			req.addHeader(m_headerFactory.createCSeqHeader(m_seq++));

			TransportHeader transport = null;
			if (m_interleaved) {
				transport = m_headerFactory.createTransportHeader("RTP", "AVP", "TCP","unicast", -1, -1, -1, -1);
				transport.setParameter("interleaved",
					(AUDIO_CHANNEL_ID) + "-" + (AUDIO_CHANNEL_ID + 1));
			} else {
				m_audioSocketPair = createUDPSocketPair(null);
				// Offers port p for RTP and p+1 for RTCP; a first socket bound to 5000 offers 5000
				// and 5001. readEvent maps socket [0] to RTP and [1] to RTCP.
				int portBase = m_audioSocketPair[0].getLocalAddress().getPort();
				transport = m_headerFactory.createTransportHeader("RTP", "AVP", null,"unicast", portBase, portBase + 1, -1, -1);
			}
			req.addHeader(transport);
			req.addHeader(m_headerFactory
					.createUserAgentHeader(USER_AGENT));
			sendmessage(req, true);
			m_rtspState = RtspState.AUDIO_SETUP_PENDING;
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, "ClientSession.sendAudioSetup: ", e);
			release();
		}
	}

	/**
	 * Sends DESCRIBE asking for SDP and waits in DESCRIBE_PENDING. The credentials go into an
	 * Authorization header only in direct mode; in tunnel mode they travel as Basic auth on the
	 * GET and POST instead.
	 */
	private void sendDescribe(String url, String username, String password, String videoToken) {
		if (m_terminating) {
			return; // in terminate mode
		}
		try {
			Request req = new Request();
			req.setMethod("DESCRIBE");

			req.setRequestURI(new URIImpl(url));
			
			req.addHeader(m_headerFactory.createCSeqHeader(m_seq++));
			req.addHeader(m_headerFactory.createAcceptHeader("application","sdp"));
			
			if (!m_httpPOSTmode) {
				req.addHeader(m_headerFactory.createAuthorizationHeader(username, password));
			}
			req.addHeader(m_headerFactory.createAcceptLanguageHeader(Locale.ENGLISH));
			req.addHeader(m_headerFactory
					.createUserAgentHeader(USER_AGENT));
			sendmessage(req, true);
			m_rtspState = RtspState.DESCRIBE_PENDING;
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, "ClientSession.sendDescribe: " + e);
			release();
		}
	}

	/**
	 * Sends the tunnel's HTTP GET on the send socket with the session cookie and an Accept of
	 * x-rtsp-tunnelled, then waits in GET_PENDING; handleHttpResponse continues when the reply
	 * arrives.
	 */
	private void sendGET(String url, String username, String password, String sessionCookie, String videoToken) {
		if (m_terminating) {
			return; // in terminate mode
		}
		try {
			//delete the scheme and host name from the url
			int index = url.indexOf("://");
			if (index != -1) {
				url = url.substring(index + 3);
				index = url.indexOf("/");
				if (index != -1) {
					url = url.substring(index);
				}
			}

			//contruct http GET request
			com.normetro.http.message.Request req = new com.normetro.http.message.Request();
			req.setMethod("GET");
			req.setRequestURI(new com.normetro.http.address.URIImpl(
					url));
			req.setHTTPVersion("HTTP/1.0");
			
			req.addHeader(m_httpHeaderFactory.createHeader(
					"User-Agent", "Acme Applet 1.0"));

			req.addHeader(m_httpHeaderFactory.createHeader("x-sessioncookie",sessionCookie));

			req.addHeader(m_httpHeaderFactory.createAcceptHeader(
					"application", "x-rtsp-tunnelled"));

			req.addHeader(m_httpHeaderFactory.createHeader("Pragma", "no-cache"));

			req.addHeader(m_httpHeaderFactory
					.createHeader("Cache-Control", "no-cache"));

			// Basic auth is added only for a non-empty user name and a non-null password, both
			// trimmed afterwards; " user " and "pw" give the Base64 of "user:pw".
			if (username != null && password != null && username.length() > 0) {
				String upstring = username.trim() + ":" + password.trim();
				req.addHeader(m_httpHeaderFactory.createHeader("Authorization","Basic " + Base64.encodeBytes(upstring.getBytes())));
			}

			//send the GET request message to the server
			sendHTTP(m_sendSocket, req);
			m_rtspState = RtspState.GET_PENDING;
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, "ClientSession.sendGET: " + e);
			release();
		}
	}

	/**
	 * Encodes an HTTP message and writes it as UTF-8 to a TCP socket. An unconnected TCP socket
	 * gets nothing and raises no error, a non-TCP socket ends the session, and a null socket
	 * throws, which the callers turn into release.
	 */
	private void sendHTTP(Socket socket, Message message) throws IOException {
		
		if (socket != null) {
			
			if (socket instanceof TCPSocket) {
				TCPSocket conn = (TCPSocket) socket;
				
				if (conn.isConnected()) {
					
					String msg = message.encode();
					String address = conn.getRemoteAddress().getAddress().getHostAddress();
					int	   port = conn.getRemoteAddress().getPort();
					// hide credentials and the session cookie in the log
					String logMsg = msg.replaceAll("(?im)^(Authorization|x-sessioncookie):.*$", "$1: ***");
			
					Log.d(LOG_TAG,"Session.sendHTTP:" 
							+"\n------------ TCP Send to: "+address+":"+port+" ------------------"
							+"\n"+logMsg);
					 socket.send(ByteBuffer.wrap(msg.getBytes("UTF-8")));
				}		
			} 
			else {
				Log.d(LOG_TAG, "ClientSession.sendHTTP: TLS socket not yet supported");
				release();
			}			
		} 
		else {
			throw new IOException("ClientSession.sendHTTP: null socket ");
		}
	}

	/**
	 * Sends OPTIONS under the current session ID. Unlike the other senders it leaves m_rtspState
	 * unchanged, so its reply is handled by whatever state is current.
	 */
	private void sendOptions() {
		if (m_terminating) {
			return; // in terminate mode
		}
		try {
			Request req = new Request();
			req.setMethod("OPTIONS");
			req.setRequestURI(new URIImpl(m_baseURL));
			req.addHeader(m_headerFactory.createCSeqHeader(m_seq++));
			req.addHeader(m_headerFactory.createSessionHeader(m_sessionId, -1));
			req.addHeader(m_headerFactory.createUserAgentHeader(USER_AGENT));
			sendmessage(req, true);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, "ClientSession.sendOptions: ",e);
			release();
		}
	}

	/**
	 * Opens the tunnel's POST on the second connection, announcing an x-rtsp-tunnelled body of
	 * fixed Content-Length. No body is written here; later RTSP requests are appended to this
	 * request's body by sendmessage. The cookie must match the one sent on the GET.
	 */
	private void sendPOST(String url, String username, String password, String sessionCookie, String videoToken) {
		if (m_terminating) {
			return; // in terminate mode
		}
		try {
			int index = url.indexOf("://");
			if (index != -1) {
				url = url.substring(index + 3);
				index = url.indexOf("/");
				if (index != -1) {
					url = url.substring(index);
				}
			}

			com.normetro.http.message.Request req = new com.normetro.http.message.Request();
			req.setMethod("POST");
			req.setRequestURI(new com.normetro.http.address.URIImpl(url));
			req.setHTTPVersion("HTTP/1.0");
			
			req.addHeader(m_httpHeaderFactory.createHeader("User-Agent", "Acme Applet 1.0"));

			req.addHeader(m_httpHeaderFactory.createHeader("x-sessioncookie",sessionCookie));
			req.addHeader(m_httpHeaderFactory.createHeader("Content-Type","application/x-rtsp-tunnelled"));
			req.addHeader(m_httpHeaderFactory.createHeader("Pragma", "no-cache"));
			req.addHeader(m_httpHeaderFactory.createHeader("Cache-Control", "no-cache"));
			req.addHeader(m_httpHeaderFactory.createHeader("Expires","Mon, 06 Jan 1990 00:00:02 GMT"));

			if (username != null && password != null && username.length() > 0) {
				String upstring = username.trim() + ":" + password.trim();
				req.addHeader(m_httpHeaderFactory.createHeader("Authorization","Basic " + Base64.encodeBytes(upstring.getBytes())));
			}
			req.addHeader(m_httpHeaderFactory.createHeader("Content-Length", "32767"));
			
			//send the POST request message to the server
			sendHTTP(m_socketPOST, req);
			// connectEvent sends DESCRIBE right after this call, so on success this state is
			// replaced at once.
			m_rtspState = RtspState.POST_PENDING;
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, "ClientSession.sendPOST: " + e);
			release();
		}
	}

	/**
	 * Asks the server to play from time zero with no end, on the base URL under the stored session
	 * ID, and waits in PLAY_PENDING.
	 */
	private void sendPlay() {
		if (m_terminating) {
			return; // in terminate mode
		}
		try {
			Request req = new Request();
			req.setMethod("PLAY");
			req.setRequestURI(new URIImpl(m_baseURL));
			req.addHeader(m_headerFactory.createAcceptLanguageHeader(Locale.ENGLISH));
			req.addHeader(m_headerFactory.createCSeqHeader(m_seq++));
			req.addHeader(m_headerFactory.createUserAgentHeader(USER_AGENT));
			req.addHeader(m_headerFactory.createSessionHeader(m_sessionId, -1));
			req.addHeader("Range", "npt=0.000000-");
			sendmessage(req, true);
			m_rtspState = RtspState.PLAY_PENDING;
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, "ClientSession.sendPlay: " + e);
			release();
		}
	}

	private void sendTeardown() {
		// Unlike the other senders it does not check m_terminating, because endSession and the
		// terminate-mode handlers rely on it to close the server session.
		try {
			Request req = new Request();
			req.setMethod("TEARDOWN");
			req.setRequestURI(new URIImpl(m_baseURL));
			req.addHeader(m_headerFactory.createAcceptLanguageHeader(Locale.ENGLISH));
			req.addHeader(m_headerFactory.createCSeqHeader(m_seq++));
			req.addHeader(m_headerFactory
					.createUserAgentHeader(USER_AGENT));
			req.addHeader(m_headerFactory.createSessionHeader(
					m_sessionId, -1));
			sendmessage(req, true);
			m_rtspState = RtspState.TEARDOWN_PENDING;
		} catch (Exception e) {
			Log.d(LOG_TAG, "ClientSession.sendTeardown caught: ", e);
			release();
		}
	}

	/**
	 * Mirrors sendAudioSetup for video, using the video channel pair or a new video UDP pair, and
	 * waits in VIDEO_SETUP_PENDING.
	 */
	private void sendVideoSetup() {
		if (m_terminating) {
			return; // in terminate mode
		}
		try {
			Request req = new Request();
			req.setMethod("SETUP");
			req.setRequestURI(new URIImpl(m_videoURL));
			req.addHeader(m_headerFactory.createCSeqHeader(m_seq++));

			TransportHeader transport = null;
			if (m_interleaved) {
				transport = m_headerFactory.createTransportHeader("RTP", "AVP", "TCP",
						"unicast", -1, -1, -1, -1);
				transport.setParameter("interleaved",
					(VIDEO_CHANNEL_ID) + "-" + (VIDEO_CHANNEL_ID + 1));
			} else {
				m_videoSocketPair = createUDPSocketPair(null);
				int portBase = m_videoSocketPair[0].getLocalAddress().getPort();

				transport = m_headerFactory.createTransportHeader("RTP", "AVP", null,
						"unicast", portBase, portBase + 1, -1, -1);
			}
			req.addHeader(transport);
			req.addHeader(m_headerFactory
					.createUserAgentHeader(USER_AGENT));
			sendmessage(req, true);
			m_rtspState = RtspState.VIDEO_SETUP_PENDING;
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, "ClientSession.sendVideoSetup: " + e);
			release();
		}
	}

	/**
	 * Routes an RTSP request. Direct mode hands it to Session.send; tunnel mode encodes it and
	 * writes it into the open POST body. Each caller here passes true, so tunnelled requests are
	 * always Base64. As in sendHTTP, an unconnected socket drops the message, a non-TCP one ends
	 * the session and a null one throws.
	 */
	private void sendmessage(com.normetro.rtsp.message.Message message,boolean base64) throws IOException {
		if (!m_httpPOSTmode) {
			super.send(message);
			return;
		}
		if (m_socketPOST != null) {
			if (m_socketPOST instanceof TCPSocket) {
				if (m_socketPOST.isConnected()) {
					String msg = message.encode();

					String address = m_socketPOST.getRemoteAddress().getAddress().getHostAddress();
					int	   port = m_socketPOST.getRemoteAddress().getPort();
					Log.d(LOG_TAG,"Session.Tx: len="+msg.length()+" "
							+"\n------------ TCP Send to: "+address+":"+port+" ------------------"
							+"\n"+msg);

					ByteBuffer buf = ByteBuffer.wrap(
							base64 ? Base64.encodeBytes(msg.getBytes(), 8).getBytes("UTF-8") 
									: msg.getBytes("UTF-8"));
					m_socketPOST.send(buf);
				} 
			} 
			else {
				Log.d(LOG_TAG, "ClientSession.send: TLS socket not yet supported");
				release();
			}
		} 
		else {
			throw new IOException("ClientSession.send: null POST send Socket");
		}
	}

	// Returns the last HTTP or RTSP error as "code reason". If no error returns null.
	public String GetErrorCode() {
		return m_errorCodeStr;
	}
	
	//Socket events of the POST connection used for HTTP tunnelling
	@Override
	public void connectEvent(Socket socket) {
		// A connect is expected only after createPOSTconnection, and in any other state the
		// session ends. The POST goes out first so the DESCRIBE that follows lands in its body.
		if (m_rtspState == RtspState.POST_PENDING) {
			Log.d(LOG_TAG,"ClientSession.connectEvent: POST connected, sending POST message");
			// now ready to send POST messages
			sendPOST(m_url, m_username, m_password, m_sessionCookie,m_videoToken);
			// send a describe message down the post connection
			sendDescribe(m_url, null, null, m_videoToken);
		} 
		else {
			Log.d(LOG_TAG,"ClientSession.connectEvent: wrong rtspState: "+m_rtspState);
			release();
		}
	}

	/**
	 * Any disconnect reported to this session ends it, whichever socket it comes from.
	 */
	@Override
	public void disconnectEvent(Socket socket, IOException e) {
		Log.d(LOG_TAG,"ClientSession.disconnectEvent: POST connection terminated");		
		release();
	}

	//Overrides of Session ---------------------------------------------------------------------------------
	@Override
	public void endSession() {
		
		if (doLog)
			Log.d(LOG_TAG,"ClientSession.endSession. state="+m_rtspState);
		
		// Every branch ends in release. In SETUP_COMPLETE and PLAYING the server holds a session,
		// so TEARDOWN is sent first; that branch also repeats the socket cleanup and the base
		// endSession if release throws.
		if (m_rtspState == RtspState.GET_PENDING || m_rtspState == RtspState.DESCRIBE_PENDING ||
			m_rtspState == RtspState.AUDIO_SETUP_PENDING || m_rtspState == RtspState.VIDEO_SETUP_PENDING||
			m_rtspState == RtspState.PLAY_PENDING) {
			
			release();
		} 
		else if (m_rtspState == RtspState.SETUP_COMPLETE || m_rtspState == RtspState.PLAYING) {
			try {
				// Set before sending TEARDOWN, so the reply handlers stop advancing the setup and
				// later send methods return early.
				m_terminating = true;
				sendTeardown();
				release();
			} catch (Exception e) {
				if (m_socketPOST != null) {
					Log.d(LOG_TAG,"ClientSession.release: disconnecting POST socket");
					
					m_socketPOST.disconnect();
					m_socketPOST = null;
				}
				
				super.endSession();
			}
		}
		else {
			release();
		}
	}

	/**
	 * Handles the reply to the tunnel GET. A 200 in GET_PENDING opens the POST connection unless
	 * the session is ending, and a 200 in any other state ends the session. Any other code is
	 * stored with its reason and the session is released; 401 with "Unauthorized" stores "401
	 * Unauthorized".
	 */
	public void handleHttpResponse(int respCode,Message response) {
		//don't create any sockets if responsecode != 200, terminate if receive
		//receive wrong responsecode
		if (respCode == 200) {
			if (m_rtspState == RtspState.GET_PENDING) {
				//handle original GET response
				Log.d(LOG_TAG,"ClientSession.handleHttpResponse [GET_PENDING]");

				//must wait until GET request answered before attempting to send POST
				// rtsp messages that piggyback on the original client host socket.

				if (m_terminating) {
					release();
				} 
				else {
					createPOSTconnection(m_serverHost, m_serverPort);
				}
			} 
			else {
				//getting the 200OK message but m_rtsp != GET_PENDING -> delete the session
				Log.d(LOG_TAG,"ClientSession.handleHttpResponse in invalid rtspState: " + m_rtspState);
				endSession();
			}
		} 
		else {
			Response httpResponse = (Response) response;
			m_errorCodeStr = Integer.valueOf(respCode).toString() + " " + httpResponse.getReasonPhrase();
			Log.d(LOG_TAG,"ClientSession.handleHttpResponse. release() due to " + m_errorCodeStr);
			release();
		}
	}

	// handles RTSP responses according to the current state; requests are ignored
	public void handleMessage(com.normetro.rtsp.message.Message message) {

		try {
			// Requests from the server fall through and are ignored. Every reply with a status
			// other than 200 records the error and releases, whatever the state.
			if (!(message instanceof Request)) {
				com.normetro.rtsp.message.Response response = (com.normetro.rtsp.message.Response) message;
				if (response.getStatusCode() != 200) {
					Log.d(LOG_TAG,"ClientSession.handleMessage: RTSP error: [" + response.getStatusCode()+ ", " + response.getReasonPhrase() + "]");
					m_errorCodeStr = Integer.valueOf(response.getStatusCode()).toString() + " " + response.getReasonPhrase();
					release();
				} 
				else if (m_rtspState == RtspState.DESCRIBE_PENDING) {

					if (m_terminating) {
						release();
						return; // in terminate mode
					}

					ExtensionHeaderList eheaders = (ExtensionHeaderList) response.getHeader("Content-Base");
					ExtensionHeader eheader = eheaders.getFirst();
					m_baseURL = eheader.getValue().trim();
					// Drops one trailing slash so the control URLs join with a single slash; a
					// base ending in "/live/" with control "track1" gives ".../live/track1".
					if (m_baseURL.endsWith("/")) {
						m_baseURL = m_baseURL.substring(0, m_baseURL.length() - 1);
					}
					// A fresh object per DESCRIBE collects the SDP formats under fixed keys for
					// the listener, so values from an earlier description do not carry over.
					m_properties = new Properties();
					SDPMessage sdpMessage = (SDPMessage) response.getMIMEContent();
					for (SDPMessage.MediaDescription mediaDesc : sdpMessage.getMediaDescriptions()) {
						String medType = null;
						// Takes the media type from the m line. The loop stops at audio or video,
						// so if neither appears medType holds the last type seen.
						for (SDPField mediaDescField : mediaDesc.getFields("m")) {
							MediaDescriptionField mdesc = (MediaDescriptionField) mediaDescField;
							medType = mdesc.getMedia();
							if (medType.equals(VIDEO) || medType.equals(AUDIO)) {
								break; // only interested in audio/video
							}
						}
						// Only control, rtpmap, fmtp, video framerate and audio ptime are kept;
						// other attributes and media types are skipped. A later stream of the same
						// type overwrites the earlier URL and values.
						for (SDPField attribute : mediaDesc.getFields("a")) {
							AttributeField attrField = (AttributeField) attribute;
							String attrName = attrField.getAttributeField();							
							if (attrName.equals("control")) {
								if (medType.equals(VIDEO)) {
									m_videoURL = m_baseURL + "/" + attrField.getParsedAttributeValue().encode();
								}
								else if (medType.equals(AUDIO)) {
									m_audioURL = m_baseURL + "/"+ attrField.getParsedAttributeValue().encode();
								}
							}
							else if (attrName.equals("rtpmap")) {
								if (medType.equals(VIDEO)) {
									m_properties.put("video_format", attrField.getParsedAttributeValue().encode());
								}
								else if (medType.equals(AUDIO)) {
									m_properties.put("audio_format", attrField.getParsedAttributeValue().encode());
								}
							}
							else if (attrName.equals("fmtp")) {
								if (medType.equals(VIDEO)) {
									m_properties.put("video_fmtp", attrField.getParsedAttributeValue().encode());									
								}
								else if (medType.equals(AUDIO)) {
									m_properties.put("audio_fmtp", attrField.getParsedAttributeValue().encode());									
								}								
							}
							else if (attrName.equals("framerate")) {
								if (medType.equals(VIDEO)) {
									m_properties.put("video_framerate", attrField.getParsedAttributeValue().encode());									
								}
							}
							else if (attrName.equals("ptime")) {
								if (medType.equals(AUDIO)) {
									m_properties.put("audio_ptime", attrField.getParsedAttributeValue().encode());
								}
							}
						}
					}

					// The listener sees the parsed properties before any SETUP goes out.
					m_listener.sdpAttributesParsed(m_properties);

					// Audio is set up first when present, and its reply handler then sets up video
					// if there is a video URL, so the two setups run one after the other.
					if (m_audioURL != null) {
						sendAudioSetup();
					} else if (m_videoURL != null) {
						sendVideoSetup();
					} 
					else {
						Log.d(LOG_TAG,"ClientSession.handleMessage [DESCRIBE]: No media descriptions in SDP");
						release();
					}
					// Also reached after release when the SDP named no stream.
					if (m_listener != null) {
						m_listener.rtspSessionDescriptionAvailable(this);
					}
				} 
				else if (m_rtspState == RtspState.AUDIO_SETUP_PENDING) {

					// A 200 to SETUP means the server accepted the stream, so terminate mode
					// answers it with TEARDOWN instead of going on.
					if (m_terminating) {
						sendTeardown();
						return; // in terminate mode
					}

					if (m_videoURL != null) {
						sendVideoSetup(); // send the next setup message
					} 
					else {
						// Audio-only path: the session ID and timeout come from this SETUP reply.
						// When video is also present they come from the video reply instead.
						SessionHeader session = (SessionHeader) response.getHeader("Session");

						m_sessionId = session.getSessionId();
						m_sessionTimeout = session.getTimeout();
						m_rtspState = RtspState.SETUP_COMPLETE;
						m_listener.rtspSessionSetupCompleted(this);
						// A PLAY asked for during setup is sent now.
						if (m_pendingStartPlay) {
							sendPlay();
							m_pendingStartPlay = false;
						}
					}

				} 
				else if (m_rtspState == RtspState.VIDEO_SETUP_PENDING) {

					if (m_terminating) {
						sendTeardown();
						return; // in terminate mode
					}

					SessionHeader session = (SessionHeader) response
							.getHeader("Session");

					m_sessionId = session.getSessionId();
					m_sessionTimeout = session.getTimeout();
					m_rtspState = RtspState.SETUP_COMPLETE;
					m_listener.rtspSessionSetupCompleted(this);
					if (m_pendingStartPlay) {
						sendPlay();
						m_pendingStartPlay = false;
					}

				} 
				else if (m_rtspState == RtspState.PLAY_PENDING) {

					if (m_terminating) {
						sendTeardown();
						return; // in terminate mode
					}

					SessionHeader session = (SessionHeader) response
							.getHeader("Session");
					// A 200 without a Session header is taken as a reply to some other request, so
					// the state stays PLAY_PENDING.
					if (session == null) {
						Log.d(LOG_TAG,"ClientSession.handleMessage: Warning! ignored 200 OK msg. Not a response to PLAY");
					} 
					else {
						m_sessionId = session.getSessionId();
						m_sessionTimeout = session.getTimeout();
						m_rtspState = RtspState.PLAYING;
						m_listener.rtspSessionStarted(this);
					}
				} 
				else if (m_rtspState == RtspState.TEARDOWN_PENDING) {
					// The TEARDOWN reply completes the shutdown.
					release();
				} else if (m_rtspState == RtspState.PLAYING || m_rtspState == RtspState.SETUP_COMPLETE) {
					//nothing
				} 
				else {
					// Replies in IDLE and in the HTTP start-up states land here and change
					// nothing.
					Log.d(LOG_TAG,"ClientSession.handleMessage: rx message in invalid state: " + m_rtspState);					
				}
			}
		} 
		catch (Exception e) {
			// Any failure while parsing or acting on a reply, such as content of another type,
			// ends the session.
			Log.d(LOG_TAG, "ClientSession.handleMessage: ", e);
			release();
		}
	}

	/**
	 * Routes incoming socket data to the listener. Data on the POST connection is dropped. In
	 * interleaved mode every other read is passed on as INTERLEAVED with no protocol, leaving the
	 * channel ID to the listener. Otherwise the UDP socket decides the stream and RTP or RTCP, and
	 * reads from any other socket are dropped.
	 */
	@Override
	public void readEvent(Socket socket, ByteBuffer data, InetSocketAddress inetaddr) {

		if (m_socketPOST == socket) {
			//no data ever sent to the server in the POST connection, so ignore
			Log.d(LOG_TAG, "ClientSession.readEvent: rx data in POST connection. Data Ignored");
		} 
		else if (m_listener != null) {
			RTSPListener.RTPChannel chan;
			RTSPListener.ProtocolChannel proto = null;

			if (m_interleaved) {
				chan = RTSPListener.RTPChannel.INTERLEAVED;
				proto = null;
			} 
			else if (socket == m_audioSocketPair[0]) {
				chan = RTSPListener.RTPChannel.AUDIO;
				proto = RTSPListener.ProtocolChannel.RTP;
			} 
			else if (socket == m_audioSocketPair[1]) {
				chan = RTSPListener.RTPChannel.AUDIO;
				proto = RTSPListener.ProtocolChannel.RTCP;
			} 
			else if (socket == m_videoSocketPair[0]) {
				chan = RTSPListener.RTPChannel.VIDEO;
				proto = RTSPListener.ProtocolChannel.RTP;
			} 
			else if (socket == m_videoSocketPair[1]) {
				chan = RTSPListener.RTPChannel.VIDEO;
				proto = RTSPListener.ProtocolChannel.RTCP;
			} 
			else {
				return;
			}
			m_listener.rtspData(this, chan, proto, data);
		}
	}

	/**
	 * Carries out a listener's request by its method name only. OPTIONS and PLAY use the senders
	 * above, PAUSE is built here, and any other method is ignored.
	 */
	public void sendCommand(Request message) {
		if (m_terminating) {
			return; // in terminate mode
		}

		try {
			String meth = message.getMethod();
			if (meth.equals("OPTIONS")) {
				sendOptions();
			} 
			else if (meth.equals("PAUSE")) {
				Request msg = new Request();
				msg.setMethod("PAUSE");
				msg.setRequestURI(new URIImpl(m_baseURL));
				msg.addHeader(m_headerFactory.createCSeqHeader(m_seq++));
				msg.addHeader(m_headerFactory.createSessionHeader(
						m_sessionId, -1));
				msg.addHeader(m_headerFactory
						.createUserAgentHeader(USER_AGENT));
				sendmessage(msg, true);
				// The state returns to SETUP_COMPLETE as soon as PAUSE is sent, not on its reply,
				// so a following startPlay sends PLAY at once.
				m_rtspState = RtspState.SETUP_COMPLETE;
			} 
			else if (meth.equals("PLAY")) {
				startPlay();
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, "ClientSession.sendCommand: ", e);
			release();
		}
	}

	/**
	 * Begins the session and clears the last error. Tunnel mode stores the arguments and a new
	 * cookie for the later POST and DESCRIBE, then sends the GET; direct mode sends DESCRIBE with
	 * the credentials.
	 */
	public void startClientSession(String url, String username, String password, String videoToken) {

		m_errorCodeStr = null;

		if (m_httpPOSTmode) {
			m_sessionCookie = generateCookie();
			m_url = url;
			m_username = username;
			m_password = password;
			m_videoToken = videoToken;
			sendGET(url, username, password, m_sessionCookie, m_videoToken);
		} 
		else {
			m_videoToken = videoToken;
			sendDescribe(url, username, password, videoToken);
		}

	}

	public void startPlay() {
		//PLAY is sent only in the SETUP_COMPLETE state; while setup is still
		//running the request is remembered and sent once setup completes.

		if (m_rtspState == RtspState.PLAY_PENDING || m_rtspState == RtspState.TEARDOWN_PENDING) {
			m_pendingStartPlay = false;
			if (doLog)
				Log.d(LOG_TAG,"ClientSession.startPlay() error. state="+m_rtspState);			
		} 
		else if (m_rtspState == RtspState.PLAYING) {
			// already playing
		} 
		else if (m_rtspState == RtspState.AUDIO_SETUP_PENDING || m_rtspState == RtspState.VIDEO_SETUP_PENDING) {
			m_pendingStartPlay = true;
			if (doLog)
				Log.d(LOG_TAG,"ClientSession.startPlay() waiting for setup complete. state="+m_rtspState);			
		} 
		else if (m_rtspState == RtspState.SETUP_COMPLETE) {
			if (doLog)
				Log.d(LOG_TAG,"ClientSession.startPlay()");
			sendPlay();
		}
		// otherwise defer the PLAY request until setup completes
		else {
			m_pendingStartPlay = true;
			if (doLog)
				Log.d(LOG_TAG,"ClientSession.startPlay() waiting for setup complete. state="+m_rtspState);
		}
	}

	/**
	 * True only in tunnel mode, from sending the GET until its reply has been handled.
	 */
	public boolean waiting4HTTPresponse() {
	    return m_httpPOSTmode && m_rtspState == RtspState.GET_PENDING;
	}

	/**
	 * Steps of the client exchange in the order they are normally reached. IDLE is both the
	 * starting state and the state after release.
	 */
	private enum RtspState {
		IDLE,
		GET_PENDING,
		POST_PENDING,
		DESCRIBE_PENDING,
		AUDIO_SETUP_PENDING,
		VIDEO_SETUP_PENDING,
		SETUP_COMPLETE,
		PLAY_PENDING,
		PLAYING,
		TEARDOWN_PENDING,
	}

}
