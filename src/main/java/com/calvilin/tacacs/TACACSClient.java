package com.calvilin.tacacs;

import com.calvilin.tacacs.util.ByteIterator;
import com.calvilin.tacacs.util.Rand;
import com.calvilin.tacacs.util.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * Core implementation to allow a client to connect to a TACACS+ server to
 * exchange TACACS+ packets.
 */
public final class TACACSClient {

  public final static String Version = "";
  public final static int DEFAULT_PORT = 49;
  public final static int SOCKET_TIMEOUT = 10 * 1000;
  private InetAddress address;
  private int port;
  private byte[] secret;
  private int timeout;
  private byte[] headerBuffer = new byte[12];
  private Socket socket;

  // Set this to desired default socket and IO flags
  private int sessionFlags = 0;
  private BufferedOutputStream output;
  private BufferedInputStream input;

  /**
   * Logging variables.
   */
  private boolean debug = false;
  private BufferedWriter debugWriter;
  private boolean debugToFile = false;

  /**
   * Create a new client with the default TCP socket timeout.
   *
   * @param addr server address.
   * @param port port
   * @param key secret.
   * @throws SocketException SocketException
   * @throws IOException IOException
   */
  public TACACSClient(InetAddress addr, int port, String key) throws SocketException,
      IOException  {
    init( addr, port, key, SOCKET_TIMEOUT );
  }

  /**
   * Create a new client with the provided TCP socket timeout.
   *
   * @param addr server address.
   * @param port port
   * @param key secret
   * @param timeout connect timeout
   * @throws SocketException SocketException
   * @throws UnknownHostException UnknownHostException
   * @throws IOException IOException
   */
  public TACACSClient(InetAddress addr, int port, String key, int timeout)
      throws SocketException, UnknownHostException, IOException  {
    init( addr, port, key, timeout );
  }

  private final void init( InetAddress addr, int port, String key, int timeout )
      throws SocketException, IOException {

    new Rand();

    this.address = addr;
    this.port = (port == 0) ? DEFAULT_PORT : port;
    this.secret = Util.toASCII(key);
    this.timeout = timeout;
    this.sessions = new SessionRegistry();
    enableEncryption(true);

    reset();
  }

  /**
   * Reset socket connection to server. Called by constructor.
   * @throws SocketException SocketException
   * @throws IOException IOException
   */
  public void reset() throws SocketException, IOException {

    try {
      if (socket != null) {
        socket.close();
        socket = null;
      }
    }
    catch (IOException ioe) {
      // ignore
    }
    InetSocketAddress ds = new InetSocketAddress(address, port);
    socket = new Socket();
    socket.connect(ds, timeout);
    socket.setSoTimeout(timeout);

    output = new BufferedOutputStream(socket.getOutputStream());
    input = new BufferedInputStream(socket.getInputStream());
  }

  /**
   * Set debug description. Turns on / clears out log.
   * @param onOff boolean debug on
   * @param fileName output filename or null for console.
   * @throws IOException IOException
   */
  public void setDebug(boolean onOff, String fileName) throws IOException {
    debug = onOff;
    if (debugToFile) {
      debugWriter.close();
    }
    debugToFile = (fileName != null);
    if (fileName == null) {
      debugWriter = new BufferedWriter(new OutputStreamWriter(System.out, TAC.toString("++F,:~")));
    }
    else {
      debugWriter = new BufferedWriter(new FileWriter( fileName ));
    }
  }

  /**
   * Set debug description to console.
   * @param onOff boolean debug on
   * @return <tt>true</tt> on success, <tt>false</tt> if the writer could not be created.
   */
  public boolean setDebug( boolean onOff ) {
    try {
      setDebug(onOff, null);
      return true;
    } catch( IOException ioe ) {
      System.err.println(TAC.toString(""));
    }
    return false;
  }

  /**
   * Logs message to debug output.
   *
   * @param msg to log
   */
  public synchronized void logToDebug(String msg) {
    if (debugWriter != null) {
      try {
        debugWriter.write(msg, 0, msg.length());
        debugWriter.newLine();
        debugWriter.flush();
      } catch (IOException ex) {
        System.out.println(msg);
      }
    } else {
      System.out.println(msg);
    }
  }

