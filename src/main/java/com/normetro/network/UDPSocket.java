package com.normetro.network;

import android.util.Log;

import com.normetro.core.SelectListener;
import com.normetro.core.ThreadSelector;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * The base UDPSocket class
 * 
 */
public class UDPSocket implements SelectListener, Socket {
	private static final String LOG_TAG = "UDPSocket";
	
	/**
	 * One size is the default for the OS send and receive buffers and for the application receive
	 * buffer, so a datagram of up to 16384 bytes fits in one read.
	 */
	private static final int MAX_PACKET_SIZE	= 16384;
	private static final int RX_BUFFER_SIZE		= MAX_PACKET_SIZE;
	private static final int TX_BUFFER_SIZE		= MAX_PACKET_SIZE;
	

	// Selector for connection data
	private ThreadSelector m_selector;

	// Socketlistener for connection events
    private SocketListener m_listener;

    // The channel
	private DatagramChannel m_channel;

	// Buffer for received data
	private ByteBuffer m_rxBuffer;

	// Various buffer sizes
	private int m_txBufferSize;
	private int m_rxBufferSize;
	private int m_rxAppBufferSize;

	// Socket options
	private boolean m_reuseAddress;

	/**
	 * This is the time of construction, not of connect(), so it stays the same after a reconnect.
	 */
	private long m_createTime;

	/**
	 * Create a new UDP Socket 
	 * 
	 * @param t Thread
	 * @param listener Socketlistener
	 */
	public UDPSocket(com.normetro.core.Thread t, SocketListener listener) {
		m_selector = t.getSelector();
		m_listener = listener;
		
		m_channel = null;
		m_rxBuffer = null;

		m_txBufferSize = TX_BUFFER_SIZE;
		m_rxBufferSize = RX_BUFFER_SIZE;
		m_rxAppBufferSize = RX_BUFFER_SIZE;
		m_reuseAddress = false;
		m_createTime = System.currentTimeMillis();
	}

	/**
	 * Configure the socket for operation
	 * @throws IOException
	 */
	private void configure() throws IOException {
		// Non-blocking mode is required before the channel can be registered with the selector in
		// connect().
		m_channel.configureBlocking(false);
		// Address reuse only has an effect before bind, so configure() runs before the bind in
		// connect().
		m_channel.socket().setReuseAddress(m_reuseAddress);
		m_channel.socket().setSendBufferSize(m_txBufferSize);
		m_channel.socket().setReceiveBufferSize(m_rxBufferSize);
		
		// The OS may adjust the requested sizes, so the values are read back and the getters
		// report what is actually in effect.
		m_rxBufferSize = m_channel.socket().getReceiveBufferSize();
		m_txBufferSize = m_channel.socket().getSendBufferSize();
		
		// A buffer given through setRxBuffer is kept. Only when none exists is one allocated, with
		// m_rxAppBufferSize bytes.
		if (m_rxBuffer == null)
			 m_rxBuffer = ByteBuffer.allocate(m_rxAppBufferSize);
	}

	//
	// SocketInterface
	//

	/**
	 * Not allowed
	 */
	@Override
	public void attach(SocketChannel sc) throws IOException {
		throw new IOException("Operation not allowed");
	}

	/**
	 * Connect or listen on a local address 
	 * 
	 * @param localAddr Local address to bind to, or null
	 * @param remoteAddr Remote address to connect to, or null
	 */
	@Override
	public void connect(InetSocketAddress localAddr, InetSocketAddress remoteAddr) throws IOException {
		try {
			// A second connect is ignored and keeps the existing channel, even if the addresses
			// differ.
			if (m_channel != null) {
				Log.d(LOG_TAG,"UDPSocket.connect: Socket already has a channel");
				return;
			}
			
			m_channel = DatagramChannel.open();
			configure();

			if (localAddr != null)
				m_channel.socket().bind(localAddr);
			
			// A connected datagram channel receives only from remoteAddr, and send() needs this
			// remote to be set.
			if (remoteAddr != null)
				m_channel.connect(remoteAddr);
			
			m_selector.addChannel(m_channel, this, SelectionKey.OP_READ);
		}
		catch (IOException e) {
			Log.d(LOG_TAG,"UDPSocket.connect: " + e);
			// disconnect() also clears the listener, so a socket whose connect failed needs
			// setListener before it is used again.
			disconnect();
			throw e;
		}
	}

