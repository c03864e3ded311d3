/*
 * Sends camera video and audio to an NDI source through a native session that the constructor
 * opens and close frees. frame, cameraSamples and samples only store the newest JPEG or queue
 * timestamped PCM. A single worker thread polls every 4 ms to push audio that is due and, at most
 * every 40 ms, the latest decoded frame. Every native call after open runs on that worker, so
 * destroy always follows the last send. A static flag allows one live instance, held from a
 * successful constructor until the destroy task ends.
 */
package dk.selrelin.mediepartisan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.nsd.NsdManager;
import android.os.SystemClock;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * In-process NDI send with synchronized cached JPEG video and camera PCM.
 */
final class NdiStream implements CaptureOutput {
    /**
     * Process-wide claim on the NDI sender: taken by compareAndSet in the constructor and released
     * on constructor failure or in the worker's destroy task, so a new stream cannot open while an
     * old one is still tearing down.
     */
    private static final AtomicBoolean ACTIVE = new AtomicBoolean();

    private final Consumer<String> status;
    private final NsdManager discovery;
    private final long handle;
    /**
     * Turns elapsedRealtime milliseconds into epoch milliseconds; it is fixed once, so timecodes
     * follow the elapsed clock even if the wall clock changes later.
     */
    private final long epochOffset = System.currentTimeMillis() - SystemClock.elapsedRealtime();
    /**
     * The one thread that touches video, decodedJpeg, nextVideoMs and every native send, which is
     * why those fields need no volatile.
     */
    private final ScheduledThreadPoolExecutor worker = new ScheduledThreadPoolExecutor(1);
    private final ScheduledFuture<?> pump;
    /**
     * Bounded to 48 packets; an offer that finds it full marks the stream failed instead of
     * blocking the capture thread.
     */
    private final ArrayBlockingQueue<AudioPacket> audio = new ArrayBlockingQueue<>(48);
    private final AtomicBoolean closing = new AtomicBoolean();
    private final boolean widescreen;
    private final int channels;
    /**
     * Set by fail; it makes isClosed true, but the native session stays open until close runs.
     */
    private volatile boolean failed;
    /**
     * Holds only the most recent JPEG reference; frames arriving faster than the 40 ms cadence
     * overwrite each other.
     */
    private volatile byte[] latest;
    private byte[] decodedJpeg;
    private Bitmap video;
    private long nextVideoMs;

    NdiStream(Context context, String sourceName, int channels, boolean widescreen,
            Consumer<String> status) throws IOException {
        NdiRuntime.loadBridge(context);
        discovery = context.getSystemService(NsdManager.class);
        // Checked before claiming ACTIVE, so this early exit leaves the flag untouched.
        if (discovery == null) {
            throw new IOException("Androids NDI-opdagelse er utilgængelig");
        }
        if (!ACTIVE.compareAndSet(false, true)) {
            throw new IOException("Vent, mens NDI-kilden lukker");
        }
        // At least one channel, which keeps the divisor in samples non-zero.
        this.channels = channels <= 0 ? 1 : channels;
        this.widescreen = widescreen;
        this.status = status;
        long session;
        try {
            byte[] name = (sourceName + '\0').getBytes(StandardCharsets.UTF_8);
            session = open(NdiRuntime.file(context).getAbsolutePath(), name);
            if (session == 0) {
                throw new IOException("NDI kunne ikke starte. Kontrollér den importerede Android-runtime.");
            }
        } catch (IOException | RuntimeException | LinkageError e) {
            // Stop the idle worker and drop the claim so that a failed open does not block later
            // attempts.
            worker.shutdown();
            ACTIVE.set(false);
            throw e;
        }
        handle = session;
        // Polling starts only once handle is set; with a fixed delay, a slow send pushes the next
        // poll back instead of stacking runs.
        pump = worker.scheduleWithFixedDelay(this::sendPending, 0, 4, TimeUnit.MILLISECONDS);
        status.accept("NDI-kilde · " + sourceName);
    }

    static boolean isActive() {
        return ACTIVE.get();
    }

    @Override public void frame(byte[] jpg, long presentationMs) {
        // presentationMs is ignored; video timecodes come from the worker's clock at send time.
        if (!isClosed()) latest = jpg;
    }

