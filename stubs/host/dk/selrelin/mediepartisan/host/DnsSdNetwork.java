/*
 * Host part: plays the local network's DNS-SD for NDI on top of Robolectric's NsdManager. The
 * stand-in NDI runtime keeps a record of each live sender in /tmp/ndi-stand-in, a file "PID-PORT"
 * holding its NDI name; a discovery for "_ndi._tcp." is told of this process's senders, and
 * resolving one gives 127.0.0.1 and its port, as mDNS would on a phone. A sender that has stopped
 * has no record and is no longer found. listeningPorts tells which ports this process listens on.
 */
package dk.selrelin.mediepartisan.host;

import android.net.Network;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNsdManager;

@Implements(NsdManager.class)
public class DnsSdNetwork extends ShadowNsdManager {
    private static final String NDI = "_ndi._tcp.";
    private static final Path ANNOUNCED = Paths.get("/tmp/ndi-stand-in");

    /** The TCP ports this process listens on, read from Linux's /proc. */
    public static Set<Integer> listeningPorts() throws IOException {
        Set<String> sockets = new HashSet<>();
        try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path descriptor : descriptors) {
                try {
                    sockets.add(Files.readSymbolicLink(descriptor).toString());
                } catch (IOException closed) {
                    // Closed while listed.
                }
            }
        }
        Set<Integer> ports = new HashSet<>();
        for (String line : Files.readAllLines(Paths.get("/proc/self/net/tcp"))) {
            String[] field = line.trim().split("\\s+");
            if (field[3].equals("0A") && sockets.contains("socket:[" + field[9] + "]")) {
                ports.add(Integer.parseInt(field[1].substring(field[1].indexOf(':') + 1), 16));
            }
        }
        return ports;
    }

    @Implementation(minSdk = Build.VERSION_CODES.TIRAMISU)
    @Override protected void discoverServices(String type, int protocol, Network network, Executor executor,
            NsdManager.DiscoveryListener listener) {
        super.discoverServices(type, protocol, network, executor, listener);
        if (!NDI.equals(type)) return;
        for (String name : senders().keySet()) executor.execute(() -> listener.onServiceFound(service(name)));
    }

    @Implementation
    @Override protected void resolveService(NsdServiceInfo found, NsdManager.ResolveListener listener) {
        Integer port = senders().get(found.getServiceName());
        if (port == null) {
            listener.onResolveFailed(found, NsdManager.FAILURE_INTERNAL_ERROR);
            return;
        }
        NsdServiceInfo resolved = service(found.getServiceName());
        resolved.setHost(InetAddress.getLoopbackAddress());
        resolved.setPort(port);
        listener.onServiceResolved(resolved);
    }

    /** This process's live NDI senders by name, with their ports. */
    private static Map<String, Integer> senders() {
        Map<String, Integer> senders = new HashMap<>();
        String process = ProcessHandle.current().pid() + "-";
        try (DirectoryStream<Path> records = Files.newDirectoryStream(ANNOUNCED, process + "*")) {
            for (Path record : records) {
                try {
                    senders.put(Files.readString(record), Integer.valueOf(
                            record.getFileName().toString().substring(process.length())));
                } catch (NoSuchFileException stopped) {
                    // The sender stopped while listed.
                }
            }
        } catch (NoSuchFileException none) {
            // No sender has started on this machine yet.
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return senders;
    }

    private static NsdServiceInfo service(String name) {
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName(name);
        service.setServiceType(NDI);
        return service;
    }
}
