/*
 * Robolectric shadow of ImageReader for the phone camera stand-in (PhoneCameras). Robolectric's
 * ImageReader gives no YUV planes; here the reader's Surface is one the camera stand-in can find,
 * and acquireLatestImage hands out the newest picture the camera delivered as a YUV_420_888 Image
 * laid out as a phone camera's: a Y plane with padded rows and U and V planes interleaved in one
 * buffer (pixel stride 2).
 */
package dk.selrelin.mediepartisan.host;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(ImageReader.class)
public class ShadowCameraImageReader {
    private static final Map<Surface, ShadowCameraImageReader> READERS = new ConcurrentHashMap<>();
    @RealObject private ImageReader reader;
    private Surface surface;
    private Frame latest;
    private boolean closed;

    /** The reader whose Surface this is, or null. */
    static ShadowCameraImageReader of(Surface surface) {
        return READERS.get(surface);
    }

    int width() {
        return reader.getWidth();
    }

    int height() {
        return reader.getHeight();
    }

    @Implementation
    protected Surface nativeGetSurface() {
        surface = new Surface();
        READERS.put(surface, this);
        return surface;
    }

    /** Returns false once the reader is closed. */
    synchronized boolean deliver(Frame frame) {
        if (closed) return false;
        latest = frame;
        return true;
    }

    @Implementation
    protected synchronized Image acquireLatestImage() {
        if (closed) throw new IllegalStateException("ImageReader is closed");
        Frame frame = latest;
        latest = null;
        return frame == null ? null : new CameraImage(frame);
    }

    @Implementation
    protected synchronized void nativeClose() {
        closed = true;
        READERS.remove(surface);
    }

    /** One picture as the camera writes it: Y rows of rowStride bytes, then UV rows of the same stride. */
    static final class Frame {
        final int width;
        final int height;
        final int rowStride;
        final byte[] luma;
        final byte[] chroma;
        final long timestampNs;

        Frame(int width, int height, int rowStride, byte[] luma, byte[] chroma, long timestampNs) {
            this.width = width;
            this.height = height;
            this.rowStride = rowStride;
            this.luma = luma;
            this.chroma = chroma;
            this.timestampNs = timestampNs;
        }
    }

    private static final class CameraImage extends Image {
        private final Frame frame;
        private final Plane[] planes;

        CameraImage(Frame frame) {
            this.frame = frame;
            int chromaLength = frame.rowStride * (frame.height / 2 - 1) + frame.width - 1;
            planes = new Plane[] {
                new CameraPlane(ByteBuffer.wrap(frame.luma).slice(), frame.rowStride, 1),
                new CameraPlane(ByteBuffer.wrap(frame.chroma, 0, chromaLength).slice(), frame.rowStride, 2),
                new CameraPlane(ByteBuffer.wrap(frame.chroma, 1, chromaLength).slice(), frame.rowStride, 2)};
        }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }
        @Override public int getWidth() { return frame.width; }
        @Override public int getHeight() { return frame.height; }
        @Override public long getTimestamp() { return frame.timestampNs; }
        @Override public int getTransform() { return 0; }
        @Override public int getScalingMode() { return 0; }
        @Override public Plane[] getPlanes() { return planes; }
        @Override public void close() {}
    }

    private static final class CameraPlane extends Image.Plane {
        private final ByteBuffer buffer;
        private final int rowStride;
        private final int pixelStride;

        CameraPlane(ByteBuffer buffer, int rowStride, int pixelStride) {
            this.buffer = buffer;
            this.rowStride = rowStride;
            this.pixelStride = pixelStride;
        }

        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return pixelStride; }
        @Override public ByteBuffer getBuffer() { return buffer; }
    }
}
