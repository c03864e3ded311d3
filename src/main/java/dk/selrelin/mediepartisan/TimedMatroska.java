/*
 * Writes a live Matroska stream byte by byte. The constructor emits the EBML header, a segment of
 * unknown size, segment info, and two track entries: MJPEG video and little-endian integer PCM at
 * 48 kHz with the given channel count. write then appends one block per packet, opening
 * unknown-size clusters as time advances. The static helpers build nested elements bottom-up as
 * byte arrays, so each parent knows its children's total length before its size is written. The
 * caller passes millisecond timestamps, used directly as cluster and block times.
 */
package dk.selrelin.mediepartisan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

final class TimedMatroska {
    static final int VIDEO = 1;
    static final int AUDIO = 2;
    private final OutputStream output;
    /**
     * Timestamp at which the current cluster began; -1 until the first write.
     */
    private long clusterTime = -1;

    TimedMatroska(OutputStream output, int width, int height, int channels)
            throws IOException {
        this.output = output;
        // EBML header, live segment of unknown size, segment info and the two tracks.
        element(output, 0x1A45_DFA3, elements(
                integer(0x4286, 1),
                integer(0x42F7, 1),
                integer(0x42F2, 4),
                integer(0x42F3, 8),
                string(0x4282, "matroska"),
                integer(0x4287, 4),
                integer(0x4285, 2)));
        unknownSize(output, 0x1853_8067);
        element(output, 0x1549_A966, elements(
                integer(0x2AD7B1, 1_000_000),
                string(0x4D80, "Mediepartisan"),
                string(0x5741, "Mediepartisan")));
        element(output, 0x1654_AE6B, elements(
                element(0xAE, elements(
                        integer(0xD7, VIDEO),
                        integer(0x73C5, VIDEO),
                        integer(0x83, 1),
                        integer(0x9C, 0),
                        integer(0x23E383, 40_000_000),
                        string(0x86, "V_MJPEG"),
                        element(0xE0, elements(integer(0xB0, width), integer(0xBA, height))))),
                element(0xAE, elements(
                        integer(0xD7, AUDIO),
                        integer(0x73C5, AUDIO),
                        integer(0x83, 2),
                        integer(0x9C, 0),
                        string(0x86, "A_PCM/INT/LIT"),
                        element(0xE1, elements(
                                element(0xB5, unsignedBytes(
                                        Double.doubleToLongBits(48_000), 8)),
                                integer(0x9F, channels),
                                integer(0x6264, 16)))))));
    }

    /**
     * Each block stores its offset from the cluster start in a signed 16-bit field. With the
     * cluster opened at 20000, a packet at 27500 gets offset 7500, written as bytes 0x1D 0x4C. A
     * timestamp more than 32768 ms before the cluster start cannot be stored and throws.
     */
    void write(int track, long timestamp, byte[] frame) throws IOException {
        // A new cluster starts every ten seconds so block offsets stay within 16 bits.
        if (clusterTime < 0 || timestamp - clusterTime >= 10_000) {
            clusterTime = timestamp;
            unknownSize(output, 0x1F43_B675);
            output.write(integer(0xE7, clusterTime));
        }
        long block = timestamp - clusterTime;
        if (block < Short.MIN_VALUE || block > Short.MAX_VALUE) {
            throw new IOException("Tidsstempel uden for Matroska-interval");
        }
        // After the size come the track number as a one-byte size-style value (0x80 | track), the
        // two offset bytes and a flags byte: four bytes in all before the frame, matching the +4.
        output.write(0xA3);
        size(output, frame.length + 4);
        output.write(0x80 | track);
        output.write((int) (block >> 8) & 0xFF);
        output.write((int) block & 0xFF);
        output.write(0x80);
        output.write(frame);
    }

    /**
     * Concatenates already encoded children into one parent body.
     */
    private static byte[] elements(byte[]... children) throws IOException {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        for (byte[] child : children) {
            value.write(child);
        }
        return value.toByteArray();
    }

    private static byte[] string(int id, String value) throws IOException {
        return element(id, value.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Writes the value in the fewest big-endian bytes; for example, 40_000_000 needs 26 bits and
     * so four bytes.
     */
    private static byte[] integer(int id, long value) throws IOException {
        return element(id, unsignedBytes(value, width(value)));
    }

    private static byte[] element(int id, byte[] value) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        element(output, id, value);
        return output.toByteArray();
    }

    private static void element(OutputStream output, int id,
                                byte[] value) throws IOException {
        output.write(unsignedBytes(id, width(id)));
        size(output, value.length);
        output.write(value);
    }

    private static void unknownSize(OutputStream output, int id) throws IOException {
        output.write(unsignedBytes(id, width(id)));
        // An eight-byte size with every value bit set is EBML's marker for unknown size, so the
        // element stays open for live writing.
        output.write(unsignedBytes(0x01FF_FFFF_FFFF_FFFFL, 8));
    }

    // Writes an EBML variable-length size; the all-ones value is reserved.
    private static void size(OutputStream output, long value) throws IOException {
        // Example: 100 fits one byte as 0xE4. 127 would be all ones in one byte, so it takes two
        // bytes as 0x40 0x7F.
        int width = 1;
        long marker;
        while (true) {
            marker = 1L << (7 * width);
            if (value < marker - 1) {
                break;
            }
            width++;
        }
        output.write(unsignedBytes(marker | value, width));
    }

    /**
     * Counts the bytes of significant bits, at least one, so zero still takes a byte. Element ids
     * keep their leading marker bits, so a four-byte id stays four bytes.
     */
    private static int width(long value) {
        int bits = 64 - Long.numberOfLeadingZeros(value);
        return Math.max(1, (bits + 7) / 8);
    }

    /**
     * Big-endian, keeping only the low width bytes of the value.
     */
    private static byte[] unsignedBytes(long value, int width) {
        byte[] output = new byte[width];
        for (int index = width - 1; index >= 0; index--) {
            output[index] = (byte) value;
            value >>>= 8;
        }
        return output;
    }
}
