/*
 * Streams live-view frames from a Sony camera through an SSH session whose host key is pinned by
 * SHA-256 fingerprint. Two sockets, for commands and events, both connect to one local port
 * tunnelled to camera port 15740 and exchange length-prefixed little-endian packets. start opens
 * the tunnel and both sockets, then sends a fixed series of numbered requests. It reads a property
 * list to find the live-view URL, tunnels that URL's port too and opens an HTTP stream that
 * nextFrame reads. A daemon thread answers events until close tears everything down; nextFrame
 * needs a finished start, because frames stays null until then.
 */
package dk.selrelin.mediepartisan;

import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

final class SonyWifiInput implements VideoInput {
    /**
     * Milliseconds, used for the SSH connect, socket connects and reads, and the HTTP connect and
     * read timeouts.
     */
    private static final int TIMEOUT = 4_000;
    /**
     * 8 MiB (8,388,608 bytes), the cap on any packet, on a request's collected data and on one
     * live-view record.
     */
    private static final int MAX_PAYLOAD = 8 * 1_048_576;
    private final Login login;
    private final UUID identity;
    /**
     * Both sockets are created unconnected here, so close can close them even when start failed
     * early.
     */
    private final Socket command = new Socket();
    private final Socket events = new Socket();
    private Session session;
    private HttpURLConnection http;
    private DataInputStream frames;
    /**
     * transaction is the id of the next request, raised by one on each request call.
     */
    private int commandPort, transaction;

    SonyWifiInput(Login login, UUID identity) {
        this.login = login;
        this.identity = identity;
    }

    /**
     * With no expected value, CameraHostKey rejects every key, so connect fails after the key is
     * hashed; the user name is never used for login.
     */
    static String readFingerprint(String address) throws IOException {
        Session s = null;
        CameraHostKey key = new CameraHostKey(null);
        try {
            var jsch = new JSch();
            jsch.setHostKeyRepository(key);
            s = jsch.getSession("mediepartisan", address, 22);
            s.setConfig("StrictHostKeyChecking", "yes");
            s.connect(TIMEOUT);
        } catch (JSchException error) {
            // The handshake is expected to fail; only the observed host key matters.
            if (key.observed == null)
                throw new IOException("Kunne ikke hente kameraets fingeraftryk. Tjek IP-adresse, Wi-Fi og PC Remote.", error);
        } finally {
            // Runs on success and on failure, so no half-open session is left behind.
            if (s != null) s.disconnect();
        }
        // Covers a connect that returned without the host key ever being checked.
        if (key.observed == null) throw new IOException("Kameraet leverede intet fingeraftryk");
        return key.observed;
    }

    @Override public void start() throws IOException {
        try {
            var jsch = new JSch();
            // The session is accepted only if the key's hash equals login.fingerprint exactly.
            jsch.setHostKeyRepository(new CameraHostKey(login.fingerprint));
            session = jsch.getSession(login.username, login.address, 22);
            session.setConfig("StrictHostKeyChecking", "yes");
            session.setConfig("PreferredAuthentications", "keyboard-interactive");
            session.setUserInfo(new CameraPassword(login.password));
            session.connect(TIMEOUT);
            // Local port 0 lets the SSH session pick a free port; the chosen number is returned
            // and both sockets connect to it.
            commandPort = forward(15_740);
        } catch (JSchException error) {
            throw new IOException("Sony SSH: kontrollér IP-adresse, login og fingeraftryk (" + error.getMessage() + ")", error);
        }

        connect(command);
        // 14 UTF-16LE units with the terminator make 28 bytes, so the payload is 16 UUID bytes +
        // 28 + 4 = 48 bytes.
        byte[] name = "Mediepartisan\0".getBytes(StandardCharsets.UTF_16LE);
        send(command, 1, bytes(name.length + 20).putLong(identity.getMostSignificantBits()).putLong(identity.getLeastSignificantBits()).put(name).putInt(0x10000));
        var initCommand = new DataInputStream(command.getInputStream());
        var initAck = receive(initCommand, 2);
        // The first 32-bit value of this reply is echoed on the event socket, and at least 20
        // bytes are required before it is read.
        if (initAck.remaining() < 20) throw new IOException("Ufuldstændigt svar fra Sony PC Remote");
        connect(events);
        send(events, 3, bytes(4).putInt(initAck.getInt()));
        receive(new DataInputStream(events.getInputStream()), 4);
        // The event reader may wait forever for the next packet; keeping the 4-second timeout
        // would end that thread after any quiet spell.
        events.setSoTimeout(0);
        var eventThread = new Thread(this::readEvents, "Sony PTP/IP events");
        // Daemon, so a reader blocked on the event socket does not keep the JVM running.
        eventThread.setDaemon(true);
        eventThread.start();

        // Transaction numbering restarts after the session request.
        request(0x1001); transaction = 0;
        request(0x1002, 1);
        request(0x9201, 1, 0, 0);
        request(0x9201, 2, 0, 0);
        // Repeats request 0x9202 until its data exceeds 8 bytes, at most 20 times with 100 ms
        // pauses; if all 20 stay short, start goes on without an error.
        for (int attempt = 0; attempt < 20 && request(0x9202, 300, 1).length <= 8; attempt++) {
            try { Thread.sleep(100); } catch (InterruptedException error) { Thread.currentThread().interrupt(); throw new IOException("Sony-forbindelsen blev afbrudt", error); }
        }
        request(0x9201, 3, 0, 0);
        // The data returned by 0x9209 is the property list parsed by findLiveViewUrl.
        var property = request(0x9209, 0);
        openFeed(findLiveViewUrl(property));
    }

