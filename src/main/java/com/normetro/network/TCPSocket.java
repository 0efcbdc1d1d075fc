package com.normetro.network;

import android.util.Log;

import com.normetro.core.SelectListener;
import com.normetro.core.ThreadSelector;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * Non-blocking TCP connection on a core Thread. Received data is kept in one buffer: the
 * listener gets it from position 0, moves the position past what it consumed, and the rest is
 * kept for the next read. Data the kernel does not take at once is queued and written when the
 * channel becomes writable.
 */
public class TCPSocket implements SelectListener, Socket {
	private static final String LOG_TAG = "TCPSocket";

	private static final int RX_APP_BUFFER_SIZE = 64 * 1024;
	private static final int TX_APP_BUFFER_SIZE = 256 * 1024;

	private ThreadSelector m_selector;
	private SocketListener m_listener;
	private SocketChannel m_channel;

	// Unconsumed received data, in write mode between reads
	private ByteBuffer m_rxBuffer;

	// Data waiting to be written, in read mode
	private ByteBuffer m_txBuffer;

	private boolean m_connectPending;
	private int m_txBufferSize;
	private int m_rxBufferSize;
	private int m_rxAppBufferSize;
	private int m_txAppBufferSize;
	private boolean m_reuseAddress;
	private long m_createTime;

	public TCPSocket(com.normetro.core.Thread t, SocketListener listener) {
		m_selector = t.getSelector();
		m_listener = listener;
		m_rxAppBufferSize = RX_APP_BUFFER_SIZE;
		m_txAppBufferSize = TX_APP_BUFFER_SIZE;
		m_createTime = System.currentTimeMillis();
	}

	private void configure() throws IOException {
		m_channel.configureBlocking(false);
		m_channel.socket().setTcpNoDelay(true);
		if (m_rxBufferSize > 0)
			m_channel.socket().setReceiveBufferSize(m_rxBufferSize);
		if (m_txBufferSize > 0)
			m_channel.socket().setSendBufferSize(m_txBufferSize);
		if (m_rxBuffer == null)
			m_rxBuffer = ByteBuffer.allocate(m_rxAppBufferSize);
		m_txBuffer = ByteBuffer.allocate(0);
	}

	/**
	 * Take over a channel accepted by a ListenSocket
	 */
	@Override
	public void attach(SocketChannel sc) throws IOException {
		m_channel = sc;
		try {
			configure();
			m_selector.addChannel(m_channel, this, SelectionKey.OP_READ);
		}
		catch (IOException e) {
			disconnect();
			throw e;
		}
	}

	/**
	 * Start connecting; connectEvent follows on the loop thread once the connection is up, or
	 * disconnectEvent if it fails.
	 */
	@Override
	public void connect(InetSocketAddress localAddr, InetSocketAddress remoteAddr) throws IOException {
		try {
			m_channel = SocketChannel.open();
			m_channel.socket().setReuseAddress(m_reuseAddress);
			configure();
			if (localAddr != null)
				m_channel.socket().bind(localAddr);
			m_connectPending = true;
			// A connect that completes at once is reported at the first writable event.
			boolean done = m_channel.connect(remoteAddr);
			m_selector.addChannel(m_channel, this, done ? SelectionKey.OP_WRITE : SelectionKey.OP_CONNECT);
		}
		catch (IOException e) {
			Log.d(LOG_TAG, "TCPSocket.connect: " + e);
			disconnect();
			throw e;
		}
	}

	/**
	 * Close the connection; no event is sent for it
	 */
	@Override
	public void disconnect() {
		if (m_channel == null)
			return;
		try {
			m_selector.removeChannel(m_channel);
			m_channel.close();
		}
		catch (Exception e) {
			Log.d(LOG_TAG, "TCPSocket.disconnect: " + e);
		}
		m_channel = null;
		m_rxBuffer = null;
	}

	// Closes and tells the listener why
	private void fail(IOException e) {
		SocketListener listener = m_listener;
		disconnect();
		if (listener != null)
			listener.disconnectEvent(this, e);
	}

	private void updateInterest() {
		m_selector.setInterest(m_channel, m_txBuffer.hasRemaining()
				? SelectionKey.OP_READ | SelectionKey.OP_WRITE : SelectionKey.OP_READ);
	}

