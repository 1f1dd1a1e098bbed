/*
 * Checked exception for library failures; it carries only a message, and both client send and
 * receive exceptions extend it.
 */
package com.calvilin.tacacs;

public class TACACSException extends Exception {
	public TACACSException(String message) {
		super(message);
	}
}
