/*
 * STAND-IN: a small TACACS+ server (RFC 8907) written for this project so that
 * the client library, its example program and its tests have a server to talk
 * to; no TACACS+ server can be installed here. It is not copied from any
 * product. It checks the users given on its command line and answers each
 * request from what it received.
 *
 *   java standin.TacacsServer <port> <key> <user=password>...
 */
package standin;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import org.bouncycastle.crypto.digests.MD4Digest;

public class TacacsServer implements Runnable {
    private final ServerSocket listener;
    private final byte[] key;
    private final Map<String, String> users = new ConcurrentHashMap<>();
    // ASCII logins in progress: session id -> user name ("" while it is asked for)
    private final Map<Integer, String> asciiLogins = new ConcurrentHashMap<>();
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();

    public TacacsServer(int port, String key, String... userPasswords) throws IOException {
        this.key = key.getBytes(StandardCharsets.US_ASCII);
        for (String up : userPasswords) {
            int eq = up.indexOf('=');
            users.put(up.substring(0, eq), up.substring(eq + 1));
        }
        // Binds only the loopback interface, so unlike a deployed TACACS+ server it cannot be
        // reached from other hosts.
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this, "tacacs-accept");
        t.setDaemon(true);
        t.start();
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: TacacsServer <port> <key> <user=password>...");
            System.exit(1);
        }
        TacacsServer server = new TacacsServer(Integer.parseInt(args[0]), args[1],
                Arrays.copyOfRange(args, 2, args.length));
        System.out.println("TACACS+ stand-in listening on port " + server.getPort());
        server.run();
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    /** Stops listening and drops every open connection. */
    public void close() throws IOException {
        listener.close();
        for (Socket s : connections) {
            s.close();
        }
    }

    public void run() {
        while (!listener.isClosed()) {
            try {
                Socket s = listener.accept();
                connections.add(s);
                if (listener.isClosed()) {
                    s.close();
                }
                new Thread(() -> serve(s), "tacacs-conn").start();
            } catch (IOException e) {
                // listener closed
            }
        }
    }

    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            boolean open = true;
            while (open) {
                byte[] head = new byte[12];
                in.readFully(head);
                byte[] packet = Arrays.copyOf(head, 12 + ByteBuffer.wrap(head, 8, 4).getInt());
                in.readFully(packet, 12, packet.length - 12);
                crypt(packet);
                byte[] body = Arrays.copyOfRange(packet, 12, packet.length);
                Reply r;
                try {
                    switch (head[1]) {
                    case 1: r = authentication(head, body); break;
                    case 2: r = authorization(body); break;
                    case 3: r = accounting(body); break;
                    default: throw new IllegalArgumentException("packet type " + head[1]);
                    }
                } catch (RuntimeException e) {
                    r = error(head[1], e.toString());
                }
                System.out.printf("%s session %08x seq %d: %s%n", typeName(head[1]),
                        ByteBuffer.wrap(head, 4, 4).getInt(), head[2], r.line);
                byte[] reply = new byte[12 + r.body.length];
                System.arraycopy(head, 0, reply, 0, 12);
                reply[2] = (byte) (head[2] + 1);
                ByteBuffer.wrap(reply, 8, 4).putInt(r.body.length);
                System.arraycopy(r.body, 0, reply, 12, r.body.length);
                crypt(reply);
                out.write(reply);
                out.flush();
                open = !r.ends || (head[3] & 4) != 0;
            }
        } catch (EOFException e) {
            // the client closed the connection
        } catch (Exception e) {
            if (!s.isClosed()) {
                System.out.println("connection: " + e);
            }
        } finally {
            connections.remove(s);
            try {
                s.close();
            } catch (IOException e) {
                // closing anyway
            }
        }
    }

    // ------------------------------------------------------------------ authentication

    private Reply authentication(byte[] head, byte[] body) throws Exception {
        int session = ByteBuffer.wrap(head, 4, 4).getInt();
        Fields f = new Fields(body);
        if (head[2] != 1) {
            // CONTINUE: user_msg_len, data_len, flags, user_msg, data
            int msgLen = f.u16(), dataLen = f.u16(), flags = f.u8();
            String msg = f.text(msgLen);
            f.bytes(dataLen);
            f.end();
            String user = asciiLogins.remove(session);
            if (user == null) {
                return authenReply(7, "no login in progress", null, "CONTINUE without START: ERROR");
            }
            if ((flags & 1) != 0) {
                return authenReply(2, "login aborted", null, "ASCII " + user + " aborted: FAIL");
            }
            if (user.isEmpty()) {
                asciiLogins.put(session, msg);
                return authenReply(5, "Password: ", null, "ASCII user " + msg + ": GETPASS");
            }
            return check("ASCII", user, msg.equals(users.get(user)), null);
        }
        // START: action, priv_lvl, authen_type, service, lengths, user, port, rem_addr, data
        int action = f.u8();
        // priv_lvl, service, port and rem_addr are read only to step past them; no decision here
        // depends on them, unlike a real server that may apply policy by port or remote address.
        f.u8();
        int type = f.u8();
        f.u8();
        int userLen = f.u8(), portLen = f.u8(), remLen = f.u8(), dataLen = f.u8();
        String user = f.text(userLen);
        f.text(portLen);
        f.text(remLen);
        byte[] data = f.bytes(dataLen);
        f.end();
        // Only the login action is served; change-password and sendauth, which RFC 8907 also
        // defines, get FAIL here instead of being handled.
        if (action != 1) {
            return authenReply(2, "only login is served", null, "action " + action + ": FAIL");
        }
        String password = users.get(user);
        byte[] pw = password == null ? new byte[0] : password.getBytes(StandardCharsets.US_ASCII);
        switch (type) {
        case 1: // ASCII
            asciiLogins.put(session, user);
            return user.isEmpty() ? authenReply(4, "Username: ", null, "ASCII: GETUSER")
                    : authenReply(5, "Password: ", null, "ASCII user " + user + ": GETPASS");
        case 2: // PAP
            return check("PAP", user, password != null && Arrays.equals(pw, data), null);
        case 3: { // CHAP: id, challenge, MD5(id, password, challenge)
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(data, 0, 1);
            md5.update(pw);
            md5.update(data, 1, data.length - 17);
            boolean ok = Arrays.equals(md5.digest(), Arrays.copyOfRange(data, data.length - 16, data.length));
            return check("CHAP", user, password != null && ok, null);
        }
        case 4: { // ARAP: challenge, response challenge, DES of the challenge
            byte[] k = arapKey(pw);
            boolean ok = Arrays.equals(des(k, Arrays.copyOfRange(data, 0, 8)), Arrays.copyOfRange(data, 16, 24));
            return check("ARAP", user, password != null && ok, des(k, Arrays.copyOfRange(data, 8, 16)));
        }
        case 5: { // MS-CHAP: id, challenge (8), LM response (24), NT response (24), flag
            MD4Digest md4 = new MD4Digest();
            byte[] unicode = password == null ? new byte[0] : password.getBytes(StandardCharsets.UTF_16LE);
            md4.update(unicode, 0, unicode.length);
            byte[] hash = Arrays.copyOf(new byte[16], 21);
            md4.doFinal(hash, 0);
            byte[] challenge = Arrays.copyOfRange(data, 1, 9);
            byte[] expected = new byte[24];
            for (int i = 0; i < 3; i++) {
                System.arraycopy(des(spread(hash, 7 * i), challenge), 0, expected, 8 * i, 8);
            }
            boolean ok = Arrays.equals(expected, Arrays.copyOfRange(data, 33, 57));
            return check("MS-CHAP", user, password != null && ok, null);
        }
        // Any authen_type past MS-CHAP, such as MS-CHAPv2 from RFC 8907, is answered with FAIL
        // here rather than checked.
        default:
            return authenReply(2, "authen_type " + type + " not served", null, "type " + type + ": FAIL");
        }
    }

    private Reply check(String how, String user, boolean ok, byte[] data) {
        String line = how + " user " + user + ": " + (ok ? "PASS" : "FAIL");
        return ok ? authenReply(1, "welcome " + user, data, line)
                : authenReply(2, "wrong user or password", null, line);
    }

    // status, flags, server_msg_len, data_len, server_msg, data
    private Reply authenReply(int status, String msg, byte[] data, String line) {
        byte[] m = msg.getBytes(StandardCharsets.US_ASCII);
        byte[] d = data == null ? new byte[0] : data;
        ByteBuffer b = ByteBuffer.allocate(6 + m.length + d.length);
        b.put((byte) status).put((byte) (status == 5 ? 1 : 0));
        b.putShort((short) m.length).putShort((short) d.length).put(m).put(d);
        return new Reply(b.array(), status != 3 && status != 4 && status != 5, line);
    }

    // ------------------------------------------------------------------ authorization

    private Reply authorization(byte[] body) {
        // authen_method, priv_lvl, authen_type, service, lengths, arg_cnt, arg lengths, ...
        Fields f = new Fields(body);
        f.u8();
        int priv = f.u8();
        f.u8();
        f.u8();
        String user = f.fieldsAndArgs(new ArrayList<>());
        // Any user in the table is granted whatever was asked: the request args are parsed but
        // never consulted, and the reply only echoes the requested priv_lvl, whereas a real server
        // applies its own per-user policy.
        if (!users.containsKey(user)) {
            return authorReply(0x10, "unknown user " + user, new String[0], "user " + user + ": FAIL");
        }
        String pair = "priv-lvl=" + priv;
        return authorReply(0x01, "authorized " + user, new String[] {pair},
                "user " + user + ": PASS_ADD " + pair);
    }

    // status, arg_cnt, server_msg_len, data_len, arg lengths, server_msg, data, args
    private Reply authorReply(int status, String msg, String[] args, String line) {
        byte[] m = msg.getBytes(StandardCharsets.US_ASCII);
        int len = 6 + m.length;
        for (String a : args) {
            len += 1 + a.length();
        }
        ByteBuffer b = ByteBuffer.allocate(len);
        // data_len is always 0 and no data follows, so a client never receives a server data field
        // from this server.
        b.put((byte) status).put((byte) args.length).putShort((short) m.length).putShort((short) 0);
        for (String a : args) {
            b.put((byte) a.length());
        }
        b.put(m);
        for (String a : args) {
            b.put(a.getBytes(StandardCharsets.US_ASCII));
        }
        return new Reply(b.array(), true, line);
    }

    // ------------------------------------------------------------------ accounting

    private Reply accounting(byte[] body) {
        // flags, authen_method, priv_lvl, authen_type, service, lengths, arg_cnt, ...
        Fields f = new Fields(body);
        int flags = f.u8();
        f.u8();
        f.u8();
        f.u8();
        f.u8();
        List<String> args = new ArrayList<>();
        String user = f.fieldsAndArgs(args);
        String line = "record flags " + flags + " user " + user + " " + args;
        // Every well-formed accounting record gets status SUCCESS whatever its flags, and it is
        // only printed, not kept, unlike a real server that stores start, stop and watchdog
        // records.
        return acctReply(1, "recorded", line);
    }

    // server_msg_len, data_len, status, server_msg, data
    private Reply acctReply(int status, String msg, String line) {
        byte[] m = msg.getBytes(StandardCharsets.US_ASCII);
        ByteBuffer b = ByteBuffer.allocate(5 + m.length);
        b.putShort((short) m.length).putShort((short) 0).put((byte) status).put(m);
        return new Reply(b.array(), true, line);
    }

    private Reply error(int type, String why) {
        String line = "cannot parse (" + why + "): ERROR";
        switch (type) {
        case 1: return authenReply(7, "cannot parse the request", null, line);
        case 2: return authorReply(0x11, "cannot parse the request", new String[0], line);
        default: return acctReply(2, "cannot parse the request", line);
        }
    }

    // ------------------------------------------------------------------ helpers

    /** XORs the body after the 12-byte header with the MD5 pad, unless flag 0x01 says it is clear. */
    private void crypt(byte[] packet) throws Exception {
        if ((packet[3] & 1) != 0) {
            return;
        }
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] last = new byte[0];
        for (int i = 0; i < packet.length - 12; i++) {
            if (i % 16 == 0) {
                // session_id, key, version, seq_no, then the previous digest
                md5.update(packet, 4, 4);
                md5.update(key);
                md5.update(packet[0]);
                md5.update(packet[2]);
                md5.update(last);
                last = md5.digest();
            }
            packet[12 + i] ^= last[i % 16];
        }
    }

    private static byte[] arapKey(byte[] pw) {
        byte[] k = Arrays.copyOf(pw, 8);
        for (int i = 0; i < 8 && k[i] != 0; i++) {
            k[i] <<= 1;
        }
        return k;
    }

    /** 56 key bits from src[off..off+7) as a DES key: 7 bits in the top of each byte. */
    private static byte[] spread(byte[] src, int off) {
        byte[] k = new byte[8];
        for (int bit = 0; bit < 56; bit++) {
            if ((src[off + bit / 8] & (0x80 >>> (bit % 8))) != 0) {
                k[bit / 7] |= 0x80 >>> (bit % 7);
            }
        }
        return k;
    }

    private static byte[] des(byte[] key, byte[] block) throws Exception {
        Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"));
        return c.doFinal(block);
    }

    private static String typeName(int type) {
        return type == 1 ? "authen" : type == 2 ? "author" : type == 3 ? "acct" : "type " + type;
    }

    private static final class Reply {
        final byte[] body;
        final boolean ends;
        final String line;

        Reply(byte[] body, boolean ends, String line) {
            this.body = body;
            this.ends = ends;
            this.line = line;
        }
    }

    /** Reads a request body; a field past its end is an error. */
    private static final class Fields {
        private final ByteBuffer b;

        Fields(byte[] body) {
            b = ByteBuffer.wrap(body);
        }

        int u8() {
            return b.get() & 0xff;
        }

        int u16() {
            return b.getShort() & 0xffff;
        }

        byte[] bytes(int n) {
            byte[] out = new byte[n];
            b.get(out);
            return out;
        }

        String text(int n) {
            return new String(bytes(n), StandardCharsets.US_ASCII);
        }

        void end() {
            if (b.hasRemaining()) {
                throw new IllegalArgumentException(b.remaining() + " bytes past the fields");
            }
        }

        /** user, port, rem_addr lengths, arg count and lengths, the three, the args; returns the user. */
        String fieldsAndArgs(List<String> args) {
            int userLen = u8(), portLen = u8(), remLen = u8();
            int[] argLens = new int[u8()];
            for (int i = 0; i < argLens.length; i++) {
                argLens[i] = u8();
            }
            String user = text(userLen);
            text(portLen);
            text(remLen);
            for (int len : argLens) {
                String arg = text(len);
                if (arg.indexOf('=') < 0 && arg.indexOf('*') < 0) {
                    throw new IllegalArgumentException("pair without separator: " + arg);
                }
                args.add(arg);
            }
            end();
            return user;
        }
    }
}
