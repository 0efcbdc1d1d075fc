package com.normetro.network;

import android.util.Log;

import com.normetro.core.SelectListener;
import com.normetro.core.ThreadSelector;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * A non-blocking TCP listener on a core Thread; each accepted connection goes to the listener.
 */
public class ListenSocket implements SelectListener {
	private static final String LOG_TAG = "ListenSocket";

	private ThreadSelector m_selector;
	private ListenSocketListener m_listener;
	private ServerSocketChannel m_channel;

	public ListenSocket(com.normetro.core.Thread t, ListenSocketListener listener) {
		m_selector = t.getSelector();
		m_listener = listener;
	}

	/**
	 * Bind to the address and start accepting
	 * 
	 * @param localAddr Address to listen on
	 */
	public void open(InetSocketAddress localAddr) throws IOException {
		m_channel = ServerSocketChannel.open();
		try {
			m_channel.configureBlocking(false);
			m_channel.socket().bind(localAddr);
			m_selector.addChannel(m_channel, this, SelectionKey.OP_ACCEPT);
		}
		catch (IOException e) {
			close();
			throw e;
		}
	}

	/**
	 * Stop listening; connections already accepted stay open
	 */
	public void close() {
		if (m_channel == null)
			return;
		try {
			m_selector.removeChannel(m_channel);
			m_channel.close();
		}
		catch (Exception e) {
			Log.d(LOG_TAG, "ListenSocket.close: " + e);
		}
		m_channel = null;
	}

	@Override
	public void event(SelectableChannel sc, int event) {
		try {
			SocketChannel channel = ((ServerSocketChannel) sc).accept();
			if (channel != null)
				m_listener.acceptEvent(this, channel);
		}
		catch (IOException e) {
			Log.d(LOG_TAG, "ListenSocket.event: " + e);
		}
	}
}
