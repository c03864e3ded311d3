package dk.selrelin.mediepartisan;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/** A local SRT listener (Debian's ffmpeg) that records what arrives, read back with ffprobe. */
final class SrtReceiver implements AutoCloseable {
    final int port;
    private final File file;
    private final Process process;

    SrtReceiver() throws IOException {
        try (DatagramSocket probe = new DatagramSocket(0)) {
            port = probe.getLocalPort();
        }
        file = File.createTempFile("srt-", ".ts");
        process = new ProcessBuilder("ffmpeg", "-nostdin", "-loglevel", "error", "-y",
                "-i", "srt://127.0.0.1:" + port + "?mode=listener", "-c", "copy", "-f", "mpegts",
                file.getPath()).redirectErrorStream(true).start();
    }

    String destination() {
        return "srt://127.0.0.1:" + port;
    }

    /** The codecs of the received streams, such as [h264, aac]; empty until something arrived. */
    Set<String> codecs() throws Exception {
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                "stream=codec_name", "-of", "csv=p=0", file.getPath()).start();
        String out = new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        probe.waitFor();
        // ffprobe lists each stream once more under its MPEG-TS program.
        return out.isEmpty() ? Set.of() : new TreeSet<>(Arrays.asList(out.split("\\s+")));
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor(5, TimeUnit.SECONDS);
        file.delete();
    }
}
