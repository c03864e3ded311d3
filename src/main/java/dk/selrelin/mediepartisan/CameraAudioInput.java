/*
 * Pulls Canon USB audio packets through CanonLiveView, checks their sequence and hands the PCM on
 * with a millisecond timestamp. A loop calls poll repeatedly. The first calls start camera audio
 * and anchor the timeline. Later calls read the camera, validate the 16-byte header, pad missing
 * blocks with silence and advance nextSequence. Peaks build up across packets and come back as a
 * Level about every 150 ms; every other call returns null. A timeout or a malformed packet ends
 * the stream with IOException.
 */
package dk.selrelin.mediepartisan;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;

final class CameraAudioInput {
    /**
     * One meter reading in dBFS; rightDb is null for mono input.
     */
    static final class Level {
        final String label;
        final double leftDb;
        final Double rightDb;

        Level(String label, double leftDb, Double rightDb) {
            this.label = label;
            this.leftDb = leftDb;
            this.rightDb = rightDb;
        }
    }

    private static final int HEADER_BYTES = 16;
    static final int STEREO_TAG = 860116289;
    private static final int MONO_TAG = 843339073;
    private static final int CANON_LIVE_VIEW_DELAY_MS = 140;
    private static final int MAX_GAP_BLOCKS = 25; // about 0.5 s

    private final CanonLiveView camera;
    private final BooleanSupplier available;
    private final BiConsumer<byte[], Long> output;
    private final int channels;
    private final int blockBytes;
    private boolean started;
    /**
     * Time of the first poll, then of the successful start, then of the last accepted packet;
     * zero means not yet set.
     */
    private long waitingSince;
    private long nextRead;
    /**
     * Block number expected next, compared with the header's sample offset to detect gaps.
     */
    private int nextSequence;
    private long audioStartMs;
    private int leftPeak;
    private int rightPeak;
    private long lastReport;
    private long missingBlocks;

    /**
     * Polling fails once the output is null or closed; timestamps are passed to cameraSamples in
     * milliseconds.
     */
    CameraAudioInput(CanonLiveView camera, CaptureOutput output, int channels) {
        this(
                camera,
                channels,
                () -> output != null && !output.isClosed(),
                (data, timestampMs) -> output.cameraSamples(data, timestampMs));
    }

    CameraAudioInput(
            CanonLiveView camera,
            int channels,
            BooleanSupplier available,
            BiConsumer<byte[], Long> output) {
        this.camera = camera;
        this.available = available;
        this.output = output;
        this.channels = channels;
        // A block is 20 ms of 16-bit samples per channel: 3840 bytes for stereo, 1920 for mono.
        // Packet lengths and gap padding are counted in these blocks.
        blockBytes = channels * 20 * 48 * 2;
    }

    Level poll(long now) throws IOException {
        if (!available.getAsBoolean()) throw new IOException("Forbindelsen blev afsluttet");
        if (waitingSince == 0) waitingSince = now;
        if (!started) {
            // Start is retried on every poll, each attempt returning null, until 4 s have passed
            // since the first poll.
            if (now - waitingSince > 4_000) throw new IOException(
                    "Canon USB-lyd kunne ikke starte. Kontrollér filmtilstand og lydtestkort.");
            long requestStarted = SystemClock.elapsedRealtime();
            started = camera.startCameraAudio(channels);
            if (started) {
                // Midpoint of the start request, shifted by the Live View audio delay.
                long requestFinished = SystemClock.elapsedRealtime();
                audioStartMs = (requestStarted + requestFinished) / 2 + CANON_LIVE_VIEW_DELAY_MS;
                waitingSince = now;
            }
            return null;
        }
        if (now < nextRead) return null;
        // Reads are spaced at least 55 ms apart, unless the last packet was a full five blocks,
        // which lets the next poll read at once.
        nextRead = now + 55;
        byte[] data = camera.readCameraAudio();
        if (data == null) {
            // The start and each accepted packet refresh waitingSince, so this fails only after
            // 800 ms with no data at all.
            if (now - waitingSince > 800) throw new IOException(
                    "Canon USB-lyd leverer ingen prøver");
            return null;
        }
        if (data.length < HEADER_BYTES) throw new IOException("Ugyldig lydpakke fra Canon");
        ByteBuffer header = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int tag = header.getInt();
        int sampleOffset = header.getInt();
        int blocks = header.getInt();
        int expectedGap = header.getInt();
        int expectedTag = channels == 2 ? STEREO_TAG : MONO_TAG;
        // The tag must match the channel count, and the length must be the header plus exactly 1
        // to 5 whole blocks.
        if (tag != expectedTag
                || blocks < 1 || blocks > 5
                || data.length != HEADER_BYTES + blocks * blockBytes) {
            throw new IOException("Ugyldigt format for digital Canon-lyd");
        }
        int gap = sampleOffset - nextSequence;
        // The header's own gap must agree with the computed one. A negative gap, meaning repeated
        // data, or a gap beyond MAX_GAP_BLOCKS ends the stream.
        if (gap != expectedGap || gap < 0 || gap > MAX_GAP_BLOCKS) {
            throw new IOException("Canon USB-lyd mistede forbindelsen i over 0,5 s");
        }
        if (gap > 0) {
            missingBlocks += gap;
            Log.i("Mediepartisan", "Canon audio gap: " + gap + " blocks, total "
                    + missingBlocks);
        }
        // The timestamp is taken before nextSequence advances, so it marks the first padded block.
        // With nextSequence 100, offset 103 and 2 blocks, the gap is 3 and the timestamp is
        // audioStartMs + 2000. Five blocks are submitted, and nextSequence becomes 105.
        long timestampMs = audioStartMs
                + Integer.toUnsignedLong(nextSequence) * 20L;
        nextSequence = sampleOffset + blocks;
        waitingSince = now;
        if (blocks == 5) nextRead = now;
        byte[] submitted = gap == 0
                ? Arrays.copyOfRange(data, HEADER_BYTES, data.length)
                : new byte[(gap + blocks) * blockBytes];
        if (gap > 0) {
            System.arraycopy(data, HEADER_BYTES, submitted, gap * blockBytes,
                    blocks * blockBytes);
        }
        output.accept(submitted, timestampMs);
        // header already sits past the 16 header bytes, so this walks the received samples,
        // alternating left and right in stereo. The padded silence is not measured.
        while (header.hasRemaining()) {
            leftPeak = Math.max(leftPeak, Math.abs(header.getShort()));
            if (channels == 2) rightPeak = Math.max(rightPeak, Math.abs(header.getShort()));
        }
        if (now - lastReport < 150) return null;
        double leftDb = db(leftPeak);
        Double rightDb = channels == 2 ? db(rightPeak) : null;
        String label = channels == 2
                ? String.format(Locale.getDefault(),
                        "Canon stereo · V %.1f / H %.1f dBFS", leftDb, rightDb)
                : String.format(Locale.getDefault(), "Canon mono · %.1f dBFS", leftDb);
        leftPeak = 0;
        rightPeak = 0;
        lastReport = now;
        if (missingBlocks > 0) {
            // missingBlocks is never reset, so this shows the total dropout for the session.
            label += " · " + (missingBlocks * 20L) + " ms udfald";
        }
        return new Level(label, leftDb, rightDb);
    }

    private static double db(int value) {
        // A peak of 32768 gives 0 dB and 16384 about -6.0 dB. Zero is clamped to 1, about -90.3
        // dB, so the log is never taken of zero.
        return 20 * Math.log10(Math.max(1, value) / 32768.0);
    }
}
