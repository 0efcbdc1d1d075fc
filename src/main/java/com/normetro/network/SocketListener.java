package com.normetro.network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

/**
 * Connection events of a Socket. Implementations must be public: BridgeSocket calls
 * connectEvent and disconnectEvent by reflection on the loop thread.
 */
public interface SocketListener {

	/** The connect started by Socket.connect has completed. */
	void connectEvent(Socket s);

	/** The connection was closed by the remote or failed. */
	void disconnectEvent(Socket s, IOException e);

	/**
	 * Data arrived. The buffer holds everything not yet consumed, from its position to its
	 * limit; the listener moves the position past what it consumed, and the rest is handed in
	 * again with the next data.
	 */
	void readEvent(Socket s, ByteBuffer buf, InetSocketAddress from);
}
