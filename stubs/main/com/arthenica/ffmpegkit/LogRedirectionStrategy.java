/* Stand-in for FFmpegKit's log redirection choice. */
package com.arthenica.ffmpegkit;

public enum LogRedirectionStrategy {
    NEVER_PRINT_LOGS
}
