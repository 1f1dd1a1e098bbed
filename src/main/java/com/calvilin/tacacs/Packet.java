package com.calvilin.tacacs;

import com.calvilin.tacacs.util.ByteIterator;
import com.calvilin.tacacs.util.MD5Digest;
import com.calvilin.tacacs.util.Util;

import java.net.Socket;
import java.security.MessageDigest;
import java.util.StringTokenizer;

/**
 * Base implementation of a TACACS+ packet. A TACACS+ packet consists of a
 * public (unencrypted) header, followed by a private (optionally encrypted)
 * body. Multi-byte numeric values are stored in network byte order.
 *
 * <p>Each packet contains a header of the following format:
 * <pre>
 *   1 2 3 4 5 6 7 8 1 2 3 4 5 6 7 8 1 2 3 4 5 6 7 8 1 2 3 4 5 6 7 8
 *   +----------------+----------------+----------------+---------+
 *   | major_version  | minor_version  |      type      |   seq_no|
 *   +----------------+----------------+----------------+---------+
 *   |                            session_id                       |
 *   +----------------+----------------+----------------+---------+
 *   |                             length                          |
 *   +----------------+----------------+----------------+---------+
 * </pre>
 *
 * <ul>
 *
 *  <li><b>major_version</b> / <b>minor_version</b>: The version byte; the
 *  major version is held in the high bits.</li>
 *
 *  <li><b>type</b>: The type of the packet body. Byte containing one of
 *  the values: TAC.TAC_PLUS_AUTHEN, TAC.TAC_PLUS_AUTHOR, or TAC.TAC_PLUS_ACCT,
 *  indicating the type of service.</li>
 *
 *  <li><b>seq_no</b>: The sequence number of the current packet in the current
 *  session.</li>
 *
 *  <li><b>session_id</b>: A 4 byte session identifier for this TACACS+ session.</li>
 *
 *  <li><b>length</b>: The total length of the packet body. The
 *  header is excluded from the length count.</li>
 *
 * </ul>
 *
 * <P>If the TACACS+ packet is encrypted, the body is XORed with an MD5-based
 * pseudo-random pad.
 */
public class Packet {

  protected byte[] rawData;
  protected byte[] versionByte = new byte[1];
  protected byte[] header;
  protected byte[] replyData;
  protected boolean complete = false;
  protected int mode;
  private byte[] sendBuffer;

  protected TACACSSession session;
  private int flags;
  private byte[] plainBody;
  private byte[] cipherBody;

  /**
   * No instantiation.
   */
  protected Packet() {
  }

  /**
   * Constructor for packets.
   *
   * @param session The client side Session object.
   * @param rawData The Raw packet.
   */
  protected Packet(TACACSSession session, byte[] rawData) {
    this.session = session;
    this.rawData = rawData;
    this.flags = session.getFlags();
  }


  /**
   * Build TACACS+ header with designated packet type.
   *
   * @param type TAC packet type.
   * @param bodylen TAC packet body length.
   *
   * @return byte[] of TACACS header.
   */
  protected byte[] buildHeader(int type, int bodylen) {
    byte[] b = new byte[12];
    int i = 0;
    b[i++] = versionByte[0];
    b[i++] = (byte) type;
    b[i++] = (byte) session.getSequence();
    b[i++] = (byte) (flags | session.getFlags());
    byte[] sessionBytes = session.getSessionId();
    b[i++] = sessionBytes[0];
    b[i++] = sessionBytes[1];
    b[i++] = sessionBytes[2];
    b[i++] = sessionBytes[3];
    b[i++] = (byte) (bodylen >>> 24);
    b[i++] = (byte) (bodylen >>> 16);
    b[i++] = (byte) (bodylen >>> 8);
    b[i++] = (byte) bodylen;
    return b;
  }


  /**
   * Set the version byte in the header.
   * @param version Intended TACACS+ version.
   */
  protected void setVersion(int version) {
    this.versionByte[0] = (byte) (version | 0xc0);
  }

  /*
   * Return the packet mode.
   */
  protected int getMode() {
    return this.mode;
  }

  /**
   * Set the packet mode.
   *
   * @param mode The packet mode.
   */
  protected void setMode(int mode) {
    this.mode = mode;
  }


