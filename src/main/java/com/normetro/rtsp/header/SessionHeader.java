package com.normetro.rtsp.header;

/**
 * Session: id[;timeout=seconds].
 */
public interface SessionHeader extends Header {

	String getSessionId();

	/** The timeout in seconds, or -1 when none is given */
	int getTimeout();
}
