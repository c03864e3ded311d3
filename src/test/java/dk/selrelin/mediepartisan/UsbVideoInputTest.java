package dk.selrelin.mediepartisan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.usb.UsbConstants;
import android.widget.TextView;

import dk.selrelin.mediepartisan.host.Host;
import dk.selrelin.mediepartisan.host.UsbDevices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UsbVideoInputTest {
    @Before
    public void setUp() {
        Host.install();
    }

    /** A UVC adapter is listed and chosen; "Vis kamera" ends with the native library's own error. */
    @Test
    public void uvcAdapterOpensThroughNativeLibrary() throws Exception {
        UsbDevices.attach("/dev/bus/usb/001/004", 0x534d, 0x2109, "USB Video",
                UsbDevices.usbInterface(0, UsbConstants.USB_CLASS_VIDEO, 1),
                UsbDevices.usbInterface(1, UsbConstants.USB_CLASS_VIDEO, 2,
                        UsbDevices.endpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_ISOC)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = Ui.text(activity, "Tilslut Canon 60D");
        Ui.click(activity, "Kamera · ");
        Ui.pick("USB / HDMI-capture · USB Video (534d:2109, #");
        Ui.click(activity, "Vis kamera");
        Ui.await(() -> !status.getText().toString().equals("Åbner videokilde…"));
        assertEquals("USB-capture kunne ikke åbnes (LIBUSB_ERROR_IO)", status.getText().toString());
    }
}
