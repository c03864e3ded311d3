/*
 * Host part: plugs a USB device into Robolectric's UsbManager, with its interfaces and endpoints,
 * the way Android lists an attached device.
 */
package dk.selrelin.mediepartisan.host;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;

public final class UsbDevices {
    private UsbDevices() {}

    public static UsbEndpoint endpoint(int address, int type) {
        return new UsbEndpoint(address, type, 512, 0);
    }

    public static UsbInterface usbInterface(int id, int usbClass, int subclass, UsbEndpoint... endpoints) {
        UsbInterface result = new UsbInterface(id, 0, null, usbClass, subclass, 0);
        result.setEndpoints(endpoints);
        return result;
    }

    /** Attaches the device with permission granted, as after the user allowed it. */
    public static UsbDevice attach(String name, int vendor, int product, String productName,
            UsbInterface... interfaces) {
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(interfaces);
        UsbDevice device = new UsbDevice.Builder(name, vendor, product, 0, 0, 0, null, productName,
                "1.0", new UsbConfiguration[] {configuration}, null, false, false, false, false,
                false).build(new IUsbSerialReader.Default());
        UsbManager usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        return device;
    }
}