  /**
   * Turns encryption on/off for entire session.
   *
   * @param onoff enables encryption.
   */
  public void enableEncryption(boolean onoff) {
    if (onoff) {
      sessionFlags  &=  ~ 1;
    }
    else {
      sessionFlags |= 1;
    }
  }

  /**
   * Enable/disable multiple sessions per socket connection.
   * @param onoff enable multisessions.
   */
  public void enableMultipleSessions(boolean onoff) {
    if (onoff) {
      sessionFlags |= 4;
    }
    else {
      sessionFlags  &=  ~ 4;
    }
  }

  private SessionRegistry sessions;

  /**
   * Create TACACS+ session with optional callback.
   * @param callback TACACS Callback.
   * @return A Session object.
   */
  public TACACSSession createSession(TACACSCallback callback) {
    TACACSSession s = new TACACSSession(callback);
    s.setFlags(sessionFlags);
    sessions.tryRegister(s);
    s.setRegistry(sessions);
    return s;
  }

  public void removeSession(TACACSSession session) {
    sessions.unregister(session);
  }
  /*
   * Raw packet routines ....
   */

  /**
   * Perform an accounting operation.
   *
   * @param type The operation type ie. TAC.TAC_PLUS_ACCT_FLAG_STOP, etc.
   * @param session A TACACSSession object.
   * @return A Packet object.
   * @throws ClientSendException ClientSendException
   * @throws ClientReceiveException ClientReceiveException
   * @throws TACACSException TACACSException
   */
  public Packet accounting(int type,TACACSSession session)
      throws ClientSendException, ClientReceiveException,
      TACACSException {

    session.resetSequence();
    session.setState(type);
    Packet p = new AccountingPacket(session, secret);
    return exchange(p);
  }

  /**
   * Perform an authorization operation.
   *
   * @param type The operation type.
   * @param session A TACACSSession object.
   * @return A Packet object.
   * @throws ClientSendException ClientSendException
   * @throws ClientReceiveException ClientReceiveException
   * @throws TACACSException TACACSException
   */
  public Packet authorization(int type,TACACSSession session)
      throws ClientSendException,  ClientReceiveException,
      TACACSException {

    session.setState(type);
    session.resetSequence();

    Packet p = new AuthorizationPacket(session, secret);
    return exchange(p);
  }

  /**
   * Perform an authentication operation.
   *
   * @param opType The operation type ie. TAC.TAC_PLUS_AUTHEN_LOGIN, etc.
   * @param session A TACACSSession object.
   * @param authenData Authentication data.
   * @return A Packet object.
   * @throws ClientSendException ClientSendException
   * @throws ClientReceiveException ClientReceiveException
   * @throws TACACSException TACACSException
   */
  public Packet authentication(int opType, TACACSSession session, byte[] authenData)
      throws ClientSendException, ClientReceiveException, TACACSException {
    session.setState(opType);
    session.resetSequence();
    AuthenticationPacket p = new AuthenticationPacket(session, secret);
    p.setData(authenData);
    p.encodeBody(false);
    return exchange(p);
  }

  /**
   * Perform subsequent authentications after an initial exchange.
   *
   * @param opType The operation type ie. TAC.TAC_PLUS_AUTHEN_LOGIN, etc.
   * @param session A TACACSSession object.
   * @param abort Abort flags.
   * @param userMessage User message.
   * @param authenData Authentication data.
   * @return A Packet object.
   * @throws ClientSendException ClientSendException
   * @throws ClientReceiveException ClientReceiveException
   * @throws TACACSException TACACSException
   */
  public Packet authenticationContinue(int opType,
      TACACSSession session,
      int abort,
      byte[] userMessage,
      byte[] authenData)
      throws ClientSendException,
      ClientReceiveException,
      TACACSException {

    session.setState(abort);
    AuthenticationPacket p = new AuthenticationPacket(session,secret);
    p.setData(authenData);
    p.setUserMessage(userMessage);
    p.encodeBody(true);
    exchange(p);
    return p;
  }

  /**
   * Close the current client connection.
   */
  public void close() {
    try {
      if (socket != null) {
        socket.close();
        socket = null;
      }
    }
    catch (IOException ioe) {
    }
  }

  /**
   * @return String description.
   */
  @Override
  public String toString() {
    return new StringBuffer().append(TAC.toString("")).append(address).toString();
  }

  /**
   * @return Secret as byte array.
   */
  public byte[] getSecret() {
    return secret;
  }

