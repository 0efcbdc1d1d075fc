/*
 * Answers one tunnel HTTP request on a given socket. handleRequest builds a 200 reply for GET with
 * a close connection header and an x-rtsp-tunneled content type, requires a non-empty
 * x-sessioncookie header, and turns any failure into a 500 reply. sendMessage encodes the reply as
 * UTF-8 and writes it only to a connected TCPSocket. The header and message factories are static
 * and shared by every session, created on first construction.
 */
package com.elnotra.module.vpm.bridge;

import android.util.Log;

import com.normetro.core.Thread;
import com.normetro.http.HttpFactory;
import com.normetro.http.header.ExtensionHeader;
import com.normetro.http.header.Header;
import com.normetro.http.header.HeaderFactory;
import com.normetro.http.header.impl.ExtensionHeaderList;
import com.normetro.http.message.Message;
import com.normetro.http.message.MessageFactory;
import com.normetro.http.message.Request;
import com.normetro.http.message.Response;
import com.normetro.network.Socket;
import com.normetro.network.TCPSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;

/*
* HTTP tunnel session: checks the x-sessioncookie header of a request and
* answers GET requests with a tunneled-content response.
*/
public class HttpSession
{
	private static final String LOG_TAG = "HttpSession";

   /**
    * The factories are set up first because handleRequest and sendMessage use them through static
    * fields.
    */
   public HttpSession(Thread dispatcher, Socket socket) {
	   // Make sure that the correct factories have been initialized.
	   initFactories();

	   thread = dispatcher;
	   
	   this.socket = socket;


   }

   /**
    * Each factory is created only while its field is null, so later sessions reuse the first ones.
    */
   protected static void initFactories() {
      if (headerFactory == null)
         headerFactory =
            HttpFactory.getInstance().createHeaderFactory();

      if (messageFactory == null)
         messageFactory =
            HttpFactory.getInstance().createMessageFactory();
   }


   public void handleRequest(Message message)
         throws IOException
   {
      // A non-request message gets no reply at all.
      if (!(message instanceof Request))
         return;

      Request request = (Request)message;
      Response response = null;

      try {
         String method = request.getMethod();
         // Only GET prepares a 200 reply. A POST that passes the checks below leaves response
         // null, so nothing is sent for it; any other method ends in a 500.
         if (method.equals("GET"))
         {
            response = messageFactory.createResponse(200, request);
            response.addHeader(headerFactory.createConnectionHeader("close"));
            response.addHeader(headerFactory.createContentTypeHeader
                  ("application", "x-rtsp-tunneled"));
         }
         else if (!method.equals("POST"))
         {
            Log.d(LOG_TAG, "HTTPSession: Invalid method: " + method);
            throw new IOException("Invalid method");
         }

         // parse required headers and attributes
         Header header = request.getHeader("x-sessioncookie");
         if (header == null)
         {
            Log.d(LOG_TAG,"HTTPSession: Missing cookie header: x-sessioncookie");
            throw new IOException("Missing cookie header");
         }

         // The header is taken to be an ExtensionHeaderList; if it is another type, the cast
         // throws and the catch below answers 500.
         sessionCookie = ((ExtensionHeader)
               ((ExtensionHeaderList)header).getFirst()).getValue();
         if (sessionCookie == null || sessionCookie.length() == 0)
         {
        	 Log.d(LOG_TAG,"HTTPSession: No cookie found");
        	 throw new IOException("No cookie found");
         }

       
      }
      catch (Exception e)
      {
         // This replaces any 200 already built, so a GET without a usable cookie ends in a 500. In
         // that case sessionCookie keeps whatever value it held before.
         response = messageFactory.createResponse(500, request);
      }
      finally
      {
         // Runs on both success and failure, so every reply built above is sent. An IOException
         // from sendMessage reaches the caller.
         if (response != null)
            sendMessage(response);
      }
   }

   public Socket getSocket() {
      return socket;
   }

   protected void sendMessage(Message message) throws IOException
   {
      if (socket == null)
         throw new IOException ("HttpSession.send: Socket closed");

      // A null socket throws above, but a socket that is not a TCPSocket, or is not connected, is
      // skipped without error.
      if ((socket instanceof TCPSocket) && ((TCPSocket)socket).isConnected())
      {
         String raw = message.encode();

         InetAddress ipAddress = ((TCPSocket)socket).getRemoteAddress().getAddress();
         int port = ((TCPSocket)socket).getRemoteAddress().getPort();
         String strRawMsg = "HttpSession.send: " + "\n------------ Send to: "
                 + ipAddress.getHostAddress() + ":" + port + " ------------------\n" + raw;
         Log.d(LOG_TAG, strRawMsg);


         // Send a message
         ByteBuffer buffer = ByteBuffer.wrap(raw.getBytes("UTF-8"));
         socket.send(buffer);
      }
   }
   
   public void disconnect() {
	
	  if (socket != null) {
	    Log.d(LOG_TAG, "Session.HttpSession: disconnecting local: " + socket.getLocalAddress() 
	    		+ " remote: " + socket.getRemoteAddress());
	    socket.disconnect();
	  }
	  // Cleared even when already null, so a later sendMessage throws rather than writing to a
	  // closed socket.
	  socket = null;
	
	  
   }


   public String getSessionCookie() {
      return sessionCookie;
   }


protected Socket socket = null;
protected Thread thread = null;
protected static HeaderFactory headerFactory = null;
protected static MessageFactory messageFactory = null;

// ---- Session cookie from the x-sessioncookie header.
private String sessionCookie;
}
