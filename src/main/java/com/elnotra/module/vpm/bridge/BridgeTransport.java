/*
 * Bridges a local media player to a remote camera stream. It listens on a loopback port for the
 * player and opens its own outgoing connection to the camera host, or to the relay's listen
 * address when a ProxyControl is given and HTTP mode is off. start binds the listener and then
 * either connects at once or lets startTimer wait for startPending; connectEvent builds the
 * ClientSession, and the player's first bytes decide in readEvent whether its socket is plain RTSP
 * or half of an HTTP GET/POST tunnel carrying Base64 text. processInterleaved relays '$'-framed
 * media to the ClientSession and callback and passes RTSP text to handleRTSP, while the
 * RTSPListener methods move descriptions, commands and data between the two sessions. setupTimer,
 * keepAliveTimer and startTimer run on the shared thread, and stop sets stopped, which silences
 * callbacks, before tearing everything down.
 */
package com.elnotra.module.vpm.bridge;

import android.util.Log;

import com.normetro.core.Timer;
import com.normetro.core.TimerListener;
import com.normetro.http.MessageParser;
import com.normetro.http.message.Message;
import com.normetro.http.message.Request;
import com.normetro.http.message.Response;
import com.normetro.http.util.Base64;
import com.normetro.network.ListenSocket;
import com.normetro.network.ListenSocketListener;
import com.normetro.network.Socket;
import com.normetro.network.SocketListener;
import com.normetro.network.TCPSocket;
import com.normetro.rtsp.ClientSession;
import com.normetro.rtsp.RTSPListener;
import com.normetro.rtsp.ServerSession;
import com.normetro.rtsp.Session;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class BridgeTransport implements TimerListener, ListenSocketListener,   SocketListener, RTSPListener {

	private static final String 	TAG = "BridgeTransport";
	
	// debug
	private boolean 				debugEnabled = false;
	
	// defaults
	private final int 				keepAliveTimeoutMs = 60 * 1000;
	/**
	 * One-shot limit armed by start and startClientSession; when it fires, timerEvent reports a
	 * timeout if the camera side or the player side is still not connected.
	 */
	private final int 				setupTimeoutMs = 50 * 1000;
	private final int 				statsIntervalMs = 60 * 1000;
	/**
	 * Used twice: as the refill value of reconnectsLeft each time a client session starts, and as
	 * the cap on totalReconnects checked by reconnect.
	 */
	private final int 				maxReconnects = 3;
	private final int 				maxLowFrameStrikes = 5;
	private final int				authTimeoutMs = 15 * 1000;
	/**
	 * 800 ports; with base 5540 this gives the candidate range 5540 to 6339 used by
	 * startLocalListener.
	 */
	private final int				portRangeSize = 8 * 100;

	// proxy
	private com.normetro.core.Thread 	thread = null;
	/**
	 * Receives every user-facing event; reportStatus, reportDisconnectError, notifyStarted and the
	 * timeout and setup paths skip it once stopped is set.
	 */
	private BridgeCallback 			callback;
    private String					streamId;
    private String					version;
    /**
     * Message texts looked up by key, such as strConnectingSecurely and strVideoPaused, and passed
     * to callback.onMessage.
     */
    private HashMap<String, String> strings;
	
	// local listen socket
	private ListenSocket 			localListener;
	/**
	 * Port the loopback listener is bound to; getLocalUrl builds the player URL from it.
	 */
	private int 					localPort;
	/**
	 * When non-null and useHttpMode is false, outgoing connections go to its listen host and port
	 * instead of host and port, after connectEvent registers the local port against the camera
	 * target.
	 */
	private ProxyControl 			proxyControl;

	// HTTP connections
	private HttpSession 			httpGetTunnel;
	/**
	 * Its socket becomes the ServerSession's receive socket, while the GET tunnel's socket is used
	 * for sending.
	 */
	private HttpSession 			httpPostTunnel;
	
	// client & server session
	private volatile ClientSession 	clientSession;
	/**
	 * Faces the local player; its receive socket is what readEvent, disconnectEvent and handleRTSP
	 * compare incoming sockets against.
	 */
	private volatile ServerSession 	serverSession;	
	private String 					rtspUrl;			// actual
	private String					username;
	private String					password;
    /**
     * Path of rtspUrl without its query, appended to the loopback URL.
     */
    private String					requestPath;
	/**
	 * Passed to ClientSession as its HTTP mode flag; when true it also keeps the relay redirection
	 * from applying.
	 */
	private boolean					useHttpMode;
	private String					host;					// actual host
	private int						port;					// actual port
	/**
	 * Handed to ClientSession.startClientSession along with the URL and credentials.
	 */
	private String					videoToken;
	
	// timers
	private Timer 					keepAliveTimer;
	/**
	 * Repeating 100 ms poll used only in delayed-start mode; reset once it has started the client
	 * session.
	 */
	private Timer 					startTimer;
	/**
	 * Cleared by start; timerEvent starts the client session on the first startTimer tick after it
	 * becomes true.
	 */
	boolean 						startPending;
	
	// state
	private boolean 				clientConnected;		// connected to camera
	/**
	 * Set when the player's ServerSession starts and cleared when it ends.
	 */
	private boolean 				serverConnected;		// connected to player
	/**
	 * Set by a PAUSE from the player; while true, keep-alive ticks skip both statistics and stall
	 * recovery.
	 */
	private boolean					paused;	
	/**
	 * True only around endSession calls made for a reconnect; rtspSessionEnded and
	 * reportDisconnectError stay silent while it is set.
	 */
	private boolean 				reconnecting;
	private Timer 					setupTimer;
	/**
	 * Refilled to maxReconnects when a client session starts and zeroed by stop; every reconnect
	 * path decrements it before acting.
	 */
	private int 					reconnectsLeft;			// reconnect attempts left
	/**
	 * Counts consecutive keep-alive intervals below 5 frames/sec; reset by a faster interval or a
	 * new client session.
	 */
	private int 					lowFrameStrikes;
	private int						noRxStrikes;
	/**
	 * Start of the window that limits stall recovery to one reconnect per 60 s.
	 */
	private Date 					lastRecoveryTime;
	/**
	 * Only the constructor resets it, so reconnect refuses for good once it reaches maxReconnects.
	 */
	private int 					totalReconnects;
	private boolean 				setupNotified;  		// local url already passed up (min error mode)
	/**
	 * Set when start receives the string "true"; it suppresses many disconnects, endSession calls
	 * and error callbacks, and limits onLocalUrl to one call.
	 */
	private boolean 				minErrorMode;
	/**
	 * RTSP text from an earlier read on partialSocket that did not parse into a complete message.
	 */
	private String 					partialData;
	/**
	 * Socket that partialData came from; the saved text is prepended only to later reads from this
	 * same socket.
	 */
	private Socket 					partialSocket;
	
	// stats
	private Date 					statsStartTime;
	/**
	 * These counters are zeroed by resetStats on each keep-alive tick, so they cover one interval;
	 * mediaBytesRelayed drives the Kbps figure and jumpCount counts resync skips.
	 */
	private int 					mediaPackets;
	private int 					mediaBytesRelayed;  
	private int 					readCalls;
	private int 					bytesReceived;
	private int 					peakBufferSize;
	private int 					jumpCount;
	
	// state
	private boolean 				stopped;

	/**
	 * Stores the thread, callback, id and string table and sets an idle state; no socket, session
	 * or timer exists until start.
	 */
	public BridgeTransport(
		com.normetro.core.Thread thread,
		BridgeCallback callback,
        String strStreamId,
        String strVersion,
        HashMap<String, String> hmapStrings
		)
	{
        super();
        this.thread = thread;
		
		// proxy settings
		this.callback = callback;		
        streamId = strStreamId;
        version = strVersion;
        strings = hmapStrings;
		
		// set defaults
        localListener = null;
        localPort = 0;
        proxyControl = null;

        httpGetTunnel = null;
        httpPostTunnel = null;

        clientSession = null;
        serverSession = null;
        rtspUrl = null;
	
        keepAliveTimer = null;
        startTimer = null;
        startPending = false;
        
        clientConnected = false;
        serverConnected = false;   
        paused = false;

        reconnecting = false;
        setupTimer = null;
        reconnectsLeft = maxReconnects;
        lowFrameStrikes = 0;
        noRxStrikes = 0;
        lastRecoveryTime = new Date();

        totalReconnects = 0;
        setupNotified = false;
        minErrorMode = false;
        partialData = null;
        
        stopped = false;
	}

	/*
	HTTP Server supports GET/POST connection session negotiation (similar to RTSP)
	*/
 
	private void handleHttpGetResponse(Socket s, InetSocketAddress isa, ByteBuffer packet) {
	
		// Handles the camera's reply to the client session's HTTP request: each parsed Response
		// goes to clientSession.handleHttpResponse, but only when s is the client session's
		// receive socket. After parsing, the buffer position is set to the parser's consumed count
		// as an absolute index, and parse errors are logged and dropped.
		String sbuf = new String(packet.array(), packet.position(), packet.limit() - packet.position());
		StringBuilder sb = new StringBuilder();
		sb.append("\n");
		sb.append("------------ Received from: ");
		sb.append(isa.getAddress().getHostAddress());
		sb.append(":");
		sb.append(isa.getPort());
		sb.append(" ------------------");
		sb.append("\n");
		sb.append(sbuf);
		if(debugEnabled) Log.d(TAG, TAG + ".handleHttpGETresponse: " + sb.toString());
		
		MessageParser mp = new MessageParser();
		try {
			List<Message> lm = mp.parseStream(sbuf, true);
			packet.position(mp.getCharsConsumed());
			if (lm != null && clientSession != null && clientSession.getRecvSocket()==s) { // if we are recv for client, then we only accept client GET response from the same socket
				if(debugEnabled) Log.d(TAG, TAG + ".handleHttpGETresponse: Got messages: " + lm.size()
						+ ", consumed: " + mp.getCharsConsumed());
				
				for (Message m : lm) {
					if (m instanceof Response) {
						Response r = (Response) m;
						clientSession.handleHttpResponse(r.getStatusCode(), m);
					}
				}
			}
		} catch (Exception e) {
			if(debugEnabled) Log.d(TAG, TAG + ".handleHttpGETresponse: ", e);
		}
	
	}

	/**
	 * Parses RTSP text, Base64-decoding it first when bbase64 is set, and routes each message to
	 * the client session if s is its receive socket, otherwise to the server session. With
	 * bClientConn set a new ServerSession is created on s; if neither case applies an IOException
	 * goes to processInterleaved's handler.
	 */
	private void handleRTSP(Socket s, InetSocketAddress isa, ByteBuffer packet, boolean bClientConn, boolean bbase64) throws IOException {
	
		int offset = packet.position();
		int nTotalRead = packet.limit() - packet.position();
		// Only up to 1600 bytes are read per call. Example: with 5000 bytes remaining, 1600 are
		// decoded here and the rest waits for the next pass of processInterleaved's loop.
		int nReadSize = Math.min(1600, nTotalRead);
		String sbuf = null;
		int nPartialLen = 0;
		if(this.partialData != null && this.partialSocket == s){
			String sNewBufPartial = new String(packet.array(), offset, nReadSize);
			sbuf = this.partialData + sNewBufPartial;
			// Remembered so the position advance below subtracts the prepended characters, which
			// an earlier call already stepped past.
			nPartialLen = this.partialData.length();
			if(debugEnabled) Log.d(TAG, TAG + ".handleRTSP pre-pend partial data:" + this.partialData);
		}else{
			sbuf = new String(packet.array(), offset, nReadSize);
		}
		// This is cleared before parsing, so saved text is prepended only once, even when parsing
		// fails. Text saved from another socket is kept for it.
		if(this.partialSocket == s)
			this.partialData = null;

		String smsg = sbuf;
		if(bbase64){
			StringBuilder sb1 = new StringBuilder();
			sb1.append("\n");
			sb1.append("------------ Received Base64 Encoded data from: ");
			sb1.append(isa.getAddress().getHostAddress());
			sb1.append(":");
			Log.d(TAG, TAG + ".handleRTSP:" + sb1.toString());
			// From here the parser sees decoded text, but buffer advances are still measured in
			// the encoded sbuf.
			smsg = new String(Base64.decode(sbuf));
			Log.d(TAG, TAG + ".handleRTSP \n------------ Base64 Decoded ------------------\n"+smsg);
		}

		com.normetro.rtsp.MessageParser mp = new com.normetro.rtsp.MessageParser();
		List<com.normetro.rtsp.message.Message> lm = null;
		try{
			lm = mp.parseStream(smsg);
		}catch(ParseException pe){
			if(debugEnabled) Log.d(TAG, "Unable to parse RTSP msg, assume corrupted data. Jump", pe);
			// A parse error skips to the next '$' marker instead of retrying the same bytes on the
			// next pass.
			this.jumpToData(packet);
			return;
		}
		
		if(mp.getCharsConsumed() > 0){
			
			// Example: with 40 saved characters and the parser consuming 100 of the joined text,
			// the buffer moves forward 60 bytes.
			int nConsumed = mp.getCharsConsumed();
			int nData = 0;
			// debug
			if(bbase64){
				// The parser's count refers to decoded text, so the whole encoded chunk read is
				// taken as consumed.
				nData = sbuf.length();
			}else{
				String sdebug = smsg.substring(0, nConsumed);
				StringBuilder sb = new StringBuilder();
				sb.append("\n");
				sb.append("------------ Received from: ");
				sb.append(isa.getAddress().getHostAddress());
				sb.append(":");
				sb.append(isa.getPort());
				sb.append(" ------------------");
				sb.append("\n");
				sb.append(sdebug);
				if(debugEnabled) Log.d(TAG, TAG + ".handleRTSP: " + sb.toString());
				nData = nConsumed;
			}
			
			// the pre-pended partial data was already consumed from the buffer earlier
			packet.position(packet.position()+nData-nPartialLen);
			
			if (lm != null) {
				if(debugEnabled) Log.d(TAG, TAG + ".handleRTSP: Got messages: " + lm.size() +  ", consumed: " + nData);
				for (com.normetro.rtsp.message.Message m : lm) {
	                // could be for server or client - either play command, either non-message payload
					if (clientSession != null && clientSession.getRecvSocket()==s) {
		                // client message
						clientSession.handleMessage(m);
					}
					else {
			            if(bClientConn){
			                // Makes s, for both sending and receiving, the socket of the player's
			                // session before the message is handled.
			                serverSession = new ServerSession(thread, s, s, this, false);
			            }
			            else if(serverSession!=null && serverSession.getRecvSocket()==s)
			            {
			                //fine.
			            }
			            else{
				    		if(debugEnabled) Log.d(TAG, TAG + ".handleRTSP: Err! no existing session to handle packet");
			            	throw new IOException("handleRTSP: no existing session to handle packet err!");
			            }
						serverSession.handleMessage(m, isa);
					}
				}
			}
			else {
				if(debugEnabled) Log.d(TAG, TAG + ".handleRTSP: lm == null. not valid message:" + smsg);
			}
		}
		else
		{
		    // No complete message was found. Past 1600 bytes the buffer jumps to the next '$';
		    // otherwise the text read is saved and stepped past, so the next call prepends it.
		    if(packet.remaining() > 1600)  
		        this.jumpToData(packet);  
			else if(sbuf != null && sbuf.length() > 0){
				// the pre-pended partial data was already consumed from the buffer earlier
				packet.position(packet.position()+sbuf.length()-nPartialLen);
				// The whole sbuf is saved, including any text prepended earlier, so it keeps
				// growing until a complete message appears or more than 1600 bytes are buffered.
				partialData = sbuf;
				partialSocket = s;
				if(debugEnabled) Log.d(TAG, TAG + ".handleRTSP: save partialdata len:" + partialData.length());
			}
		}
	}
	
	/**
	 * handle HTTP requests -- GET and POST pair
	 */
	private void handleServerHTTP(Socket s, ByteBuffer packet, InetSocketAddress isa, boolean bGETorPOST) {
		// Handles a player connection whose first bytes were GET or POST, looking only at the
		// first parsed message. A GET creates httpGetTunnel on s; a POST needs an existing GET
		// tunnel with the same session cookie, then creates the ServerSession receiving on the
		// POST socket and sending on the GET socket. Any failure is thrown into the catch, which
		// closes the tunnels only when bGETorPOST is false.
		String sbuf = new String(packet.array(), packet.position(), packet.limit() - packet.position());
		StringBuilder sb = new StringBuilder();
		sb.append("\n");
		sb.append("------------ Received from: ");
		sb.append(isa.getAddress().getHostAddress());
		sb.append(":");
		sb.append(isa.getPort());
		sb.append(" ------------------");
		sb.append("\n");
		sb.append(sbuf);
		if(debugEnabled) Log.d(TAG, TAG + ".handleServerHTTP: " + sb.toString());
		
		MessageParser mp = new MessageParser();
		try {
			List<Message> lm = mp.parseStream(sbuf, true);
			// Position is set absolutely to the consumed count, so the POST body left after the
			// headers is what processInterleaved reads below.
			packet.position(mp.getCharsConsumed());
			
			if (lm != null) {
				if(debugEnabled) Log.d(TAG, TAG + ".handleServerHTTP: Got messages: " + lm.size()
						+ ", consumed: " + mp.getCharsConsumed());
                // GET and POST are a pair; only the first message is handled
				Iterator<Message> it = lm.iterator();
				if (it.hasNext()) {
					Message m = it.next();
					if (m instanceof Request) {
						Request r = (Request) m;
						if (r.getMethod().equals("GET")) { //GET
			                if(bGETorPOST) httpGetTunnel = new HttpSession(thread, s);
			                httpGetTunnel.handleRequest(m);
						}
						else if (r.getMethod().equals("POST")) { //POST
			                if (bGETorPOST)
			                {
			                    if (httpGetTunnel == null) {
						            if(debugEnabled) Log.d(TAG, TAG + ".handleServerHTTP: GET connection not established.");
			                        throw new IOException("HTTP GET connection not established.");
			                    }
			                    httpPostTunnel = new HttpSession(thread, s);
			                    httpPostTunnel.handleRequest(m);
			                    // The cookie ties this POST to its GET; a mismatch ends handling
			                    // with an exception.
			                    if (! httpPostTunnel.getSessionCookie().equals(httpGetTunnel.getSessionCookie())) {
						            if(debugEnabled) Log.d(TAG, TAG + ".handleServerHTTP: GET connection not established.");
			                        throw new IOException("HTTP GET connection not established.");
			                    } else {
			                    	serverSession = new ServerSession(thread, s, httpGetTunnel.getSocket(), this, false);
			                    	// The bytes after the POST headers are handed on as Base64
			                    	// text; the return skips the cleanup path.
			                    	processInterleaved(s, isa, packet, false, true);
			                    	return;
			                    }
			                }
						}
						else {
				            if(debugEnabled) Log.d(TAG, TAG + ".handleServerHTTP: Unknown method: " + r.getMethod());
				            throw new IOException("Unknown method");
				        }
					}
				}
			}
		} catch (Exception e) {
            if(debugEnabled) Log.d(TAG, TAG + ".handleServerHTTP: ", e);
            if (! bGETorPOST) {
                if (httpGetTunnel != null) {
                	if(!minErrorMode)
                		httpGetTunnel.disconnect();
                    httpGetTunnel = null;
                }
                if (httpPostTunnel != null) {
                	if(!minErrorMode)
                		httpPostTunnel.disconnect();
                    httpPostTunnel = null;
                }
            }
		}
	}
 
	/**
	 * Without a client session every channel id is rejected, so processInterleaved treats all '$'
	 * frames as corrupt and jumps past them.
	 */
	private boolean isValidChannelId(byte channelID) {
		boolean bRes = false;
		if (clientSession != null) {
			bRes = clientSession.ValidChannelID(channelID);
		}
		return bRes;
	}
	
	/**
	 * Skips ahead to the next '$' frame marker (to the last 1600 bytes first when more
	 * than 20000 bytes are buffered). Returns true if a marker was found.
	 */
	private boolean jumpToData(ByteBuffer p){
		// Example: with 25000 bytes remaining the scan starts 23400 bytes ahead, leaving 1600 to
		// search; otherwise it starts one byte ahead so the byte that just failed as a frame start
		// is not matched again.
		this.jumpCount++;
		int nBufSize = p.remaining();
		int nJumpTo = 1;
		if(nBufSize > 20000){
			nJumpTo = nBufSize - 1600;
			Log.d(TAG, TAG + ".jumpToData: jumped " + nJumpTo + " since bufsize=" + nBufSize);
		}
		int nPos = p.position() + nJumpTo;
		// If the skip runs past the limit, the buffer is emptied and no marker is reported.
		if(nPos >= p.limit()){
			p.position(p.limit());
			return false;
		}
		p.position(nPos);
		
		// The loop tests the byte read on the previous pass before reading the next, so on a hit
		// the position is one past the marker and is stepped back; this also works when the marker
		// is the last byte.
		byte byData = -1;
		while(p.hasRemaining()){
			if((byte)0x24 == byData) break;
			byData = p.get();
		}
		if((byte) 0x24 == byData){
			p.position(p.position()-1);
			return true;
		}
		
		return false;
	}

	// Relays '$'-framed interleaved media packets and hands RTSP text to handleRTSP.
	private void processInterleaved(final Socket s, final InetSocketAddress isa, final ByteBuffer packet, boolean bClientConn, boolean bbase64){
		// Loops while more than 4 bytes remain, the size of a frame header. count starts at 5 and
		// drops on every pass; a jump continues the loop only while count is still positive, so
		// one read stops resyncing after a few tries and leaves the rest for the next read.
		try{
			// debug counters
			readCalls++;
			bytesReceived += packet.remaining();
			
			if(packet.remaining() > peakBufferSize)
				peakBufferSize = packet.remaining();
			int count = 5;
			long nResetBufferPos = -1;
			while((packet.remaining()>4))
            {
				count--;
				// Over 30000 unconsumed bytes the buffer is resynced before any further parsing.
				if(packet.remaining() > 30000){ // sanity check
					Log.d(TAG, TAG + ".handleRTSP: buffer becoming full. Jump ahead. remaining=" + packet.remaining());
					// nResetBufferPos records where skipping began, so the log can report how many
					// bytes were skipped once a valid frame appears.
					if(nResetBufferPos < 0)
						nResetBufferPos = packet.position();
					if(jumpToData(packet) && count > 0)
						continue;
					else
						break;
				}
		        int pos = packet.position();
				if((byte) 0x24 == packet.get(pos)){	// fast approach
		            // Header is '$', a channel byte and a 16-bit big-endian length. Example: bytes
		            // 24 01 05 DC give channel 1 and length 0x05DC = 1500, so 1504 bytes are
		            // needed. Lengths over 1600 or zero, and channels the client session rejects,
		            // count as corruption.
		            int interleavedLength = (0x00FF & packet.get(pos + 2))<<8;
		            interleavedLength += (0x000000FF & packet.get(pos + 3));
		            if((interleavedLength > 1600) || (interleavedLength <= 0) || 
		            		(!this.isValidChannelId(packet.get(pos + 1)))){
		                Log.d(TAG, TAG + ".handleRTSP: invalid media @ pos:" + pos + "/" + 
		                		packet.limit() + " chanID: " + packet.get(pos + 1));
						if(nResetBufferPos < 0)
							nResetBufferPos = pos;
		            	if(jumpToData(packet) && count > 0)
		            		continue;
		            	else
		            		break;
		            }
		            int nAvailableData = packet.limit() - pos;
		        	if(nAvailableData >= interleavedLength + 4) 
		        	{
		        		if(nResetBufferPos >= 0){
		        			Log.d(TAG, TAG + ".handleRTSP: Found valid data after jumping " + (pos-nResetBufferPos) + " bytes at pos:" + pos);
		        			nResetBufferPos = -1;
		        		}
		        		int save_limit = packet.limit();
		        		int nFrameEnd = pos + interleavedLength + 4;
		        		// Narrowing the limit to the frame end lets the callback and
		        		// clientSession.readEvent see exactly one frame; afterwards the limit is
		        		// restored and the position set to the frame end, whatever they did to it.
		        		packet.limit(nFrameEnd);
						if (clientSession != null) {
		                    // Frames are counted and relayed only when a client session exists;
		                    // otherwise they are stepped over.
		                    mediaPackets++;
		                    mediaBytesRelayed += interleavedLength + 4;        
		                	if(this.callback != null)
		                		this.callback.onFrame(s, packet, isa);
		    				clientSession.readEvent(s, packet, isa);
		    			}
		                packet.limit(save_limit);
		                packet.position(nFrameEnd);
					} 
		        	else 
		        	{
		        		// A frame that starts at index 0 of a full buffer can never complete in
		        		// it, so the buffer is resynced; any other short frame waits for more
		        		// data.
		        		if(packet.position()==0 && packet.limit()==packet.capacity()){ // corner case: a frame may be longer than a single buffer
		        			Log.d(TAG, TAG + ".handleRTSP: corrupted buffer. jumpToData");
		        			jumpToData(packet);
		                }
		        		break;	// short packet, reloop
		    		}
	            } 
		        else 
		        {
	            	// not an interleaved frame: parse as RTSP text
		        	handleRTSP(s, isa, packet, bClientConn, bbase64);
	            }
            }
		}catch(Exception e){
			
			// Errors from handleRTSP land here. Without bClientConn the player session is ended
			// and the socket dropped, except that in minErrorMode only the client session's own
			// socket is dropped; with bClientConn set the error is only logged.
			Log.e(TAG, TAG + ".handleRTSP caught: " + e);
			if (! bClientConn) {
				e.printStackTrace();
				if (serverSession != null && !minErrorMode) {
					serverSession.endSession();					
				}
				
				if(!minErrorMode  || (this.clientSession != null && this.clientSession.getRecvSocket() == s)) { 
					Log.d(TAG, TAG + ".handleRTSP error disconnect client socket");
					s.disconnect();
				}
			}
		}
	}
    /**
     * Forwards a status line to callback.onMessage unless stopped.
     */
    private void reportStatus(String status) {
		if(stopped)
			return;
			
		callback.onMessage(status);
		return;
    }

    /**
     * Picks one user message from the connection state and does nothing while stopped or
     * reconnecting. Before the camera connects, an errorCode containing "401" gives the
     * unauthorized text, "406" the retry text, any other non-null code the privacy text, and null
     * the default; a connected camera without a player gives the waiting text (silent in
     * minErrorMode), and both connected gives the terminated text.
     */
    private void reportDisconnectError(String errorCode) {
		
		if(debugEnabled) Log.d(TAG, "calling DisconnectErrorCallback stream:" + streamId + " bClientConnected:" + clientConnected + " bServerConnected:" + serverConnected + " bReconnecting:" + reconnecting);
		
		if(stopped)
			return;
		
		if (!reconnecting) {
			String errmsg = "Cannot connect to camera. Retry later.";			
			if (! clientConnected) {
				if (errorCode != null) { // something went wrong while connecting
					if(debugEnabled) Log.d(TAG, "Unable to connect to camera. (error code: " + errorCode);				
					if(errorCode.indexOf("401") > -1){	// Unauthorized
						errmsg = "401 Unauthorized";
					}else if(errorCode.indexOf("406") > -1){ // Not Acceptable
						errmsg = "Cannot connect to camera. Try again later.";
					}else{
						//privacy mode
						errmsg = "Camera is in privacy mode. Try again after privacy is turned off.";
					}
				}
				
				callback.onStreamEvent(errmsg);
			}
			else if (clientConnected && (! serverConnected)) {
				if(minErrorMode){
					if(debugEnabled) Log.d(TAG, "DisconnectErrorCallback ignored error callback while server is not connected.");				
					return;
				}
				callback.onStreamEvent("Session terminated by remote system while waiting for player. Try again later.");
			}
			else {
				callback.onStreamEvent("Session terminated by remote system. Try again later.");
			}
		}
	}
	/**
	 * Tries one random port, then every port in the range from the bottom up; returns false with
	 * localListener cleared when none can be opened. Accepted player connections arrive in
	 * acceptEvent.
	 */
	private boolean startLocalListener() {	
		// This picks a port in the range 5540 to 6339: Math.random() times 800, truncated, plus
		// 5540. It listens on loopback only, since the player connects to getLocalUrl's 127.0.0.1.
		localPort = Double.valueOf(Math.random() * this.portRangeSize).intValue() + 5540;
		boolean bListened = false;
		try {
			localListener = new ListenSocket(thread, this);
			localListener.open(new InetSocketAddress("127.0.0.1", localPort));
			bListened = true;
		} catch (IOException e) {
			bListened = false;
			if(debugEnabled) Log.d(TAG, TAG + ".startLocalListen: Port " + localPort + " is in use.");
		}
		// if this fails, scan the port range
		if(!bListened){
			for(int i=5540; i<6340; i++){
				try {
					localListener = new ListenSocket(thread, this);
					localListener.open(new InetSocketAddress("127.0.0.1", i));
					localPort = i;
					bListened = true;
					break;
				} catch (IOException e) {
					bListened = false;
					if(debugEnabled) Log.d(TAG, TAG + ".startLocalListen: Port " + i + " is in use.");
				}
			}
		}
		
		if(!bListened){
			if(debugEnabled) Log.d(TAG, TAG + ".startLocalListen: Listen failed.");
			if (localListener != null) {
				localListener.close();
				localListener = null;
			}
			return false;
		}
		else
			if(debugEnabled) Log.d(TAG, TAG + ".start: Listening at :" + localPort);

		return true;
	}
	
    /**
     * Calls onReady unless stopped; used after a reconnect in disconnectEvent.
     */
    private void notifyStarted() {
    	if(stopped)
    		return;
		callback.onReady();
    }

    /**
     * Starts the outgoing connect; connectEvent creates the ClientSession once it completes.
     * Returns the socket, or null after reporting "Unable to Connect to Server" when connect
     * throws.
     */
    private Socket startClientSession() {
	    Socket clientSocket = null;
  	  	String connectURL = "";
   	  try {
			String targetHost;
			int    targetPort;
			// get URL for connection
	    	if (rtspUrl.startsWith("rtsp://")) {
	            clientSocket = new TCPSocket(thread, this);
				if(debugEnabled) Log.d(TAG, "\n" + TAG + ".startClientSession: Connecting TCP for RTSP client");
	    	}
	    	else {
	            clientSocket = new BridgeSocket(thread, this);
				if(debugEnabled) Log.d(TAG, "\n" + TAG + ".startClientSession: Connecting SSL to Relay Server");
				if (useHttpMode) {
					Log.e(TAG, TAG + ".startClientSession: Warning! useget=true while in SSL mode");
				}
			}
			targetHost = host;
			targetPort = port;
			// swap a relay target too!
			if(proxyControl != null && !useHttpMode){
				targetHost = proxyControl.getListenHost(); // target relay host
		    	targetPort = proxyControl.getListenPort();
			}
	    	InetSocketAddress rtspTarget = new InetSocketAddress(targetHost, targetPort);
			
	    	clientSocket.connect(null, rtspTarget);
	
				connectURL = "Connecting to: " + rtspUrl;
                
           	    if(debugEnabled) Log.d(TAG, TAG + ".startClientSession: " + connectURL);

                // Each attempt gets a fresh setup timeout; the old timer is reset, so an event
                // from it no longer matches setupTimer in timerEvent, and the keep-alive timer
                // stays reset until rtspSessionStarted creates a new one.
                if (setupTimer != null) setupTimer.reset();
                setupTimer = new Timer(thread, this, false, setupTimeoutMs);
                if (keepAliveTimer != null) keepAliveTimer.reset();
        		// clientConnected stays false until rtspSessionStarted sees this session start.
        		reconnecting = false;
        		clientConnected = false;
        }
        catch (IOException e) {
        	Log.e(TAG, TAG + ".startClientSession: Connect failed due to: " + e);
        	if(!stopped)
        		callback.onStreamEvent("Unable to Connect to Server");
        	return null;
        }
   	    
		return clientSocket;
    }
    
    /**
     * Restarts the statistics interval, including the server session counters that timerEvent
     * reads.
     */
    private void resetStats() {
        peakBufferSize = 0;
        readCalls = 0;
        bytesReceived = 0;
        mediaPackets = 0;
        mediaBytesRelayed = 0;
        jumpCount = 0;
        statsStartTime = new Date();
        if (serverSession != null) serverSession.resetStats();
    }

    /**
     * Used by stall recovery in timerEvent. Two limits apply: totalReconnects against
     * maxReconnects, and reconnectsLeft since the last session start; when the first is used up
     * the user gets a message, when the second is, the call does nothing. Example: after three
     * recoveries, the fourth stall reports the poor network message.
     */
    private void reconnect() {
		if(stopped)
			return;
    	
    	if(totalReconnects >= maxReconnects){
			Log.d(TAG, TAG + ".Reconnect: reached MAX Total Reconnect retries. Stop trying.");
    	    callback.onStreamEvent("Unable to play video. This may be due to a poor network connection to your camera, PC or home router. Adjust your video bandwidth.");
			return;
    	}
		if (reconnectsLeft > 0) {
			reconnectsLeft--;
   			Log.d(TAG, TAG + ".Reconnect: end existing client session & Reconnecting..." + streamId + "\n\n");
	    	// reconnecting is set only while the old session ends, so its end handlers stay quiet.
	    	reconnecting = true;
	    	clientSession.endSession();
	    	reconnecting = false;
	    	clientConnected = false;
	    	totalReconnects++;
    		startClientSession();
    		callback.onMessage(strings.get("strConnectingSecurely"));
		}
    }
 
    String extractPath(String location) {
        int rtspUrlHeader = location.indexOf("://");
        String path = null;
        if(rtspUrlHeader != -1){
        	path = location.substring(rtspUrlHeader + 3);
        	int nextSlash = path.indexOf("/");
        	if(nextSlash != -1)
        		path = path.substring(nextSlash);
        	else
        		path = "/";
        } else
        	path = location;
        // remove trailing info
        int nextQuest = path.indexOf("?");
        if(nextQuest != -1) path = path.substring(0, nextQuest);
        return path;
    }
    
    /**
     * stopped is set first so callbacks raised during teardown are dropped, and reconnectsLeft is
     * zeroed so disconnectEvent cannot start a new client session. The server side and tunnels are
     * only ended outside minErrorMode, and all three timers are reset and cleared.
     */
    public void stop() {
    	if(debugEnabled) Log.d(TAG, TAG + ".stop");
		stopped = true;	// so that new callbacks are not invoked
		reconnectsLeft = 0;
		if(localListener != null){
			localListener.close();
			localListener = null;
		}
		if (clientSession != null) {
			clientSession.endSession();
			clientSession = null;
		}
		if (serverSession != null) {
			if(!minErrorMode)
				serverSession.endSession();
			
			serverSession = null;
		}
		
		// HTTP Server mode
		if(httpGetTunnel != null) {
			if(!minErrorMode)
				httpGetTunnel.disconnect();
			httpGetTunnel = null;
		}
		if(httpPostTunnel != null) {
			if(!minErrorMode)
				httpPostTunnel.disconnect();
			httpPostTunnel = null;
		}
		
		// clear all timer callbacks
		if (keepAliveTimer != null){
			keepAliveTimer.reset();
			keepAliveTimer = null;
		} 
		if (setupTimer != null){
			setupTimer.reset();
			setupTimer = null;
		}
		if (startTimer != null){
			startTimer.reset();
			startTimer = null;
		}
    }

    /**
     * Records target and credentials, clears the connection flags and stopped, then binds the
     * loopback listener; if binding fails nothing more happens. With bDelayCallback false the
     * outgoing connect begins at once; otherwise startTimer polls every 100 ms for startPending.
     */
    public void start(String strRtspUrl, String strHost, int nPort, 
    				  String strUsername, String strPassword, boolean bUseGet, boolean bDelayCallback, ProxyControl proxyControl,
    				  String minErrorMode, String videoToken) 
    {
    	if(!bDelayCallback) {
    		if(debugEnabled) Log.d(TAG, TAG + ".start: " + strHost + ":" + nPort + " url:" + strRtspUrl + " useget=" + bUseGet);
    	}
    	else
    		if(debugEnabled) Log.d(TAG, TAG + ".start in delay callback mode");
    	
    	rtspUrl = strRtspUrl;
    	if(rtspUrl != null)
    		requestPath = extractPath(rtspUrl);
    	username = strUsername;
    	password = strPassword;
		useHttpMode = bUseGet;
		host = strHost;
		port = nPort;
		this.videoToken = videoToken;
        
		clientConnected = false;
		serverConnected = false;
		paused = false;
		setupNotified = false;
		
		stopped = false;
		
		this.proxyControl = proxyControl;

		if(minErrorMode != null && minErrorMode.equalsIgnoreCase("true")){
    		Log.d(TAG, TAG + ".start in Min Error CallbackMode");
    		this.minErrorMode = true;
    	}
		
        if(startLocalListener()){
        	if(!bDelayCallback){
        		startClientSession();
        	}
        	else{ // option to delay until only the user requests it
        		if(debugEnabled) Log.d(TAG, TAG + ".start: delay startClientSession() until start_manual");
        		
			    // poll for a pending start request
				startTimer = new Timer(thread, this, true, 100); // auto timer 
                startPending = false;
			    
				// The setup timeout counts from start even though the connect has not been
				// requested yet.
				setupTimer = new Timer(thread, this, false, setupTimeoutMs); 
        	}
        }
	}
   	
    /**
     * Create a new client connection on every incoming connect() call
     */
	public void acceptEvent(ListenSocket which, SocketChannel socketChannel) {
		// Wraps each player connection in a TCPSocket that reports to this object; no session
		// exists for it until readEvent sees its first bytes.
		try {
	        TCPSocket newClient = new TCPSocket(thread, this);
	        newClient.attach(socketChannel);
	        if(debugEnabled) Log.d(TAG, TAG + ".acceptEvent on local socket port: " + socketChannel.socket().getPort() + " streamID:" + this.streamId);
		} catch (IOException e) {
			if(debugEnabled) Log.d(TAG, TAG + ".acceptEvent: caught", e);
		}
	}

	public String getLocalUrl() {
    	String str = "";
    	if(localListener != null)
    		str = "rtsp://127.0.0.1:" + localPort + requestPath;
		return str;
	}

	/**
	 * Runs when the outgoing socket connects: builds an interleaved ClientSession that uses this
	 * socket both ways and starts it with the URL, credentials and videoToken.
	 */
	public void connectEvent(Socket s) {
		try {
			if(debugEnabled) Log.d(TAG, TAG + ".connectEvent: Client socket connected. stream:" + streamId);
			try{
				// allocate a new client session
				String targetHost = this.host;
				int targetPort = this.port;
				
				if(proxyControl != null && !useHttpMode){
					// register the local port with the camera target, then connect through the relay
					InetSocketAddress localIp = (InetSocketAddress) s.getLocalAddress();
					// The relay is told which local port belongs to which camera host and port
					// before traffic goes through it.
					proxyControl.registerClientPort(localIp.getPort(), this.host, this.port);
					
					targetHost = proxyControl.getListenHost(); // target relay host
			    	targetPort = proxyControl.getListenPort();
				}
				
				if (useHttpMode) {
					clientSession = new ClientSession(thread, s, s, this, true /*interleaved*/, true /*bHTTPmode*/, targetHost, targetPort);
					if(debugEnabled) Log.d(TAG, TAG + ".connectEvent: new RTSP Client created in HTTP mode. stream:" + streamId);
				}
				else {
					clientSession = new ClientSession(thread, s, s, this, true /*interleaved*/, false /*bHTTPmode*/, targetHost, targetPort);
					if(debugEnabled) Log.d(TAG, TAG + ".connectEvent: new RTSP Client created in TCP mode. stream:" + streamId);
				}
			}catch(Exception e){
				// A construction failure is only logged; the call below then uses whatever
				// clientSession holds, and the outer catch logs any failure of that.
				if(debugEnabled) Log.d(TAG,TAG + ".connectEvent:  stream:" + streamId + " caught exception e:" + e);
			}
					
             // now on connect event, start the client session
			clientSession.startClientSession(rtspUrl, username, password, this.videoToken);
		}
		catch(Exception e){
			if(debugEnabled) Log.d(TAG, TAG + ".connectEvent stream:" + streamId + " caught exception: " + e);
		}
	}
	
	/**
	 * Works out which role the closed socket had. Losing the GET tunnel just clears it; losing the
	 * POST tunnel also ends the player session. Losing the player socket ends its session and
	 * reports "Disconnected", then reportDisconnectError(null) outside minErrorMode. Losing the
	 * camera socket reconnects while reconnectsLeft is positive, otherwise ends the session and
	 * reports its error code; any other socket gets reportDisconnectError(null) outside
	 * minErrorMode.
	 */
	public void disconnectEvent(Socket s, IOException e) { 
		try{
			if(debugEnabled) Log.d(TAG, "disconnectEvent().");
			if (httpGetTunnel != null && httpGetTunnel.getSocket() == s) {
				if(debugEnabled) Log.d(TAG, TAG + ".disconnectEvent: HTTPServer GET socket disconnected. " + e + " stream:" + streamId);
				if(!minErrorMode)
					httpGetTunnel.disconnect();
				httpGetTunnel = null;
			}
			else if (httpPostTunnel != null && httpPostTunnel.getSocket() == s) {
				if(debugEnabled) Log.d(TAG, TAG + ".disconnectEvent: HTTPServer POST socket disconnected. " + e + " stream:" + streamId);
				if(!minErrorMode)
					httpPostTunnel.disconnect();
				httpPostTunnel = null;
				if (serverSession != null && !minErrorMode) {
					serverSession.endSession();					
				}
			}
			else {    
				if (serverSession != null && serverSession.getRecvSocket() == s) { 
					// Server Disconnection
					if(debugEnabled) Log.d(TAG, TAG + ".disconnectEvent: Server socket disconnected ^^^^^^^^^^^^^^ " + e + " stream:" + streamId);
					if (!minErrorMode) {
						serverSession.endSession();        
					}
					// The listener is reopened only during a reconnect with a live camera session;
					// success returns without reporting anything.
					if (reconnecting && reconnectsLeft > 0 && clientSession != null && clientConnected) {
						// reconnect attempt
						reconnectsLeft--;
						if(debugEnabled) Log.d(TAG, TAG + ".disconnectEvent: restarting Server Session\n");
						if(startLocalListener())
							return; //DONE
						else
							if(debugEnabled) Log.d(TAG, TAG + ".disconnectEvent: Trying to restart Server Listen, but failed");	
						reportStatus("Disconnected");
						if(minErrorMode)
							return;
					}
					else {
						if(debugEnabled) Log.d(TAG, TAG + ".disconnectEvent: restarting Server Session\n");
						reportStatus("Disconnected");
						if(minErrorMode)
							return;
					}
				}
				else if (clientSession != null && clientSession.getRecvSocket() == s) { 
					if(debugEnabled) Log.d(TAG, TAG + ".disconnectEvent: Client socket disconnected " + e + " stream:" + streamId);
					// Read first, while clientSession is still set.
					String errCode = clientSession.GetErrorCode();
					if (reconnectsLeft > 0) {  // RESTART ALL MODE
						reconnectsLeft--;
						reconnecting = true;
						clientSession.endSession();
						reconnecting = false;
						if(debugEnabled) Log.d(TAG, TAG + ".disconnectEvent: Reconnecting... stream:" + streamId + "\n");
						// A new outgoing connect with the same settings; notifyStarted then calls
						// onReady.
						startClientSession();
						notifyStarted();
						return; //DONE		
					}
					else{
						if(debugEnabled) Log.d(TAG, TAG + ".disconnectEvent: Finished all retries. stream:" + streamId + "\n");
						clientSession.endSession(); 
						if(!minErrorMode)
							reportDisconnectError(errCode); 
						return; //DONE
					}
				}
				else{
					if(debugEnabled) Log.d(TAG, TAG + ".disconnectEvent: Client socket disconnected before successful handshake. " + e + " stream:" + streamId);
					if(minErrorMode)
						return;
				}
				
			    reportDisconnectError(null); 
			}
		}catch(Exception ee){
			if(debugEnabled) Log.d(TAG, TAG + ".disconnectEvent for stream:" + streamId + "caught exception: ", ee);
		}
	}
	
	/**
	 * Camera socket: HTTP reply while one is awaited, otherwise interleaved data. POST tunnel
	 * socket: Base64 interleaved data. Any socket owned by neither session has its protocol
	 * detected from its first bytes.
	 */
	public void readEvent(Socket which, final ByteBuffer data, final InetSocketAddress isa) {
		try{
			if(this.clientSession != null && this.clientSession.getRecvSocket() == which ){
				if(this.clientSession.waiting4HTTPresponse()){
					handleHttpGetResponse(which, isa, data);
					return;
				}
			}
			else if(this.serverSession != null && this.serverSession.getRecvSocket() == which ){
				if(this.httpPostTunnel != null && this.httpPostTunnel.getSocket() == which){
					processInterleaved(which, isa, data, false, true);
					return;
				}
			}
			else {
			    // first check connection type
			    int nBytesAvailable = data.limit() - data.position();
			    // Fewer than 16 bytes returns without consuming anything, so detection waits for a
			    // longer read.
			    if(nBytesAvailable < 16)
			    	return;
			    // Reads from index 0 of the backing array, not from the buffer position.
			    String line = new String(data.array(), 0, 16);
			    if (line.startsWith("GET") || line.startsWith("POST")) {
			        handleServerHTTP( which, data, isa, true);
			        return;
			    }
			    else if (line.startsWith("OPTIONS") || line.startsWith("DESCRIBE")) { // plain RTSP connection
			    	processInterleaved(which, isa, data, true, false);
			    	return;
			    }
			    else {
			    	if(debugEnabled) Log.d(TAG, TAG + ".readEvent: Unknown protocol starts with: " + line);
					// An unknown protocol drops the socket outside minErrorMode; in minErrorMode
					// its data is ignored.
					if(!minErrorMode) { 
						if(debugEnabled) Log.d(TAG, TAG + ".readEvent: Unknown protocol error disconnect client socket");
						which.disconnect();
						return;
					}
					if(this.clientSession != null && this.clientSession.getRecvSocket() == which){ // clean up
						if(debugEnabled) Log.d(TAG, TAG + ".readEvent: Unknown protocol error disconnect client socket");
						which.disconnect();
						return;
					}
					return;
			    }
			}
	
			// Camera data not awaiting an HTTP reply and player data on a plain RTSP session
			// arrive here.
			processInterleaved(which, isa, data, false, false);
		}catch(Exception e){
			if(debugEnabled) Log.d(TAG, TAG + ".readEvent: caught", e);
		}
	}

/**
 * RTSP session events
 */
	public void rtspSessionDescriptionNeeded(Session s) {
		// When the player session needs a description, the camera session's properties are copied
		// to it.
		if(s == serverSession ){
			if(this.clientSession != null){
				s.setProperties(this.clientSession.getProperties());
			}
		}
	}
	/**
	 * When the camera's description arrives while a player session exists, it is pushed to that
	 * session.
	 */
	public void rtspSessionDescriptionAvailable(Session s) {
		if(s == clientSession){
			if(this.serverSession != null){
				serverSession.setProperties(s.getProperties());
			}
		}
	}
	
	/**
	 * Camera side up: statistics restart, the keep-alive timer fires every 60 s, and the retry
	 * budget and strike counts refill. Player side up: unpause and tell the camera session to
	 * play, so media starts only once both are up.
	 */
	public void rtspSessionStarted(Session s) {
		if(debugEnabled) Log.d(TAG, TAG + ".rtspSessionStarted: " + s.getSessionId());
		if( s == clientSession) {
			clientConnected = true;
            resetStats();
            if (keepAliveTimer != null) keepAliveTimer.reset();
            keepAliveTimer = new Timer(thread, this, true, keepAliveTimeoutMs); // auto timer
            reconnectsLeft = maxReconnects;
            lowFrameStrikes = 0;
            noRxStrikes = 0;
            lastRecoveryTime = new Date();
		} else if( s == serverSession) {
			serverConnected = true;
			paused = false;
			if (clientSession != null)
				clientSession.startPlay();
		}
	}

	/**
	 * The keep-alive timer stops when either session ends. For the camera session, the player
	 * session is ended outside minErrorMode and errors are reported; for the player session, both
	 * tunnels are closed.
	 */
	public void rtspSessionEnded(Session s) {
		if (keepAliveTimer != null) {
			keepAliveTimer.reset();
			keepAliveTimer = null;            				
		}	
		if (s == clientSession) {
			String errCode = clientSession.GetErrorCode();	// grab error cuz we null below, it may be from the RTSP error reply
			if(debugEnabled) Log.d(TAG, TAG + ".rtsp Client SessionEnded: " + s.getSessionId());
			clientSession = null;
			if (serverSession != null && !minErrorMode) {
				if(debugEnabled) Log.d(TAG, TAG + ".rtspSessionEnded:Terminating Associated Server Session since client session was disconnected by remote");
				serverSession.endSession();
			}
            if (!reconnecting && !stopped)
            	callback.onMessage(strings.get("strCannotConnectToCameraPlain"));
            reportDisconnectError(errCode);
			// Cleared last so reportDisconnectError above still sees a session that had started as
			// connected and picks the terminated messages.
			clientConnected = false;
		} else if (s == serverSession) {
			if(debugEnabled) Log.d(TAG, TAG + ".rtsp Server SessionEnded: " + s.getSessionId());
			serverSession = null;
			if(httpGetTunnel != null) {
				if(!minErrorMode)
					httpGetTunnel.disconnect();
				httpGetTunnel = null;
			}
			if(httpPostTunnel != null) {
				if(!minErrorMode)
					httpPostTunnel.disconnect();
				httpPostTunnel = null;
			}
			serverConnected = false;
		}		
	}

	/**
	 * Data from the camera session is fed to the player session and dropped when there is none.
	 */
	public void rtspData(Session s, RTSPListener.RTPChannel channel, 
			RTSPListener.ProtocolChannel protocolChannel, ByteBuffer payload) {
		if (serverSession != null) serverSession.sourceData(channel, protocolChannel, payload);
	}

	/**
	 * Only commands from the player session are forwarded, and only while a camera session exists.
	 */
	public void rtspSessionCommandReceived(Session s, com.normetro.rtsp.message.Request request) {
		if (s == serverSession && clientSession != null) {
			String method = request.getMethod();
			if (method.equals("PAUSE")) {
	            if (!stopped)
	            	callback.onMessage(strings.get("strVideoPaused"));
				paused = true;
			} else if (method.equals("PLAY")) {
				paused = false;
			}
			clientSession.sendCommand(request);
		}
	}

	/**
	 * onLocalUrl fires each time camera setup completes, or only the first time in minErrorMode.
	 */
	public void rtspSessionSetupCompleted(Session s) {
		if( s == clientSession) {
    		if(stopped)
    			return;
			if(!minErrorMode){
				callback.onLocalUrl(getLocalUrl());
			}
			else{	// callback once
				if(!this.setupNotified){
					callback.onLocalUrl(getLocalUrl());
					this.setupNotified = true;
				}
			}
		}
		
	}

    /**
     * Forwards the parsed attributes to the callback when one is set.
     */
    public void sdpAttributesParsed(Properties p) {
		if (callback != null)
			callback.onProperties(p);
    }

	/**
	 * Each timer is identified by comparing it with the current fields, so events from replaced or
	 * reset timers match nothing.
	 */
	public void timerEvent(Timer timer) {
	    if (timer == keepAliveTimer && clientConnected == true && !paused) {
    	    // diffMs holds milliseconds. Frames times 1000 over it gives frames per second, and
    	    // bytes times 8 over it gives kilobits per second. For example, 1500
    	    // frames and 7,500,000 bytes over 60000 ms give 25 frames/sec and 1000 Kbps.
    	    long diffMs = (new Date()).getTime() - statsStartTime.getTime();
    	    // Stays the zero text when there is no serverSession.
    	    String text = "0 frames/sec (0 Kbps)";
    	    
    	    if (statsStartTime != null)
    	    {
    	    	if (diffMs > 0) {
	                if(serverSession != null) {
	                	// Stall check: no packets this interval after more than 50 overall.
	                	// Recovery runs only when 60 s have passed since lastRecoveryTime; then
	                	// reconnect and a statistics reset replace this tick's report.
	                	if(serverSession.m_nRxPkts == 0 && serverSession.m_totalRxPkts > 50 &&
	                		this.noRxStrikes++ >= 0)
	                	{
	                		noRxStrikes = 0;
		                    Date now = new Date();
		                    long diff = now.getTime() - lastRecoveryTime.getTime();
		                    if (diff >= 60 * 1000) { // once a minute
				                lastRecoveryTime = now;
				                reconnect();
				                resetStats(); 
								return;
		                    }
	                	}
	                	
	    		        // get elapsed transfer
	    		        long frames = serverSession.m_nRxFrames * 1000 / diffMs;
	    		        // Rounded up to 1 when any frame arrived, so a slow but live stream never
	    		        // shows 0.
	    		        if (frames == 0 && serverSession.m_nRxFrames > 0)
	    		        	frames = 1;
	    		        long bitRate = (mediaBytesRelayed * 8L / diffMs);
	    		        // if we have pkts, then get loss %
	    		        long lossRate = 0;
	    		        if (serverSession.m_nRxPkts > 0) {
		    		        // Example: 30 of 1000 packets dropped gives 3%; 1 of 1000 gives 0,
		    		        // raised to 1; ratios over 100 are shown as 99.
		    		        lossRate = 100 * serverSession.m_nRxPktDropped / serverSession.m_nRxPkts;
		    		        if(lossRate > 100) lossRate = 99;
		    		        if(serverSession.m_nRxPktDropped > 0 && lossRate == 0)
		    		        	lossRate = 1;
	    		        	noRxStrikes = 0;
	    		        }
	    		        
	    		        if(frames < 5){ // LOW FRAME RATE
	    		        	this.lowFrameStrikes++;
	    		        	// Strike counts 2, 4 and 6 report "#err1" and odd counts report the
	    		        	// figures; three slow intervals in a row give figures, "#err1",
	    		        	// figures.
	    		        	if(this.lowFrameStrikes >= 2 && (lowFrameStrikes & 1) == 0)
	    		        		text = "#err1";
	    		        	else
	    		        		text = frames + " frames/sec (" + bitRate + " Kbps, " + lossRate + "% loss)";
	    		        } else{
	    		        	lowFrameStrikes = 0;
	    		        	text = frames + " frames/sec (" + bitRate + " Kbps, " + lossRate + "% loss)";
	    		        }
	    		            	
	                } 
	    	        if(debugEnabled) Log.d(TAG, ">>>>> " + streamId + " >>>>> " + text);
	                reportStatus(text);
	            }
    	    }
    	    // Runs even when diffMs is zero, so each tick measures its own interval.
    	    resetStats();
	    }

	    /*
	     * auto start timer: start the client session once a start was requested
	     */
	    if(timer == startTimer && startPending == true){
	    	// Resetting stops the polling, so the client session is started at most once per
	    	// start.
	    	startTimer.reset();
	    	if(this.localListener != null || startLocalListener()) {
	    		startClientSession();
	    	}
	    	else{
	    		return;
	    	}
	    }
	    // The one-shot setup timer reports which side is missing: the camera first, otherwise the
	    // player.
	    if(timer == setupTimer && (clientConnected == false || serverConnected == false)) {
			Log.d(TAG, TAG + ".CallSetupTimeOut Error! client:" + clientConnected + " server:" + serverConnected + " stream:" + streamId);
			if(stopped)
				return;
			if(clientConnected == false)
				callback.onStreamEvent("Timeout waiting for camera to respond");
			else
				callback.onStreamEvent("Timeout waiting for QuickTime to start");
			return;
	    }
	
	}
}
