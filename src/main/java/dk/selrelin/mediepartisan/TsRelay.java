/*
 * Pipes one MPEG-TS connection into another over loopback. The encoding FFmpeg session writes to
 * the encoder listener, the publishing session reads from the publisher listener, and a single
 * thread copies bytes between them. Both listeners exist from construction, so their addresses can
 * be handed out before start. close may come at any time and unblocks the thread by closing the
 * listeners and sockets.
 */
package dk.selrelin.mediepartisan;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

final class TsRelay implements Closeable {
    private final ServerSocket encoder;
    private final ServerSocket publisher;
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Set by the copying thread after accept so close can shut the live connections.
     */
    private volatile Socket encoderSocket;
    private volatile Socket publisherSocket;

    TsRelay() throws IOException {
        encoder = listen();
        try {
            publisher = listen();
        } catch (IOException e) {
            encoder.close();
            throw e;
        }
    }

    private static ServerSocket listen() throws IOException {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(20_000);
        return server;
    }

    String encoderAddress() {
        return "tcp://127.0.0.1:" + encoder.getLocalPort();
    }

    String publisherAddress() {
        return "tcp://127.0.0.1:" + publisher.getLocalPort();
    }

    // Copies the encoder's transport stream to the publishing session; reports a broken link unless closed.
    void start(Runnable failure) {
        // Accepts the encoder first and then the publisher, each within the 20-second timeout; a
        // timeout is an IOException and so reports failure.
        new Thread(() -> {
            try (Socket encoderSocket = encoder.accept();
                 Socket publisherSocket = publisher.accept()) {
                this.encoderSocket = encoderSocket;
                this.publisherSocket = publisherSocket;
                // If close ran before the sockets were stored, it could not close them, so the
                // thread returns and try-with-resources closes both.
                if (closed.get()) {
                    return;
                }
                publisherSocket.setTcpNoDelay(true);
                InputStream input = encoderSocket.getInputStream();
                OutputStream output = publisherSocket.getOutputStream();
                byte[] buffer = new byte[16_384];
                int count;
                // Copies until the encoder closes its end, which ends the thread without calling
                // failure.
                while ((count = input.read(buffer)) >= 0) {
                    output.write(buffer, 0, count);
                }
            } catch (IOException e) {
                if (!closed.get()) {
                    failure.run();
                }
            }
        }, "SRT H.264 header relay").start();
    }

    @Override
    public void close() {
        // The teardown runs once. Closing the listeners and sockets unblocks accept, read and
        // write, and the closed flag keeps the resulting exception from being reported.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        closeQuietly(encoder);
        closeQuietly(publisher);
        closeQuietly(encoderSocket);
        closeQuietly(publisherSocket);
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