  /**
   * Encrypt packet body contents.
   *
   * @param body Body data to be encrypted.
   * @param id Session ID.
   * @param key TACACS+ key value.
   * @param seq Packet sequence number.
   * @param version TACACS+ version.
   *
   * @return Encrypted packet body.
   */
  protected byte[] encryptBody(byte[] body, byte[] id,
      byte[] key, int seq, byte[] version) {
    plainBody = new byte[body.length];
    System.arraycopy(body, 0, plainBody, 0, body.length);
    int j = body.length;
    byte[] pad = generatePad(id, key, seq, version, j);
    byte[] d = new byte[paddedLength(j)];
    if ((session.getFlags() & 1) == 0) {
      for (int k = 0; k < j; k++) {
        d[k] = (byte) (body[k] ^ pad[k]);
      }
    } else {
      System.arraycopy(body, 0, d, 0, j);
    }
    byte[] upad = new byte[j];
    System.arraycopy(d, 0, upad, 0, j);
    cipherBody = new byte[upad.length];
    System.arraycopy(upad, 0, cipherBody, 0, upad.length);
    return upad;
  }

  /**
   * @return true if packet is complete.
   */
  protected boolean isComplete() {
    return this.complete;
  }

  /**
   * Pad length: the body length rounded up to a multiple of 16 (the MD5
   * digest size), at least 16.
   */
  private final int paddedLength(int inlen) {
    int outlen = ((inlen + 16 - 1) / 16) << 4;
    if (outlen == 0) {
      outlen = 16;
    }
    return outlen;
  }

  /**
   * Generates the MD5-based pseudo-random pad from the session ID, the shared
   * secret key, the version and the sequence number.
   *
   * @param id TACACS+ session ID.
   * @param key TACACS+ key.
   * @param seq TACACS+ sequence number of packet.
   * @param version TACACS+ version.
   * @param inlen TACACS+ packet body length.
   *
   * @return The pad bytes.
   */
  private final byte[] generatePad(byte[] id, byte[] key, int seq, byte[] version, int inlen) {
    int outlen = paddedLength(inlen);
    byte[] pad = new byte[outlen];
    byte[] digest = null;
    MessageDigest d = MD5Digest.get();
    d.update(id);
    d.update(key);
    d.update(version);
    byte[] tmp = new byte[1];
    tmp[0] = (byte) seq;
    d.update(tmp);
    digest = d.digest();
    System.arraycopy(digest, 0, pad, 0, MD5Digest.DIGEST_LENGTH);
    int cursor = MD5Digest.DIGEST_LENGTH;
    while (cursor < outlen) {
      d.reset();
      d.update(id);
      d.update(key);
      d.update(version);
      d.update(tmp);
      d.update(digest);
      digest = d.digest();
      System.arraycopy(digest, 0, pad, cursor, MD5Digest.DIGEST_LENGTH);
      cursor += MD5Digest.DIGEST_LENGTH;
    }
    return pad;
  }


  /**
   * Set Packet send byte buffer.
   *
   * @param buf byte[] sendBuffer
   */
  protected void setSendBuffer(byte[] buf) {
    sendBuffer = buf;
  }


  /**
   * Set packet headers.
   *
   * @param buf TACACS+ header.
   * @param b Body of the packet.
   */
  protected void setHeaders(byte[] buf, byte[] b) {
    header = buf;
    replyData = b;
  }


  /**
   * @return TACACS+ packet send buffer.
   */
  protected byte[] getSendBuffer() {
    return sendBuffer;
  }

  /**
   * Return the packet header.
   * @return packet header.
   */
  protected byte[] getHeader() {
    return this.header;
  }


