/*
 * Relays bytes between an accepted client socket and a remote host on a thread of its own. The
 * remote connection opens only when the first client bytes arrive, at the address the callback
 * returns for the client's source port, and port 443 gets a TLS socket. Each loop pass forwards
 * what is available from client to remote, then from remote to client. After a few idle passes it
 * switches to a blocking read on a helper thread. stop() sets a volatile flag and polls running;
 * on exit both sockets are closed and onConnectionError reports the byte counts.
 */
package com.elnotra.module.vpm.bridge;

import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;

import javax.net.SocketFactory;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * This class manages the connection to a remote TCP host.
 */
public class ProxyRelay implements  Runnable {
	private static final String LOG_TAG = "FwdProxy";
	private String proxyId;
	/**
	 * Caps each single read; the remote streams are buffered at twice this, 16384 bytes.
	 */
	final int bufferSize = 8192;
	final int receiveBufferSize = 32768;
	private Socket clientSocket;
	private Socket remoteSocket;
	private String remoteHost;
	private int remotePort;
	private Proxy proxy;
	private ProxyCallback resolver;
	/**
	 * Set by stop(), by the helper loop when the client closes, and on a remote read timeout;
	 * checked by both the relay thread and the helper thread.
	 */
	private volatile boolean stopRequested;
	/**
	 * True from the start of run() until its finally block, so stop() can wait on it.
	 */
	private volatile boolean running;
	private Thread thread;
	/**
	 * These counters are only reported, in the final onConnectionError message.
	 */
	private long bytesToLocal;
	private long bytesToRemote;
	private boolean debug = false;
	/**
	 * Counts forced reads that returned nothing, and is reset only when one returns data; past 50
	 * the relay ends.
	 */
	private int emptyReadCount=0;
	/**
	 * Constructor.
	 */
	public ProxyRelay(ProxyCallback resolver, String proxyId, Socket clientSocket, String remoteHost, 
			int remotePort, Proxy proxy) {
		super();
		this.resolver = resolver;
		this.proxyId = proxyId;
		this.clientSocket = clientSocket;
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;
		this.proxy = proxy;

		stopRequested = false;
		running = false;
		thread = null;
		remoteSocket = null;
		bytesToLocal = 0;
		bytesToRemote = 0;
	}

