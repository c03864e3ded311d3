/*
 * Stand-in for a Sony camera in PC Remote mode on Wi-Fi: SSH on 127.0.0.1:22 (Apache MINA SSHD, a
 * new ECDSA host key each start, keyboard-interactive login, local forwarding to localhost only),
 * PTP/IP on localhost:15740, and the live-view stream over HTTP on the port the camera names in
 * property 0xD278. Each live-view frame is a new JPEG with a moving ball and the frame number
 * drawn as bits. Started with a username and password, it prints its fingerprint as the camera
 * shows it under Access Authen. Info and runs until stopped. Port 22 needs root.
 */
package dk.selrelin.mediepartisan.host;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.session.Session;
import org.apache.sshd.common.util.net.SshdSocketAddress;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.auth.keyboard.DefaultKeyboardInteractiveAuthenticator;
import org.apache.sshd.server.auth.keyboard.UserAuthKeyboardInteractiveFactory;
import org.apache.sshd.server.forward.DirectTcpipFactory;
import org.apache.sshd.server.forward.StaticDecisionForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public final class SonyCamera implements AutoCloseable {
    private static final int WIDTH = 640, HEIGHT = 424, FRAME_NANOS = 33_333_333;
    private static final byte[] GUID = "Mediepartisan-SC".getBytes(StandardCharsets.US_ASCII);

    static {
        System.setProperty("java.awt.headless", "true");
    }

    public final String fingerprint;
    private final SshServer ssh = SshServer.setUpDefaultServer();
    private final ServerSocket ptp = new ServerSocket(15_740, 50, InetAddress.getLoopbackAddress());
    private final ServerSocket http = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final Set<Integer> awaitingEvents = ConcurrentHashMap.newKeySet();
    private final AtomicInteger connectionNumbers = new AtomicInteger();
    private final List<Thread> acceptors = new ArrayList<>();

    public SonyCamera(String username, String password) throws IOException {
        try {
            var keys = new SimpleGeneratorHostKeyProvider();
            KeyPair key = keys.loadKeys(null).get(0);
            fingerprint = KeyUtils.getFingerPrint(key.getPublic());
            ssh.setKeyPairProvider(keys);
            ssh.setHost("127.0.0.1");
            ssh.setPort(22);
            ssh.setUserAuthFactories(List.of(UserAuthKeyboardInteractiveFactory.INSTANCE));
            ssh.setKeyboardInteractiveAuthenticator(DefaultKeyboardInteractiveAuthenticator.INSTANCE);
            ssh.setPasswordAuthenticator((user, pass, session) -> user.equals(username) && pass.equals(password));
            ssh.setChannelFactories(List.of(DirectTcpipFactory.INSTANCE));
            ssh.setForwardingFilter(new StaticDecisionForwardingFilter(false) {
                @Override public boolean canConnect(Type type, SshdSocketAddress address, Session session) {
                    return type == Type.Direct && "localhost".equals(address.getHostName());
                }
            });
            ssh.start();
        } catch (IOException | RuntimeException error) {
            close();
            throw error;
        }
        accept(ptp, this::serveCommandOrEvents);
        accept(http, this::serveLiveView);
    }

    /** Open SSH sessions plus open PTP/IP and HTTP connections. */
    public int connections() {
        return ssh.getActiveSessions().size() + open.size();
    }

    @Override public void close() {
        try { ssh.stop(true); } catch (IOException ignored) {}
        for (var socket : List.of(ptp, http)) try { socket.close(); } catch (IOException ignored) {}
        for (var socket : open) try { socket.close(); } catch (IOException ignored) {}
        // A listening socket closed under a blocked accept is released only when that accept
        // returns, so the ports are free for a restart once the accept threads have ended.
        for (var acceptor : acceptors) {
            try { acceptor.join(2_000); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Brug: SonyCamera BRUGERNAVN ADGANGSKODE");
            System.exit(2);
        }
        var camera = new SonyCamera(args[0], args[1]);
        Runtime.getRuntime().addShutdownHook(new Thread(camera::close));
        System.out.println("Sony-kamera (stand-in) på 127.0.0.1:22 · fingeraftryk " + camera.fingerprint);
        Thread.currentThread().join();
    }

    private interface Connection { void serve(Socket socket) throws IOException; }

    private void accept(ServerSocket server, Connection connection) {
        var acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    var socket = server.accept();
                    open.add(socket);
                    var worker = new Thread(() -> {
                        try (socket) {
                            connection.serve(socket);
                        } catch (IOException ended) {
                            // The app closed the connection or sent something a camera refuses.
                        } finally {
                            open.remove(socket);
                        }
                    }, "Sony stand-in connection");
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "Sony stand-in accept");
        acceptor.setDaemon(true);
        acceptor.start();
        acceptors.add(acceptor);
    }

    /** A PTP/IP connection is a command channel (init type 1) or an event channel (init type 3). */
    private void serveCommandOrEvents(Socket socket) throws IOException {
        var in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        var out = socket.getOutputStream();
        int[] type = new int[1];
        var init = read(in, type);
        if (type[0] == 3 && init.remaining() == 4 && awaitingEvents.remove(init.getInt())) {
            write(out, 4, packet());
            serveEvents(socket, in, out);
        } else if (type[0] == 1 && init.remaining() >= 22 && init.getInt(init.limit() - 4) >>> 16 == 1
                && init.getShort(init.limit() - 6) == 0) {
            int number = connectionNumbers.incrementAndGet();
            awaitingEvents.add(number);
            // Init command ack: connection number, GUID, NUL-terminated UTF-16LE name, version.
            write(out, 2, packet().putInt(number).put(GUID)
                    .put("Sony PC Remote\0".getBytes(StandardCharsets.UTF_16LE)).putInt(0x10000));
            serveCommands(in, out);
        } else {
            write(out, 5, packet().putInt(0x2019)); // Init fail
        }
    }

    /** A probe request every second; the app must answer each with a probe response. */
    private void serveEvents(Socket socket, DataInputStream in, OutputStream out) throws IOException {
        socket.setSoTimeout(4_000);
        int[] type = new int[1];
        while (true) {
            try { Thread.sleep(1_000); } catch (InterruptedException stop) { return; }
            write(out, 13, packet());
            read(in, type);
            if (type[0] != 14) return;
        }
    }

    private void serveCommands(DataInputStream in, OutputStream out) throws IOException {
        boolean session = false;
        int phase = 0;
        long readyAt = 0;
        int[] type = new int[1];
        while (true) {
            var request = read(in, type);
            if (type[0] != 6 || request.remaining() < 10) return;
            request.getInt();
            int operation = request.getShort() & 0xffff, transaction = request.getInt();
            int first = request.remaining() >= 4 ? request.getInt() : -1;
            byte[] data = null;
            int result = 0x2001;
            if (operation == 0x1001) {
                data = deviceInfo();
            } else if (operation == 0x1002) {
                result = session ? 0x201e : 0x2001;
                session = true;
            } else if (!session) {
                result = 0x2003; // Session not open
            } else if (operation == 0x9201 && first == phase + 1 && phase < 3) {
                // Connect phases 1, 2 and 3 in turn; the camera takes a while to get ready after 2.
                phase = first;
                if (phase == 2) readyAt = System.nanoTime() + 300_000_000L;
            } else if (operation == 0x9202 && phase >= 2) {
                data = System.nanoTime() < readyAt ? new byte[0] : extendedDeviceInfo();
            } else if (operation == 0x9209 && phase == 3) {
                data = properties();
            } else {
                result = operation == 0x9201 || operation == 0x9202 || operation == 0x9209 ? 0x2002 : 0x2005;
            }
            if (data != null) {
                write(out, 9, packet().putInt(transaction).putLong(data.length)); // Start data
                write(out, 12, packet().putInt(transaction).put(data)); // End data
            }
            write(out, 7, packet().putShort((short) result).putInt(transaction));
        }
    }

    private static byte[] deviceInfo() {
        var info = packet().putShort((short) 100).putInt(0x11).putShort((short) 100);
        string(info, "Sony PTP Extensions");
        info.putShort((short) 0);
        array(info, 0x1001, 0x1002, 0x9201, 0x9202, 0x9209);
        array(info);
        array(info, 0x5001, 0x5007, 0x5011);
        array(info);
        array(info, 0x3801);
        string(info, "Sony Corporation");
        string(info, "PC Remote stand-in");
        string(info, "1.00");
        string(info, "00000001");
        return bytes(info);
    }

    private static byte[] extendedDeviceInfo() {
        var info = packet().putShort((short) 300);
        array(info, 0x9201, 0x9202, 0x9209);
        array(info);
        array(info, 0x5001, 0x5007, 0x5011, 0xd278, 0xd2f0);
        return bytes(info);
    }

    /**
     * The property list: a count, then per property its code, data type, get/set and enabled
     * bytes, default and current value, form (0 none, 1 range, 2 two enumerations).
     */
    private byte[] properties() {
        var list = packet().putLong(5);
        // Battery level, UINT8 with a range form.
        list.putShort((short) 0x5001).putShort((short) 2).put((byte) 0).put((byte) 1);
        list.put((byte) 100).put((byte) 80).put((byte) 1).put((byte) 0).put((byte) 100).put((byte) 1);
        // F-number, UINT16 with enumerations.
        list.putShort((short) 0x5007).putShort((short) 4).put((byte) 1).put((byte) 1);
        list.putShort((short) 280).putShort((short) 400).put((byte) 2);
        for (int group = 0; group < 2; group++) list.putShort((short) 3).putShort((short) 280).putShort((short) 400).putShort((short) 560);
        // Date and time, a string with no form.
        list.putShort((short) 0x5011).putShort((short) 0xffff).put((byte) 0).put((byte) 1);
        string(list, "");
        string(list, "20260101T120000");
        list.put((byte) 0);
        // Live-view address.
        list.putShort((short) 0xd278).putShort((short) 0xffff).put((byte) 0).put((byte) 1);
        string(list, "");
        string(list, "http://localhost:" + http.getLocalPort() + "/liveviewstream");
        list.put((byte) 0);
        // Focus area, an array of UINT16.
        list.putShort((short) 0xd2f0).putShort((short) 0x4004).put((byte) 0).put((byte) 1);
        list.putInt(2).putShort((short) 0).putShort((short) 0).putInt(2).putShort((short) 320).putShort((short) 212);
        list.put((byte) 0);
        return bytes(list);
    }

    private void serveLiveView(Socket socket) throws IOException {
        var request = new ByteArrayOutputStream();
        var in = socket.getInputStream();
        while (!request.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
            int next = in.read();
            if (next < 0 || request.size() > 8_192) return;
            request.write(next);
        }
        var out = socket.getOutputStream();
        if (!request.toString(StandardCharsets.ISO_8859_1).startsWith("GET /liveviewstream HTTP/1.")) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            return;
        }
        out.write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        long started = System.nanoTime(), next = started;
        for (int frame = 0; ; frame++) {
            byte[] jpeg = picture(frame);
            // Header: frame offset and size, info offset and size, counted from the header's
            // start. The 8-byte info (frame number, milliseconds) comes before the picture.
            var header = packet().putInt(24).putInt(jpeg.length).putInt(16).putInt(8)
                    .putInt(frame).putInt((int) ((System.nanoTime() - started) / 1_000_000));
            out.write(bytes(header));
            out.write(jpeg);
            // A late frame delays the next one instead of bursting, as a camera drops frames.
            next = Math.max(next + FRAME_NANOS, System.nanoTime());
            long wait = next - System.nanoTime();
            if (wait > 0) try { Thread.sleep(wait / 1_000_000); } catch (InterruptedException stop) { return; }
        }
    }

    private static byte[] picture(int frame) throws IOException {
        var image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(20, 40, 70));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        g.setColor(Color.ORANGE);
        g.fillOval(frame * 8 % (WIDTH - 80), HEIGHT / 2 - 40, 80, 80);
        for (int bit = 0; bit < 16; bit++) {
            g.setColor((frame >> 15 - bit & 1) == 1 ? Color.WHITE : Color.DARK_GRAY);
            g.fillRect(16 + bit * 38, 16, 30, 30);
        }
        g.dispose();
        var jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    private static ByteBuffer packet() { return ByteBuffer.allocate(4_096).order(ByteOrder.LITTLE_ENDIAN); }

    private static byte[] bytes(ByteBuffer buffer) {
        var result = new byte[buffer.position()];
        buffer.flip().get(result);
        return result;
    }

    /** PTP string: a count of UTF-16 units including the NUL, then the units; empty is a 0 count. */
    private static void string(ByteBuffer buffer, String text) {
        if (text.isEmpty()) { buffer.put((byte) 0); return; }
        buffer.put((byte) (text.length() + 1)).put((text + "\0").getBytes(StandardCharsets.UTF_16LE));
    }

    private static void array(ByteBuffer buffer, int... codes) {
        buffer.putInt(codes.length);
        for (int code : codes) buffer.putShort((short) code);
    }

    private static ByteBuffer read(DataInputStream in, int[] type) throws IOException {
        int length = Integer.reverseBytes(in.readInt());
        type[0] = Integer.reverseBytes(in.readInt());
        if (length < 8 || length > 65_536) throw new EOFException("Ugyldig PTP/IP-pakke");
        var payload = new byte[length - 8];
        in.readFully(payload);
        return ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static void write(OutputStream out, int type, ByteBuffer payload) throws IOException {
        out.write(bytes(ByteBuffer.allocate(8 + payload.position()).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(8 + payload.position()).putInt(type).put(bytes(payload))));
        out.flush();
    }
}
