/*
 * Streams captured JPEG frames and PCM audio to an SRT destination through FFmpegKit sessions.
 * Producers push packets into one or two Feed queues. Each Feed's thread serves a loopback TCP
 * listener that the encoding session reads as an input. When a relay exists, the encoder writes
 * MPEG-TS to it and a second, copying session publishes to the destination; otherwise the encoder
 * publishes directly. The constructor opens the listeners and start launches the threads and
 * sessions. Every feed error, relay break or session end calls close, which runs its teardown once
 * and cancels both sessions.
 */
package dk.selrelin.mediepartisan;

import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Log;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.FFmpegSession;
import com.arthenica.ffmpegkit.LogRedirectionStrategy;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

final class SrtStream implements CaptureOutput {
    private static final String TAG = "Mediepartisan";
    private final Consumer<String> status;
    private final boolean hevc;
    private final int videoKbps;
    private final Feed video;
    private final Feed audio;
    private final TsRelay relay;
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Counts this instance's launched sessions that have not yet completed; together with closed
     * it decides isReleased.
     */
    private final AtomicInteger activeSessions = new AtomicInteger();
    private final boolean mixerProgram;
    private final int cameraChannels;
    private final boolean widescreen;
    private final long captureOriginMs = SystemClock.elapsedRealtime();
    /**
     * Zero until the matching session is launched, and cancelSessions skips a zero id. It is
     * written by start and read from close on other threads, hence volatile.
     */
    private volatile long primarySessionId;
    private volatile long publisherSessionId;
    /**
     * Last error class seen in FFmpeg log output, logged only when a session exits unrequested;
     * null if no log line matched.
     */
    private volatile String encoderError;
    private static final AtomicInteger encoderSessions = new AtomicInteger();
    /**
     * Rate baseline touched only by statistics callbacks. Zero means no output has been seen yet,
     * so the first callback with bytes written sets the baseline instead of reporting.
     */
    private long lastReportTime;
    private int lastReportFrames;

    /**
     * Reports whether any instance in the process still has an FFmpeg session running, because the
     * counter is shared by all streams.
     */
    static boolean isEncoderActive() {
        return encoderSessions.get() > 0;
    }