    @Override public void cameraSamples(byte[] bytes, long capturedMs) {
        if (!isClosed() && !audio.offer(new AudioPacket(bytes, capturedMs))) {
            fail("NDI-forbindelsen stoppede, fordi lydkøen blev fuld");
        }
    }

    @Override public void samples(byte[] bytes) {
        // Estimates the buffer's length at 96 bytes per channel per millisecond and backdates the
        // capture time by it: 3840 bytes on two channels gives 3840 / 192 = 20 ms, so the packet
        // is stamped now − 20.
        long durationMs = bytes.length / (channels * 96L);
        cameraSamples(bytes, SystemClock.elapsedRealtime() - durationMs);
    }

    /**
     * Epoch time in 100-nanosecond units, the unit the native send methods take.
     */
    private long timecode(long sourceMs) { return (epochOffset + sourceMs) * 10_000L; }

    private void sendPending() {
        if (isClosed()) return;
        try {
            long now = SystemClock.elapsedRealtime();
            // Packets leave in queue order, each only once its timestamp is not in the future; the
            // loop stops at the first later packet and leaves it for a following poll.
            AudioPacket packet = audio.peek();
            while (packet != null && packet.timeMs <= now && !isClosed()) {
                audio.poll();
                sendAudio(handle, packet.pcm, channels, timecode(packet.timeMs));
                packet = audio.peek();
            }
            byte[] jpg = latest;
            if (jpg == null || now < nextVideoMs || isClosed()) return;
            // Identity comparison: a JPEG is decoded only when a new array has arrived, so a
            // repeated frame reuses the bitmap.
            if (jpg != decodedJpeg) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                Bitmap decoded = BitmapFactory.decodeByteArray(jpg, 0, jpg.length, options);
                // When decoding fails, the previous bitmap and decodedJpeg stay, and the same
                // array is tried again on the next slot.
                if (decoded != null) {
                    if (video != null) video.recycle();
                    video = widescreen ? Widescreen.cropPreview(decoded) : decoded;
                    decodedJpeg = jpg;
                }
            }
            if (video != null && !sendVideo(handle, video, timecode(now))) {
                fail("NDI kunne ikke sende kamerabilledet");
            }
            // A stalled frame pauses its own cadence instead of replaying a burst.
            nextVideoMs += 40;
            // Example: with next 1000 and now 1003 it becomes 1040; after a stall to now 1100 it
            // jumps to 1140. From the initial zero, the first send sets now + 40.
            if (nextVideoMs <= now) nextVideoMs = now + 40;
        } catch (RuntimeException e) {
            // Catching here keeps the exception out of the scheduled task; the stream is marked
            // failed, so later polls return at once.
            fail("NDI-forbindelsen blev afsluttet");
        }
    }

    private void fail(String message) {
        failed = true;
        status.accept(message);
    }

    @Override public boolean isClosed() { return failed || closing.get(); }

    /** True once close has run the native destroy on the worker. */
    @Override public boolean isReleased() { return closing.get() && worker.isTerminated(); }

    @Override public void close() {
        // Only the first call proceeds. cancel(false) lets a running sendPending finish, and the
        // single thread then runs the queued destroy task strictly after it; shutdown still lets
        // that task run.
        if (!closing.compareAndSet(false, true)) return;
        pump.cancel(false);
        worker.execute(() -> {
            try {
                destroy(handle);
                if (video != null) video.recycle();
                audio.clear();
                latest = null;
            } finally {
                // Cleared in finally so that a throwing destroy still lets a new stream open.
                ACTIVE.set(false);
            }
        });
        worker.shutdown();
    }

    private static final class AudioPacket {
        final byte[] pcm;
        final long timeMs;

        AudioPacket(byte[] pcm, long timeMs) {
            this.pcm = pcm;
            this.timeMs = timeMs;
        }
    }

    private static native long open(String library, byte[] name);
    private static native boolean sendVideo(long handle, Bitmap bitmap, long timecode100ns);
    private static native void sendAudio(long handle, byte[] pcm, int channels, long timecode100ns);
    private static native void destroy(long handle);
}
