/*
 * Robolectric shadow of the camera capture session for the phone camera stand-in (PhoneCameras):
 * a repeating request makes the camera send pictures to the ImageReaders the request targets,
 * and closing the session stops it.
 */
package dk.selrelin.mediepartisan.host;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowCameraSession extends ShadowCameraCaptureSessionImpl {
    private PhoneCameras.Stream stream;

    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CaptureCallback callback, Handler handler)
            throws CameraAccessException {
        List<ShadowCameraImageReader> targets = new ArrayList<>();
        for (Surface surface : request.getTargets()) {
            ShadowCameraImageReader reader = ShadowCameraImageReader.of(surface);
            // Targets other than shadowed ImageReaders get no pictures here, unlike a real camera
            // session, whose repeating request fills every target surface.
            if (reader != null) targets.add(reader);
        }
        synchronized (this) {
            if (stream != null) stream.finish();
            stream = new PhoneCameras.Stream(targets);
            stream.start();
        }
        return super.setRepeatingRequest(request, callback, handler);
    }

    @Implementation
    @Override
    protected void close() {
        synchronized (this) {
            if (stream != null) stream.finish();
        }
        super.close();
    }
}
