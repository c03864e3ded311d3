/*
 * Captures frames from one Android camera through the camera2 API and hands them out as JPEG
 * bytes, rotated to match the display. start works out the rotation, picks a YUV size, opens the
 * camera on its own handler thread and sets up a repeating preview request that fills an
 * ImageReader. nextFrame then rebuilds the newest image as NV21 through copyPlane and compresses
 * it. The camera callbacks and close share opening, closed, device and session under the object's
 * lock, and failures on the camera thread are kept in error for the next nextFrame call to throw.
 */
package dk.selrelin.mediepartisan;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;

final class AndroidCameraInput implements VideoInput {
    private final CameraManager manager;
    private final String id;
    /**
     * Display rotation in degrees as passed in; start combines it with the sensor orientation.
     */
    private final int displayDegrees;
    /**
     * Runs every device and session callback. start must be called only once, because a Thread can
     * be started only once.
     */
    private final HandlerThread thread = new HandlerThread("Camera2");
    private CameraDevice device;
    private CameraCaptureSession session;
    private ImageReader reader;
    /**
     * Clockwise degrees applied by copyPlane. It stays 0 for external lenses, or when the
     * characteristics lack facing or sensor orientation.
     */
    private int rotation;
    /**
     * Reused NV21 buffer, reallocated only when the frame size changes.
     */
    private byte[] nv21;
    /**
     * Written on the camera thread and read by the caller of nextFrame, hence volatile. Once it is
     * set, every nextFrame call throws it.
     */
    private volatile String error;
    /**
     * True from the openCamera call until a device callback arrives. While it is true, close
     * leaves the handler thread running so that the callback can still run and quit it.
     */
    private boolean opening;
    private boolean closed;

    AndroidCameraInput(CameraManager manager, String id, int displayDegrees) {
        this.manager = manager;
        this.id = id;
        this.displayDegrees = displayDegrees;
    }

