/*
 * Stand-in for a Canon EOS 60D on USB: a PTP camera (vendor 04a9, product 3215) behind one
 * class-6 interface, answering the containers written to its bulk OUT endpoint on its bulk IN
 * endpoint. It keeps a session, remote and event mode, property changes as events, the Live View
 * viewfinder (pictures only while its output device 0xd1b0 includes the PC), and Canon's 0xa1e9
 * camera sound. Live View data is a fresh JPEG (a moving bar and a frame counter) between other
 * records, 30 times a second, with "not ready" (0xa102) in between; the sound is a 48 kHz stereo
 * tone (440 Hz left, 660 Hz right) in 20 ms blocks, kept for at most one second. Its time is the
 * host's SystemClock, which follows real time (RealTimeClock).
 */
package dk.selrelin.mediepartisan.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

public final class CanonCamera implements UsbConnectionShadow.Device {
    private static final int OK = 0x2001, SESSION_NOT_OPEN = 0x2003, NOT_SUPPORTED = 0x2005,
            PARAMETER_NOT_SUPPORTED = 0x2006, BUSY = 0x2019, SESSION_ALREADY_OPEN = 0x201e,
            NOT_READY = 0xa102;
    private static final int SOUND = 0x31445541, STEREO = 0x33445541;
    private static final int WIDTH = 704, HEIGHT = 468, FRAMES_PER_SECOND = 30;
    private static final int BLOCK_SAMPLES = 960, BUFFERED_BLOCKS = 50;

    /** Containers waiting to be read from the IN endpoint; the head may be partly read. */
    private final ArrayDeque<ByteBuffer> outgoing = new ArrayDeque<>();
    private final ByteArrayOutputStream events = new ByteArrayOutputStream();
    private final Map<Integer, Integer> properties = new HashMap<>();
    private final Bitmap picture = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile boolean session, viewfinder;
    private boolean remote, eventMode, sound;
    /** The command whose data phase is still to come: operation, transaction id. */
    private int[] awaitingData;
    private long viewfinderStart, soundStart;
    private int frame, nextBlock, droppedBlocks;

    private CanonCamera() {}

