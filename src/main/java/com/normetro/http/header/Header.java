package com.normetro.http.header;

/**
 * One header of an HTTP message; every HTTP header also serves RTSP messages.
 */
public interface Header extends com.normetro.rtsp.header.Header {
}
