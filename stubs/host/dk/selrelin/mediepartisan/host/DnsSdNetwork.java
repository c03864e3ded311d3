/*
 * Host part: plays the local network's DNS-SD for NDI on top of Robolectric's NsdManager. A
 * stand-in NDI sender is announced with its name and loopback port; discovery listeners for
 * "_ndi._tcp." are told it was found, and resolving it gives 127.0.0.1 and that port, as mDNS
 * would on a phone. The stand-in NDI runtime's senders listen on a free loopback port without
 * announcing it; listeningPorts tells which ports this process listens on, so the one a sender
 * just opened can be announced.
 */
package dk.selrelin.mediepartisan.host;

import android.app.Application;
import android.net.Network;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

@Implements(NsdManager.class)
public class DnsSdNetwork extends ShadowNsdManager {
    private static final String NDI = "_ndi._tcp.";
    private static final Map<String, Integer> SENDERS = new ConcurrentHashMap<>();
    /** The app whose network SENDERS is; a new test's app starts with none announced. */
    private static Application network;

    /** Announces a running NDI sender listening on the loopback port. */
    public static void announce(String name, int port) {
        senders().put(name, port);
        NsdManager nsd = RuntimeEnvironment.getApplication().getSystemService(NsdManager.class);
        List<NsdManager.DiscoveryListener> listeners =
                ((ShadowNsdManager) Shadow.extract(nsd)).getDiscoveryListeners(NDI);
        if (listeners != null) {
            for (NsdManager.DiscoveryListener listener : listeners) listener.onServiceFound(service(name));
        }
    }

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

    private static synchronized Map<String, Integer> senders() {
        if (network != RuntimeEnvironment.getApplication()) {
            SENDERS.clear();
            network = RuntimeEnvironment.getApplication();
        }
        return SENDERS;
    }

    private static NsdServiceInfo service(String name) {
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName(name);
        service.setServiceType(NDI);
        return service;
    }
}