    /**
     * Both sockets go to the same tunnelled port; reads on them time out after TIMEOUT until
     * changed.
     */
    private void connect(Socket socket) throws IOException {
        socket.connect(new InetSocketAddress("127.0.0.1", commandPort), TIMEOUT);
        socket.setSoTimeout(TIMEOUT);
        socket.setTcpNoDelay(true);
    }

    private int forward(int remotePort) throws JSchException {
        return session.setPortForwardingL("127.0.0.1", 0, "localhost", remotePort);
    }

    /**
     * Reads a 64-bit entry count, then for each entry a code, a type, a skipped 16-bit field, two
     * values and a form byte with its extra values. The second value of entry 0xd278 is returned
     * when its type is the string marker 0xffff. A zero or negative count ends the loop at once
     * and reaches the "no address" error.
     */
    static String findLiveViewUrl(byte[] property) throws IOException {
        var data = ByteBuffer.wrap(property).order(ByteOrder.LITTLE_ENDIAN);
        try {
            for (long count = data.getLong(); count > 0; count--) {
                int code = data.getShort() & 0xffff;
                int type = data.getShort() & 0xffff;
                data.getShort();
                skipValue(data, type);
                // The first value has already been skipped, so the string read here is the entry's
                // second value.
                if (code == 0xd278 && type == 0xffff) return readString(data);
                skipValue(data, type);
                // Form 0 adds nothing, form 1 adds three values, and form 2 adds two groups, each
                // led by a 16-bit count of values.
                int form = data.get() & 0xff;
                if (form == 1) {
                    for (int index = 0; index < 3; index++) skipValue(data, type);
                } else if (form == 2) {
                    for (int group = 0; group < 2; group++)
                        for (int items = data.getShort() & 0xffff; items-- > 0;) skipValue(data, type);
                } else if (form != 0) {
                    throw new IOException("Ukendt Sony-egenskab");
                }
            }
        } catch (BufferUnderflowException | IllegalArgumentException error) {
            // Buffer underflow from any get call becomes an IOException, so callers see one error
            // type.
            throw new IOException("Ufuldstændig liste over Sony-egenskaber", error);
        }
        throw new IOException("Sony leverede ingen Live View-adresse");
    }

    /**
     * Advances past one value of the given type without decoding it; 0xffff is a length-prefixed
     * string.
     */
    private static void skipValue(ByteBuffer data, int type) throws IOException {
        if (type == 0xffff) { readString(data); return; }
        int base = type & ~0x4000;
        if (base < 1 || base > 10) throw new IOException("Ukendt Sony-datatype");
        // Bit 0x4000 marks an array with a 32-bit element count; element size is derived from the base type.
        long items = (type & 0x4000) == 0 ? 1 : Integer.toUnsignedLong(data.getInt());
        // Element size is 1 << ((base - 1) / 2): bases 1–2 give 1 byte, 3–4 give 2, 5–6 give 4,
        // 7–8 give 8, 9–10 give 16. For example, type 0x4004 with count 3 skips 3 × 2 = 6 bytes.
        long size = items * (1L << ((base - 1) / 2));
        // Checked before the move, so the position never passes the limit; the cast to int is then
        // within range.
        if (size > data.remaining()) throw new IOException("Ufuldstændig Sony-egenskab");
        data.position(data.position() + (int) size);
    }