  /**
   * The readable form of the TACACS+ request.
   *
   * @param s Destination socket.
   * @param dir Direction of the conversation -- from client = 1
   * to client = 2.
   *
   * @return The readable form of the TACACS+ packet.
   */
  protected String describe(Socket s, int dir) {
    String key;
    StringBuffer b = new StringBuffer();
    String bodyDescription = null;
    if ((this.header == null) || (this.replyData == null)) {
      return TAC.toString("");
    }
    PacketHeader packetHeader = new PacketHeader(this.header);
    int type = packetHeader.type;
    key = new StringBuffer().append("").append(
        Util.toHexString(packetHeader.sessionId)).append(TAC.toString("")).toString();
    switch (type) {
    case TAC.TAC_PLUS_AUTHEN:
      if (this instanceof AuthenticationPacket) {
        bodyDescription = ((AuthenticationPacket) this).describeBody();
      }
      break;
    case TAC.TAC_PLUS_AUTHOR:
      if (this instanceof AuthorizationPacket) {
        bodyDescription = ((AuthorizationPacket) this).describeBody();
      }
      break;
    case TAC.TAC_PLUS_ACCT:
      if (this instanceof AccountingPacket) {
        bodyDescription = ((AccountingPacket) this).describe();
      }
      break;
    default:
      bodyDescription = new StringBuffer().append(TAC.toString("")).append(type).append(
          TAC.toString("")).toString();
      break;
    }
    b.append('\n').append(key).append(
        TAC.toString("")).append(
        this.describeType(type, this.mode)).append(
        TAC.toString(""));
    b.append(TAC.toString("")).append(s.getInetAddress().getHostAddress());
    b.append("").append(s.getPort()).append('\n');
    b.append(TAC.toString(""));
    if (dir == 1) {
      b.append(TAC.toString(""));
    } else {
      b.append(TAC.toString(""));
    }
    byte[] raw = new byte[12 + this.plainBody.length];
    System.arraycopy(header, 0, raw, 0, 12);
    System.arraycopy(this.plainBody, 0, raw, 12, this.plainBody.length);
    ByteIterator bi = new ByteIterator(raw, false);
    b.append(bi.dump(0, raw.length)).append("\n");

    // encrypted packet
    if (dir == 1) {
      b.append(TAC.toString(""));
    } else {
      b.append(TAC.toString(""));
    }

    if (this.cipherBody != null) {
      raw = new byte[12 + this.cipherBody.length];
    }
    System.arraycopy(header, 0, raw, 0, 12);
    System.arraycopy(cipherBody, 0, raw, 12, this.cipherBody.length);
    ByteIterator ei = new ByteIterator(raw, false);
    b.append(ei.dump(0, raw.length)).append("\n");


    b.append(packetHeader);
    b.append(TAC.toString(""));
    b.append(bodyDescription);
    b.append(key).append(TAC.toString(""));
    return b.toString();
  }

  /**
   * Prints the TACACS+ packet type and operation type.
   *
   * @param pType The TACACS+ packet type.
   * @param opType The TACACS+ request type.
   *
   * @return Printable form of TACACS+ packet and operation type.
   */
  protected String describeType(int pType, int opType) {
    String ret;

    String pTypeDesc;
    switch (pType) {
    case TAC.TAC_PLUS_AUTHEN:
      pTypeDesc = TAC.toString("");
      if (opType == TAC.TAC_PLUS_AUTHEN_LOGIN) {
        ret = new StringBuffer().append(pTypeDesc).append(TAC.toString("")).toString();
      } else if (opType == TAC.TAC_PLUS_AUTHEN_SENDPASS) {
        ret = new StringBuffer().append(pTypeDesc).append(TAC.toString("")).toString();
      } else {
        ret = new StringBuffer().append(pTypeDesc).append(TAC.toString("")).toString();
      }
      break;
    case TAC.TAC_PLUS_AUTHOR:
      pTypeDesc = TAC.toString("");
      ret = new StringBuffer().append(pTypeDesc).append(
          (opType == TAC.TAC_PLUS_AUTHEN_LOGIN) ? TAC.toString("") : TAC.toString("")).toString();
      break;
    case TAC.TAC_PLUS_ACCT:
      pTypeDesc = TAC.toString("");
      ret = new StringBuffer().append(pTypeDesc).append(
          (opType == TAC.TAC_PLUS_AUTHEN_LOGIN) ? TAC.toString("") : TAC.toString("")).toString();
      break;
    default:
      ret = new StringBuffer().append(TAC.toString("")).append(pType).append("").toString();
    }
    return ret;
  }

  /**
   * Formats the contents of an <tt>AttributeList</tt>, one indented line per attribute.
   *
   * @param av Attribute Value Pairs.
   * @param indent Indent control.
   *
   * @return Printable form of the Attributes.
   */
  protected String formatAttributes(AttributeList av, String indent) {
    String s = av.toString();
    StringBuffer b = new StringBuffer();
    StringTokenizer st = new StringTokenizer(s, "\n");
    if (st.countTokens() == 0) {
      return TAC.toString("");
    }
    while (st.hasMoreTokens()) {
      b.append(indent).append(st.nextToken()).append("\n");
    }
    return b.toString();
  }
}
