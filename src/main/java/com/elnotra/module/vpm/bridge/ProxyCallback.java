package com.elnotra.module.vpm.bridge;

import java.net.InetSocketAddress;

/**
 * Implemented by ProxyControl; the controller passes itself to each ProxyRelay, which uses it for
 * shared credentials, shared state and error reports by session id.
 */
public interface ProxyCallback {

	/**
     *  Set the proxy credentials; save requests that they be stored.
     */
	public void setProxyCredentials(String username, String password, boolean save);

	/**
     * Return the proxy username
     */
	public  String getUsername();
	
	/**
     * Return the proxy password
     */
	public  String getPassword();
	
	
	/**
     *  Set state UNAUTH, INPROGESS, COMPLETED
     */
	public void setState(ProxyStatus state);

	/**
     *  Get state UNAUTH, INPROGESS, COMPLETED
     */
	public ProxyStatus getState();
	
	
	/**
     * Error callback
     */
	public void onConnectionError(String err, String connectionId);
	
	/**
     * Get the destination for inbound client port
     */
	public InetSocketAddress getClientAddress(int inputPort);
	

	/**
	 * Shared by all relay sessions through getState() and setState().
	 */
	public enum ProxyStatus {
		UNAUTH, INPROGESS, COMPLETED
	};
	
}
