/* Stand-in for FFmpegKit's configuration: ffmpeg's output reaches only the callbacks here. */
package com.arthenica.ffmpegkit;

public final class FFmpegKitConfig {
    private FFmpegKitConfig() {}

    public static void setLogRedirectionStrategy(LogRedirectionStrategy strategy) {}
}
