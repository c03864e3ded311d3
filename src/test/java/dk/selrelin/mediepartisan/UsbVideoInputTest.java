package dk.selrelin.mediepartisan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.hardware.usb.UsbConstants;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.selrelin.mediepartisan.host.Host;
import dk.selrelin.mediepartisan.host.UsbDevices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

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
        View root = activity.getWindow().getDecorView();
        TextView status = find(root, "Tilslut Canon 60D");
        find(root, "Kamera · ").performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        int uvc = 0;
        while (!((String) dialog.getListView().getItemAtPosition(uvc))
                .startsWith("USB / HDMI-capture · USB Video (534d:2109, #")) uvc++;
        shadowOf(dialog).clickOnItem(uvc);
        find(root, "Vis kamera").performClick();
        long end = System.currentTimeMillis() + 10_000;
        while (status.getText().toString().equals("Åbner videokilde…") && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("USB-capture kunne ikke åbnes (LIBUSB_ERROR_IO)", status.getText().toString());
    }

    private static TextView find(View view, String prefix) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) return (TextView) view;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), prefix);
            if (found != null) return found;
        }
        return null;
    }
}
