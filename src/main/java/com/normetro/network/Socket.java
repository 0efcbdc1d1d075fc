package com.normetro.network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * A connection handled on a core Thread; its events go to a SocketListener.
 */
public interface Socket {

	/** Takes over an accepted channel. */
	void attach(SocketChannel sc) throws IOException;

	/** Binds to localAddr (or any) and connects to remoteAddr (or none). */
	void connect(InetSocketAddress localAddr, InetSocketAddress remoteAddr) throws IOException;

	void disconnect();

	long getCreateTime();

	SocketAddress getLocalAddress();

	SocketAddress getRemoteAddress();

	int getRxAppBufferSize();

	int getRxBufferSize();

	int getTxAppBufferSize();

	int getTxBufferSize();

	void send(ByteBuffer buf) throws IOException;

	void sendTo(ByteBuffer buf, SocketAddress toAddress) throws IOException;

	void setListener(SocketListener listener);

	void setReuseAddress(boolean reuseAddress);

	void setRxAppBufferSize(int rxAppBufferSize);

	void setRxBuffer(ByteBuffer buf);

	void setRxBufferSize(int rxBufferSize);

	void setShutdownMode(boolean mode);

	void setTxAppBufferSize(int txAppBufferSize);

	void setTxBufferSize(int txBufferSize);
}
