/*
 * Wraps an Android camera as a mixer video source and provides the JPEG drawing that other mixer
 * inputs share. Frames are decoded and letterboxed into a target bitmap the caller owns. The
 * nested Microphone records phone audio and turns it into interleaved stereo PCM.
 */
package dk.selrelin.mediepartisan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.camera2.CameraManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.util.Arrays;

final class MixerCameraInput implements AutoCloseable {
    private final AndroidCameraInput camera;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    MixerCameraInput(CameraManager cameraManager, String cameraId, int rotation)
            throws IOException {
        camera = new AndroidCameraInput(cameraManager, cameraId, rotation);
        // If start fails, the camera is closed before the error is rethrown, because the caller
        // never gets an object it could close.
        try {
            camera.start();
        } catch (IOException | RuntimeException error) {
            camera.close();
            throw error;
        }
    }

    /**
     * Returns false when no frame is available or it won't decode; in that case target is left
     * untouched.
     */
    boolean video(Bitmap target) throws IOException {
        return drawJpeg(camera.nextFrame(), target, paint, false);
    }

    static boolean drawJpeg(byte[] frame, Bitmap target, Paint paint, boolean widescreen) {
        if (frame == null) return false;
        Bitmap source = BitmapFactory.decodeByteArray(frame, 0, frame.length);
        if (source == null) return false;
        if (widescreen) source = Widescreen.cropPreview(source);
        try {
            // Fits the source inside the target and keeps its aspect ratio. A 640x480 frame in a
            // 1280x720 target scales by 1.5 to 960x720, placed at left 160, top 0, with black bars
            // at the sides.
            float scale = Math.min(
                    target.getWidth() / (float) source.getWidth(),
                    target.getHeight() / (float) source.getHeight());
            int width = Math.round(source.getWidth() * scale);
            int height = Math.round(source.getHeight() * scale);
            int left = (target.getWidth() - width) / 2;
            int top = (target.getHeight() - height) / 2;
            Canvas canvas = new Canvas(target);
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(source, null, new Rect(left, top, left + width, top + height), paint);
            return true;
        } finally {
            // The decoded bitmap is recycled even if drawing throws, which frees its pixel memory
            // at once.
            source.recycle();
        }
    }

    @Override public void close() {
        camera.close();
    }

    static final class Microphone implements AutoCloseable {
        private static final int RATE = 48000;
        private static final int SAMPLES_PER_FRAME = 1920;
        /**
         * Recording starts when the object is constructed. A null recorder means there is no
         * microphone, and read then yields silence.
         */
        private final AudioRecord microphone = startMicrophone();
        private final short[] mono = new short[SAMPLES_PER_FRAME];

        private static AudioRecord startMicrophone() {
            int minimum = AudioRecord.getMinBufferSize(RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (minimum <= 0) return null;
            AudioRecord recorder = null;
            try {
                recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        Math.max(minimum, SAMPLES_PER_FRAME * 4));
                recorder.startRecording();
                return recorder;
            } catch (RuntimeException error) {
                if (recorder != null) recorder.release();
                return null;
            }
        }

        void read(byte[] pcm) {
            // pcm is zeroed first, so a missing recorder, an error code or a short non-blocking
            // read leaves silence in the unfilled part. A full 1920-sample read needs 7680 bytes.
            Arrays.fill(pcm, (byte) 0);
            if (microphone == null) return;
            int samples = microphone.read(mono, 0, mono.length, AudioRecord.READ_NON_BLOCKING);
            for (int index = 0; index < samples; index++) {
                short value = mono[index];
                // Each mono sample is written little-endian twice, once for each stereo channel.
                int offset = index * 4;
                pcm[offset] = (byte) value;
                pcm[offset + 1] = (byte) (value >> 8);
                pcm[offset + 2] = (byte) value;
                pcm[offset + 3] = (byte) (value >> 8);
            }
        }

        @Override public void close() {
            if (microphone != null) microphone.release();
        }
    }
}
