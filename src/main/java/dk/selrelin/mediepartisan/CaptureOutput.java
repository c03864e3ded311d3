/*
 * Sink for captured video frames and audio samples that can be closed and asked whether it is
 * closed.
 */
package dk.selrelin.mediepartisan;

/** Destination for captured media. */
interface CaptureOutput extends AutoCloseable {
    void frame(byte[] data, long presentationTimeMs);

    void samples(byte[] data);

    void cameraSamples(byte[] data, long presentationTimeMs);

    boolean isReleased();

    boolean isClosed();

    @Override void close();
}
