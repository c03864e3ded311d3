/*
 * Runs a Canon camera over USB on its own thread and offers its latest Live View JPEG and its
 * audio to the mixer. The capture thread writes volatile status fields and pushes audio blocks
 * into a bounded queue. The mixer thread reads them through video and audio, and this object's
 * lock guards the queue. If camera audio can't start or later fails, usesPhoneMicrophone turns
 * true and video keeps running. close only sets the flag that the loop checks.
 */
package dk.selrelin.mediepartisan;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;

final class MixerCanonInput implements AutoCloseable {
    /**
     * A block is 3840 bytes, the same size as a stereo CameraAudioInput block.
     */
    private static final int BLOCK_BYTES = 960 * 2 * 2;
    /**
     * Queue limit: once it is full the oldest block is dropped, which bounds the delay.
     */
    private static final int MAX_BLOCKS = 12;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final ArrayDeque<byte[]> audio = new ArrayDeque<>();
    private volatile byte[] latest;
    private volatile long frameAt;
    private volatile boolean closed;
    private volatile boolean microphoneFallback;
    private volatile String error;
    private volatile String audioLabel = "Canon-lyd · venter";
    /**
     * Frame last drawn into the target, read and written only by video.
     */
    private byte[] drawn;
    private boolean audioReady;

    MixerCanonInput(UsbManager usbManager, UsbDevice device) {
        // The thread starts in the constructor and runs until close; it is never joined.
        new Thread(() -> capture(usbManager, device), "Mixer Canon USB").start();
    }

    private void capture(UsbManager usbManager, UsbDevice device) {
        try (CanonLiveView camera = new CanonLiveView(usbManager, device)) {
            camera.start();
            CameraAudioInput cameraAudio = null;
            try {
                int channels = camera.cameraAudioChannels();
                cameraAudio = new CameraAudioInput(
                        camera,
                        channels,
                        () -> !closed,
                        (data, timestampMs) -> addAudio(data, channels));
                audioLabel = channels == 1 ? "Canon USB-mono" : "Canon USB-stereo";
            } catch (IOException error) {
                microphoneFallback = true;
            }
            long nextKeepAlive = SystemClock.elapsedRealtime();
            while (!closed) {
                long now = SystemClock.elapsedRealtime();
                if (now >= nextKeepAlive) {
                    // keepAlive is sent at once and then every 10 s.
                    camera.keepAlive();
                    nextKeepAlive = now + 10_000;
                }
                byte[] frame = camera.nextFrame();
                long frameTime = SystemClock.elapsedRealtime();
                if (frame != null) {
                    latest = frame;
                    frameAt = frameTime;
                }
                // CameraAudioInput.poll also enforces its USB read deadline.
                // Keep checking it even while this Live View is between frames.
                if (cameraAudio != null && !closed) {
                    try {
                        // The returned Level is ignored here, because audio arrives through
                        // addAudio.
                        cameraAudio.poll(frameTime);
                    } catch (IOException notAvailable) {
                        microphoneFallback = true;
                        cameraAudio = null;
                    }
                }
                // The loop sleeps only when no frame came, so it reads frames back to back while
                // they are available.
                if (frame == null) SystemClock.sleep(10);
            }
        } catch (IOException | RuntimeException failure) {
            // A failure after close is part of shutdown and is not reported.
            if (!closed) error = failure.getMessage() == null
                    ? "Canon USB blev afbrudt" : failure.getMessage();
        }
    }

    boolean video(Bitmap target, long now) {
        byte[] frame = latest;
        // Frames older than 500 ms count as lost video.
        if (frame == null || now - frameAt >= 500) return false;
        // Compares references, so each array is decoded only once and target keeps the earlier
        // drawing.
        if (drawn != frame) {
            if (!MixerCameraInput.drawJpeg(frame, target, paint, true)) return false;
            drawn = frame;
        }
        return true;
    }

    String error() { return error; }
    String audioLabel() { return audioLabel; }
    boolean usesPhoneMicrophone() { return microphoneFallback; }

    private synchronized void addAudio(byte[] data, int channels) {
        // Mono input blocks are 1920 bytes and are widened to 3840 by copying each sample into
        // both channels. Trailing bytes short of a whole block are dropped.
        int inputBytes = BLOCK_BYTES * channels / 2;
        for (int offset = 0; offset + inputBytes <= data.length; offset += inputBytes) {
            byte[] block = new byte[BLOCK_BYTES];
            if (channels == 2) {
                System.arraycopy(data, offset, block, 0, BLOCK_BYTES);
            } else {
                for (int j = 0; j < inputBytes; j += 2) {
                    byte low = data[offset + j];
                    byte high = data[offset + j + 1];
                    block[j * 2] = block[j * 2 + 2] = low;
                    block[j * 2 + 1] = block[j * 2 + 3] = high;
                }
            }
            if (audio.size() >= MAX_BLOCKS) audio.removeFirst();
            audio.addLast(block);
        }
    }

    synchronized void audio(byte[] target) {
        Arrays.fill(target, (byte) 0);
        // Output waits until 5 blocks are queued, then plays until the queue runs dry and refills
        // to 5 again. On a shortfall the rest of target stays silent. A 7680-byte target takes 2
        // blocks per call.
        if (!audioReady && audio.size() >= 5) audioReady = true;
        if (!audioReady) return;
        for (int offset = 0; offset + BLOCK_BYTES <= target.length; offset += BLOCK_BYTES) {
            byte[] block = audio.pollFirst();
            if (block == null) {
                audioReady = false;
                return;
            }
            System.arraycopy(block, 0, target, offset, BLOCK_BYTES);
        }
    }

    @Override public void close() {
        closed = true;
    }
}