    static boolean validDestination(String value) {
        try {
            URI destination = URI.create(value);
            return "srt".equalsIgnoreCase(destination.getScheme())
                    && destination.getHost() != null
                    && destination.getPort() > 0
                    && destination.getPort() <= 65_535
                    && destination.getFragment() == null
                    && destination.getUserInfo() == null;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    SrtStream(Consumer<String> status, int cameraChannels, boolean widescreen,
              boolean hevc, int videoKbps) throws IOException {
        this(status, cameraChannels, widescreen, hevc, videoKbps, false);
    }

    /**
     * A positive cameraChannels selects the camera program: one timed Matroska feed of 36 packets
     * carrying both video and audio, always with a relay. Otherwise video is raw JPEG bytes in a
     * 4-packet queue beside a 100-packet raw PCM queue, and the relay is used only for HEVC.
     * Listeners are opened here so start can hand their ports to FFmpeg.
     */
    SrtStream(Consumer<String> status, int cameraChannels, boolean widescreen,
              boolean hevc, int videoKbps, boolean mixerProgram) throws IOException {
        this.status = status;
        this.mixerProgram = mixerProgram;
        this.cameraChannels = cameraChannels;
        this.widescreen = widescreen;
        this.hevc = hevc;
        this.videoKbps = videoKbps;
        boolean canonProgram = cameraChannels > 0;
        // Camera input arrives as one timed Matroska feed carrying both video and audio.
        video = new Feed(canonProgram ? 36 : 4, canonProgram);
        // If opening the audio listener or the relay throws, the already opened video listener is
        // closed before the exception propagates.
        try {
            audio = canonProgram ? null : new Feed(100, false);
            relay = canonProgram || hevc ? new TsRelay() : null;
        } catch (IOException e) {
            video.close();
            throw e;
        }
    }

    /**
     * Starts the feed writer threads, builds the encoder arguments, then launches the publisher
     * session when relayed and the encoder after it. A runtime failure during launch closes the
     * stream and posts a status message instead of throwing.
     */
    void start(String destination) {
        video.start("SRT video");
        List<String> arguments = new ArrayList<>(Arrays.asList(
                "-nostdin", "-hide_banner", "-loglevel", "error", "-stats"));
        // Camera program: FFmpeg reads the single Matroska feed and takes its first video and
        // first audio stream, relying on the block timestamps written by TimedMatroska.
        if (audio == null) {
            arguments.addAll(Arrays.asList(
                    "-thread_queue_size", "24",
                    "-probesize", "65536",
                    "-analyzeduration", "100000",
                    "-threads:v", "2",
                    "-f", "matroska",
                    "-i", video.address(),
                    "-map", "0:v:0",
                    "-map", "0:a:0"));
        } else {
            // Separate feeds: the JPEG bytes are read as an MJPEG stream and the PCM as mono
            // 16-bit little-endian audio at 48 kHz. Both are stamped by wall clock on arrival,
            // since the raw bytes carry no time.
            audio.start("SRT audio");
            arguments.addAll(Arrays.asList(
                    "-thread_queue_size", "8",
                    "-use_wallclock_as_timestamps", "1",
                    "-probesize", "32768",
                    "-analyzeduration", "1",
                    "-f", "mjpeg",
                    "-framerate", "30",
                    "-i", video.address(),
                    "-thread_queue_size", "16",
                    "-use_wallclock_as_timestamps", "1",
                    "-probesize", "4096",
                    "-analyzeduration", "1",
                    "-f", "s16le",
                    "-ar", "48000",
                    "-ac", "1",
                    "-i", audio.address(),
                    "-map", "0:v:0",
                    "-map", "1:a:0"));
        }
        // The optional widescreen filter runs first. The scale then rounds each dimension down to
        // an even number, so 1281x721 becomes 1280x720, which suits the chroma subsampling of
        // yuv420p and nv12.
        String filter = widescreen ? Widescreen.FILTER + "," : "";
        // Software x264 is used only for separate feeds without HEVC. Both rate caps derive from
        // videoKbps, so 2500 gives -maxrate 3000k and -bufsize 1500k. A keyframe every 25 frames
        // at 25 fps means one per second.
        if (audio != null && !hevc) {
            arguments.addAll(Arrays.asList(
                    "-vf", filter + "scale=trunc(iw/2)*2:trunc(ih/2)*2,format=yuv420p",
                    "-r", "25",
                    "-fps_mode", "cfr",
                    "-c:v", "libx264",
                    "-preset", "ultrafast",
                    "-tune", "zerolatency",
                    "-g", "25",
                    "-b:v", videoKbps + "k",
                    "-maxrate", (videoKbps * 6 / 5) + "k",
                    "-bufsize", (videoKbps * 3 / 5) + "k"));
        } else {
            // Every other case uses FFmpeg's MediaCodec encoder through the NDK, HEVC or H.264.
            // B-frames are off and the keyframe interval is the same one second; only the target
            // bitrate is set.
            arguments.addAll(Arrays.asList(
                    "-filter_threads", "1",
                    "-vf", filter + "scale=trunc(iw/2)*2:trunc(ih/2)*2,format=nv12",
                    "-r", "25",
                    "-fps_mode", "cfr",
                    "-c:v", hevc ? "hevc_mediacodec" : "h264_mediacodec",
                    "-ndk_codec", "1",
                    "-bf", "0",
                    "-g", "25",
                    "-b:v", videoKbps + "k"));
        }
        // Audio is resampled with async timestamp correction and encoded as 96k AAC. Output goes
        // straight to the destination, or to the relay when one exists. FFmpeg counts the
        // read/write timeout in microseconds, so it is eight seconds.
        arguments.addAll(Arrays.asList(
                "-af", "aresample=async=1000",
                "-c:a", "aac",
                "-b:a", "96k",
                "-muxdelay", "0",
                "-flush_packets", "1",
                "-rw_timeout", "8000000",
                "-f", "mpegts", relay == null ? destination : relay.encoderAddress()));
        try {
            // The redirection strategy is a library-wide FFmpegKit setting, so it applies to every
            // session in the process, not just this stream.
            FFmpegKitConfig.setLogRedirectionStrategy(LogRedirectionStrategy.NEVER_PRINT_LOGS);
            if (relay != null) {
                // A second session copies the encoder output to the destination, repeating
                // parameter sets on keyframes.
                relay.start(() -> fail("SRT-forbindelsen mellem encoder og afsender blev afbrudt"));
                // Keyframes always get their parameter sets repeated. For the mixer program the
                // filter also drops one NAL unit type, whose number differs between HEVC and
                // H.264. It then rewrites timestamps to a fixed 25 fps counted from the first
                // packet, so packet N lands at N/25 s and packet 50 sits two seconds after the
                // start.
                String bitstreamFilter = mixerProgram
                        ? "dump_extra=freq=keyframe,filter_units=remove_types=" + (hevc ? 35 : 9)
                        + ",setts=pts=STARTPTS+N/(25*TB):dts=STARTDTS+N/(25*TB):duration=1/(25*TB)"
                        : "dump_extra=freq=keyframe";
                // The publisher copies the relay's stream unchanged apart from the bitstream
                // filter and keeps the input timestamps. It alone reports the send rate, because
                // it is the session writing to the destination.
                publisherSessionId = execute(Arrays.asList(
                        "-nostdin", "-hide_banner", "-loglevel", "error", "-stats",
                        "-copyts",
                        "-probesize", "131072",
                        "-analyzeduration", "300000",
                        "-f", "mpegts",
                        "-i", relay.publisherAddress(),
                        "-map", "0:v:0",
                        "-map", "0:a:0",
                        "-c", "copy",
                        "-bsf:v", bitstreamFilter,
                        "-mpegts_copyts", "1",
                        "-muxdelay", "0",
                        "-flush_packets", "1",
                        "-rw_timeout", "8000000",
                        "-f", "mpegts",
                        destination), true);
            }
            // A close that raced this launch would have found no encoder id to cancel, so the
            // encoder is launched only while the stream is open.
            if (!closed.get()) {
                primarySessionId = execute(arguments, relay == null);
            }
            // Rechecks after launching: if close ran meanwhile, it may have cancelled before these
            // ids were set, so any session already started is cancelled here.
            if (closed.get()) {
                cancelSessions();
            }
        } catch (RuntimeException | Error e) {
            // Closing first releases the listeners, the relay and any session that was already
            // launched.
            close();
            status.accept("SRT-koderen kunne ikke startes på telefonen");
        }
    }

    /**
     * Launches one asynchronous FFmpeg session and returns its id. Its completion always goes to
     * sessionCompleted and its log lines feed classifyEncoderError. Its statistics drive
     * reportRate only when reportRate is true.
     */
    private long execute(List<String> arguments, boolean reportRate) {
        // The counter is raised before launch so that a fast completion callback cannot drive it
        // below zero. encoderSessions is static and counts the sessions of all instances, so the
        // encoder shows as active until the last session of any stream ends.
        activeSessions.incrementAndGet();
        encoderSessions.incrementAndGet();
        try {
            return FFmpegKit.executeWithArgumentsAsync(
                    arguments.toArray(new String[0]), this::sessionCompleted,
                    log -> classifyEncoderError(log.getMessage()),
                    statistics -> {
                        if (reportRate) {
                            reportRate(statistics.getVideoFrameNumber(), statistics.getSize());
                        }
                    }).getSessionId();
        } catch (RuntimeException | Error e) {
            // The launch failed, so the counts raised above are undone before rethrowing.
            activeSessions.decrementAndGet();
            encoderSessions.decrementAndGet();
            throw e;
        }
    }

    private void sessionCompleted(FFmpegSession finished) {
        // Any session ending closes the whole stream. closed is read before close() so that only
        // exits nobody asked for are reported to the user. The report goes out before close(),
        // which ends the capture loop, so it reaches the screen before the loop's final state.
        boolean wasClosed = closed.get();
        activeSessions.decrementAndGet();
        encoderSessions.decrementAndGet();
        if (!wasClosed) {
            String classification = encoderError;
            Log.i(TAG, "Encoder exited: " + finished.getReturnCode()
                    + (classification == null ? "" : " (" + classification + ')'));
            status.accept("SRT-forbindelsen blev afsluttet. Kontrollér adressen og modtageren.");
        }
        close();
    }

    /**
     * Each log line that matches a keyword overwrites the previous class; a line matching none
     * leaves it unchanged. Matching ignores case, so "Connection refused" gives connection and
     * "Broken pipe" gives transport I/O. The checks run in order, so a line naming both a
     * connection and invalid data is classed as connection.
     */
    private void classifyEncoderError(String message) {
        String lower = message.toLowerCase(Locale.ROOT);
        if (lower.contains("connection") || lower.contains("handshake")) {
            encoderError = "connection";
        } else if (lower.contains("broken pipe") || lower.contains("input/output error")) {
            encoderError = "transport I/O";
        } else if (lower.contains("invalid data") || lower.contains("invalid argument")) {
            encoderError = "invalid data";
        }
    }

    /**
     * Ignores callbacks after close or before any bytes are written. The first callback with bytes
     * posts a started message and sets the baseline; after that a rate is posted at most once
     * every five seconds.
     */
    private void reportRate(int frames, long bytes) {
        if (closed.get() || bytes <= 0) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        if (lastReportTime == 0) {
            lastReportTime = now;
            lastReportFrames = frames;
            status.accept("Sender billede og lyd via SRT");
            return;
        }
        if (now - lastReportTime < 5_000) {
            return;
        }
        // Frames per second over the whole interval since the last report: 125 new frames over
        // 5,000 ms gives 25.0.
        double framesPerSecond = (frames - lastReportFrames) * 1_000.0
                / (now - lastReportTime);
        lastReportTime = now;
        lastReportFrames = frames;
        Log.i(TAG, String.format(Locale.ROOT, "SRT %.2f fps, %d bytes written",
                framesPerSecond, bytes));
        status.accept(String.format(Locale.getDefault(),
                "SRT · %.1f kodede billeder/s", framesPerSecond));
    }

    @Override
    public boolean isClosed() {
        return closed.get();
    }

    /** True once closed and every FFmpeg session has ended. */
    @Override
    public boolean isReleased() {
        return closed.get() && activeSessions.get() == 0;
    }

    @Override
    public void frame(byte[] jpeg, long timestampMs) {
        // Frames arriving after close are dropped.
        if (closed.get()) {
            return;
        }
        // Timestamps become milliseconds since this stream was constructed, which TimedMatroska
        // writes as block times; the untimed feed ignores them. Without a separate audio feed, a
        // new frame that does not fit the full queue is simply discarded.
        Packet packet = new Packet(TimedMatroska.VIDEO, timestampMs - captureOriginMs, jpeg);
        // With a separate audio feed, the oldest frame is dropped to make room.
        if (!video.queue.offer(packet) && audio != null) {
            video.queue.poll();
            video.queue.offer(packet);
        }
    }

    @Override
    public void cameraSamples(byte[] pcm, long timestampMs) {
        // Camera audio shares the timed feed with video, so both end up in one Matroska stream, on
        // the audio track.
        offerAudio(video, new Packet(TimedMatroska.AUDIO, timestampMs - captureOriginMs, pcm));
    }

    @Override
    public void samples(byte[] pcm) {
        // Microphone PCM goes to the separate audio feed with no timestamp, because that feed
        // writes only the raw bytes.
        offerAudio(audio, new Packet(TimedMatroska.AUDIO, 0, pcm));
    }

    /**
     * Unlike video, audio is never dropped: a full queue stops the whole stream.
     */
    private void offerAudio(Feed feed, Packet packet) {
        if (!closed.get() && !feed.queue.offer(packet)) {
            fail("SRT-streamen stoppede, fordi lydkøen blev fuld");
        }
    }

    /**
     * Does nothing once closed, so only the first failure is reported; close runs before the
     * message is posted.
     */
    private void fail(String message) {
        if (closed.get()) {
            return;
        }
        Log.i(TAG, message);
        close();
        status.accept(message);
    }

    @Override
    public void close() {
        // The compare-and-set lets exactly one caller do the teardown. Closing the feeds and the
        // relay unblocks their threads before the sessions are cancelled.
        if (!closed.compareAndSet(false, true)) {
            return;
        }
        video.close();
        if (audio != null) {
            audio.close();
        }
        if (relay != null) {
            relay.close();
        }
        cancelSessions();
    }

    /**
     * Cancels whichever sessions have been launched; an id of zero means that session was not.
     */
    private void cancelSessions() {
        if (primarySessionId != 0) {
            FFmpegKit.cancel(primarySessionId);
        }
        if (publisherSessionId != 0) {
            FFmpegKit.cancel(publisherSessionId);
        }
    }

    /**
     * One queued item: the Matroska track number, a timestamp in ms since the capture origin (zero
     * for microphone audio), and the bytes to send.
     */
    private static final class Packet {
        final int track;
        final long timestamp;
        final byte[] payload;

        Packet(int track, long timestamp, byte[] payload) {
            this.track = track;
            this.timestamp = timestamp;
            this.payload = payload;
        }
    }

    /**
     * A loopback TCP listener that FFmpeg connects to as an input, fed by a bounded queue and a
     * writer thread. Timed feeds wrap packets in Matroska; untimed feeds write the payload bytes
     * as they are.
     */
    private final class Feed implements Closeable {
        private final ArrayBlockingQueue<Packet> queue;
        private final ServerSocket server;
        private final boolean timed;
        private volatile Socket connection;

        Feed(int capacity, boolean timed) throws IOException {
            this.timed = timed;
            queue = new ArrayBlockingQueue<>(capacity);
            // Port 0 picks a free port, the backlog is one and only loopback is bound. accept
            // gives up after 20 seconds, which the writer thread reports as a lost connection.
            server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
            server.setSoTimeout(20_000);
        }

        String address() {
            return "tcp://127.0.0.1:" + server.getLocalPort();
        }

        void start(String name) {
            new Thread(() -> {
                // Only one connection is served, and it is closed when the loop ends or fails.
                try (Socket socket = server.accept()) {
                    connection = socket;
                    socket.setTcpNoDelay(true);
                    OutputStream output = timed
                            ? new BufferedOutputStream(socket.getOutputStream(), 32_768)
                            : socket.getOutputStream();
                    TimedMatroska matroska = null;
                    while (!closed.get()) {
                        // The timed poll lets the loop notice close within 250 ms even when no
                        // packets arrive.
                        Packet packet = queue.poll(250, TimeUnit.MILLISECONDS);
                        if (packet == null) {
                            continue;
                        }
                        if (!timed) {
                            output.write(packet.payload);
                            continue;
                        }
                        // The Matroska header needs the picture size of the first frame.
                        if (matroska == null) {
                            if (packet.track != TimedMatroska.VIDEO) {
                                throw new IOException("Mangler første videobillede");
                            }
                            // Only the JPEG header is parsed to learn the size; no pixels are
                            // decoded.
                            BitmapFactory.Options bounds = new BitmapFactory.Options();
                            bounds.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray(packet.payload, 0,
                                    packet.payload.length, bounds);
                            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                                throw new IOException("Ugyldige dimensioner for Canon Live View");
                            }
                            matroska = new TimedMatroska(output, bounds.outWidth,
                                    bounds.outHeight, cameraChannels);
                        }
                        matroska.write(packet.track, packet.timestamp, packet.payload);
                        // Each packet is flushed out of the 32 KB buffer so FFmpeg receives it at
                        // once.
                        output.flush();
                    }
                } catch (IOException e) {
                    // An FFmpeg that exits closes these connections just before its session
                    // ends, and its exit tells the user more, so it gets a second to come first.
                    SystemClock.sleep(1_000);
                    fail("SRT-koderen mistede forbindelsen til billede eller lyd");
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before reporting.
                    Thread.currentThread().interrupt();
                    fail("SRT-koderen blev afbrudt");
                }
            }, name).start();
        }

        @Override
        public void close() {
            // Closing the listener unblocks a pending accept, and closing the connection unblocks
            // a blocked write, so the writer thread can exit.
            try {
                server.close();
            } catch (IOException ignored) {
            }
            Socket current = connection;
            if (current != null) {
                try {
                    current.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
