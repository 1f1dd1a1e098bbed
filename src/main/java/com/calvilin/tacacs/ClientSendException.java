/*
 * A TACACSException subtype; ClientTest accepts it, or the receive one, when the server is gone.
 */
package com.calvilin.tacacs;

public class ClientSendException extends TACACSException {
	public ClientSendException(String message) {
		super(message);
	}
}
