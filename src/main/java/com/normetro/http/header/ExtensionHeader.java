package com.normetro.http.header;

/**
 * A header without a type of its own: a name and its text.
 */
public interface ExtensionHeader extends Header, com.normetro.rtsp.header.ExtensionHeader {
}
