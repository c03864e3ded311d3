/*
 * Streams frames from a USB video device through the native mediepartisan_uvc library and hands
 * them out as JPEG bytes. start must run first: it loads the library, opens the USB connection and
 * passes its file descriptor to the native open. That call returns a handle and fills mode with
 * width, height and format. nextFrame reads one raw frame per call through the handle, passes
 * MJPEG through and re-encodes any other format. close releases the native handle and then the
 * connection, and UsbAudioInput uses supports to choose which audio devices can pair with video.
 */
package dk.selrelin.mediepartisan;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class UsbVideoInput implements VideoInput {
  private static final int MJPEG = 1;
  private final UsbManager usb;
  private final UsbDevice device;
  private UsbDeviceConnection connection;
  private long handle;
  // bredde, højde og format udfyldes af open()
  private final int[] mode = new int[3];
  private byte[] nv21;

  UsbVideoInput(UsbManager usb, UsbDevice device) {
    this.usb = usb;
    this.device = device;
  }

  /**
   * True when any interface has the video class with subclass 2; UsbAudioInput applies the same
   * test for audio.
   */
  static boolean supports(UsbDevice device) {
    for (int i = 0; i < device.getInterfaceCount(); i++) {
      if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_VIDEO
          && device.getInterface(i).getInterfaceSubclass() == 2) return true;
    }
    return false;
  }

  @Override
  public void start() throws IOException {
    try {
      System.loadLibrary("mediepartisan_uvc");
    } catch (UnsatisfiedLinkError e) {
      throw new IOException("USB-videobiblioteket kunne ikke indlæses", e);
    }
    connection = usb.openDevice(device);
    if (connection == null) throw new IOException("USB-capture er afbrudt, eller USB-adgang mangler");
    // These flags compare fixed vendor and product id pairs; the first goes to native open as is,
    // and the other two only lower the requested height.
    boolean magewell4k =
        device.getVendorId() == 0x0fd9 && device.getProductId() == 0x0067;
    boolean onlyHd = device.getVendorId() == 0x0fd9
        && device.getProductId() == 0x0066;
    boolean onlyHdHdfury = device.getVendorId() == 0x534d
        && device.getProductId() == 0x2109;
    // Forespørg 720p for disse adaptere, ellers 1080p
    int requestedHeight = onlyHd || onlyHdHdfury ? 720 : 1080;
    handle =
        open(
            connection.getFileDescriptor(),
            magewell4k,
            requestedHeight,
            mode);
  }

  @Override
  public byte[] nextFrame() throws IOException {
    byte[] frame = read(handle);
    // A null read is passed on as null, and MJPEG frames are already JPEG, so they are returned
    // untouched.
    if (frame == null || mode[2] == MJPEG) return frame;
    // Non-MJPEG frames must be packed at two bytes per pixel: 1280x720 needs 1,843,200 bytes, and
    // any other length is dropped as null.
    if (frame.length != mode[0] * mode[1] * 2) return null;
    int size = mode[0] * mode[1];
    // Allocated once and reused: width*height luma bytes followed by half as many chroma bytes,
    // 1,382,400 bytes in all for 1280x720.
    if (nv21 == null) nv21 = new byte[size * 3 / 2];
    for (int y = 0; y < mode[1]; y++) {
      int yOut = y * mode[0];
      for (int x = 0; x < mode[0]; x += 2) {
        int source = (y * mode[0] + x) * 2;
        // Each pixel pair takes its luma from offsets 0 and 2 of its four source bytes.
        nv21[yOut + x] = frame[source];
        nv21[yOut + x + 1] = frame[source + 2];
        // On even rows the chroma bytes at offsets 3 and 1 are averaged with the same pair on the
        // row below and stored in that order, because NV21 interleaves V before U.
        if (y % 2 == 0) {
          int uvOut = size + y / 2 * mode[0] + x;
          int lower = source + mode[0] * 2;
          nv21[uvOut] = (byte) (((frame[source + 3] & 255) + (frame[lower + 3] & 255)) / 2);
          nv21[uvOut + 1] = (byte) (((frame[source + 1] & 255) + (frame[lower + 1] & 255)) / 2);
        }
      }
    }
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    if (!new YuvImage(
            nv21, ImageFormat.NV21, mode[0], mode[1], null)
        .compressToJpeg(new Rect(0, 0, mode[0], mode[1]), 80, jpeg)) {
      throw new IOException("USB-billedet kunne ikke konverteres");
    }
    return jpeg.toByteArray();
  }

  @Override
  public void close() {
    // A zero handle means open never succeeded or start never ran, so native release is skipped.
    if (handle != 0) release(handle);
    if (connection != null) connection.close();
  }

  private static native long open(
      int fd, boolean magewell4k, int requestedHeight, int[] result)
      throws IOException;

  private static native byte[] read(long handle) throws IOException;

  private static native void release(long handle);
}
