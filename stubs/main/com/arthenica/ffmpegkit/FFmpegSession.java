/* Stand-in for FFmpegKit's session: its id and, once ended, ffmpeg's exit code. */
package com.arthenica.ffmpegkit;

public final class FFmpegSession {
    private final long sessionId;
    volatile int returnCode;

    FFmpegSession(long sessionId) {
        this.sessionId = sessionId;
    }

    public long getSessionId() {
        return sessionId;
    }

    public int getReturnCode() {
        return returnCode;
    }
}
