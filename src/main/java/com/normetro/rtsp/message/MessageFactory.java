package com.normetro.rtsp.message;

import com.normetro.rtsp.header.impl.StatusLine;

/**
 * Creates RTSP responses. RtspFactory loads it by name.
 */
public class MessageFactory {

	/** The reason phrase of a status code */
	protected static String reasonPhrase(int code) {
		switch (code) {
		case 200: return "OK";
		case 404: return "Not Found";
		case 454: return "Session Not Found";
		case 461: return "Unsupported Transport";
		case 500: return "Internal Server Error";
		case 501: return "Not Implemented";
		default: return "Error";
		}
	}

	/**
	 * A response to the request with the given code, carrying the request's CSeq
	 */
	public Response createResponse(int code, Request request) {
		Response response = new Response();
		response.setStatusLine(new StatusLine("RTSP/1.0", code, reasonPhrase(code)));
		response.addHeader(request.getHeader("CSeq"));
		return response;
	}
}