	/**
	 * Disconnect (close) the socket
	 */
	@Override
	public void disconnect() {
		// Calling this more than once is harmless, because the second call finds no channel.
		if (m_channel == null)
			return;

		try {
			m_selector.removeChannel(m_channel);
			m_channel.close();
		}
		catch (Exception e) {
			Log.d(LOG_TAG,"UDPSocket.disconnect: " + e);
		}
		finally {
			// These fields are cleared even when removal or close throws, so isConnected() becomes
			// false in either case.
			m_channel = null;
			m_rxBuffer = null;
			m_listener = null;
		}
	}

	@Override
	public void event(SelectableChannel sc, int event) {
		DatagramChannel channel = (DatagramChannel)sc;
		
		// Read event?
		if ((event & SelectionKey.OP_READ) != 0) {			
			try {
				// Get the data and notify the listener
				((Buffer) m_rxBuffer).clear();
				InetSocketAddress fromAddress = (InetSocketAddress)channel.receive(m_rxBuffer);
				((Buffer) m_rxBuffer).flip();
				
				m_listener.readEvent(this, m_rxBuffer, fromAddress);				
			}
	        catch (IOException e) {
				Log.d(LOG_TAG,"UDPSocket.event: " + e);
	        	// Terminate it
	        	m_listener.disconnectEvent(this, e);
	        }
	        catch (Exception e) {
				Log.d(LOG_TAG,"UDPSocket.event: " + e);
	        	// Terminate it
	        	m_listener.disconnectEvent(this, new IOException(e.getMessage()));
	        }
		}
	}


	@Override
	public long getCreateTime() {
		return m_createTime;
	}

	@Override
	public InetSocketAddress getLocalAddress() {
		if (m_channel == null)
			return null;
		
		return (InetSocketAddress)m_channel.socket().getLocalSocketAddress();
	}

	@Override
	public InetSocketAddress getRemoteAddress() {
		if (m_channel == null)
			return null;
		
		return (InetSocketAddress)m_channel.socket().getRemoteSocketAddress();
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
		// No buffering for UDP
		return 0;
	}

	@Override
	public int getTxBufferSize() {
		return m_txBufferSize;
	}
	
	/**
	 * Is the socket still connected to a remote?
	 * 
	 * @return true if connected, false if not
	 */
	public boolean isConnected() {
		// This is true once a channel is open, even without a remote address, and false after
		// disconnect().
		return (m_channel != null);		
	}
	
	@Override
	public void send(ByteBuffer buf) throws IOException {
		// This needs a remote address passed to connect(). Use sendTo otherwise.
		m_channel.write(buf);
	}

	@Override
	public void sendTo(ByteBuffer buf, SocketAddress toAddress) throws IOException {
		m_channel.send(buf, toAddress);
	}

	@Override
	public void setListener(SocketListener listener) {
		m_listener = listener;
	}

	@Override
	public void setReuseAddress(boolean reuseAddress) {
		m_reuseAddress = reuseAddress;		
	}

	/**
	 * This size applies only when connect() has to allocate the receive buffer.
	 */
	@Override
	public void setRxAppBufferSize(int rxAppBufferSize) {
		m_rxAppBufferSize = rxAppBufferSize;
	}

	/**
	 * Set the receive buffer to use
	 * 
	 * @param buf Buffer to use
	 */
	@Override
	public void setRxBuffer(ByteBuffer buf) {
		m_rxBuffer = buf;
	}
	
	@Override
	public void setRxBufferSize(int rxBufferSize) {
		// Like the send size, this takes effect at the next connect(), because configure() applies
		// it.
		m_rxBufferSize = rxBufferSize;		
	}

	@Override
	public void setShutdownMode(boolean mode) {
		// Not used
	}

	@Override
	public void setTxAppBufferSize(int txAppBufferSize) {
		// Not supported for UDP
	}

	@Override
	public void setTxBufferSize(int txBufferSize) {
		m_txBufferSize = txBufferSize;		
	}
	
	/**
	 * Create a printable representation of the object
	 */
	@Override
	public String toString() {
		if (m_channel != null)
			return getClass().getName() + "[Selector: " + m_selector.toString() + ", Bind address: " + m_channel.socket().getLocalSocketAddress() + "]";
		else 
			return getClass().getName() + "[Selector: " + m_selector.toString() + ", No channel]"; 
	}
}
