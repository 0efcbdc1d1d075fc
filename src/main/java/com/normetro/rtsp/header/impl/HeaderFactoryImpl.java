/*
 * Builds RTSP headers as text: most become plain HeaderImpl name/value pairs, while Session and
 * Transport get typed classes that read their fields back out of that same text. The Accept header
 * comes from the inherited HTTP factory.
 */
package com.normetro.rtsp.header.impl;

import android.text.TextUtils;

import com.normetro.http.util.Base64;
import com.normetro.rtsp.header.Header;
import com.normetro.rtsp.header.HeaderFactory;
import com.normetro.rtsp.header.TransportHeader;

import java.util.List;
import java.util.Locale;

/**
 * The RTSP header factory; the Accept header comes from the HTTP factory it extends.
 */
public class HeaderFactoryImpl extends com.normetro.http.header.HeaderFactory implements HeaderFactory {

	@Override
	public Header createAcceptLanguageHeader(Locale locale) {
		return new HeaderImpl("Accept-Language", locale.getLanguage());
	}

	@Override
	public Header createAuthorizationHeader(String user, String password) {
		// No user means no credentials; the null is passed on, and Message.addHeader ignores it.
		if (user == null)
			return null;
		// The credentials are Base64 of "user:password", taken as bytes in the platform's default
		// charset by getBytes().
		return new HeaderImpl("Authorization", "Basic " + Base64.encodeBytes((user + ":" + password).getBytes()));
	}

	@Override
	public Header createCSeqHeader(int seq) {
		return new HeaderImpl("CSeq", Integer.toString(seq));
	}

	@Override
	public Header createSessionHeader(String id, int timeout) {
		return new SessionHeaderImpl(timeout < 0 ? id : id + ";timeout=" + timeout);
	}

	@Override
	public TransportHeader createTransportHeader(String protocol, String profile, String lower, String cast,
			int clientPortLo, int clientPortHi, int serverPortLo, int serverPortHi) {
		StringBuilder value = new StringBuilder(protocol).append('/').append(profile);
		if (lower != null)
			value.append('/').append(lower);
		value.append(';').append(cast);
		// A negative low port leaves out the whole pair. For example, client -1 and server
		// 5000/5001 give "RTP/AVP;unicast;server_port=5000-5001".
		if (clientPortLo >= 0)
			value.append(";client_port=").append(clientPortLo).append('-').append(clientPortHi);
		if (serverPortLo >= 0)
			value.append(";server_port=").append(serverPortLo).append('-').append(serverPortHi);
		return new TransportHeaderImpl(value.toString());
	}

	@Override
	public Header createUserAgentHeader(List<String> products) {
		return new HeaderImpl("User-Agent", TextUtils.join(" ", products));
	}
}
