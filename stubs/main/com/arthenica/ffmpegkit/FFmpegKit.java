/*
 * Stand-in for FFmpegKit, an Android library that can't be had here. It runs Debian's ffmpeg with
 * the same arguments as a process. Android's hardware encoders are a device, so h264_mediacodec
 * and hevc_mediacodec become libx264 and libx265 at their fastest preset, as a hardware encoder
 * keeps up with real time, and the MediaCodec-only -ndk_codec option is dropped; nothing else is
 * rewritten.
 */
package com.arthenica.ffmpegkit;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FFmpegKit {
    private static final AtomicLong IDS = new AtomicLong();
    private static final Map<Long, Process> RUNNING = new ConcurrentHashMap<>();
    private static final Pattern FRAME = Pattern.compile("frame=\\s*(\\d+)");
    private static final Pattern SIZE = Pattern.compile("size=\\s*(\\d+)\\s*(kB|KiB|B)");

    private FFmpegKit() {}

    public static FFmpegSession executeWithArgumentsAsync(String[] arguments,
            FFmpegSessionCompleteCallback complete, LogCallback log, StatisticsCallback statistics) {
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        for (int index = 0; index < arguments.length; index++) {
            String argument = arguments[index];
            if (argument.equals("-ndk_codec")) {
                index++;
                continue;
            }
            if (argument.equals("h264_mediacodec") || argument.equals("hevc_mediacodec")) {
                // A hardware encoder keeps up with real time; the fastest preset comes closest.
                command.addAll(List.of(argument.startsWith("h264") ? "libx264" : "libx265",
                        "-preset", "ultrafast"));
                continue;
            }
            command.add(argument);
        }
        Process process;
        try {
            process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        } catch (IOException e) {
            throw new IllegalStateException("ffmpeg kunne ikke startes", e);
        }
        FFmpegSession session = new FFmpegSession(IDS.incrementAndGet());
        RUNNING.put(session.getSessionId(), process);
        new Thread(() -> {
            try (InputStream errors = process.getErrorStream()) {
                StringBuilder line = new StringBuilder();
                for (int read; (read = errors.read()) != -1;) {
                    if (read != '\r' && read != '\n') {
                        line.append((char) read);
                        continue;
                    }
                    if (line.length() > 0) report(new String(line.toString().getBytes(
                            StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), log, statistics);
                    line.setLength(0);
                }
                session.returnCode = process.waitFor();
            } catch (IOException | InterruptedException e) {
                process.destroyForcibly();
                session.returnCode = -1;
            }
            RUNNING.remove(session.getSessionId());
            complete.apply(session);
        }, "ffmpeg " + session.getSessionId()).start();
        return session;
    }

    /** -stats progress lines go to the statistics callback, every other line to the log. */
    private static void report(String line, LogCallback log, StatisticsCallback statistics) {
        Matcher frame = FRAME.matcher(line);
        if (!frame.find()) {
            log.apply(new Log(line));
            return;
        }
        Matcher size = SIZE.matcher(line);
        long bytes = 0;
        if (size.find()) {
            bytes = Long.parseLong(size.group(1)) * (size.group(2).equals("B") ? 1 : 1024);
        }
        statistics.apply(new Statistics(Integer.parseInt(frame.group(1)), bytes));
    }

    public static void cancel(long sessionId) {
        Process process = RUNNING.get(sessionId);
        if (process != null) process.destroy();
    }
}
