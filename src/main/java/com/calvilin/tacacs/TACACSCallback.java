/*
 * Receives each reply together with the session it answers; the client calls the callback
 * registered on that session.
 */
package com.calvilin.tacacs;

public interface TACACSCallback {
	void acceptTACACSReply(TACACSSession session, Packet packet);
}
