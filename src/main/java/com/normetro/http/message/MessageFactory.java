package com.normetro.http.message;

import com.normetro.rtsp.header.impl.StatusLine;

/**
 * Creates HTTP responses.
 */
public class MessageFactory extends com.normetro.rtsp.message.MessageFactory {

	/**
	 * A response to the request with the given code, in the request's HTTP version
	 */
	public Response createResponse(int code, Request request) {
		Response response = new Response();
		response.setStatusLine(new StatusLine(request.getHTTPVersion(), code, reasonPhrase(code)));
		return response;
	}
}