    private void openFeed(String raw) throws IOException {
        try {
            URI uri = new URI(raw);
            if (!"http".equals(uri.getScheme()) || !"localhost".equals(uri.getHost())
                    || uri.getPort() < 1 || !"/liveviewstream".equals(uri.getPath()))
                throw new IOException("Sony leverede en ukendt Live View-adresse");
            // The raw path and query are copied undecoded, so their escapes reach the camera
            // unchanged.
            URL url = new URI("http://127.0.0.1:" + forward(uri.getPort()) + uri.getRawPath()
                    + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())).toURL();
            // NO_PROXY and no redirects keep the stream on the loopback tunnel; the read timeout
            // also bounds each nextFrame read.
            http = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            http.setInstanceFollowRedirects(false);
            http.setConnectTimeout(TIMEOUT);
            http.setReadTimeout(TIMEOUT);
            if (http.getResponseCode() != 200) throw new IOException("Sony Live View afviste forbindelsen");
            frames = new DataInputStream(new BufferedInputStream(http.getInputStream(), 65_536));
        } catch (JSchException | URISyntaxException error) {
            throw new IOException("Sony leverede en ugyldig Live View-adresse", error);
        }
    }

    /**
     * A single byte counts UTF-16 code units, so a string is at most 255 units (510 bytes); NUL
     * characters are removed from the result.
     */
    private static String readString(ByteBuffer data) throws IOException {
        if (!data.hasRemaining()) throw new IOException("Sony-propertien er ufuldstændig");
        int units = data.get() & 0xff, bytes = units * 2;
        if (data.remaining() < bytes) throw new IOException("Sony-strengen er ufuldstændig");
        var encoded = new byte[bytes];
        data.get(encoded);
        return new String(encoded, StandardCharsets.UTF_16LE).replace("\0", "");
    }

    /**
     * Each record starts with four unsigned 32-bit values: frame offset, frame size, info offset
     * and info size, with offsets counted from the header's first byte. For example,
     * 16/1000/1016/200 gives total 1216, so 1200 bytes are read and bytes 0 to 1000 of them are
     * returned.
     */
    @Override public byte[] nextFrame() throws IOException {
        var header = new byte[16];
        frames.readFully(header);
        var data = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        long frameStart = Integer.toUnsignedLong(data.getInt());
        long frameSize = Integer.toUnsignedLong(data.getInt());
        long infoStart = Integer.toUnsignedLong(data.getInt());
        long infoSize = Integer.toUnsignedLong(data.getInt());
        long total = Math.max(frameStart + frameSize, infoStart + infoSize);
        // Non-empty sections must begin after the header, and since the total is at most
        // MAX_PAYLOAD the int casts below cannot overflow.
        if (total < 16 || total > MAX_PAYLOAD || frameSize > 0 && frameStart < 16 || infoSize > 0 && infoStart < 16)
            throw new IOException("Ugyldigt billede fra Sony Live View");
        var payload = new byte[(int) total - 16];
        frames.readFully(payload);
        // The whole record was read first so the stream stays aligned on the next header, even
        // when there is no frame to return.
        if (frameSize == 0) return null;
        int start = (int) frameStart - 16, end = (int) (frameStart + frameSize) - 16;
        return Arrays.copyOfRange(payload, start, end);
    }

    /**
     * Sends a type-6 packet with a 32-bit 1, the 16-bit operation, the transaction id and the
     * parameters, then collects data packets until the type-7 reply. request(0x9201, 1, 0, 0)
     * sends 10 + 12 = 22 payload bytes in a 30-byte packet.
     */
    private byte[] request(int operation, int... parameters) throws IOException {
        int id = transaction++;
        var command = bytes(10 + parameters.length * 4).putInt(1).putShort((short) operation).putInt(id);
        for (int parameter : parameters) command.putInt(parameter);
        send(this.command, 6, command);
        var output = new ByteArrayOutputStream();
        // DataInputStream does not buffer, so a fresh wrapper per call holds back no bytes from
        // the next call.
        var input = new DataInputStream(this.command.getInputStream());
        while (true) {
            int length = Integer.reverseBytes(input.readInt());
            int type = Integer.reverseBytes(input.readInt());
            var data = payload(input, length);
            if (type == 7 && data.remaining() >= 6) {
                int result = data.getShort() & 0xffff;
                // The reply must carry this call's id; only result 0x2001 is accepted, and 0x201e
                // too for operation 0x1002.
                if (data.getInt() != id || result != 0x2001 && (operation != 0x1002 || result != 0x201e))
                    throw new IOException(String.format("Sony PC Remote svarede %04x på %04x", result, operation));
                return output.toByteArray();
            }
            // A type-7 packet shorter than 6 bytes also fails here, since 7 is not among the
            // allowed types.
            if ((type != 9 && type != 10 && type != 12) || data.remaining() < 4 || data.getInt() != id)
                throw new IOException("Uventet pakke fra Sony PC Remote");
            // Type 9 only needs the id match; the bytes after the id in types 10 and 12 are
            // appended to the result.
            if (type == 9) continue;
            if (output.size() + data.remaining() > MAX_PAYLOAD) throw new IOException("Sony-svaret er for stort");
            output.write(data.array(), data.position(), data.remaining());
        }
    }

    /**
     * Reads and discards event packets, answering each type 13 with an empty type 14. Closing the
     * socket in close makes the blocked read fail, which ends the loop through the catch.
     */
    private void readEvents() {
        try {
            var input = new DataInputStream(events.getInputStream());
            while (!events.isClosed()) {
                int length = Integer.reverseBytes(input.readInt());
                int type = Integer.reverseBytes(input.readInt());
                payload(input, length);
                if (type == 13) send(events, 14, bytes(0));
            }
        } catch (IOException ignored) {
            closeSocket(events);
        }
    }

    /**
     * Every packet field in this protocol is little-endian, so all buffers are built through this
     * helper.
     */
    private static ByteBuffer bytes(int size) { return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN); }

    /**
     * Only the bytes written so far (the buffer's position) are sent, after an 8-byte header of
     * total length and type; bytes(0) gives an 8-byte packet.
     */
    private static void send(Socket socket, int type, ByteBuffer payload) throws IOException {
        socket.getOutputStream().write(bytes(8 + payload.position()).putInt(8 + payload.position()).putInt(type).put(payload.array(), 0, payload.position()).array());
    }

    /**
     * The payload is read in full before the type check, so a mismatched packet is consumed before
     * the error.
     */
    private static ByteBuffer receive(DataInputStream input, int expectedType) throws IOException {
        int length = Integer.reverseBytes(input.readInt());
        int type = Integer.reverseBytes(input.readInt());
        var data = payload(input, length);
        if (type != expectedType) throw new IOException("Sony PC Remote afviste forbindelsen");
        return data;
    }

    /**
     * The length includes the 8-byte header; reverseBytes turns DataInputStream's big-endian read
     * into the little-endian value.
     */
    private static ByteBuffer payload(DataInputStream input, int length) throws IOException {
        if (length < 8 || length > MAX_PAYLOAD) throw new IOException("Ugyldig pakkelængde fra Sony");
        var data = bytes(length - 8);
        input.readFully(data.array());
        return data;
    }

    /**
     * Also runs after a failed start, hence the null checks. The SSH session is closed last
     * because the sockets and HTTP stream run through its tunnels.
     */
    @Override public void close() {
        if (http != null) http.disconnect();
        closeSocket(events);
        closeSocket(command);
        if (session != null) session.disconnect();
    }

    private static void closeSocket(Socket socket) { try { socket.close(); } catch (IOException ignored) {} }

    /**
     * The fingerprint must match the "SHA256:" form produced by readFingerprint character for
     * character.
     */
    static final class Login {
        final String address;
        final String username;
        final String password;
        final String fingerprint;

        Login(String address, String username, String password, String fingerprint) {
            this.address = address;
            this.username = username;
            this.password = password;
            this.fingerprint = fingerprint;
        }
    }

    /**
     * Holds no stored keys, so JSch always calls check; add does nothing, so nothing is ever
     * saved.
     */
    private static final class CameraHostKey implements HostKeyRepository {
        private final String expected;
        private String observed;

        CameraHostKey(String expected) { this.expected = expected; }

        @Override public int check(String host, byte[] key) {
            try {
                // Unpadded Base64 of the key's SHA-256 digest, in the same format as OpenSSH
                // fingerprints.
                observed = "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(key));
                return observed.equals(expected) ? OK : CHANGED;
            } catch (NoSuchAlgorithmException error) {
                return CHANGED;
            }
        }

        @Override public HostKey[] getHostKey() { return new HostKey[0]; }
        @Override public HostKey[] getHostKey(String host, String type) { return getHostKey(); }
        @Override public void add(HostKey key, UserInfo ui) {}
        @Override public void remove(String host, String type) {}
        @Override public void remove(String host, String type, byte[] key) {}
        @Override public String getKnownHostsRepositoryID() { return "Sony camera fingerprint"; }
    }

    /**
     * Supplies the same password to a password prompt and to every keyboard-interactive prompt.
     */
    private static final class CameraPassword implements UserInfo, UIKeyboardInteractive {
        private final String password;

        CameraPassword(String password) { this.password = password; }
        @Override public String getPassword() { return password; }
        @Override public String getPassphrase() { return null; }
        @Override public boolean promptPassword(String message) { return true; }
        @Override public boolean promptPassphrase(String message) { return false; }
        /**
         * Declines any yes/no question JSch raises during the connect.
         */
        @Override public boolean promptYesNo(String message) { return false; }
        @Override public void showMessage(String message) {}
        @Override public String[] promptKeyboardInteractive(String destination, String name, String instruction, String[] prompts, boolean[] echo) {
            var responses = new String[prompts.length];
            Arrays.fill(responses, password);
            return responses;
        }
    }
}
