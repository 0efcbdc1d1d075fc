package com.normetro.rtsp.header;

/**
 * One header of an RTSP or HTTP message.
 */
public interface Header {

	/** The header name, e.g. "CSeq" */
	String getName();

	/** The header line, ending in CRLF */
	String encode();
}