    /** Attaches a 60D with permission granted, as after the user allowed it. */
    public static CanonCamera attach() {
        UsbDevice device = UsbDevices.attach("/dev/bus/usb/001/002", 0x04a9, 0x3215,
                "Canon Digital Camera", UsbDevices.usbInterface(0, 6, 1,
                        UsbDevices.endpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK),
                        UsbDevices.endpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK),
                        UsbDevices.endpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT)));
        CanonCamera camera = new CanonCamera();
        UsbConnectionShadow.plug(device, camera);
        return camera;
    }

    public boolean sessionOpen() {
        return session;
    }

    public boolean viewfinderOn() {
        return viewfinder;
    }

    @Override
    public synchronized int bulkOut(byte[] data, int offset, int length) {
        ByteBuffer container =
                ByteBuffer.wrap(data, offset, length).slice().order(ByteOrder.LITTLE_ENDIAN);
        // A container whose length field disagrees with the transfer is not answered.
        if (length < 12 || container.getInt() != length) return length;
        int type = container.getShort() & 0xffff;
        int operation = container.getShort() & 0xffff;
        int id = container.getInt();
        if (type == 1) {
            int[] parameters = new int[(length - 12) / 4];
            for (int i = 0; i < parameters.length; i++) parameters[i] = container.getInt();
            // SetDevicePropValueEx is answered once its data phase has come.
            if (operation == 0x9110) awaitingData = new int[] {operation, id};
            else answer(operation, id, parameters, null);
        } else if (type == 2 && awaitingData != null && awaitingData[0] == operation
                && awaitingData[1] == id) {
            awaitingData = null;
            answer(operation, id, new int[0], container);
        }
        return length;
    }

    @Override
    public synchronized int bulkIn(byte[] buffer, int offset, int length) {
        ByteBuffer head = outgoing.peek();
        if (head == null) return -1;
        // One transfer ends with its container, as the camera's short packet ends it.
        int count = Math.min(length, head.remaining());
        head.get(buffer, offset, count);
        if (!head.hasRemaining()) outgoing.remove();
        return count;
    }

    @Override
    public synchronized int control(int requestType, int request) {
        // PTP's class request Device Reset ends the session; clearing an endpoint halt needs
        // nothing here.
        if (requestType == 0x21 && request == 0x66) {
            outgoing.clear();
            awaitingData = null;
            session = viewfinder = remote = eventMode = sound = false;
            return 0;
        }
        return requestType == 0x02 && request == 0x01 ? 0 : -1;
    }

    private void answer(int operation, int id, int[] parameters, ByteBuffer data) {
        long now = SystemClock.elapsedRealtime();
        int first = parameters.length > 0 ? parameters[0] : 0;
        if (operation == 0x1002) {
            respond(operation, id, session ? SESSION_ALREADY_OPEN : OK, null);
            session = true;
            return;
        }
        if (!session) {
            respond(operation, id, SESSION_NOT_OPEN, null);
            return;
        }
        switch (operation) {
            case 0x1003:
                session = viewfinder = remote = eventMode = sound = false;
                respond(operation, id, OK, null);
                break;
            case 0x9114:
                remote = first != 0;
                respond(operation, id, OK, null);
                break;
            case 0x9115:
                eventMode = first != 0;
                respond(operation, id, OK, null);
                break;
            case 0x9116:
                // Each event record is length, type and payload; an 8-byte empty record ends them.
                ByteBuffer list = buffer(events.size() + 8);
                list.put(events.toByteArray()).putInt(8).putInt(0);
                events.reset();
                respond(operation, id, OK, list.array());
                break;
            case 0x9151:
                if (remote) {
                    viewfinder = true;
                    viewfinderStart = now;
                    frame = 0;
                }
                respond(operation, id, remote ? OK : BUSY, null);
                break;
            case 0x9152:
                viewfinder = sound = false;
                respond(operation, id, OK, null);
                break;
            case 0x9110:
                // Payload: length, property code, value. A change is reported as event 0xc189.
                data.getInt();
                int property = data.getInt();
                int value = data.getInt();
                properties.put(property, value);
                if (eventMode) events.writeBytes(buffer(16).putInt(16).putInt(0xc189)
                        .putInt(property).putInt(value).array());
                respond(operation, id, OK, null);
                break;
            case 0x911d:
                respond(operation, id, OK, null);
                break;
            case 0x9153:
                liveView(operation, id, now);
                break;
            case 0xa1e9:
                sound(operation, id, parameters, now);
                break;
            default:
                respond(operation, id, NOT_SUPPORTED, null);
        }
    }

    private void liveView(int operation, int id, long now) {
        boolean toComputer = (properties.getOrDefault(0xd1b0, 1) & 2) != 0;
        if (!viewfinder || !toComputer
                || now - viewfinderStart < frame * 1000L / FRAMES_PER_SECOND) {
            respond(operation, id, NOT_READY, null);
            return;
        }
        int number = frame;
        byte[] jpeg = picture(number);
        // A picture missed while nobody asked is skipped, as a camera shows only the present.
        frame = (int) ((now - viewfinderStart) * FRAMES_PER_SECOND / 1000) + 1;
        // Records: length, type, payload; the picture (type 1) and then its number and time.
        ByteBuffer records = buffer(8 + jpeg.length + 16);
        records.putInt(8 + jpeg.length).putInt(1).put(jpeg);
        records.putInt(16).putInt(4).putInt(number).putInt((int) (now - viewfinderStart));
        respond(operation, id, OK, records.array());
    }

    private byte[] picture(int number) {
        Canvas canvas = new Canvas(picture);
        canvas.drawColor(Color.rgb(20, 60, 90));
        paint.setColor(Color.rgb(240, 200, 40));
        float x = number * 12 % WIDTH;
        canvas.drawRect(x, 0, x + 64, HEIGHT, paint);
        paint.setColor(Color.WHITE);
        paint.setTextSize(120);
        canvas.drawText(Integer.toString(number), 60, 400, paint);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        return jpeg.toByteArray();
    }

    /** Parameters: "AUD1" and a mode; 7 format, 8 start stereo, 5 read, 6 stop. */
    private void sound(int operation, int id, int[] parameters, long now) {
        int mode = parameters.length == 2 && parameters[0] == SOUND ? parameters[1] : 0;
        if (mode == 7) {
            respond(operation, id, OK, buffer(16).putInt(STEREO).putInt(48_000).putInt(2)
                    .putInt(BLOCK_SAMPLES).array());
        } else if (mode == 8) {
            // Sound comes with Live View only.
            if (viewfinder) {
                sound = true;
                soundStart = now;
                nextBlock = droppedBlocks = 0;
            }
            respond(operation, id, viewfinder ? OK : BUSY, null);
        } else if (mode == 5) {
            long waiting = sound ? (now - soundStart) / 20 - nextBlock : 0;
            // Blocks older than the camera's buffer are lost, and the next packet counts them.
            if (waiting > BUFFERED_BLOCKS) {
                droppedBlocks += (int) (waiting - BUFFERED_BLOCKS);
                nextBlock += (int) (waiting - BUFFERED_BLOCKS);
                waiting = BUFFERED_BLOCKS;
            }
            if (waiting == 0) {
                respond(operation, id, BUSY, null);
                return;
            }
            int blocks = (int) Math.min(5, waiting);
            // Header: format tag, first block's number, block count, blocks lost before it.
            ByteBuffer packet = buffer(16 + blocks * BLOCK_SAMPLES * 4);
            packet.putInt(STEREO).putInt(nextBlock).putInt(blocks).putInt(droppedBlocks);
            for (long sample = (long) nextBlock * BLOCK_SAMPLES; packet.hasRemaining(); sample++) {
                packet.putShort((short) (8_000 * Math.sin(2 * Math.PI * 440 * sample / 48_000)));
                packet.putShort((short) (8_000 * Math.sin(2 * Math.PI * 660 * sample / 48_000)));
            }
            nextBlock += blocks;
            droppedBlocks = 0;
            respond(operation, id, OK, packet.array());
        } else if (mode == 6) {
            sound = false;
            respond(operation, id, OK, null);
        } else {
            respond(operation, id, PARAMETER_NOT_SUPPORTED, null);
        }
    }

    /** Queues the data container, if any, and the response container. */
    private void respond(int operation, int id, int code, byte[] data) {
        if (data != null) {
            outgoing.add(buffer(12 + data.length).putInt(12 + data.length).putShort((short) 2)
                    .putShort((short) operation).putInt(id).put(data).flip());
        }
        outgoing.add(buffer(12).putInt(12).putShort((short) 3).putShort((short) code).putInt(id)
                .flip());
    }

    private static ByteBuffer buffer(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
}
