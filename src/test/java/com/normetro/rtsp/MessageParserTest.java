/*
 * Checks MessageParser and the message classes on RTSP text in both directions. One test parses a
 * stream holding two complete responses and a truncated third, then reads the headers that RTSP
 * sessions need from them. Another checks that the whole reason phrase is kept and that malformed
 * status, header and request lines throw ParseException. The last builds a SETUP request with the
 * header factory, checks its exact encoding, parses it back and answers it through the message
 * factory.
 */
package com.normetro.rtsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.normetro.mimemessage.SDPMessage;
import com.normetro.rtsp.address.URIImpl;
import com.normetro.rtsp.header.ExtensionHeader;
import com.normetro.rtsp.header.HeaderFactory;
import com.normetro.rtsp.header.SessionHeader;
import com.normetro.rtsp.header.TransportHeader;
import com.normetro.rtsp.header.impl.ExtensionHeaderList;
import com.normetro.rtsp.message.Message;
import com.normetro.rtsp.message.Request;
import com.normetro.rtsp.message.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.ParseException;
import java.util.List;

/**
 * RTSP requests and responses: encoding, parsing and the headers the sessions read.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageParserTest {

    @Test
    public void parsesCompleteMessagesAndLeavesAnIncompleteBody() throws Exception {
        String sdp = "v=0\r\nm=video 0 RTP/AVP 96\r\na=control:trackID=1\r\n";
        String describe = "RTSP/1.0 200 OK\r\nCSeq: 1\r\nContent-Base: rtsp://cam/live/\r\n"
                + "Content-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp;
        String setup = "RTSP/1.0 200 OK\r\nCSeq: 2\r\nSession: 12ab;timeout=30\r\n"
                + "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\n\r\n";
        MessageParser parser = new MessageParser();
        // The stream opens with a stray CRLF, and the third response announces 10 body characters
        // but carries only 3.
        List<Message> messages = parser.parseStream("\r\n" + describe + setup
                + "RTSP/1.0 200 OK\r\nCSeq: 3\r\nContent-Length: 10\r\n\r\nabc");

        // The truncated third response is not returned.
        assertEquals(2, messages.size());
        // 2 counts the leading CRLF; the partial third message is not counted, so a caller can
        // keep those characters for its next read.
        assertEquals(2 + describe.length() + setup.length(), parser.getCharsConsumed());
        Response first = (Response) messages.get(0);
        assertEquals(200, first.getStatusCode());
        assertEquals(sdp.length(), first.getContentLength().getContentLength());
        // The lookup name is lower case but finds Content-Base, and this header comes back as an
        // ExtensionHeaderList whose first element holds the raw value.
        ExtensionHeaderList base = (ExtensionHeaderList) first.getHeader("content-base");
        assertEquals("rtsp://cam/live/", ((ExtensionHeader) base.getFirst()).getValue());
        // The body is parsed into an SDPMessage because Content-Type is application/sdp.
        assertTrue(first.getMIMEContent() instanceof SDPMessage);
        SessionHeader session = (SessionHeader) messages.get(1).getHeader("Session");
        assertEquals("12ab", session.getSessionId());
        // The ";timeout=30" parameter is read into the timeout as 30.
        assertEquals(30, session.getTimeout());
        assertEquals("0-1", ((TransportHeader) messages.get(1).getHeader("Transport")).getParameter("interleaved"));
        // Headers of the first response do not carry over to the second.
        assertNull(messages.get(1).getHeader("Content-Base"));
    }

    @Test
    public void readsTheWholeReasonAndRefusesBrokenLines() throws Exception {
        Response refused = (Response) new MessageParser().parse("RTSP/1.0 454 Session Not Found\r\nCSeq: 9\r\n\r\n");
        assertEquals(454, refused.getStatusCode());
        assertEquals("Session Not Found", refused.getReasonPhrase());
        // A status line without a code, a non-numeric Content-Length and a request line without a
        // URI must each throw ParseException; each case uses a new parser.
        for (String broken : new String[] {"RTSP/1.0 OK\r\n\r\n", "RTSP/1.0 200 OK\r\nContent-Length: x\r\n\r\n",
                "DESCRIBE RTSP/1.0\r\nCSeq: 1\r\n\r\n"}) {
            try {
                new MessageParser().parse(broken);
                fail(broken);
            } catch (ParseException expected) {
            }
        }
    }

    @Test
    public void encodesRequestsAndAnswersWithTheirCSeq() throws Exception {
        HeaderFactory headers = RtspFactory.getInstance().createHeaderFactory();
        Request setup = new Request();
        setup.setMethod("SETUP");
        setup.setRequestURI(new URIImpl("rtsp://cam/live/trackID=1"));
        setup.addHeader(headers.createCSeqHeader(2));
        // -1 for the four port arguments leaves out client_port and server_port.
        TransportHeader transport = headers.createTransportHeader("RTP", "AVP", "TCP", "unicast", -1, -1, -1, -1);
        transport.setParameter("interleaved", "0-1");
        setup.addHeader(transport);
        // Timeout -1 leaves out ";timeout" when encoded, and the session parses back as -1.
        setup.addHeader(headers.createSessionHeader("12ab", -1));
        setup.addHeader("Range", "npt=0.000000-");
        // Headers are encoded in the order they were added, each ended by CRLF, with an empty line
        // after the last.
        assertEquals("SETUP rtsp://cam/live/trackID=1 RTSP/1.0\r\nCSeq: 2\r\n"
                + "Transport: RTP/AVP/TCP;unicast;interleaved=0-1\r\nSession: 12ab\r\nRange: npt=0.000000-\r\n\r\n",
                setup.encode());
        // A null lower transport leaves "/TCP" out of the protocol part.
        assertEquals("Transport: RTP/AVP;unicast;client_port=9000-9001;server_port=10002-10003\r\n",
                headers.createTransportHeader("RTP", "AVP", null, "unicast", 9000, 9001, 10002, 10003).encode());

        Request parsed = (Request) new MessageParser().parse(setup.encode());
        assertEquals("SETUP", parsed.getMethod());
        assertEquals(-1, ((SessionHeader) parsed.getHeader("Session")).getTimeout());
        // The response copies the request's CSeq of 2.
        Response reply = RtspFactory.getInstance().createMessageFactory().createResponse(200, parsed);
        reply.addHeader("Content-Type", "application/sdp");
        // Content-Length 5 is the length of "v=0\r\n" and is encoded after the headers added
        // before it.
        reply.setMessageContent("v=0\r\n");
        assertEquals("RTSP/1.0 200 OK\r\nCSeq: 2\r\nContent-Type: application/sdp\r\nContent-Length: 5\r\n\r\nv=0\r\n",
                reply.encode());
    }
}
