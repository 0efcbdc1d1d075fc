package com.elnotra.module.vpm.bridge;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Forward proxy control: listens on a local port and spawns a relay session
 * for each accepted connection.
 */
public class ProxyControl implements ProxyCallback, Runnable {

	/**
	 * Service of the logging facility; all debug output below is written under this tag.
	 */
	private static final String LOG_TAG = "FwdProxyControl";

	// Destination server address for each client port; the transport registers, relay threads look up.
	ConcurrentHashMap<Integer,InetSocketAddress> clientAddresses;
	
	// Currently accepted connections; the accept thread adds, relay threads and stop() remove.
	private ConcurrentHashMap<String, ProxyRelay> connections;

	private String username; // username proxy authentication
	private String password; // password proxy authentication
	private ProxyStatus state;
	private int basePort; // Starting listen port for inbound proxy sessions
	private int remotePort;
	private Proxy upstreamProxy;
	private String remoteHost;
	private Thread thread; // main proxy listen thread
	private volatile boolean running; // The listen thread is running
	/**
	 * Atomic because stop() sets it from another thread while the accept loop in run() polls it.
	 */
	private final AtomicBoolean stopped;
	private boolean loggingEnabled;
	private ServerSocket serverSocket;
	/**
	 * Guards username, password and state, which relay sessions read and write through the
	 * ProxyCallback methods.
	 */
	private ReentrantLock lock;
	private BridgeApplet settings;
	private String storedCookie; // Saved application cookie in the Applet
	
	
	
	/**
	 * Simple initialization
	 */
	public ProxyControl(BridgeApplet settings, int basePort, Proxy upstreamProxy) {
		this.settings = settings;
		this.basePort = basePort;
		this.upstreamProxy = upstreamProxy;
		remoteHost = null;
		remotePort = 0;
		thread = null;
		running = false;
		stopped = new AtomicBoolean(false);
		loggingEnabled = false;
		connections = new ConcurrentHashMap<String, ProxyRelay>();
		clientAddresses = new ConcurrentHashMap<Integer,InetSocketAddress>();
		serverSocket = null;
		lock = new ReentrantLock();

		state = ProxyStatus.UNAUTH;
		storedCookie = null;
	}


	/**
	 * Get the destination for inbound client port
	 */
	@Override
	public InetSocketAddress getClientAddress(int port) {
		return clientAddresses.get(port);
		
	}