	@Override
	public void event(SelectableChannel sc, int event) {
		try {
			if (m_connectPending && (event & (SelectionKey.OP_CONNECT | SelectionKey.OP_WRITE)) != 0) {
				m_channel.finishConnect();
				m_connectPending = false;
				updateInterest();
				m_listener.connectEvent(this);
				return;
			}
			if ((event & SelectionKey.OP_WRITE) != 0) {
				m_channel.write(m_txBuffer);
				updateInterest();
			}
			if ((event & SelectionKey.OP_READ) != 0 && m_channel != null) {
				if (m_channel.read(m_rxBuffer) < 0)
					throw new IOException("Connection closed by remote");
				((Buffer) m_rxBuffer).flip();
				m_listener.readEvent(this, m_rxBuffer, getRemoteAddress());
				// The listener may have disconnected this socket
				if (m_rxBuffer != null)
					m_rxBuffer.compact();
			}
		}
		catch (IOException e) {
			Log.d(LOG_TAG, "TCPSocket.event: " + e);
			fail(e);
		}
		catch (Exception e) {
			Log.d(LOG_TAG, "TCPSocket.event: " + e);
			fail(new IOException(e.toString()));
		}
	}

	@Override
	public long getCreateTime() {
		return m_createTime;
	}

	@Override
	public InetSocketAddress getLocalAddress() {
		SocketChannel channel = m_channel;
		return channel == null ? null : (InetSocketAddress) channel.socket().getLocalSocketAddress();
	}

	@Override
	public InetSocketAddress getRemoteAddress() {
		SocketChannel channel = m_channel;
		return channel == null ? null : (InetSocketAddress) channel.socket().getRemoteSocketAddress();
	}

	@Override
	public int getRxAppBufferSize() {
		return m_rxAppBufferSize;
	}

	@Override
	public int getRxBufferSize() {
		return m_rxBufferSize;
	}

	@Override
	public int getTxAppBufferSize() {
		return m_txAppBufferSize;
	}

	@Override
	public int getTxBufferSize() {
		return m_txBufferSize;
	}

	/**
	 * Is the connection established and open?
	 */
	public boolean isConnected() {
		SocketChannel channel = m_channel;
		return channel != null && channel.isConnected();
	}

	/**
	 * Write the buffer, queueing what the kernel does not take at once. More than
	 * TxAppBufferSize bytes waiting throws, and the buffer is not sent.
	 */
	@Override
	public void send(ByteBuffer buf) throws IOException {
		if (!isConnected())
			throw new IOException("TCPSocket.send: not connected");
		if (!m_txBuffer.hasRemaining())
			m_channel.write(buf);
		if (!buf.hasRemaining())
			return;
		if (m_txBuffer.remaining() + buf.remaining() > m_txAppBufferSize)
			throw new IOException("TCPSocket.send: send buffer full");
		ByteBuffer queued = ByteBuffer.allocate(m_txBuffer.remaining() + buf.remaining());
		queued.put(m_txBuffer).put(buf);
		((Buffer) queued).flip();
		m_txBuffer = queued;
		updateInterest();
	}

	@Override
	public void sendTo(ByteBuffer buf, SocketAddress toAddress) throws IOException {
		// Connected socket: the address is ignored
		send(buf);
	}

	@Override
	public void setListener(SocketListener listener) {
		m_listener = listener;
	}

	@Override
	public void setReuseAddress(boolean reuseAddress) {
		m_reuseAddress = reuseAddress;
	}

	@Override
	public void setRxAppBufferSize(int rxAppBufferSize) {
		m_rxAppBufferSize = rxAppBufferSize;
	}

	@Override
	public void setRxBuffer(ByteBuffer buf) {
		m_rxBuffer = buf;
	}

	@Override
	public void setRxBufferSize(int rxBufferSize) {
		m_rxBufferSize = rxBufferSize;
	}

	@Override
	public void setShutdownMode(boolean mode) {
		// Not used
	}

	@Override
	public void setTxAppBufferSize(int txAppBufferSize) {
		m_txAppBufferSize = txAppBufferSize;
	}

	@Override
	public void setTxBufferSize(int txBufferSize) {
		m_txBufferSize = txBufferSize;
	}
}
