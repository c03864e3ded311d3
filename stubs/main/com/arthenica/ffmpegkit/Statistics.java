/* Stand-in for FFmpegKit's statistics: frame number and size in bytes from ffmpeg's -stats. */
package com.arthenica.ffmpegkit;

public final class Statistics {
    private final int videoFrameNumber;
    private final long size;

    Statistics(int videoFrameNumber, long size) {
        this.videoFrameNumber = videoFrameNumber;
        this.size = size;
    }

    public int getVideoFrameNumber() {
        return videoFrameNumber;
    }

    public long getSize() {
        return size;
    }
}
