/*
 * Checks three pieces beneath the Canon jobs against a scripted USB camera and a real ffprobe run.
 * It covers how CanonLiveView frames PTP commands and cuts the JPEG out of live view data, how
 * CameraAudioInput paces reads, fills gaps and rejects bad packets, and how TimedMatroska
 * timestamps packets. Each command the camera sends pops one scripted Reply, so replies must be
 * queued, in order, before each call that reaches the camera. The shadow device answers with the
 * bytes that Reply builds and hands them back in seven-byte reads from one buffer and cursor that
 * only grow during a test.
 */
package dk.selrelin.mediepartisan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import dk.selrelin.mediepartisan.host.Host;
import dk.selrelin.mediepartisan.host.UsbConnectionShadow;
import dk.selrelin.mediepartisan.host.UsbDevices;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the Canon jobs: PTP containers, the JPEG cut, camera sound, timed Matroska. */
@RunWith(RobolectricTestRunner.class)
public class CanonRulesTest {
    /**
     * OK and BUSY are the PTP response codes for success and device busy, and STEREO is the sound
     * header tag. BLOCK is 960 frames of 16-bit stereo, which is 3840 bytes or 20 ms at 48 kHz.
     */
    private static final int OK = 0x2001, BUSY = 0x2019, STEREO = 0x33445541, BLOCK = 3840;

    /**
     * Builds the whole answer to one command from its operation code and transaction id, so
     * replies can echo whatever id the camera chose.
     */
    interface Reply {
        byte[] to(int operation, int id);
    }

    /**
     * Holds one entry per expected command, consumed in order; a command with nothing queued makes
     * remove() throw inside bulkOut.
     */
    private final ArrayDeque<Reply> replies = new ArrayDeque<>();
    /**
     * Holds every reply byte produced so far. bulkIn reads from it at the delivered offset, so any
     * bytes a command leaves unread are seen by the next one.
     */
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private int delivered;
    private CanonLiveView camera;

    @Before
    public void setUp() throws IOException {
        Host.install();
        int bulk = UsbConstants.USB_ENDPOINT_XFER_BULK;
        UsbDevice device = UsbDevices.attach("/dev/bus/usb/001/009", 0x04a9, 0x3215, null,
                UsbDevices.usbInterface(0, 6, 1, UsbDevices.endpoint(0x81, bulk),
                        UsbDevices.endpoint(0x02, bulk)));
        // Each command gets the next scripted reply, read back seven bytes at a time so that
        // reads both split and join containers.
        UsbConnectionShadow.plug(device, new UsbConnectionShadow.Device() {
            @Override public int bulkOut(byte[] data, int offset, int length) {
                // A PTP command container is little-endian: a 4-byte length, a 2-byte type, the
                // 2-byte operation code at offset 6 and the 4-byte transaction id at offset 8.
                // This is the same layout container() writes.
                ByteBuffer command = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                incoming.writeBytes(
                        replies.remove().to(command.getShort(6) & 0xffff, command.getInt(8)));
                return length;
            }

            @Override public int bulkIn(byte[] buffer, int offset, int length) {
                // Gives at most seven bytes per read, even when more is asked for. A 12-byte
                // header then arrives as 7 + 5, and one read may hold the tail of the data
                // container and the head of the response.
                int count = Math.min(Math.min(length, 7), incoming.size() - delivered);
                System.arraycopy(incoming.toByteArray(), delivered, buffer, offset, count);
                delivered += count;
                // With nothing left, the read fails as a USB transfer error would, rather than
                // returning zero bytes.
                return count == 0 ? -1 : count;
            }

            @Override public int control(int requestType, int request) {
                // Every control transfer fails, so only the bulk pipes carry traffic.
                return -1;
            }
        });
        camera = new CanonLiveView(
                RuntimeEnvironment.getApplication().getSystemService(UsbManager.class), device);
    }

    @Test
    public void liveViewContainersAndJpegCut() throws IOException {
        // Starts with ff d8 ff and holds two ff d9 end markers. The cut must keep the inner marker
        // and stop after the last one, so the expected frame is all nine bytes.
        byte[] jpeg = bytes(0xff, 0xd8, 0xff, 1, 0xff, 0xd9, 2, 0xff, 0xd9);
        // The event poll's response carries a parameter; the picture lies between a false start
        // and trailing bytes, and runs to its last end marker.
        reply(ints(8, 0), OK, 7);
        // Before the picture come 5, ff d8, 0, where the start marker is not followed by ff and
        // the cut must not begin; after it come 3, ff. nextFrame must return exactly the nine jpeg
        // bytes.
        reply(join(bytes(5, 0xff, 0xd8, 0), jpeg, bytes(3, 0xff)), OK);
        assertArrayEquals(jpeg, camera.nextFrame());
        // This response code with no data makes nextFrame return null instead of failing.
        reply(null, 0xa102);
        assertNull(camera.nextFrame());
        // Other response codes surface as an IOException naming the operation and the response in
        // hex.
        reply(null, 0x2002);
        assertEquals("Canon PTP 9153 svarede 2002", failure(camera::nextFrame));
        // A start marker with no end marker is an error, not an empty frame.
        reply(bytes(0xff, 0xd8, 0xff, 1), OK);
        assertEquals("Live View-data indeholdt ikke et JPEG-billede", failure(camera::nextFrame));
        // The data container's transaction id is one more than the command's, which is rejected;
        // no response container is queued for this call.
        replies.add((operation, id) -> container(2, operation, id + 1, jpeg));
        assertEquals("Uventet PTP-svar fra kameraet", failure(camera::nextFrame));
    }

