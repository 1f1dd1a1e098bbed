/*
 * Parses the fixed fields of a packet header from a raw byte array and renders them as text. The
 * constructor reads bytes 0 to 3 as version, type, sequence number and flags. It copies bytes 4 to
 * 7 into the session id and takes the length from offset 8, and toString formats these stored
 * fields.
 */
package com.calvilin.tacacs;

import com.calvilin.tacacs.util.ByteIterator;

final class PacketHeader {
	public int version;
	public int type;
	public int sequenceNumber;
	public int flags;
	public byte[] sessionId = new byte[4];
	public int length;
	public byte[] headerBytes;

	protected PacketHeader(byte[] headerBytes) {
		this.headerBytes = headerBytes;
		// Masking with 0xff turns the signed byte into 0 to 255, so a byte of -1 yields 255.
		this.version = headerBytes[0]
				& 0xff;
		this.type = headerBytes[1] & 0xff;
		this.sequenceNumber = headerBytes[2]
				& 0xff;
		this.flags = headerBytes[3] & 0xff;
		// headerBytes needs at least eight bytes for this copy, plus whatever ByteIterator.toInt
		// reads from offset 8.
		System.arraycopy(this.headerBytes, 4, this.sessionId, 0, 4);
		this.length = ByteIterator.toInt(this.headerBytes, 8);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		// The version byte prints as high nibble, a dot, then low nibble, so 0xC1 gives 12.1.
		sb.append(TAC.toString("")).append(version >>> 4)
				.append('.').append(version & 0x0f).append(
				TAC.toString(""));
		sb.append(TAC.toString("")).append(type).append("");
		switch (type) {
			case TAC.TAC_PLUS_AUTHEN :
				sb.append(
						TAC.toString(""));
				break;
			case TAC.TAC_PLUS_AUTHOR :
				sb.append(
						TAC.toString(""));
				break;
			case TAC.TAC_PLUS_ACCT :
				sb.append(
						TAC.toString(""));
				break;
			default :
				sb.append(
						TAC.toString(""));
				break;
		}
		sb.append(TAC.toString(""));
		sb.append(TAC.toString("")).append(sequenceNumber)
				.append(TAC.toString(""));
		sb.append(TAC.toString("")).append(flags)
				.append(TAC.toString(""));
		// Flag bits 0 and 2 are tested separately; the block below runs only when at least one
		// resulting string is non-empty, with a space between them when both are.
		String unecrypted = (flags & 1) == 0 ? ""
				: TAC.toString("");
		String singleConn =(flags & 4) == 4
				? TAC.toString(""): TAC.toString("");
		if (unecrypted.length() > 0 || singleConn.length() > 0) {
			sb.append("");
			if (unecrypted.length() > 0) {
				sb.append(unecrypted);
			}
			if (unecrypted.length() > 0 && singleConn.length() > 0)
				sb.append(" ");
			if (singleConn.length() > 0) {
				sb.append(singleConn);
			}
			sb.append("");
		}
		sb.append(TAC.toString("")).append(length);
		return sb.toString();
	}
}
