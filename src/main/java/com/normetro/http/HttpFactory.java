/*
 * Gives one lazily created shared instance; each create call returns a fresh factory.
 */
package com.normetro.http;

import com.normetro.http.header.HeaderFactory;
import com.normetro.http.message.MessageFactory;

/**
 * Gives the HTTP header and message factories.
 */
public class HttpFactory {

	private static HttpFactory myFactory;

	/**
	 * Synchronized so that two first calls never build two instances.
	 */
	public synchronized static HttpFactory getInstance() {
		if (myFactory == null)
			myFactory = new HttpFactory();
		return myFactory;
	}

	public HeaderFactory createHeaderFactory() {
		return new HeaderFactory();
	}

	public MessageFactory createMessageFactory() {
		return new MessageFactory();
	}
}