    @Test
    public void cameraSoundHeaderGapsAndTiming() throws IOException {
        // When the format query fails with this code, the camera is taken as mono.
        reply(null, 0x2006);
        assertEquals(1, camera.cameraAudioChannels());
        // The payload is tag, sample rate, channels and frames per block; the next case shows that
        // 44 100 Hz is refused.
        reply(ints(STEREO, 48_000, 2, 960), OK);
        assertEquals(2, camera.cameraAudioChannels());
        reply(ints(STEREO, 44_100, 2, 960), OK);
        assertEquals("Canon USB-lydformatet understøttes ikke",
                failure(camera::cameraAudioChannels));

        List<byte[]> sent = new ArrayList<>();
        List<Long> times = new ArrayList<>();
        // Uses two channels, an always-true condition and a sink that records each PCM chunk with
        // its millisecond timestamp; the poll argument serves as the current time in milliseconds.
        CameraAudioInput sound = new CameraAudioInput(camera, 2, () -> true, (pcm, ms) -> {
            sent.add(pcm);
            times.add(ms);
        });
        // The first chunk must carry a timestamp 140 ms past this clock reading, and later chunks
        // add 20 ms per block of packet offset.
        long start = SystemClock.elapsedRealtime() + 140;
        reply(null, BUSY);
        assertNull(sound.poll(1000));
        reply(null, OK);
        assertNull(sound.poll(1000));
        // Every sample is 16384 on the left and 8192 on the right, half and quarter of full scale,
        // hence -6.0 and -12.0 dBFS.
        reply(packet(STEREO, 0, 2, 0), OK);
        assertEquals("Canon stereo · V -6.0 / H -12.0 dBFS", sound.poll(1000).label);
        // Reads are 55 ms apart, unless a packet was full; nothing is scripted for 1050.
        assertNull(sound.poll(1050));
        // Offset 5 with a gap of 3 means blocks 2, 3 and 4 were lost after blocks 0 and 1. Five
        // blocks counts as full, so the poll at the same time 1060 reads again and consumes the
        // BUSY.
        reply(packet(STEREO, 5, 5, 3), OK);
        assertNull(sound.poll(1060));
        reply(null, BUSY);
        assertNull(sound.poll(1060));
        // Offset 10 follows 5 + 5 with no gap. The label reports the 60 ms lost so far, three
        // blocks of 20 ms.
        reply(packet(STEREO, 10, 1, 0), OK);
        assertTrue(sound.poll(1200).label.endsWith(" · 60 ms udfald"));
        // Timestamps follow block offsets: offsets 0, 2 and 10 at 20 ms per block give start,
        // start + 40 and start + 200.
        assertEquals(List.of(start, start + 40, start + 200), times);
        // The three lost blocks come first, as silence.
        assertArrayEquals(new byte[] {0, 0, 0, 64},
                Arrays.copyOfRange(sent.get(1), 3 * BLOCK - 2, 3 * BLOCK + 2));
        // The 64 checked above is the high byte of the first received left sample, 16384 stored as
        // 00 40. The chunk sizes are 2 blocks, then 3 silent plus 5 received, then 1.
        assertEquals(List.of(2 * BLOCK, 8 * BLOCK, BLOCK),
                List.of(sent.get(0).length, sent.get(1).length, sent.get(2).length));
        // The poll at 2001 is 801 ms after samples last arrived at 1200, so a busy answer now
        // fails instead of being retried.
        reply(null, BUSY);
        assertEquals("Canon USB-lyd leverer ingen prøver", failure(() -> sound.poll(2001)));

        // Offset 8 is the block count, raised to 2 while the payload holds only one block.
        byte[] overlong = packet(STEREO, 0, 1, 0);
        ByteBuffer.wrap(overlong).order(ByteOrder.LITTLE_ENDIAN).putInt(8, 2);
        // Each packet breaks the header in its own way: a count beyond the payload, another tag,
        // six blocks, a gap with no offset jump, an offset jump with no gap, negative values, or a
        // 26-block gap.
        for (byte[] bad : List.of(overlong, packet(0x32445541, 0, 1, 0), packet(STEREO, 0, 6, 0),
                packet(STEREO, 0, 1, 1), packet(STEREO, 2, 1, 0), packet(STEREO, -1, 1, -1),
                packet(STEREO, 26, 1, 26))) {
            // A new input per case starts its offset count at zero, and the OK reply lets it start
            // before the bad packet is read.
            CameraAudioInput fresh = new CameraAudioInput(camera, 2, () -> true, (pcm, ms) -> {});
            reply(null, OK);
            fresh.poll(1000);
            reply(bad, OK);
            assertThrows(IOException.class, () -> fresh.poll(1000));
        }
        // A start reached after retries over 800 ms still waits 800 ms for the first samples.
        CameraAudioInput slow = new CameraAudioInput(camera, 2, () -> true, (pcm, ms) -> {});
        reply(null, BUSY);
        slow.poll(1000);
        reply(null, OK);
        slow.poll(2000);
        reply(null, BUSY);
        assertNull(slow.poll(2000));
        // This input is still not started 4001 ms after its first attempt. No reply is queued for
        // that poll, so it must fail before sending any command.
        CameraAudioInput late = new CameraAudioInput(camera, 2, () -> true, (pcm, ms) -> {});
        reply(null, BUSY);
        late.poll(1000);
        assertEquals("Canon USB-lyd kunne ikke starte. Kontrollér filmtilstand og lydtestkort.",
                failure(() -> late.poll(5001)));
    }