	/**
	 * Start the thread
	 * 
	 */
	public void start() {
		try {
			Log.d(LOG_TAG , "FwdProxy.start id=" + proxyId);
			// A second start() only logs, because thread is cleared again only by stop(), so at
			// most one relay thread exists per instance.
			if ( thread == null) {
				thread = new Thread(this, "FwdProxy" + proxyId);
				thread.start();
			} else
				Log.d(LOG_TAG , "FwdProxy.start: Wait to creat thread, null url parm. id=" + proxyId);
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG , "FwdProxy.start: id=" + proxyId + " caught " + e);
		}
	}

	/**
	 * stop the thread and close the connection.
	 */
	public void stop() {
		Log.d(LOG_TAG , "FwdProxy.stop id=" + proxyId);
		// The caller blocks here, checking every 100 ms until run() has left its finally block; if
		// running is still false, stop() returns at once.
		stopRequested = true;
		if ( thread != null) {
			while (running) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					Log.d(LOG_TAG , "FwdProxy.stop: id=" + proxyId + " caught " + e);
				}
			}

			thread = null;
		}
	}

	public String getProxyId() {
		return proxyId;
	}

	public boolean isRunning() {
		return running;
	}

	@Override
	public void run() {
		if ( debug) Log.d(LOG_TAG , "FwdProxy.run. id=" + proxyId + " Proxy=" + proxy);
		running = true;
		// Cleared here so that an instance started again after stop() runs its loop.
		stopRequested = false;
		try {
			BufferedInputStream localInputStream = new BufferedInputStream(clientSocket.getInputStream(), bufferSize);
			byte[] localInputData = new byte[bufferSize];
			BufferedOutputStream localOutputStream = new BufferedOutputStream(clientSocket.getOutputStream(), bufferSize);
			// Bounds the client reads made while a forced remote read waits (below).
			clientSocket.setSoTimeout(100);
			byte[] remoteInputData = new byte[bufferSize];
			BufferedInputStream remoteInputStream = null;
			BufferedOutputStream remoteOutputStream = null;
			int idlePasses = 0;
			
			while (!stopRequested) {
				try {
					// available() keeps this read from blocking; when it is 0 nothing is sent this
					// pass.
					int available = localInputStream.available();
					if ( available > 0) {
						int bytesRead = localInputStream.read(localInputData, 0, Math.min(available, bufferSize));
						if ( bytesRead > 0) {
							// The remote side is opened lazily, so the address lookup happens only
							// once the client has sent data.
							if ( remoteSocket == null) {
								InetSocketAddress clientAddr = null;
								clientAddr = resolver.getClientAddress(((InetSocketAddress) clientSocket
										.getRemoteSocketAddress()).getPort());
								// Throwing here reaches the outer catch, so the finally block
								// closes the client and reports the end.
								if ( clientAddr == null) {
									if ( debug) Log.d(LOG_TAG , "FwdProxy id=" + proxyId + " Unable to find registered RemoteServerAddr");
									throw new Exception("Unable to find registered RemoteServerAddr");
								}
								// The host and port passed to the constructor are replaced by the
								// registered address.
								remoteHost = clientAddr.getHostString(); // as registered, not looked up
								remotePort = clientAddr.getPort();

								SocketFactory socketFactory = null;
								// The choice depends only on the port: 443 gets TLS, and every
								// other port gets a plain socket.
								if ( remotePort == 443) {
									socketFactory = SSLSocketFactory.getDefault() ;
									
									if ( debug) Log.d(LOG_TAG , "Creating SSL Socket for  " + remoteHost + ":" + remotePort);

									remoteSocket = socketFactory.createSocket(remoteHost, remotePort);
									// Host-name checking is enabled only from API level N up;
									// below that the default TLS parameters are used.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
										// The handshake checks that the certificate names remoteHost.
										SSLParameters tlsParameters = ((SSLSocket) remoteSocket).getSSLParameters();
										tlsParameters.setEndpointIdentificationAlgorithm("HTTPS");
										((SSLSocket) remoteSocket).setSSLParameters(tlsParameters);
									}
									remoteSocket.setReceiveBufferSize(receiveBufferSize);
									remoteSocket.setSoTimeout(10000);  //10sec read timeout
								} else {
									socketFactory = SocketFactory.getDefault() ;
									if ( debug) Log.d(LOG_TAG , "Creating classic Socket for  " + remoteHost + ":" + remotePort);
									remoteSocket = socketFactory.createSocket(remoteHost, remotePort);
									remoteSocket.setReceiveBufferSize(receiveBufferSize);
									remoteSocket.setSoTimeout(10000);  //10sec read timeout
								}
								remoteInputStream = new BufferedInputStream(remoteSocket.getInputStream(), 2*bufferSize);
								remoteOutputStream = new BufferedOutputStream(remoteSocket.getOutputStream(), 2*bufferSize);
							}
							remoteOutputStream.write(localInputData, 0, bytesRead);
							if ( debug) Log.d(LOG_TAG , "Sent to remote: " + new String(localInputData, 0,bytesRead));
							// Each chunk is flushed at once so the remote side never waits on
							// bytes held in the buffer.
							remoteOutputStream.flush();
						} else {
							if ( debug) {
								Log.d(LOG_TAG , "FwdProxy id=" + proxyId
										+ " local_inStream.read read error:" + bytesRead);
							}
						}
						bytesToRemote+=bytesRead;
					}
				} catch (SocketTimeoutException e) {
					if ( debug) Log.d(LOG_TAG , "ERR1",e);
				}

				try {
					int remoteInputBufferSize = 0;
					// remoteInputStream stays null until the client has sent something. Until then
					// this branch sees 0 and falls through to the idle path.
					if (remoteInputStream != null) {
						remoteInputBufferSize = remoteInputStream.available();
					}
					if (remoteInputBufferSize > 0 && !stopRequested) {
						int bytesRead = remoteInputStream.read(remoteInputData, 0, Math.min(remoteInputBufferSize, bufferSize));
						if ( bytesRead > 0) {
							localOutputStream.write(remoteInputData, 0, bytesRead);
							localOutputStream.flush();
							if ( debug) Log.d(LOG_TAG , "Sent to local: data " + stopRequested);
						} else {
							if ( debug) {
								Log.d(LOG_TAG , "FwdProxy id=" + proxyId
										+ " remote_inStream.read read error:" + bytesRead);
							}
						}
						bytesToLocal+=bytesRead;
						idlePasses = 0;
					} else if (!stopRequested) {
						// For example, the passes with idlePasses at 0, 1 and 2 each sleep 100 ms.
						// The next pass, with idlePasses at 3, forces a read, and idlePasses is
						// not reset until data arrives. So later empty passes force a read each
						// time.
						if (idlePasses < 3) {
							idlePasses++;
							if ( debug)  Log.d(LOG_TAG , "No data response. Sleeping for a second. " + stopRequested);
							Thread.sleep(100);
						} else {
							if ( debug)  Log.d(LOG_TAG , "Force read mode " + stopRequested);
							// After three idle passes of 100 ms each (about 300 ms), a blocking
							// read runs on a helper thread. It reads byte by byte until the first
							// byte arrives and then while more are available, up to 8192 bytes, or
							// until the stream ends, a stop is requested or the 10 s socket
							// timeout fires. The helper catches its own exceptions, so a timeout
							// there does not end the relay.
							Object lock = new Object();
							// Single-element arrays let the anonymous thread write results that
							// this thread reads after waiting on lock.
							int[] received = {0};
							boolean[] finished = {false};
							// Copied into a local that never changes, because remoteInputStream is
							// reassigned and so can't be captured. If the remote was never opened,
							// this is null, and the helper's first read fails at once and is
							// caught.
							InputStream source = remoteInputStream;
							Thread reader = new Thread() {
								@Override
								public void run() {
									try {
										// The first read blocks. After that, bytes are taken only
										// while available() is positive. So a burst of 300 bytes
										// ends with received[0] at 300, and 9000 bytes stop at
										// 8192.
										while (!stopRequested && received[0]<bufferSize && (received[0] == 0 || source.available() > 0)) {
											int aChar = source.read( );
											if ( aChar == -1) break;
											remoteInputData[received[0]++] = (byte) aChar;
										}
									} catch (Exception e) {
										if ( debug) {
											Log.d(LOG_TAG , "Exception in getting data from stream.");
											e.printStackTrace();
										}
									} finally {
										synchronized (lock) {
											if ( debug) Log.d(LOG_TAG , "Releasing read thread after " + received[0]);
											finished[0] = true;
											lock.notify();
										}
									}
								}
							};
							reader.start();  // will submit in a separate thread
							// Meanwhile client bytes still go on to the remote, each read waiting
							// at most 100 ms, and a client that has closed its side ends the relay.
							while (remoteOutputStream != null && !stopRequested) {
								synchronized (lock) {
									if (finished[0]) break;
								}
								try {
									int bytesRead = localInputStream.read(localInputData, 0, bufferSize);
									// A read of -1 means the client closed its side.
									if (bytesRead < 0) {
										stopRequested = true;
									} else {
										remoteOutputStream.write(localInputData, 0, bytesRead);
										remoteOutputStream.flush();
										bytesToRemote += bytesRead;
									}
								} catch (SocketTimeoutException e) {
								}
							}
							synchronized (lock) {
								// Waiting only while finished is false covers a notify that came
								// before wait() and any spurious wake-ups.
								while (!finished[0] && !stopRequested) {
									lock.wait();
								}
							}
							// Data read after a stop was requested is dropped.
							if ( received[0]>0 && !stopRequested) {
								localOutputStream.write(remoteInputData, 0, received[0]);
								localOutputStream.flush();
								emptyReadCount = 0;
								idlePasses = 0;
							} else {
								emptyReadCount ++;
								// For example, 51 empty forced reads in a row make emptyReadCount
								// 51, and this throws to the outer catch.
								if ( emptyReadCount > 50) throw new Exception("No more data from stream.");
							}
						}
					}
				} catch (SocketTimeoutException e) {
					if ( debug) Log.d(LOG_TAG , "ERR2",e);
					stopRequested = true; // read timeout, end the relay
				}
				
				if ( remoteSocket != null) {
					// When either socket reports it is not connected, both are closed and set to
					// null. That leaves the finally block nothing more to close.
					if (!clientSocket.isConnected() || !remoteSocket.isConnected()) {
						try {
							clientSocket.close();
							clientSocket = null;
						} catch (IOException e) {
							e.printStackTrace();
						}
						try {
							remoteSocket.close();
							remoteSocket = null;
						} catch (IOException e) {
							e.printStackTrace();
						}						
					}
				}
			}
		} catch (Exception e) {
			// Every exception other than the two timeouts ends the loop here and is logged only in
			// debug mode.
			if ( debug) Log.d(LOG_TAG , "FwdProxy.run caught: " + e);
		} finally {
			// Close failures are ignored so that running is still cleared and the callback still
			// runs.
			try {
				if (remoteSocket != null) {
					remoteSocket.close();
					remoteSocket = null;
				}
			} catch (Exception e) {
			}
			try {
				if (clientSocket != null) {
					clientSocket.close();
					clientSocket = null;
				}
			} catch (Exception e) {
			}
			running = false;
			// This is called on every exit, including a normal stop(), with the totals sent each
			// way.
			resolver.onConnectionError("FwdProxy thread ended Tx2RemoteCount=" +
					bytesToRemote + " Tx2LocalCount=" + bytesToLocal, proxyId);
		}
	}
}