    @Override public void start() throws IOException {
        try {
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            Integer sensor = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            if (sensor != null && facing != null && facing != CameraCharacteristics.LENS_FACING_EXTERNAL) {
                int displayRotation = facing == CameraCharacteristics.LENS_FACING_FRONT
                        ? displayDegrees : -displayDegrees;
                // Front lenses add the display rotation and back lenses subtract it. For example,
                // a back sensor at 90 with display 0 gives 90, and a front sensor at 270 with
                // display 90 gives floorMod(360, 360) = 0.
                rotation = Math.floorMod(sensor + displayRotation, 360);
            }
            StreamConfigurationMap map =
                    characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size size = chooseSize(map == null ? null : map.getOutputSizes(ImageFormat.YUV_420_888));
            // Holds at most three images, and nextFrame's acquireLatestImage discards older ones,
            // so only the newest frame is converted.
            reader = ImageReader.newInstance(size.getWidth(), size.getHeight(),
                    ImageFormat.YUV_420_888, 3);
            thread.start();
            Handler handler = new Handler(thread.getLooper());
            // Set before openCamera so that a close arriving before the device callback does not
            // quit the looper that callback needs.
            opening = true;
            manager.openCamera(id, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice opened) {
                    boolean shouldClose;
                    synchronized (AndroidCameraInput.this) {
                        opening = false;
                        shouldClose = closed;
                        if (shouldClose) {
                            // close ran while the camera was opening and could not close this
                            // device or stop the thread, so both are done here.
                            opened.close();
                            thread.quitSafely();
                        } else {
                            device = opened;
                            configure(handler);
                        }
                    }
                }
                @Override public void onDisconnected(CameraDevice opened) {
                    opened.close();
                    failOpen("Kameraet blev afbrudt");
                }
                @Override public void onError(CameraDevice opened, int error) {
                    opened.close();
                    failOpen("Android kunne ikke åbne kameraet (" + error + ")");
                }
            }, handler);
        } catch (CameraAccessException | RuntimeException exception) {
            // Cleared so a later close quits the handler thread, because a failed openCamera call
            // leaves no callback to do it.
            opening = false;
            throw new IOException("Kameraet er utilgængeligt: " + exception.getMessage(), exception);
        }
    }

    /**
     * Called from the device callbacks. It records the message for nextFrame and, if close already
     * ran during opening, quits the thread that close left running.
     */
    private synchronized void failOpen(String message) {
        opening = false;
        error = message;
        if (closed) thread.quitSafely();
    }

    /**
     * Runs on the camera thread inside onOpened's lock, so device is set and closed is false here.
     * It builds a preview request aimed at the reader's surface and asks for a session whose
     * callbacks are posted to the same handler.
     */
    private void configure(Handler handler) {
        try {
            CaptureRequest.Builder request =
                    device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            request.addTarget(reader.getSurface());
            SessionConfiguration configuration = new SessionConfiguration(
                    SessionConfiguration.SESSION_REGULAR,
                    Collections.singletonList(new OutputConfiguration(reader.getSurface())),
                    handler::post, new CameraCaptureSession.StateCallback() {
                        @Override public void onConfigured(CameraCaptureSession configured) {
                            synchronized (AndroidCameraInput.this) {
                                // close ran before the session was ready, so this session is
                                // closed instead of started.
                                if (closed) {
                                    configured.close();
                                    return;
                                }
                                session = configured;
                                try {
                                    // Repeats the request until the session closes, filling the
                                    // reader continuously; no capture callback is needed.
                                    session.setRepeatingRequest(request.build(), null, handler);
                                } catch (CameraAccessException | IllegalStateException exception) {
                                    error = "Kameraet kunne ikke starte: " + exception.getMessage();
                                }
                            }
                        }
                        @Override public void onConfigureFailed(CameraCaptureSession session) {
                            session.close();
                            error = "Kameraet kunne ikke levere det valgte videoformat";
                        }
                    });
            device.createCaptureSession(configuration);
        } catch (CameraAccessException | IllegalStateException | IllegalArgumentException exception) {
            error = "Kameraet kunne ikke starte: " + exception.getMessage();
        }
    }

    /**
     * Picks the even-sized output nearest 1280x720 in pixel count, weighting the distance from
     * 16:9 by 1000 so that shape dominates. For example, 1280x720 scores 0, 1920x1080 scores
     * 1152000, and 640x480 scores 614400 + 1920*1000 = 2534400. Odd sizes are skipped because the
     * chroma planes are copied at half width and height; null or all-odd input throws.
     */
    private static Size chooseSize(Size[] sizes) throws IOException {
        Size best = null;
        long bestScore = Long.MAX_VALUE;
        int targetPixels = 1280 * 720;
        if (sizes != null) for (Size candidate : sizes) {
            if (candidate.getWidth() % 2 != 0 || candidate.getHeight() % 2 != 0) continue;
            long pixels = (long) candidate.getWidth() * candidate.getHeight();
            long aspect = Math.abs(candidate.getWidth() * 9 - candidate.getHeight() * 16);
            long score = Math.abs(pixels - targetPixels) + aspect * 1000L;
            if (score < bestScore) { best = candidate; bestScore = score; }
        }
        if (best == null) {
            throw new IOException("Kameraet tilbyder intet kompatibelt videoformat");
        }
        return best;
    }

    @Override public byte[] nextFrame() throws IOException {
        // Errors from the camera thread surface here before any image is read.
        if (error != null) throw new IOException(error);
        try (Image image = reader.acquireLatestImage()) {
            // No new image has arrived since the last call, so the caller gets null instead of a
            // repeated frame.
            if (image == null) return null;
            int width = image.getWidth(), height = image.getHeight();
            // At 90 and 270 degrees the rotated frame is height wide and width tall.
            int outputWidth = rotation % 180 == 0 ? width : height;
            int outputHeight = rotation % 180 == 0 ? height : width;
            int yLength = width * height;
            // Y takes width*height bytes and the interleaved chroma takes half that again;
            // 1280x720 needs 921600 + 460800 = 1382400.
            if (nv21 == null || nv21.length != yLength * 3 / 2) {
                nv21 = new byte[yLength * 3 / 2];
            }
            Image.Plane[] planes = image.getPlanes();
            // NV21 stores the full Y plane first, then V and U alternating. So plane 2 (V) goes to
            // the even offsets after Y and plane 1 (U) to the odd ones, each at half resolution.
            copyPlane(planes[0], width, height, 0, 1);
            copyPlane(planes[2], width / 2, height / 2, yLength, 2);
            copyPlane(planes[1], width / 2, height / 2, yLength + 1, 2);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Compresses the whole rotated frame at quality 80. The Image is closed afterwards by
            // try-with-resources, which frees its slot in the reader.
            if (!new YuvImage(nv21, ImageFormat.NV21, outputWidth, outputHeight, null)
                    .compressToJpeg(new Rect(0, 0, outputWidth, outputHeight), 80, out)) {
                throw new IOException("Kamerabilledet kunne ikke konverteres");
            }
            return out.toByteArray();
        }
    }

    // Copies one plane into the NV21 buffer, rotating by the current rotation.
    private void copyPlane(Image.Plane plane, int sourceWidth, int sourceHeight,
                           int offset, int step) {
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        // Reads use absolute indexes from the starting position, so the buffer's position never
        // moves. Row and pixel strides absorb any row padding or interleaved chroma.
        int base = buffer.position();
        for (int sourceRow = 0; sourceRow < sourceHeight; sourceRow++) {
            int start, horizontal;
            // start is the destination index of the row's first sample and horizontal is the step
            // per source column; for 90 and 270 the rotated plane is sourceHeight wide. At 90 with
            // a 4x2 plane, row 0 lands at 1, 3, 5, 7 and row 1 at 0, 2, 4, 6, so source rows
            // become columns from the right. Any other rotation value copies unrotated.
            switch (rotation) {
                case 90 -> { start = sourceHeight - 1 - sourceRow;
                    horizontal = sourceHeight; }
                case 180 -> { start = (sourceHeight - sourceRow) * sourceWidth - 1;
                    horizontal = -1; }
                case 270 -> { start = (sourceWidth - 1) * sourceHeight + sourceRow;
                    horizontal = -sourceHeight; }
                default -> { start = sourceRow * sourceWidth;
                    horizontal = 1; }
            }
            for (int sourceColumn = 0, position = base + sourceRow * rowStride;
                 sourceColumn < sourceWidth;
                 sourceColumn++, position += pixelStride, start += horizontal) {
                // step places chroma samples two bytes apart so V and U interleave; for Y it is 1.
                nv21[offset + start * step] = buffer.get(position);
            }
        }
    }

    /**
     * Closes whatever has been created so far, and callbacks that arrive later see closed and
     * release what they are handed. The thread is left running while opening so the pending device
     * callback can quit it.
     */
    @Override public synchronized void close() {
        closed = true;
        if (session != null) session.close();
        if (device != null) device.close();
        if (reader != null) reader.close();
        if (!opening) thread.quitSafely();
    }
}