    @Test
    public void timedMatroskaReadsBackInFfprobe() throws Exception {
        File file = File.createTempFile("timed-", ".mkv");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // One 64×48 JPEG serves as every video packet.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        byte[] picture = jpeg.toByteArray();
        byte[] pcm = new byte[BLOCK];
        try (FileOutputStream output = new FileOutputStream(file)) {
            TimedMatroska matroska = new TimedMatroska(output, 64, 48, 2);
            matroska.write(TimedMatroska.VIDEO, 0, picture);
            matroska.write(TimedMatroska.AUDIO, 140, pcm);
            matroska.write(TimedMatroska.VIDEO, 40, picture);
            // A new cluster, then a packet a little before it.
            matroska.write(TimedMatroska.VIDEO, 10_040, picture);
            // 10 020 ms lies 20 ms before the cluster just opened at 10 040 ms; it is still
            // accepted with its own time, as the ffprobe output shows.
            matroska.write(TimedMatroska.AUDIO, 10_020, pcm);
            // A time this far back is refused with IOException.
            assertThrows(IOException.class,
                    () -> matroska.write(TimedMatroska.AUDIO, -30_000, pcm));
        }
        // Needs ffprobe on the PATH. csv=p=0 prints bare values: each packet's stream index and
        // time in seconds, then each stream's codec and sizes.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                "stream=codec_name,width,height,sample_rate,channels:packet=stream_index,pts_time",
                "-of", "csv=p=0", file.getPath()).start();
        String out = new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        file.delete();
        // Packets keep their write order, and millisecond times become seconds. Stream 0 is MJPEG
        // 64×48, and stream 1 is 16-bit PCM at 48 kHz stereo.
        assertEquals("0,0.000000\n1,0.140000\n0,0.040000\n0,10.040000\n1,10.020000\n"
                + "mjpeg,64,48\npcm_s16le,48000,2\n", out);
    }

    private interface Call {
        Object run() throws IOException;
    }

    /**
     * Runs the call, requires an IOException, and returns its message for comparison.
     */
    private static String failure(Call call) {
        return assertThrows(IOException.class, call::run).getMessage();
    }

    /** Replies with an optional data container and a response with its parameters. */
    private void reply(byte[] data, int response, int... parameters) {
        // Both containers carry the command's transaction id. Type 2 is a PTP data container and
        // type 3 a response; null data sends the response alone.
        replies.add((operation, id) -> join(
                data == null ? new byte[0] : container(2, operation, id, data),
                container(3, response, id, ints(parameters))));
    }

    /**
     * Writes a 16-byte header of tag, offset, block count and gap, then fills each block with
     * frames of 16384 left and 8192 right. For example, packet(STEREO, 0, 2, 0) is 16 + 7680
     * bytes.
     */
    private static byte[] packet(int tag, int offset, int blocks, int gap) {
        ByteBuffer packet = ByteBuffer.allocate(16 + blocks * BLOCK).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(tag).putInt(offset).putInt(blocks).putInt(gap);
        while (packet.hasRemaining()) packet.putShort((short) 16384).putShort((short) 8192);
        return packet.array();
    }

    private static byte[] container(int type, int code, int id, byte[] payload) {
        // The length field counts the 12-byte header too, so an empty payload gives 12.
        return ByteBuffer.allocate(12 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(12 + payload.length).putShort((short) type).putShort((short) code)
                .putInt(id).put(payload).array();
    }

    private static byte[] ints(int... values) {
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int value : values) buffer.putInt(value);
        return buffer.array();
    }

    private static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        // Each value keeps only its low eight bits, so 0xff becomes byte -1.
        for (int i = 0; i < values.length; i++) result[i] = (byte) values[i];
        return result;
    }

    private static byte[] join(byte[]... parts) {
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (byte[] part : parts) joined.writeBytes(part);
        return joined.toByteArray();
    }
}
