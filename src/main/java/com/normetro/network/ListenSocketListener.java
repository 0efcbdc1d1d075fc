package com.normetro.network;

import java.nio.channels.SocketChannel;

/**
 * Receives the connections accepted by a ListenSocket.
 */
public interface ListenSocketListener {

	/** Called on the loop thread with the newly accepted channel. */
	void acceptEvent(ListenSocket which, SocketChannel channel);
}