  /**
   * Routine to exchange packets between TACACS+ client and server: sends the
   * packet, reads the response header and body, decrypts the body and passes
   * the packet to its session.
   *
   * @param p Packet to be transmitted.
   *
   * @return The transmitted packet, updated with the response.
   */
  private final Packet exchange(Packet p)
      throws ClientSendException, ClientReceiveException,
      TACACSException {

    if (debug) {
      logToDebug(p.describe(socket, 1));
    }

    try {
      output.write(p.getSendBuffer());
      output.flush();
    }
    catch (IOException ioe) {
      throw new ClientSendException(ioe.getMessage());
    }

    int rcount;
    byte[] data = null;
    try {
      rcount = input.read(headerBuffer, 0, 12);
      // the header may arrive in several segments
      while (rcount > 0 && rcount < 12) {
        int n = input.read(headerBuffer, rcount, 12 - rcount);
        if (n == -1) {
          break;
        }
        rcount += n;
      }
      if ( rcount != 12 || rcount == -1) {
        throw new ClientReceiveException(
            new StringBuffer().append(TAC.toString("")).append(
            rcount).append(TAC.toString("")).append(12).toString());
      }
      byte[] idBytes = new byte[4];
      System.arraycopy(headerBuffer, 4, idBytes, 0, idBytes.length);

      // Check header against local header
      checkHeader(p.getHeader(), headerBuffer);

      // Read body using body count parameter from header read
      int bodyCount = ByteIterator.toInt(headerBuffer, 8);
      if (bodyCount < 0) {
        throw new ClientReceiveException(
            new StringBuffer().append(TAC.toString("")).append(bodyCount).toString());
      }
      // Grow the body buffer as data arrives rather than trusting the header length
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      byte[] chunk = new byte[Math.min(bodyCount, 8192)];
      rcount = 0;
      while (rcount < bodyCount) {
        int n = input.read(chunk, 0, Math.min(chunk.length, bodyCount - rcount));
        if (n == -1) {
          break;
        }
        body.write(chunk, 0, n);
        rcount += n;
      }
      data = body.toByteArray();
      if (rcount != bodyCount || rcount == -1) {
        throw new ClientReceiveException(
            new StringBuffer().append(TAC.toString("")).append(rcount).append(
            TAC.toString("")).append(bodyCount).toString());
      }
      Rand.add( data );

      // Find the session object for this response packet
      TACACSSession session = sessions.findSession(idBytes);
      if (session == null) {
        throw new ClientReceiveException(
            new StringBuffer().append(TAC.toString("")).append(
            Util.toHexString(idBytes)).toString());
      }

      byte[] vers = new byte[1];
      vers[0] = headerBuffer[0];
      int seq = (headerBuffer[2] & 0xff);

      // Decrypt the body using the correct version
      byte[] decrypt = p.encryptBody(data, session.getSessionId(), secret, seq, vers);
      p.setHeaders(headerBuffer, decrypt);
      session.processPacket(p);
      if( debug ) {
        logToDebug(p.describe(socket, 2));
      }
      session.notifyCallback();
    }
    catch (IOException ioe) {
      throw new ClientReceiveException(ioe.getMessage());
    }
    return p;
  }

  /**
   * Checks response headers against valid data.
   *
   * @param h Header of sent packet.
   * @param r Header of received packet.
   *
   * @exception ClientReceiveException <tt>ClientReceiveException</tt>
   *
   */
  private final void checkHeader( byte[] h, byte[] r)
      throws ClientReceiveException {
    if ((h[0] & 0xf0) != (r[0] & 0xf0)) {
      throw new ClientReceiveException(
          new StringBuffer().append(TAC.toString("")).append(
          r[0]).append(TAC.toString("")).append(h[0]).toString());
    }
    int s1 = ((h[2] & 0xff) + 1);
    int s2 = (r[2] & 0xff);
    if (s1 != s2) {
      throw new ClientReceiveException(
          new StringBuffer().append(TAC.toString("")).append(s1).append(
          TAC.toString("")).append(s2).toString());
    }
    if (!Util.cmp(h, 4, r, 4, 4)) {
      throw new ClientReceiveException(
          new StringBuffer().append(TAC.toString("")).append(
          Util.toHexString(h, 4, 4)).append(TAC.toString("")).append(
          Util.toHexString(r, 4, 4)).toString());
    }
  }
}
// eof
