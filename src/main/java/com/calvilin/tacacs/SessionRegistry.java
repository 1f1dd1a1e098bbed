/*
 * Tracks sessions in a synchronized set; membership and lookup rely on TACACSSession equality,
 * which compares session id bytes.
 */
package com.calvilin.tacacs;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

final class SessionRegistry {
	private Set sessions;

	protected SessionRegistry() {
		this.sessions = Collections.synchronizedSet(new HashSet());
	}

	/**
	 * Returns false and leaves the set unchanged when an equal session is already present.
	 */
	protected boolean tryRegister(TACACSSession session) {
		if (this.sessions.contains(session)) {
			return false;
		} else {
			this.sessions.add(session);
		}
		return true;
	}

	protected void unregister(TACACSSession session) {
		this.sessions.remove(session);
	}

	/**
	 * Builds a probe session from the id and scans for an equal entry, returning the stored
	 * instance, or null when none matches; the set's lock is held while iterating, as a
	 * synchronized set requires.
	 */
	final TACACSSession findSession(byte[] sessionId) {
		TACACSSession session = new TACACSSession(sessionId);
		synchronized (this.sessions) {
			for (Iterator iter = this.sessions.iterator(); iter.hasNext();) {
				Object sess = iter.next();
				if (session.equals(sess)) {
					return (TACACSSession) sess;
				}
			}
		}
		return null;
	}
}
