package com.normetro.http.message;

import com.normetro.http.header.Header;

/**
 * An HTTP message; the headers and body are kept as for RTSP.
 */
public abstract class Message extends com.normetro.rtsp.message.Message {

	/**
	 * @return the header of that name (any case), or null
	 */
	@Override
	public Header getHeader(String name) {
		// Every header implementation is an HTTP header too
		return (Header) super.getHeader(name);
	}
}
