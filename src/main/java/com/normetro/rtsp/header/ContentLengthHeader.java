package com.normetro.rtsp.header;

/**
 * Content-Length: the body length.
 */
public interface ContentLengthHeader extends Header {

	int getContentLength();
}
