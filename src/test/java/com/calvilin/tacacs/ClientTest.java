/*
 * Runs every kind of client job through TACACSClient over loopback: each authentication type,
 * authorization, accounting, clear bodies, shared connections, debug logging and error cases. One
 * TacacsServer on a free port, with KEY and the single user alice/secret, is shared by all tests
 * and closed after them. answerOnce adds one-shot servers that write hand-made replies. Where the
 * server closes a connection after a session, tests call reset() before sending again on the same
 * client.
 */
package com.calvilin.tacacs;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.TacacsServer;
import com.calvilin.tacacs.examples.client.Client;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.calvilin.tacacs.TAC.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** Every network job through TACACSClient, against the stand-in server. */
class ClientTest {
    static final String KEY = "test-key";
    static TacacsServer server;

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the system choose a free port, which is read back through getPort().
        server = new TacacsServer(0, KEY, "alice=secret");
    }

    @AfterAll
    static void stop() throws IOException {
        server.close();
    }

    static TACACSClient client(TacacsServer s, String key) throws IOException {
        return new TACACSClient(InetAddress.getLoopbackAddress(), s.getPort(), key);
    }

    static TACACSSession session(TACACSClient c, String user, int authenType) {
        // A null callback, so replies are only returned by the client call.
        TACACSSession s = c.createSession(null);
        s.setName(user);
        s.setAuthenType(authenType);
        return s;
    }

    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /** One login on a new connection; returns the reply's status. */
    static int login(String user, int authenType, byte[] data) throws Exception {
        // Each login opens its own connection and closes it in finally, so logins can run back to
        // back without reset().
        TACACSClient c = client(server, KEY);
        try {
            return ((AuthenticationPacket) c.authentication(TAC_PLUS_AUTHEN_LOGIN,
                    session(c, user, authenType), data)).getStatus();
        } finally {
            c.close();
        }
    }

    /** A server that reads one request; the answer gets the header with its seq_no raised. */
    interface Answer {
        void send(OutputStream out, byte[] head) throws Exception;
    }

    static ServerSocket answerOnce(Answer answer) throws IOException {
        // Port 0 with a backlog of 1 on loopback; the caller reads the chosen port from
        // getLocalPort().
        ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket s = ss.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                // The header is 12 bytes: version, type, seq_no, flags, a 4 byte session id and a
                // 4 byte big-endian length.
                byte[] head = new byte[12];
                in.readFully(head);
                // Only byte 11, the low byte of the length, sizes the request body, which is read
                // and dropped.
                in.readFully(new byte[head[11]]);
                // Byte 2 is seq_no, so a request numbered 1 gets a reply numbered 2; the other
                // header bytes, session id and flags included, are echoed unchanged.
                head[2]++;
                answer.send(s.getOutputStream(), head);
            } catch (Exception ignored) {
                // the test fails on the client's side
            }
        }).start();
        return ss;
    }

    @Test
    void connectsAndReconnects() throws Exception {
        TACACSClient c = client(server, KEY);
        assertEquals(TAC_PLUS_AUTHEN_STATUS_PASS, ((AuthenticationPacket) c.authentication(TAC_PLUS_AUTHEN_LOGIN,
                session(c, "alice", TAC_PLUS_AUTHEN_TYPE_PAP), ascii("secret"))).getStatus());
        // the server closed the connection at the end of that session
        c.reset();
        // A second PASS shows that reset() lets the same client reach the server on a new
        // connection.
        assertEquals(TAC_PLUS_AUTHEN_STATUS_PASS, ((AuthenticationPacket) c.authentication(TAC_PLUS_AUTHEN_LOGIN,
                session(c, "alice", TAC_PLUS_AUTHEN_TYPE_PAP), ascii("secret"))).getStatus());
        c.close();

        // a reply whose header arrives in two segments
        try (ServerSocket split = answerOnce((out, head) -> {
            // A body length of 6 fits an authentication reply: status, flags, a two-byte message
            // length and a two-byte data length, all zero except the status.
            head[11] = 6;
            // Five header bytes, a 200 ms pause, then the other seven, so the client must gather
            // the 12 byte header across two reads.
            out.write(head, 0, 5);
            Thread.sleep(200);
            out.write(head, 5, 7);
            out.write(new byte[] {TAC_PLUS_AUTHEN_STATUS_PASS, 0, 0, 0, 0, 0});
        })) {
            TACACSClient d = new TACACSClient(InetAddress.getLoopbackAddress(), split.getLocalPort(), KEY);
            // Encryption is off because the hand-made body is written plain, and the echoed header
            // carries the request's flags back.
            d.enableEncryption(false);
            assertEquals(TAC_PLUS_AUTHEN_STATUS_PASS, ((AuthenticationPacket) d.authentication(TAC_PLUS_AUTHEN_LOGIN,
                    session(d, "alice", TAC_PLUS_AUTHEN_TYPE_PAP), ascii("secret"))).getStatus());
            d.close();
        }
    }

    @Test
    void replyReachesItsSessionsCallback() throws Exception {
        TACACSClient c = client(server, KEY);
        List<Object> seen = new ArrayList<>();
        TACACSCallback record = (s, p) -> { seen.add(s); seen.add(p); };
        // other shares the callback but sends nothing, so a call made for the wrong session would
        // show up in seen.
        TACACSSession other = c.createSession(record);
        TACACSSession s = c.createSession(record);
        s.setName("alice");
        s.setAuthenType(TAC_PLUS_AUTHEN_TYPE_PAP);
        Packet reply = c.authentication(TAC_PLUS_AUTHEN_LOGIN, s, ascii("secret"));
        // Exactly one call, with the session that sent the request and the same packet object the
        // client returned.
        assertEquals(2, seen.size());
        assertSame(s, seen.get(0));
        assertSame(reply, seen.get(1));
        assertNotSame(other, seen.get(0));

        // a removed session no longer takes replies
        s.remove();
        // With s removed, its reply has no session to go to, and the call ends in
        // ClientReceiveException.
        c.reset();
        assertThrows(ClientReceiveException.class, () -> c.authentication(TAC_PLUS_AUTHEN_LOGIN, s, ascii("secret")));
        // so does one removed through an equal session
        TACACSSession t = session(c, "alice", TAC_PLUS_AUTHEN_TYPE_PAP);
        // A new TACACSSession built from the same id is equal to t, so removing it drops t from
        // the client.
        c.removeSession(new TACACSSession(t.getSessionId()));
        c.reset();
        assertThrows(ClientReceiveException.class, () -> c.authentication(TAC_PLUS_AUTHEN_LOGIN, t, ascii("secret")));
        c.close();
    }

    @Test
    void papLogin() throws Exception {
        assertEquals(TAC_PLUS_AUTHEN_STATUS_PASS, login("alice", TAC_PLUS_AUTHEN_TYPE_PAP, ascii("secret")));
        // A wrong password and an unknown user both give FAIL rather than an exception.
        assertEquals(TAC_PLUS_AUTHEN_STATUS_FAIL, login("alice", TAC_PLUS_AUTHEN_TYPE_PAP, ascii("wrong")));
        assertEquals(TAC_PLUS_AUTHEN_STATUS_FAIL, login("bob", TAC_PLUS_AUTHEN_TYPE_PAP, ascii("secret")));
    }

    @Test
    void chapLogin() throws Exception {
        assertEquals(TAC_PLUS_AUTHEN_STATUS_PASS,
                login("alice", TAC_PLUS_AUTHEN_TYPE_CHAP, AuthenticationPacket.createChap("secret")));
        assertEquals(TAC_PLUS_AUTHEN_STATUS_FAIL,
                login("alice", TAC_PLUS_AUTHEN_TYPE_CHAP, AuthenticationPacket.createChap("wrong")));
    }

    @Test
    void msChapLogin() throws Exception {
        assertEquals(TAC_PLUS_AUTHEN_STATUS_PASS, login("alice", TAC_PLUS_AUTHEN_TYPE_MSCHAP,
                new AuthenticationPacket().createMSCHAP(ascii("secret"))));
        assertEquals(TAC_PLUS_AUTHEN_STATUS_FAIL, login("alice", TAC_PLUS_AUTHEN_TYPE_MSCHAP,
                new AuthenticationPacket().createMSCHAP(ascii("wrong"))));
    }

    @Test
    void arapLoginAndVerify() throws Exception {
        TACACSClient c = client(server, KEY);
        AuthenticationPacket request = new AuthenticationPacket();
        // The request object keeps its ARAP challenge, which verifyARAP needs later to check the
        // reply.
        byte[] data = request.createARAP(ascii("secret"));
        AuthenticationPacket reply = (AuthenticationPacket) c.authentication(TAC_PLUS_AUTHEN_LOGIN,
                session(c, "alice", TAC_PLUS_AUTHEN_TYPE_ARAP), data);
        assertEquals(TAC_PLUS_AUTHEN_STATUS_PASS, reply.getStatus());
        assertTrue(reply.verifyARAP(ascii("secret"), request.getARAPChallenge()));
        // A password differing only in case fails, so the check is case sensitive.
        assertFalse(reply.verifyARAP(ascii("secreT"), request.getARAPChallenge()));
        c.close();

        // This failing case goes through login() and its own connection, since c is already
        // closed.
        assertEquals(TAC_PLUS_AUTHEN_STATUS_FAIL, login("alice", TAC_PLUS_AUTHEN_TYPE_ARAP,
                new AuthenticationPacket().createARAP(ascii("wrong"))));
    }

    @Test
    void asciiLoginInSteps() throws Exception {
        TACACSClient c = client(server, KEY);
        // An empty user name makes the server ask for one with GETUSER.
        TACACSSession s = session(c, "", TAC_PLUS_AUTHEN_TYPE_ASCII);
        assertEquals(TAC_PLUS_AUTHEN_STATUS_GETUSER,
                ((AuthenticationPacket) c.authentication(TAC_PLUS_AUTHEN_LOGIN, s, null)).getStatus());
        AuthenticationPacket reply = (AuthenticationPacket) c.authenticationContinue(TAC_PLUS_AUTHEN_LOGIN, s,
                TAC_PLUS_CONTINUE_FLAG_OK, ascii("alice"), null);
        assertEquals(TAC_PLUS_AUTHEN_STATUS_GETPASS, reply.getStatus());
        // The password prompt asks the client not to echo the input.
        assertEquals(TAC_PLUS_REPLY_FLAG_NOECHO, reply.getFlags());
        assertEquals(TAC_PLUS_AUTHEN_STATUS_PASS,
                ((AuthenticationPacket) c.authenticationContinue(TAC_PLUS_AUTHEN_LOGIN, s,
                        TAC_PLUS_CONTINUE_FLAG_OK, ascii("secret"), null)).getStatus());
        // the session mirrors its last CONTINUE and its last reply
        assertEquals("secret", s.getUserMessage());
        assertEquals("welcome alice", s.getServerMessage());

        // Sends flags 0 with a wrong password, then each non-zero flag value up to the abort flag
        // with the right password; every pass must fail, each on a fresh connection after reset().
        for (int abort = 0; abort <= TAC_PLUS_CONTINUE_FLAG_ABORT; abort++) {
            c.reset();
            s = session(c, "alice", TAC_PLUS_AUTHEN_TYPE_ASCII);
            assertEquals(TAC_PLUS_AUTHEN_STATUS_GETPASS,
                    ((AuthenticationPacket) c.authentication(TAC_PLUS_AUTHEN_LOGIN, s, null)).getStatus());
            // a wrong password, or the right one with the abort flag, fails
            byte[] password = ascii(abort == 0 ? "wrong" : "secret");
            assertEquals(TAC_PLUS_AUTHEN_STATUS_FAIL,
                    ((AuthenticationPacket) c.authenticationContinue(TAC_PLUS_AUTHEN_LOGIN, s,
                            abort, password, null)).getStatus());
        }
        c.close();
    }

    @Test
    void authorizationReturnsPairs() throws Exception {
        TACACSClient c = client(server, KEY);
        TACACSSession s = session(c, "alice", TAC_PLUS_AUTHEN_TYPE_ASCII);
        // The server answers with a priv-lvl pair carrying this value, checked below as the string
        // 7.
        s.setPrivLevel(7);
        AttributeList request = new AttributeList();
        request.add("service=shell");
        s.setRequestAttributes(request);
        AuthorizationPacket reply = (AuthorizationPacket) c.authorization(TAC_PLUS_AUTHEN_METH_TACACSPLUS, s);
        assertEquals(TAC_PLUS_AUTHOR_STATUS_PASS_ADD, reply.getStatus());
        assertEquals("authorized alice", reply.getServerMessage());
        assertEquals("7", reply.getResponseAttributes().get("priv-lvl").getValue());

        c.reset();
        // The same session renamed to an unknown user must get FAIL.
        s.setName("bob");
        assertEquals(TAC_PLUS_AUTHOR_STATUS_FAIL,
                ((AuthorizationPacket) c.authorization(TAC_PLUS_AUTHEN_METH_TACACSPLUS, s)).getStatus());
        c.close();
    }

    @Test
    void accountingStartAndStop() throws Exception {
        TACACSClient c = client(server, KEY);
        TACACSSession s = session(c, "alice", TAC_PLUS_AUTHEN_TYPE_ASCII);
        AttributeList attrs = new AttributeList();
        attrs.add("task_id=1");
        s.setRequestAttributes(attrs);
        // START and STOP each go out on a fresh connection, and both must be recorded with status
        // 1.
        for (int flag : new int[] {TAC_PLUS_ACCT_FLAG_START, TAC_PLUS_ACCT_FLAG_STOP}) {
            c.reset();
            AccountingPacket reply = (AccountingPacket) c.accounting(flag, s);
            assertEquals(1, reply.getStatus());
            assertEquals("recorded", reply.getServerMessage());
        }
        c.close();
    }

    @Test
    void unencryptedBodies(@TempDir Path dir) throws Exception {
        TACACSClient c = client(server, KEY);
        c.enableEncryption(false);
        AuthenticationPacket reply = (AuthenticationPacket) c.authentication(TAC_PLUS_AUTHEN_LOGIN,
                session(c, "alice", TAC_PLUS_AUTHEN_TYPE_PAP), ascii("secret"));
        assertEquals(TAC_PLUS_AUTHEN_STATUS_PASS, reply.getStatus());
        // Bit 1 of the reply's header flags marks an unencrypted body.
        assertEquals(1, reply.getPacketHeader().flags & 1);

        // a session turned clear on an encrypted client, in steps, with the debug log on
        c.reset();
        c.enableEncryption(true);
        c.setDebug(true, dir.resolve("debug.log").toString());
        TACACSSession s = session(c, "alice", TAC_PLUS_AUTHEN_TYPE_ASCII);
        // Only this session goes clear while the client stays encrypted; it runs in two steps with
        // the debug log on, so packets of a clear session are described too.
        s.enableEncryption(false);
        assertEquals(TAC_PLUS_AUTHEN_STATUS_GETPASS,
                ((AuthenticationPacket) c.authentication(TAC_PLUS_AUTHEN_LOGIN, s, null)).getStatus());
        assertEquals(TAC_PLUS_AUTHEN_STATUS_PASS,
                ((AuthenticationPacket) c.authenticationContinue(TAC_PLUS_AUTHEN_LOGIN, s,
                        TAC_PLUS_CONTINUE_FLAG_OK, ascii("secret"), null)).getStatus());
        c.close();
    }

    @Test
    void severalSessionsOnOneConnection() throws Exception {
        TACACSClient c = client(server, KEY);
        // Sessions share one connection, so the two logins run without reset().
        c.enableMultipleSessions(true);
        for (int i = 0; i < 2; i++) {
            AuthenticationPacket reply = (AuthenticationPacket) c.authentication(TAC_PLUS_AUTHEN_LOGIN,
                    session(c, "alice", TAC_PLUS_AUTHEN_TYPE_PAP), ascii("secret"));
            assertEquals(TAC_PLUS_AUTHEN_STATUS_PASS, reply.getStatus());
            // Flag bit 4 in the reply shows the connection stays open for more sessions, and
            // seq_no 2 shows each new session starts its numbering again.
            assertEquals(4, reply.getPacketHeader().flags & 4);
            assertEquals(2, reply.getPacketHeader().sequenceNumber);
        }
        c.close();
    }

    @Test
    void exampleRunsToItsEnd() throws Exception {
        TacacsServer on49;
        try {
            // The example client talks to port 49 with its own key and user, so a server must be
            // bound there; if binding fails, assumeTrue skips the test.
            on49 = new TacacsServer(49, "example-key", "demo=demo-pw");
        } catch (IOException e) {
            assumeTrue(false, "the example needs port 49: " + e);
            return;
        }
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        // System.out is captured for the example's report and restored in finally, where the
        // server on port 49 is also closed.
        System.setOut(new PrintStream(seen, true));
        try {
            Client.main(new String[0]);
        } finally {
            System.setOut(out);
            on49.close();
        }
        String text = seen.toString("US-ASCII");
        for (String login : new String[] {"CHAP", "PAP", "MS-CHAP", "ARAP"}) {
            // Each login type must report PASS on sequence 1.
            assertTrue(text.contains("seq 1: " + login + " user demo: PASS"), text);
        }
        // the last accounting request carries its own list
        assertTrue(text.contains("record flags 4 user demo [elapsed_time=60]"), text);
    }

    @Test
    void debugLogDescribesPackets(@TempDir Path dir) throws Exception {
        TACACSClient c = client(server, KEY);
        // setDebug(true) alone must report success.
        assertTrue(c.setDebug(true));
        Path log = dir.resolve("debug.log");
        c.setDebug(true, log.toString());
        TACACSSession s = session(c, "alice", TAC_PLUS_AUTHEN_TYPE_PAP);
        c.authentication(TAC_PLUS_AUTHEN_LOGIN, s, ascii("secret"));
        c.logToDebug("done");
        String text = new String(Files.readAllBytes(log), StandardCharsets.US_ASCII);
        // The session id in hex must appear at least twice: once for the request and once for the
        // reply.
        String id = com.calvilin.tacacs.util.Util.toHexString(s.getSessionId());
        // the request and the reply, each with its header and body dumped
        assertTrue(text.indexOf(id) < text.lastIndexOf(id), text);
        // Header dumps begin with version C1, type 01 and seq_no 01 for the request and 02 for the
        // reply.
        assertTrue(text.contains("0000  C1 01 01"), text);
        assertTrue(text.contains("0000  C1 01 02"), text);
        // The log must end with done, so the line from logToDebug has reached the file before it
        // is read.
        assertTrue(text.endsWith("done" + System.lineSeparator()), text);
        c.close();
    }

    @Test
    void wrongKeyServerGoneOrShortReplyIsAnException() throws Exception {
        // With a key that differs from the server's, the call must still end in some
        // TACACSException.
        TACACSClient c = client(server, "other-key");
        assertThrows(TACACSException.class, () -> c.authentication(TAC_PLUS_AUTHEN_LOGIN,
                session(c, "alice", TAC_PLUS_AUTHEN_TYPE_PAP), ascii("secret")));
        c.close();

        TacacsServer gone = new TacacsServer(0, KEY, "alice=secret");
        // The client is created before the server closes, so the failure comes on first use;
        // either the send or the receive exception is accepted.
        TACACSClient d = client(gone, KEY);
        gone.close();
        TACACSException e = assertThrows(TACACSException.class, () -> d.authentication(TAC_PLUS_AUTHEN_LOGIN,
                session(d, "alice", TAC_PLUS_AUTHEN_TYPE_PAP), ascii("secret")));
        assertTrue(e instanceof ClientReceiveException || e instanceof ClientSendException, e.toString());

        // a reply shorter than its header's length
        try (ServerSocket cut = answerOnce((out, head) -> {
            // The header promises 20 body bytes, but only 5 follow before the socket closes.
            head[11] = 20;
            out.write(Arrays.copyOf(head, 17));
        })) {
            TACACSClient f = new TACACSClient(InetAddress.getLoopbackAddress(), cut.getLocalPort(), KEY);
            assertThrows(ClientReceiveException.class, () -> f.authentication(TAC_PLUS_AUTHEN_LOGIN,
                    session(f, "alice", TAC_PLUS_AUTHEN_TYPE_PAP), ascii("secret")));
        }
    }
}