	/**
	 * Listen for requests
	 */
	public void start() {
		try {

			if (loggingEnabled) {
				Log.d(LOG_TAG, "FwdProxyControl.start");
			}
			if (thread == null) {
				// A listen thread is created only while thread is null; stop() resets it, so
				// start() can be called again after a stop.
				stopped.set(false);
				thread = new Thread(this,LOG_TAG);
				thread.start();
			} else {
				if (loggingEnabled) {
					Log.d(LOG_TAG, "FwdProxyControl.start: Wait to creat thread, null url parm");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (loggingEnabled) {
				Log.d(LOG_TAG, "FwdProxyControl.start: " + e);
			}
		}
	}

	
	public void registerClientPort(int port, String serverName, int serverPort) {
		InetSocketAddress serverAddr = new InetSocketAddress(serverName, serverPort);
		if (loggingEnabled) {
			Log.d(LOG_TAG, "FwdProxyControl.registerClientPort client port=" + port + " server=" 
					+ serverAddr.getHostName() + ":" + serverAddr.getPort());
		}
		clientAddresses.put(port, serverAddr);
	}
	
	
	/**
     *  Set state UNAUTH, INPROGESS, COMPLETED
     */
	@Override
	public void setState(ProxyStatus state) {
		lock.lock();
		this.state = state;
		lock.unlock();
	}
	
	
	/**
	 * Stop and remove the relay session with the given id.
	 */
	@Override
	public void onConnectionError(String msg, String id) {
	
		if (loggingEnabled) {
			Log.d(LOG_TAG, "FwdProxyControl.FwdProxyErrCallback id=" + id + " err=" + msg);
		}
		try {
			// For an id not in the map, sess is null and stop() throws; the catch below turns a
			// repeated or unknown id into a logged no-op.
			ProxyRelay sess  = connections.get(id); 
			sess.stop();
			lock.lock();
			connections.remove(id);
			lock.unlock();
			
		} catch (Exception e) {
			if (loggingEnabled) {
				Log.d(LOG_TAG, "FwdProxyControl.FwdProxyErrCallback id=" + id
						+ " Unable to remove object. caught=", e);
			}
		}
		return;

	}

	
	/**
	 * Set the proxy credentials.
	 */
	@Override
	public void setProxyCredentials(String username, String password, boolean save) {

		lock.lock();
		this.username = username;
		this.password = password;
		lock.unlock();
		
		if (save) {
			try {
				String cookie = null;
				String msg = null;
				if (this.username == null || this.password == null) {
					msg="BridgeControl.setProxyCredentials save credentials";
				} else {
					cookie = this.username + ":" + this.password;
					msg="BridgeControl.setProxyCredentials reset credentials";
				}
				Log.d(LOG_TAG, msg);
			} catch (Exception e) {
				if (loggingEnabled) {
					Log.d(LOG_TAG, "BridgeControl.StatusCallback: Cannot invoke [storeAppletCookie] JavaScript: " + e);
				}
			}
		}
	}
	
	
	/**
	 * Stop listening and all pending threads
	 */
	public void stop() {
		if (loggingEnabled) {
			Log.d(LOG_TAG, "FwdProxyControl.stop");
		}
		// Set before closing the socket so that whichever way accept() returns, the loop in run()
		// sees the stop request.
		stopped.set(true);
		try {
			if (serverSocket != null) {
				// Closing makes a blocked accept() throw at once, so run() ends without waiting
				// out the 120-second accept timeout.
				serverSocket.close();
			}
			// Stop the pending connections
			synchronized (connections) {
				for (ProxyRelay sess : connections.values()) {
					sess.stop();
				}
				connections.clear();
			}
		} catch (Exception e) {
			if (loggingEnabled) {
				Log.d(LOG_TAG, "Could not stop." + e.getMessage());
			}
			e.printStackTrace();
		}

		if (thread != null) { // wait for the current thread to terminate.
			// Waits with no upper bound, polling every 100 ms until run() clears running;
			// interrupts are logged and the wait goes on.
			while (running) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					if (loggingEnabled) {
						Log.d(LOG_TAG, "FwdProxyControl.stop: " + e);
					}
				}
			}
			// The client port map is cleared only when a listen thread existed.
			thread = null;
			
			// remove client port address map
			clientAddresses.clear();
		}
	}


	/**
	 *  Return the current username
	 */
	@Override
	public String getUsername() {
		lock.lock();
		String uname = username;
		lock.unlock();
		return uname;
	
	}
	
	/**
	 * Return the current password
	 */
	@Override
	public String getPassword() {
		lock.lock();
		String pword = password;
		lock.unlock();
		return pword;
	
	}

	
	@Override
	public ProxyStatus getState() {
		lock.lock();
		ProxyStatus st = state;
		lock.unlock();
		return st;
	}
	

	/**
	 * Get the listen host name
	 */
	public String getListenHost() {
		// serverSocket stays null until run() has opened a port, so this throws before then.
		return serverSocket.getInetAddress().getHostAddress();
	}

	/**
	 * Get the listen port
	 */
	public int getListenPort() {
		return serverSocket.getLocalPort();
	}
	
	/**
	 * Indicate if the socket thread is running
	 */
	public boolean isRunning() {
		return this.running;
	}

	/**
	 * Wait up to one second for the listen thread to start.
	 */
	public void waitUntilReady() {
		// Returns after about one second even if the thread never started; callers must check
		// isRunning() afterwards.
		Date d = new Date();
		long t1 = d.getTime();
		long timeout = 1000;
		
		while (running == false) {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
			}
			d = new Date();
			long duration = d.getTime() - t1;
			if (duration > timeout) {
				// Quickly abort.
				if (loggingEnabled) {
					Log.d(LOG_TAG, "BridgeApplet.start(): timeout waiting for thread to start");
				}
				return;
			}
		}
		
