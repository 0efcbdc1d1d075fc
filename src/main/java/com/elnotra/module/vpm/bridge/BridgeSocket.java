package com.elnotra.module.vpm.bridge;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.normetro.network.Socket;
import com.normetro.network.SocketListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps a Java SSL socket as a com.normetro.network.Socket.
 * 
 */
public class BridgeSocket implements com.normetro.network.Socket,
		java.lang.Runnable {
	private static final String LOG_TAG = "BridgeSSLSocket";
	/**
	 * Only rxBufferSize affects I/O: it sets the kernel receive buffer and the size of rxBuffer.
	 * The tx and app sizes are only stored and reported.
	 */
	private static final int DEFAULT_TX_BUFFER_SIZE = (128 * 1024);
	private static final int DEFAULT_RX_BUFFER_SIZE = (128 * 1024);
	private static final int DEFAULT_APP_BUFFER_SIZE = (64 * 1024);
	/**
	 * Upper bound on the bytes taken from the stream in one read.
	 */
	private static final int READ_CHUNK_SIZE = (16 * 1024);
	private com.normetro.core.Thread dispatcher;
	private InetSocketAddress serverAddress;

	java.net.Socket socket = null; // TLS socket
	Thread thread = null;
	private SocketListener listener;
	/**
	 * The receive loop runs while this is false; connect() clears it, and stopThread(),
	 * disconnect() and run() set it.
	 */
	boolean closed = true;
    /**
     * Ensures disconnectEvent is delivered at most once per connection; connect() resets it.
     */
    boolean disconnectNotified=false;
	/**
	 * Bytes sent on the socket
	 */
	long bytesSent = 0;

	/**
	 * Values filled in by connect()
	 */

	InputStream inputStream = null;
	OutputStream outputStream = null;

	/**
	 * Receive buffer handed to the listener.
	 */
	private ByteBuffer rxBuffer = null;

	private int txAppBufferSize;
	private int rxAppBufferSize;
	private long createTime;
	private boolean reuseAddress;
	private int txBufferSize;
	private int rxBufferSize;
	boolean debugEnabled = true;
	private static Context appContext = null;
	/**
	 * Shared by all instances and created on the first connect().
	 */
	static SSLSocketFactory sslSocketFactory;

	public BridgeSocket(com.normetro.core.Thread dispatcher, SocketListener listener) {
		this.dispatcher = dispatcher;

		this.listener = listener;
		rxBuffer = null;
		txBufferSize = DEFAULT_TX_BUFFER_SIZE;
		rxBufferSize = DEFAULT_RX_BUFFER_SIZE;
		rxAppBufferSize = READ_CHUNK_SIZE;
		txAppBufferSize = DEFAULT_APP_BUFFER_SIZE;
		reuseAddress = false;
		createTime = System.currentTimeMillis();
		socket = null;
		thread = null;
		closed = true;
		disconnectNotified = false;
		inputStream = null;
		outputStream = null;
	}

	public static void setContext(Context ctx) {
		appContext = ctx;
	}

	/**
	 * Notify listeners that connection has been disconnected.
	 */
	private void notifyDisconnected(IOException reason) {

		if (disconnectNotified) {
			if (debugEnabled) {
				Log.d(LOG_TAG, "notifyDisconnected early return, already sent");

			}
			return;
		}
		if (debugEnabled) {
			Log.d(LOG_TAG, "notifyDisconnected");

		}
		
		disconnectNotified = true;
		// The method name and these parameter types must match the listener's disconnectEvent
		// method; the call is queued on the dispatcher thread.
		Class parms[] = { Socket.class, IOException.class };
		Object args[] = new Object[] { this, reason };
		try {

			dispatcher.invokeAsync(listener, "disconnectEvent", parms, args);
		} catch (IOException ex) {
			Log.e(LOG_TAG, "notifyDisconnected caught " + ex.toString(), ex);

		}
	}

	private static SSLSocketFactory createSocketFactory() {

		// setContext() must run before the first connect(); here the context is only checked for
		// null.
		if (appContext == null) {
			throw new AssertionError(
					"Context must be set before using IcSSLSocket");
		}
		try {

			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Null arguments select the platform's default key managers, trust managers and random
			// source.
			sslContext.init(null, null, null);
			return sslContext.getSocketFactory();

		} catch (Exception e) {
			throw new AssertionError(e);

		}
	}


	
	/**
	 * Stop the receive thread if running
	 */
	private void stopThread() {
		// This flag terminates the show
		closed = true;

		// wait for the current read happen to terminate.
		Thread t = thread;
		if (t != null) {
			try {
				// Waits at most 500 ms; a read blocked in the socket timeout can outlast this, and
				// the thread reference is dropped anyway.
				t.join(500);

			} catch (InterruptedException ix) {
				if (debugEnabled) {
					Log.e(LOG_TAG, "connect caught " + ix.toString(), ix);
					
				}
			}
			thread = null;
		}
		
	}

	/**
	 * Return connection status TRUE->connected
	 */
	public boolean isConnected() {
		java.net.Socket socket = this.socket;
		if (socket == null) {
			return false;
		} else {
			return socket.isConnected();
		}

	}

	/*
	 * The method below is declared in the Socket interface but is not used in
	 * this implementation.
	 */
	@Override
	public void attach(SocketChannel channel) throws IOException {

		Log.e(LOG_TAG, "IcSSLSocket attach not valid usage");
		throw new IOException("Invalid usage");
	}

	/**
	 * Bind to the local address, connect to the remote address over TLS and
	 * start the receive thread.
	 */
	@Override
	public void connect(InetSocketAddress localAddr, InetSocketAddress remoteAddr)
			throws IOException {
		if (debugEnabled) {
			// The host as given: getHostName() would look an address up and the handshake would
			// then check the looked-up name.
			Log.d(LOG_TAG, "connect to " + remoteAddr.getHostString() + ":"
					+ remoteAddr.getPort());
			
		}
		if (listener == null) {
			throw new IOException("Null SocketListener");
		}

		// Closing a previous connection ends a read still blocked on it, so its thread stops.
		java.net.Socket previous = socket;
		if (previous != null) {
			previous.close();
		}
		stopThread();

		if (BridgeSocket.sslSocketFactory == null) {
			BridgeSocket.sslSocketFactory = createSocketFactory();
			if (debugEnabled) {
			
				Log.d(LOG_TAG, "Created IcSSLSocket");
			}
		}
		socket = BridgeSocket.sslSocketFactory.createSocket();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// The handshake checks that the certificate names the host or address connected to.
			SSLParameters tlsParameters = ((SSLSocket) socket).getSSLParameters();
			tlsParameters.setEndpointIdentificationAlgorithm("HTTPS");
			((SSLSocket) socket).setSSLParameters(tlsParameters);
		}
		// Set before connect() so the receive buffer size can take effect on the TCP window.
		socket.setReceiveBufferSize(rxBufferSize);
		// A 60-second read timeout; run() treats it as inactivity, so it only bounds how long a
		// set closed flag goes unnoticed.
		socket.setSoTimeout(60000);
		socket.setKeepAlive(true);
		socket.setReuseAddress(reuseAddress);
		try {
			socket.bind(localAddr);
			socket.connect(remoteAddr);
		} catch (IOException e) {
			// A failed connect leaves no open socket behind.
			socket.close();
			socket = null;
			throw e;
		}

		inputStream = socket.getInputStream();
		outputStream = socket.getOutputStream();

		if (inputStream == null || outputStream == null) {

			disconnect();
			throw new IOException("Unable to get input/output stream");
		}

		// A fresh buffer for each connection replaces any buffer given earlier through
		// setRxBuffer().
		rxBuffer = ByteBuffer.allocate(rxBufferSize);

		bytesSent = 0;
		// Reset before the thread starts so the loop runs and the next disconnect is reported.
		closed = false;
		disconnectNotified = false;
		thread = new Thread(this);
		thread.start();

		Class parms[] = { Socket.class };
		Object args[] = new Object[] { this };

		// Queued after the receive thread has started, so the listener can get readEvent before
		// connectEvent.
		dispatcher.invokeAsync(listener, "connectEvent", parms, args);
	}

	/**
	 * Disconnects the connection with the remote host.
	 */
	@Override
	public void disconnect() {

		if (debugEnabled) {

			Log.d(LOG_TAG, "disconnect()");
		}
		// Reports before closing. Because this sets disconnectNotified, the receive thread's own
		// report is dropped and the listener sees this reason.
		notifyDisconnected(new IOException("Disconnected by socket.disconnect()"));
		closed = true;
		stopThread();

		if (debugEnabled) {

			Log.d(LOG_TAG, "finished stopThread()");
		}
		
		InputStream inputStream = this.inputStream;
		if (inputStream != null) {
			try {

				inputStream.close();
				this.inputStream = null;
			} catch (IOException ignore) {
			}
		}

		OutputStream outputStream = this.outputStream;
		if (outputStream != null) {
			try {
				outputStream.close();
				this.outputStream = null;
			} catch (IOException ignore) {
			}
		}
		java.net.Socket socket = this.socket;
		if (socket != null) {
			try {
				socket.close();
				this.socket = null;
			} catch (IOException ignore) {
			}
		}

	}

	@Override
	public long getCreateTime() {
		return createTime;
	}

	@Override
	public SocketAddress getLocalAddress() {

		java.net.Socket socket = this.socket;
		if (socket == null) {
			return null;
		} else {
			return socket.getLocalSocketAddress();
		}
	}

	@Override
	public SocketAddress getRemoteAddress() {

		java.net.Socket socket = this.socket;
		if (socket == null) {
			return null;
		} else {
			return socket.getRemoteSocketAddress();
		}
	}

	/**
	 * Returns application input buffer size.
	 */
	@Override
	public int getRxAppBufferSize() {

		return this.rxAppBufferSize;
	}

	/**
	 * Returns overall receive buffer size.
	 */
	@Override
	public int getRxBufferSize() {

		return this.rxBufferSize;
	}

	/**
	 * Returns application output buffer size.
	 */
	@Override
	public int getTxAppBufferSize() {
		return this.txAppBufferSize;
	}

	/**
	 * Returns overall send buffer size.
	 */
	@Override
	public int getTxBufferSize() {

		return this.txBufferSize;
	}

	/**
	 * Runnable for the receive thread.
	 */
	@Override
	public void run() {

		String reason = "Normal termination";

		byte rxBytes[] = new byte[READ_CHUNK_SIZE];

		while (!closed) {
			InputStream inputStream = this.inputStream;
			if (inputStream == null) {
				break;
			}
			try {
				// Takes no more than the receive buffer has room for, so nothing read is lost.
				int bytes = inputStream.read(rxBytes, 0, Math.min(READ_CHUNK_SIZE, rxBuffer.remaining()));

				// -1 means the peer closed the stream.
				if (bytes == -1) {

					closed = true;
					reason = "Connection reset by remote";
					break;
				}

				if (bytes == 0) {
					continue;
				}

				try {
					// The read above was sized to fit, so the put takes the whole chunk.
					rxBuffer.put(rxBytes, 0, bytes);
				} catch (BufferOverflowException boe) {
					Log.e(LOG_TAG, "run() m_rxBuffer.put caught " + boe);
				}

				try {
					// Send the rxBuffer contents to the listener, then relocate
					// the unread chunk.
					((Buffer) rxBuffer).flip();
					// When closed or without a listener, data stays buffered and is kept by
					// compact().
					if (!(closed || listener == null)) {
						listener.readEvent(this, rxBuffer,
								(InetSocketAddress) getRemoteAddress());

					}

					// Relocate unread data to the beginning of the buffer
					rxBuffer.compact();
				} catch (Exception e) {
					
					Log.e(LOG_TAG, "m_listener.readEvent caught " + e);
					reason = e.toString();
					closed = true;
					break;
				}

			} catch (SocketTimeoutException te) {
				// inactivity
				continue;
			} catch (IOException ie) {
				Log.e(LOG_TAG, "run caught IOException "+ie);
				ie.printStackTrace();
				reason = ie.toString();
				closed = true;
				break;
			} catch (Exception e) {
				Log.e(LOG_TAG, "run caught Exception " + e);
				e.printStackTrace();
				reason = e.toString();
				closed = true;
				break;
			}
		}

	
		// Dropped if disconnect() already reported; exactly one reason reaches the listener.
		notifyDisconnected(new IOException(reason));
	}

	/**
	 * Sends a buffer of bytes to the remote host.
	 */
	@Override
	public void send(ByteBuffer buffer) throws IOException {

		java.net.Socket socket = this.socket;

		// Without a connected socket or stream, the data is discarded with no error to the caller.
		if ((socket == null) || (!socket.isConnected())) {
			return;
		}

		if (outputStream == null) {
			return;
		}

		int bytes = buffer.remaining();
		if (debugEnabled) {
			Log.d(LOG_TAG, "send len=" + bytes);
		}
		// The buffer must expose a backing array (from wrap or allocate); a direct or read-only
		// buffer throws here. It is cleared afterwards for reuse by the caller.
		outputStream.write(buffer.array(), buffer.position(), buffer.remaining());
		outputStream.flush();
		((Buffer) buffer).clear();

		// Counts plaintext bytes handed to TLS, not bytes on the wire.
		bytesSent += bytes;

	}

	@Override
	public void sendTo(ByteBuffer buffer, SocketAddress remote)
			throws IOException {
		// Connected socket: the remote address is ignored.

		send(buffer);
	}

	/**
	 * Called by application to replace the default socket listener.
	 */
	@Override
	public void setListener(SocketListener listener) {
		this.listener = listener;
	}

	/**
	 * Sets the reuse address flag applied to the socket on connect.
	 */
	@Override
	public void setReuseAddress(boolean flag) {
		reuseAddress = flag;

	}

	/**
	 * Sets the application input buffer size. Certain applications require a
	 * certain minimum chunk of data before proceeding to the next step. This
	 * method allows that minimum read chunk size to be set appropriately.
	 */
	@Override
	public void setRxAppBufferSize(int size) {
		this.rxAppBufferSize = size;
	}

	/**
	 * Replaces the receive buffer.
	 */
	@Override
	public void setRxBuffer(ByteBuffer buffer) {
		rxBuffer = buffer;
	}

	/**
	 * Sets overall receive buffer size.
	 */
	@Override
	public void setRxBufferSize(int size) {
		this.rxBufferSize = size;
	}

	/**
	 * Socket specific method to enable/disable shutdown mode.
	 */
	@Override
	public void setShutdownMode(boolean flag) {

		// Not supported.
	}

	/**
	 * Sets the application output buffer size.
	 */
	@Override
	public void setTxAppBufferSize(int size) {
		this.txAppBufferSize = size;
	}

	/**
	 * Sets overall send buffer size.
	 */
	@Override
	public void setTxBufferSize(int size) {
		this.txBufferSize = size;
	}

	@Override
	public String toString() {
		return this.getClass().getName() + ", Bind address: "
				+ getLocalAddress() + ", Remote address: "
				+ getRemoteAddress() + "]";
	}

}
