package com.normetro.rtsp;

import android.util.Log;

import com.normetro.rtsp.header.ContentLengthHeader;
import com.normetro.rtsp.header.impl.RequestLine;
import com.normetro.rtsp.header.impl.StatusLine;
import com.normetro.rtsp.message.Message;
import com.normetro.rtsp.message.Request;
import com.normetro.rtsp.message.Response;
import com.normetro.rtsp.parser.HeaderParser;
import com.normetro.rtsp.parser.ParserFactory;
import com.normetro.rtsp.parser.RequestLineParser;
import com.normetro.rtsp.parser.StatusLineParser;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

public class MessageParser {
    private static final String LOG_TAG = "MessageParser";

    private int m_bufferPosition;

    /**
     * The result is null both for a zero length and for a body that has not fully arrived. Lengths
     * count String characters, not bytes.
     */
    private String getMessageBody(StringBuilder buf, int offset, int contentLength) {
        if (contentLength == 0)
            return null;

        if (offset + contentLength > buf.length()) {
            // Not enough bytes in the buffer yet
            Log.d(LOG_TAG, "MessageParser::getMessageBody: No enough bytes: expecting: "
                    + (offset + contentLength) + " got: " + buf.length());
            return null;
        }
        return buf.substring(offset, offset + contentLength);
    }

    private Message parseHeaders(LinkedList<String> headerList) throws ParseException {

        Message message;
        // Create the right Request object
        String firstLine = headerList.get(0);
        // A response begins with the protocol version. Any other first line is parsed as a request
        // line.
        if (firstLine.startsWith("RTSP/1.0")) {
            message = new Response();
            StatusLine statusLine = new StatusLineParser(firstLine).parse();
            ((Response) message).setStatusLine(statusLine);
        } else {
            message = new Request();
            RequestLine requestLine = new RequestLineParser(firstLine).parse();
            ((Request) message).setRequestLine(requestLine);
        }

        // Parse each header
        for (int i = 1; i < headerList.size(); i++) {
            String line = headerList.get(i);
            if (line != null && !line.trim().equals("")) {
                HeaderParser hp;
                try {
                    // An unknown header is skipped. A failure inside hp.parse() still propagates
                    // to the caller.
                    hp = ParserFactory.createParser(line);
                } catch (ParseException e) {
                    // We do not understand the header so we skip it and just
                    // log a debug message
                    Log.d(LOG_TAG, "MessageParser.parseHeaders: " + e.getMessage());
                    continue;
                }
                message.addHeader(hp.parse());
            }
        }
        return message;
    }

    /**
     * The input must contain a non-blank character and end with CRLF. parseStream provides both.
     * Each entry in the result keeps its trailing CRLF.
     */
    private LinkedList<String> prepareMessage(String data) {
        StringBuilder msg = new StringBuilder(data);

        // Parse the message and strip out "bad" characters in the received
        // message
        int idx = 0;

        // Eat extraneous CR and LF
        while (msg.charAt(idx) == '\r' || msg.charAt(idx) == '\n' || msg.charAt(idx) == ' '
                || msg.charAt(idx) == '\t') {
            msg.deleteCharAt(idx);
        }

        LinkedList<String> headerList = new LinkedList<String>();

        idx = 0;
        // Parse the message
        while (idx < msg.length()) {
            int headerEnd = msg.indexOf("\r\n", idx);
            if (headerEnd == -1)
                headerEnd = msg.length();

            String line = msg.substring(idx, headerEnd + 2);

            // Check if this is the end of headers
            if (line.length() == 0 || line.equals("\r\n"))
                break;

            // Check if line starts with spaces or tabs
            if (line.charAt(0) == ' ' || line.charAt(0) == '\t') {
                // Yes, remove spaces
                while (line.charAt(0) == ' ' || line.charAt(0) == '\t')
                    line = line.substring(1, line.length()); // Last index is first index to ignore.

                // Remove the last line so we can append it to the previous
                // header
                if (headerList.size() != 0) {
                    String prevLine = headerList.remove(headerList.size() - 1);
                    // A folded line is joined to the previous header with one space. For example,
                    // "Transport: a\r\n" followed by "  b\r\n" becomes "Transport: a b\r\n".
                    line = prevLine.substring(0, prevLine.length() - 2) + " " + line;
                }
            }
            headerList.add(line);
            idx = headerEnd + 2;
        }

        return headerList;
    }

    /**
     * Get the number of bytes consumed for the parsing
     * 
     * @return the number of bytes consumed
     */
    public int getCharsConsumed() {
        // This counts the characters of the last parseStream input that belong to complete
        // messages, including skipped leading whitespace. An incomplete tail is not counted, so
        // the caller can drop exactly this many characters.
        return m_bufferPosition;
    }

    /**
     * Parse one complete RTSP message This is a convenience function
     * Information of bytes consumed is lost after this function
     * 
     * @param data String to parse
     * @return The message object
     */
    public Message parse(String data) throws ParseException {
        List<Message> messages = parseStream(data);
        if (messages == null)
            return null;

        // Only the first message is returned. Any further complete messages in data are discarded.
        return messages.get(0);
    }

    /**
     * Parse messages from a stream of data Will leave the incomplete messages in the buffer
     * 
     * @param data A string containing the stream
     * @return List of messages found
     */
    public List<Message> parseStream(String data) throws ParseException {
        // The count is reset on every call, so data must begin at the first unconsumed character.
        m_bufferPosition = 0;

        StringBuilder buf = new StringBuilder(data);
        List<Message> messages = new LinkedList<Message>();

        while (buf.length() != 0) {
            // Parse the message and strip out "bad" characters in the received
            // message
            int idx = 0;

            // Eat extraneous CR and LF
            while (buf.length() != 0) {
                char c = buf.charAt(0);
                if (c != '\r' && c != '\n' && c != ' ' && c != '\t')
                    break;
                // idx records the stripped whitespace so that m_bufferPosition still matches
                // offsets in the original data.
                idx++;
                buf.deleteCharAt(0);
            }

            // Do we have some more?
            if (buf.length() == 0)
                break;

            // Find the end of the request
            int msgEnd = buf.indexOf("\r\n\r\n");
            if (msgEnd == -1) {
                // No complete headers found
                break;
            }

            // The header lines keep their final CRLF but not the empty line that ends them.
            LinkedList<String> headerList = prepareMessage(buf.substring(0, msgEnd + 2));

            Message msg = parseHeaders(headerList);

            // Parse the message body
            ContentLengthHeader contentLength = msg.getContentLength();
            if (contentLength != null && contentLength.getContentLength() != 0) {
                String body = getMessageBody(buf, msgEnd + 4, contentLength.getContentLength());
                if (body == null) {
                    // The body is incomplete. This message is neither added nor counted, and it is
                    // parsed again once more data arrives.
                    break;
                }

                msg.setMessageContent(body);
                msgEnd += body.length(); // Skip over the message body
            }

            // For example, with 2 leading blanks, "\r\n\r\n" at 40 and a 10-character body, msgEnd
            // becomes 50 and 2 + 50 + 4 = 56 characters are consumed.
            m_bufferPosition += (idx + msgEnd + 4);
            messages.add(msg);
            buf = new StringBuilder(buf.subSequence(msgEnd + 4, buf.length())); // Skip crlf/crlf
        }

        // This returns null rather than an empty list when no complete message was found.
        if (messages.size() == 0)
            return null;

        return messages;
    }
}