		long duration = new Date().getTime() - t1;
		if (duration > 0 && loggingEnabled) {
			Log.d(LOG_TAG, "WaitTilReady duration=" + duration);
		}
			
	}

	/**
	 * Forward proxy listener
	 */
	@Override
	public void run() {

		// Set before any port is opened, so waitUntilReady() can return while serverSocket is
		// still null.
		running = true;
		int ix = 0;
		int max = 20;
		
		try {
			boolean created = false;
			// Tries up to 20 consecutive ports; with basePort 8080 that is 8080 through 8099, and
			// the first that binds is used. getListenPort() reports which one.
			while (ix < max && !created) {
				try {
					// Only this device's own sockets are relayed, so only loopback is listened on.
					serverSocket = new ServerSocket(basePort + ix, 50, InetAddress.getLoopbackAddress());
					created = true;
				} catch (IOException e) {
					ix++;
				}
			}
			// When all 20 ports fail, the thread ends here with running cleared and no sessions to
			// stop.
			if (!created) {
				if (loggingEnabled) {
					Log.d(LOG_TAG, "FwdProxyControl.run() error. Failed to open listen port. starting port=" + basePort);
				}
				running = false;
				return;
			}
			if (loggingEnabled) {
				Log.d(LOG_TAG, "FwdProxyControl.run(). Listen on "
						+ serverSocket.getInetAddress().getHostAddress()
						+ ":" + serverSocket.getLocalPort()
						+ " rxBufferSize=" + serverSocket.getReceiveBufferSize());
			}
			String msg;

			
			// Extract credentials from the current applet value
			storedCookie = settings.getParameter("appletCookie");
			// Expected form is user:password. The split is at the first colon, so the password may
			// contain colons; cx > 0 requires a non-empty username, and a value without a colon is
			// ignored.
			if (storedCookie != null) {
				int cx = storedCookie.indexOf(":");
				if (cx > 0) {
					this.username = storedCookie.substring(0, cx);
					this.password = storedCookie.substring(cx + 1);
					if (loggingEnabled) {
						msg = "FwdProxyControl using stored proxy credential";
						Log.d(LOG_TAG, msg);
					}
				} else {
					if (loggingEnabled) {
						msg = "FwdProxyControl INVALD stored proxy credential=" + storedCookie;
						Log.d(LOG_TAG, msg);
					}
				}
			}

			
			
			// accept() wakes every 2 minutes; the timeout is swallowed below and stopped is
			// checked again.
			serverSocket.setSoTimeout(120000);
			serverSocket.setReuseAddress(true);

			int sessionId = 0;
			while (stopped.get() == false) {
				try {
					Socket socket = serverSocket.accept();
					ProxyRelay session;

					Log.d(LOG_TAG, "FwdProxyControl.spawning new FwdProxy thread. id="
							+ sessionId + "  #threads active=" + connections.size());
					// Session ids are the decimal string of a counter starting at 0; the same
					// string keys connections and comes back in onConnectionError.
					session = new ProxyRelay(this,Integer.valueOf(sessionId).toString(), socket, remoteHost, remotePort, upstreamProxy);
					// Added before it starts, so a session that fails at once is still removed.
					connections.put(Integer.valueOf(sessionId).toString(), session);
					session.start();
					sessionId++;
				} catch (SocketTimeoutException se) {
				}
			}

		} catch (Exception e) {
			if (loggingEnabled) {
				Log.d(LOG_TAG, "FwdProxyControl.run caught: " + e);
			}
		}

		// stopping
		try {
			// Runs on every exit from the loop, including one caused by an exception, so sessions
			// are stopped even when stop() was never called.
			if (serverSocket != null) {
				serverSocket.close();
			}
			for (ProxyRelay sess : connections.values()) {
				sess.stop();
			}

			connections.clear();
		} catch (Exception e) {
			;
		}
		
		// Cleared last; stop() spins until it sees this.
		running = false;
	}

}
