/*
 * Stand-in for the phone's built-in cameras: a back camera "0" (sensor turned 90 degrees) and a
 * front camera "1" (270 degrees) in Robolectric's CameraManager, each offering YUV_420_888 output
 * sizes. While a capture session repeats a request (ShadowCameraSession), the camera draws 30
 * pictures a second, a grey gradient (darkest at the top left) with a red bar across its middle
 * that moves a little each picture, and hands them to the request's ImageReaders
 * (ShadowCameraImageReader).
 */
package dk.selrelin.mediepartisan.host;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

public final class PhoneCameras {
    private static final int FRAMES_PER_SECOND = 30;
    private static final Size[] SIZES = {
        new Size(1920, 1080), new Size(1280, 720), new Size(640, 480), new Size(320, 240)};
    private static volatile boolean sending;

    private PhoneCameras() {}

    static void install() {
        sending = true;
        CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        try {
            if (manager.getCameraIdList().length > 0) return;
        } catch (CameraAccessException e) {
            throw new IllegalStateException(e);
        }
        ShadowCameraManager cameras = Shadow.extract(manager);
        cameras.addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK, 90));
        cameras.addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT, 270));
    }

    /** From now on no camera sends pictures, as a camera that has hung. */
    public static void stopSending() {
        sending = false;
    }

    private static CameraCharacteristics characteristics(int facing, int sensorOrientation) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : SIZES) map.addOutputSize(ImageFormat.YUV_420_888, size);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        return characteristics;
    }

    /** The camera thread of one repeating request. */
    static final class Stream extends Thread {
        private final List<ShadowCameraImageReader> targets;
        private volatile boolean finished;

        Stream(List<ShadowCameraImageReader> targets) {
            super("Phone camera stand-in");
            this.targets = targets;
        }

        void finish() {
            finished = true;
        }

        @Override
        public void run() {
            long started = System.nanoTime();
            for (int number = 0; !finished; number++) {
                if (sending) {
                    for (ShadowCameraImageReader target : targets) {
                        if (!target.deliver(picture(target.width(), target.height(), number))) return;
                    }
                }
                long wait = started + (number + 1) * 1_000_000_000L / FRAMES_PER_SECOND - System.nanoTime();
                try {
                    if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        /** Rows are padded to a multiple of 64 bytes, as camera buffers often are. */
        private static ShadowCameraImageReader.Frame picture(int width, int height, int number) {
            int rowStride = (width + 63) / 64 * 64;
            byte[] luma = new byte[rowStride * height];
            byte[] chroma = new byte[rowStride * height / 2];
            int barWidth = Math.max(2, width / 16) & ~1;
            int bar = number * width / 60 % (width - barWidth) & ~1;
            for (int row = 0; row < height; row++) {
                for (int column = 0; column < width; column++) {
                    boolean inBar = column >= bar && column < bar + barWidth
                            && row >= height / 4 && row < height * 3 / 4;
                    luma[row * rowStride + column] = (byte) (inBar ? 90 : 40 + 160 * (row + column) / (width + height));
                    if (row % 2 == 0 && column % 2 == 0) {
                        int index = row / 2 * rowStride + column;
                        chroma[index] = (byte) (inBar ? 100 : 128);
                        chroma[index + 1] = (byte) (inBar ? 230 : 128);
                    }
                }
            }
            return new ShadowCameraImageReader.Frame(width, height, rowStride, luma, chroma, System.nanoTime());
        }
    }
}
