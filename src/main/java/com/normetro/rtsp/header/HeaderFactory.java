package com.normetro.rtsp.header;

import java.util.List;
import java.util.Locale;

/**
 * Creates the RTSP request headers. RtspFactory loads the implementation by name.
 */
public interface HeaderFactory {

	Header createAcceptHeader(String type, String subType);

	Header createAcceptLanguageHeader(Locale locale);

	/** Basic credentials, or null when there is no user */
	Header createAuthorizationHeader(String user, String password);

	Header createCSeqHeader(int seq);

	/** timeout -1 leaves the timeout out */
	Header createSessionHeader(String id, int timeout);

	/**
	 * For example ("RTP", "AVP", "TCP", "unicast", -1, -1, -1, -1) gives RTP/AVP/TCP;unicast;
	 * port pairs of -1 are left out.
	 */
	TransportHeader createTransportHeader(String protocol, String profile, String lower, String cast,
			int clientPortLo, int clientPortHi, int serverPortLo, int serverPortHi);

	Header createUserAgentHeader(List<String> products);
}
