/*
 * Loads the app's native NDI libraries and puts a user-chosen libndi.so into place. loadHxCodecs
 * and loadBridge each load once per process, using static flags under the class lock.
 * importLibrary copies the chosen file to a temporary file, limits its size and checks it with the
 * native validate before moving it over the installed copy.
 */
package dk.selrelin.mediepartisan;

import android.content.Context;
import android.net.Uri;
import android.system.ErrnoException;
import android.system.Os;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Installs the user-provided, validated Android runtime under app-private storage. */
final class NdiRuntime {
    private static final long MAX_BYTES = 64L * 1024L * 1024L;
    private static boolean hxCodecsLoaded;
    private static boolean bridgeLoaded;

    private NdiRuntime() {}

    static String abi() {
        // Picks the ABI name from the bitness of the running process; it appears in the validation
        // error.
        return android.os.Process.is64Bit() ? "arm64-v8a" : "armeabi-v7a";
    }

    static File file(Context context) {
        return new File(new File(context.getFilesDir(), "ndi"), "libndi.so");
    }

    static synchronized void loadHxCodecs(Context context) throws IOException {
        if (hxCodecsLoaded) return;
        File directory = new File(context.getApplicationInfo().nativeLibraryDir);
        try {
            System.load(new File(directory,
                    "libmediepartisan_hx_avutil.so").getAbsolutePath());
            System.load(new File(directory,
                    "libmediepartisan_hx_avcodec.so").getAbsolutePath());
            // The flag is set only after both loads succeed, so a later call can retry after a
            // failure.
            hxCodecsLoaded = true;
        } catch (UnsatisfiedLinkError error) {
            throw new IOException("Videomixer kunne ikke indlæse NDI HX-dekoderne", error);
        }
    }

    static synchronized void loadBridge(Context context) throws IOException {
        if (bridgeLoaded) return;
        File configurationDirectory = new File(context.getFilesDir(), "ndi-config");
        if (!configurationDirectory.isDirectory() && !configurationDirectory.mkdirs()) {
            throw new IOException("NDI-konfigurationsmappen kunne ikke oprettes");
        }
        // The configuration file is rewritten on each call until the bridge has loaded.
        Files.write(new File(configurationDirectory, "ndi-config.v1.json").toPath(),
                "{\"ndi\":{\"machinename\":\"Mediepartisan\"}}".getBytes(StandardCharsets.UTF_8));
        try {
            // The variable is set before the library loads, so it is already in the environment at
            // load time.
            Os.setenv("NDI_CONFIG_DIR",
                    configurationDirectory.getAbsolutePath(), true);
            System.loadLibrary("mediepartisan_ndi");
            bridgeLoaded = true;
        } catch (ErrnoException error) {
            throw new IOException("NDI-navnet kunne ikke konfigureres", error);
        } catch (UnsatisfiedLinkError error) {
            throw new IOException("Dette build mangler NDI-understøttelse", error);
        }
    }

    static void importLibrary(Context context, Uri uri) throws IOException {
        // validate is native, so the bridge is loaded before it can be called.
        loadBridge(context);
        File target = file(context);
        File directory = target.getParentFile();
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("NDI-mappen kunne ikke oprettes");
        }
        // The temporary file sits in the target directory, which keeps the atomic move on one file
        // system.
        File candidate = File.createTempFile("ndi-", ".so", directory);
        try {
            try (InputStream input = context.getContentResolver().openInputStream(uri);
                    FileOutputStream output = new FileOutputStream(candidate)) {
                // setReadOnly applies to later opens, not to this output stream, which is already
                // open.
                if (input == null || !candidate.setReadOnly()) {
                    throw new IOException("Kunne ikke læse NDI-runtime");
                }
                byte[] buffer = new byte[64 * 1024];
                long copied = 0;
                for (int read; (read = input.read(buffer)) != -1;) {
                    // The size is counted before writing, so the import stops at 64 MiB without
                    // writing the chunk that goes over.
                    copied += read;
                    if (copied > MAX_BYTES) throw new IOException(
                            "Vælg Android-filen libndi.so");
                    output.write(buffer, 0, read);
                }
            }
            if (!validate(candidate.getAbsolutePath())) {
                throw new IOException(
                        "Vælg den officielle libndi.so til Android (" + abi() + ")");
            }
            Files.move(candidate.toPath(), target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // Removes the candidate after any failure. After a successful move it no longer
            // exists, and this does nothing.
            Files.deleteIfExists(candidate.toPath());
        }
    }

    private static native boolean validate(String path);
}
