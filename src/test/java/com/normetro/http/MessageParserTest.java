/*
 * Checks MessageParser on the HTTP messages that carry a tunnel. parseStream returns the messages
 * found in the text, and getCharsConsumed tells how much of the text they used, so the rest can be
 * handed to the tunnel. The parser must stop at the end of the headers even when Content-Length
 * declares a body, and it must consume nothing when the headers are not yet whole.
 */
package com.normetro.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.normetro.http.header.ExtensionHeader;
import com.normetro.http.header.impl.ExtensionHeaderList;
import com.normetro.http.message.Message;
import com.normetro.http.message.Request;
import com.normetro.http.message.Response;

import org.junit.Test;

import java.util.List;

/**
 * The tunnel's HTTP messages end at their headers; what follows is the tunnel's stream.
 */
public class MessageParserTest {

    @Test
    public void endsATunnelMessageAtItsHeaders() throws Exception {
        // The 32767 in Content-Length is not read as a body; what follows the headers belongs to
        // the tunnel.
        String post = "POST /live HTTP/1.0\r\nx-sessioncookie: 1700000000000abc\r\n"
                + "Content-Type: application/x-rtsp-tunnelled\r\nContent-Length: 32767\r\n\r\n";
        MessageParser parser = new MessageParser();
        List<Message> messages = parser.parseStream(post + "T1BUSU9OUyBydHNwOi8v", true);
        assertEquals(1, messages.size());
        // Only the request line and headers are consumed, so the Base64 text after them is left
        // for the tunnel.
        assertEquals(post.length(), parser.getCharsConsumed());
        Request request = (Request) messages.get(0);
        assertEquals("POST", request.getMethod());
        ExtensionHeaderList cookie = (ExtensionHeaderList) request.getHeader("x-sessioncookie");
        assertEquals("1700000000000abc", ((ExtensionHeader) cookie.getFirst()).getValue());

        String get = "HTTP/1.0 200 OK\r\nContent-Type: application/x-rtsp-tunnelled\r\n\r\n";
        // A leading CRLF comes before the response, and an RTSP reply follows it in the same text.
        messages = parser.parseStream("\r\n" + get + "RTSP/1.0 200 OK\r\nCSeq: 1\r\n\r\n", true);
        assertEquals(200, ((Response) messages.get(0)).getStatusCode());
        // The 2 counts the leading CRLF, which is consumed along with the response.
        assertEquals(2 + get.length(), parser.getCharsConsumed());

        // Headers cut off with no blank line give null, and nothing is consumed.
        assertNull(parser.parseStream("GET /live HTTP/1.0\r\nx-sessioncookie: 1", true));
        assertEquals(0, parser.getCharsConsumed());
    }
}
