/*
 * Holds the per-session state a client uses to build requests and read replies: a four-byte
 * session id, request fields stored as ASCII bytes, flags, a sequence counter and the last server
 * and user messages. processPacket stores a reply packet, parses it according to its type byte and
 * keeps its messages. notifyCallback then hands the same session and packet to the callback.
 * Equality and hashing use only the session id, which lets SessionRegistry find a session from a
 * bare id.
 */
package com.calvilin.tacacs;

import com.calvilin.tacacs.util.Rand;
import com.calvilin.tacacs.util.Util;

public final class TACACSSession {
	private int privLevel;
	private int authenType;
	private int authenticationMethod;
	private int service;
	private byte[] nameBytes;
	private byte[] portBytes;
	private byte[] remoteAddressBytes;
	private byte[] sessionId;

	private int flags;
	private int sequence = -1;
	private int state;
	private String serverMessage;
	private String userMessage;
	private AttributeList requestAttributes;

	private TACACSCallback callback;
	private SessionRegistry registry;
	private Packet packet;

	/**
	 * Builds an id-only session with no callback, as SessionRegistry.findSession does for lookups.
	 */
	protected TACACSSession(byte[] sessionId) {
		this.sessionId = sessionId;
	}

	protected TACACSSession(TACACSCallback callback) {
		this.callback = callback;
		this.sessionId = new byte[4];
		// Fills the id with four bytes from the static Rand.nextBytes; the new Rand() instance is
		// not kept.
		new Rand();
		Rand.nextBytes(this.sessionId);
	}

	public void setName(String name) {
		this.nameBytes = Util.toASCII(name);
	}

	public void setPort(String port) {
		this.portBytes = Util.toASCII(port);
	}

	public void setPrivLevel(int privLevel) {
		this.privLevel = privLevel;
	}

	public void setAuthenType(int authenType) {
		this.authenType = authenType;
	}

	public int getAuthenType() {
		return this.authenType;
	}

	public void setRemoteAddress(String remoteAddress) {
		this.remoteAddressBytes = Util.toASCII(remoteAddress);
	}

	/**
	 * Bit 0 of flags set means unencrypted, so disabling encryption sets it and enabling clears
	 * it, leaving the other bits as they are.
	 */
	public void enableEncryption(boolean enableEncryption) {
		if (!enableEncryption) {
			this.flags = this.flags
					| 1;
		} else {
			this.flags = this.flags
					& ~1;
		}
	}

	protected int getSequence() {
		return this.sequence;
	}

	// Advances by two; once past 255 the sequence drops to 0 and stays there.
	protected int nextSequence() {
		// Sequence -1 means nothing has been sent: the first call gives 1, later calls give 3, 5
		// and so on up to 255, and the step to 257 becomes 0.
		if (this.sequence == -1) {
			this.sequence = 1;
			return this.sequence;
		} else if (this.sequence == 0) {
			return this.sequence;
		} else {
			this.sequence = this.sequence + 2;
			if (this.sequence > 255) {
				this.sequence = 0;
			}
		}
		return this.sequence;
	}

	protected void resetSequence() {
		this.sequence = -1;
	}

	protected void setFlags(int f) {
		this.flags = f;
	}

	protected void setState(int state) {
		this.state = state;
	}

	protected int getState() {
		return this.state;
	}

	/**
	 * Shares the authenType field with setAuthenType, getAuthenType and getAuthenicationType, so
	 * all of them read and write one value.
	 */
	public void setAuthenticationType(int authenType) {
		this.authenType = authenType;
	}

	public int getAuthenticationType() {
		return this.authenType;
	}

	public void setService(int service) {
		this.service = service;
	}

	public int getService() {
		return this.service;
	}

	/**
	 * Replaces a null name with an empty array and stores it, so callers always get a non-null
	 * result; the port and address getters below do the same.
	 */
	public byte[] getName() {
		if (this.nameBytes == null)
			this.nameBytes = new byte[0];
		return this.nameBytes;
	}

	protected byte[] getPortBytes() {
		if (this.portBytes == null)
			this.portBytes = new byte[0];
		return this.portBytes;
	}

	protected byte[] getRemoteAddressBytes() {
		if (this.remoteAddressBytes == null)
			this.remoteAddressBytes = new byte[0];
		return this.remoteAddressBytes;
	}

	public int getPrivLevel() {
		return this.privLevel;
	}

	public void setRequestAttributes(AttributeList requestAttributes) {
		this.requestAttributes = requestAttributes;
	}

	protected AttributeList getRequestAttributes() {
		return this.requestAttributes;
	}

	public int getAuthenicationType() {
		return this.authenType;
	}

	public byte[] getSessionId() {
		return this.sessionId;
	}

	protected int getFlags() {
		return this.flags;
	}

	public String getServerMessage() {
		return this.serverMessage;
	}

	public String getUserMessage() {
		return this.userMessage;
	}

	public void setAuthenticationMethod(int authenticationMethod) {
		this.authenticationMethod = authenticationMethod;
	}

	public int getAuthenticationMethod() {
		return this.authenticationMethod;
	}

	protected void notifyCallback() throws TACACSException {
		if (callback != null) {
			callback.acceptTACACSReply(this, packet);
		}
	}

	protected void processPacket(Packet packet) throws TACACSException {
		this.packet = packet;
		// the second header byte holds the packet type
		int type = packet.getSendBuffer()[1] & 0xff;

		switch (type) {
			case TAC.TAC_PLUS_AUTHEN :
				AuthenticationPacket authPkt = (AuthenticationPacket) packet;
				// The user message is read before parseReply runs, and only when the packet's mode
				// is 3.
				if (authPkt.getMode() == 3)
					this.userMessage = authPkt.getUserMessage();
				authPkt.parseReply();
				this.serverMessage = authPkt.getServerMessage();
				break;
			case TAC.TAC_PLUS_AUTHOR :
				AuthorizationPacket authorPkt = (AuthorizationPacket) packet;
				authorPkt.parseResponse();
				this.serverMessage = authorPkt.getServerMessage();
				break;
			case TAC.TAC_PLUS_ACCT :
				AccountingPacket accPkt = (AccountingPacket) packet;
				accPkt.parseResponse();
				this.serverMessage = accPkt.getServerMessage();
				break;
			// Any type other than the three handled ones ends in a TACACSException and leaves the
			// stored messages unchanged, though the packet field has already been replaced.
			default :
				throw new TACACSException(TAC.toString("")
						+ type);
		}
	}

	protected void setRegistry(SessionRegistry registry) {
		this.registry = registry;
	}

	/**
	 * Needs setRegistry to have been called first; with no registry this throws
	 * NullPointerException.
	 */
	public void remove() {
		this.registry.unregister(this);
	}

	public boolean equals(Object obj) {
		if (!(obj instanceof TACACSSession))
			return false;
		TACACSSession otherSession = (TACACSSession) obj;
		return Util.cmp(this.sessionId, otherSession.getSessionId());
	}

	/**
	 * Hashes the id contents so that sessions equal by id land in the same HashSet bucket,
	 * matching equals.
	 */
	public int hashCode() {
		return java.util.Arrays.hashCode(this.sessionId);
	}

	public String toString() {
		return TAC.toString("")
				+ Util.toHexString(this.sessionId);
	}
}
