package com.normetro.rtsp;

import android.util.Log;

import com.normetro.rtsp.header.HeaderFactory;
import com.normetro.rtsp.message.MessageFactory;

/**
 * Factory that creates any of the RTSP classes by class name relative to
 * the configured path name
 */
public class RtspFactory {
	
	private static final String LOG_TAG = "RtspFactory";
	
	/**
	 * The instance is created lazily. Only getInstance is synchronized.
	 */
	private static RtspFactory myFactory;
	private String    pathName = "com.normetro";
	
	
	private MessageFactory messageFactory;
	private HeaderFactory headerFactory;
	
	private RtspFactory() {
		messageFactory	= null;
		headerFactory	= null;
	}
	
	/**
	 * Create a new RTSP Factory
	 * @param className Classname of the factory relative to the path name
	 * @return the new factory
	 */
	private Object createRtspFactory(String className) {
		if (className == null)
			throw new NullPointerException();
		
		try {
			// The full name is pathName + "." + className, for example
			// "com.normetro.rtsp.message.MessageFactory". The class needs an accessible
			// no-argument constructor.
			Class<?> theClass = Class.forName(getPathName() + "." + className);
			return theClass.newInstance();
		} catch (Exception e) {
			Log.d(LOG_TAG,"The RTSP Factory: " + getPathName() + "." + className + " could not be instantiated. Ensure the Path Name has been set.");

			// Every failure is logged and turned into null, so callers must check for null.
			return null;
		}
	}

	public synchronized static RtspFactory getInstance() {
		if (myFactory == null)
			myFactory = new RtspFactory();
		
		return myFactory;
	}
	
	/**
	 * Creates the header factory for RTSP Headers
	 * Use pathName for finding the default factories
	 * 
	 * @return HeaderFactory object or null if it was not found
	 */
	public HeaderFactory createHeaderFactory() {
		// Only a successful result is cached. A null is retried on the next call.
		if (headerFactory == null)
			headerFactory = (HeaderFactory)createRtspFactory("rtsp.header.impl.HeaderFactoryImpl");
		
		return headerFactory;		
	}

	/**
	 * Creates the message factory for RTSP Messages
	 * Use pathName for finding the default factories
	 * 
	 * @return MessageFactory object or null if it was not found
	 */
	public MessageFactory createMessageFactory() {
		if (messageFactory == null)
			messageFactory = (MessageFactory)createRtspFactory("rtsp.message.MessageFactory");
		
		return messageFactory;		
		
	}

	public String getPathName() {
		return pathName;
	}
	
	/**
	 * Call this after setPathName. Factories created earlier stay cached until then.
	 */
	public void resetFactory() {
		messageFactory = null;
		headerFactory = null;
	}

	/**
	 * Sets the path name of the package with concrete factory implementations.
	 *
	 * @param pathName A String comprising the package where factory implementations reside.
	 */
	public void setPathName(String pathName) {
		this.pathName = pathName;
	}
}
