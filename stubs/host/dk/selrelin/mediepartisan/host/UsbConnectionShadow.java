/*
 * Host part: a shadow of Android's UsbDeviceConnection that carries bulk and control transfers to
 * the stand-in device plugged in behind a USB device, routing bulk transfers by the endpoint's
 * direction. Robolectric's own shadow only collects OUT bytes and never answers an IN read.
 * Listed in robolectric.properties.
 */
package dk.selrelin.mediepartisan.host;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class UsbConnectionShadow {
    /** What sits behind a USB device: it takes OUT transfers and answers IN and control ones. */
    public interface Device {
        int bulkOut(byte[] data, int offset, int length);

        /** The bytes of one IN transfer, or -1 when the device has nothing to send. */
        int bulkIn(byte[] buffer, int offset, int length);

        int control(int requestType, int request);
    }

    private static final Map<String, Device> DEVICES = new ConcurrentHashMap<>();

    @RealObject private UsbDeviceConnection connection;
    private boolean claimed;

    /** Puts the device behind the attached USB device, replacing an earlier one of that name. */
    public static void plug(UsbDevice usb, Device device) {
        DEVICES.put(usb.getDeviceName(), device);
    }

    private Device device() {
        UsbDevice usb = ReflectionHelpers.getField(connection, "mDevice");
        return DEVICES.get(usb.getDeviceName());
    }

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        claimed = device() != null;
        return claimed;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        boolean was = claimed;
        claimed = false;
        return was;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index,
            byte[] buffer, int length, int timeout) {
        Device device = device();
        return device == null ? -1 : device.control(requestType, request);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length,
            int timeout) {
        // Bulk transfers need the claimed interface, as with Linux's usbfs.
        if (!claimed) return -1;
        Device device = device();
        return endpoint.getDirection() == UsbConstants.USB_DIR_IN
                ? device.bulkIn(buffer, offset, length)
                : device.bulkOut(buffer, offset, length);
    }

    @Implementation
    protected void close() {
        claimed = false;
    }
}
