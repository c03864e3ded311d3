package dk.selrelin.mediepartisan;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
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

    /** The codec of each received stream, such as [h264, aac]; empty until something arrived. */
    List<String> codecs() throws Exception {
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                "stream=codec_name", "-of", "csv=p=0", file.getPath()).start();
        String out = new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        probe.waitFor();
        return out.isEmpty() ? List.of() : Arrays.asList(out.split("\\s+"));
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor(5, TimeUnit.SECONDS);
        file.delete();
    }
}
