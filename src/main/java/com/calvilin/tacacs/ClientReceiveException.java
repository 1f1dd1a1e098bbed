/*
 * A TACACSException subtype that ClientTest expects when a reply is cut short or unclaimed.
 */
package com.calvilin.tacacs;

public class ClientReceiveException extends TACACSException {
	public ClientReceiveException(String message) {
		super(message);
	}
}
