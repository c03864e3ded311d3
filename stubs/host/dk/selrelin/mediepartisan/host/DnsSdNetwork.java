/*
 * Host part: plays the local network's DNS-SD for NDI on top of Robolectric's NsdManager. A
 * stand-in NDI sender is announced with its name and loopback port; discovery listeners for
 * "_ndi._tcp." are told it was found, and resolving it gives 127.0.0.1 and that port, as mDNS
 * would on a phone.
 */
package dk.selrelin.mediepartisan.host;

import android.net.Network;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNsdManager;

@Implements(NsdManager.class)
public class DnsSdNetwork extends ShadowNsdManager {
    private static final String NDI = "_ndi._tcp.";
    private static final Map<String, Integer> SENDERS = new ConcurrentHashMap<>();

    /** Announces a running NDI sender listening on the loopback port. */
    public static void announce(String name, int port) {
        SENDERS.put(name, port);
        NsdManager nsd = RuntimeEnvironment.getApplication().getSystemService(NsdManager.class);
        List<NsdManager.DiscoveryListener> listeners =
                ((ShadowNsdManager) Shadow.extract(nsd)).getDiscoveryListeners(NDI);
        if (listeners != null) {
            for (NsdManager.DiscoveryListener listener : listeners) listener.onServiceFound(service(name));
        }
    }

    @Implementation(minSdk = Build.VERSION_CODES.TIRAMISU)
    @Override protected void discoverServices(String type, int protocol, Network network, Executor executor,
            NsdManager.DiscoveryListener listener) {
        super.discoverServices(type, protocol, network, executor, listener);
        if (!NDI.equals(type)) return;
        for (String name : SENDERS.keySet()) executor.execute(() -> listener.onServiceFound(service(name)));
    }

    @Implementation
    @Override protected void resolveService(NsdServiceInfo found, NsdManager.ResolveListener listener) {
        Integer port = SENDERS.get(found.getServiceName());
        if (port == null) {
            listener.onResolveFailed(found, NsdManager.FAILURE_INTERNAL_ERROR);
            return;
        }
        NsdServiceInfo resolved = service(found.getServiceName());
        resolved.setHost(InetAddress.getLoopbackAddress());
        resolved.setPort(port);
        listener.onServiceResolved(resolved);
    }

    @Resetter
    public static void reset() {
        ShadowNsdManager.reset();
        SENDERS.clear();
    }

    private static NsdServiceInfo service(String name) {
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName(name);
        service.setServiceType(NDI);
        return service;
    }
}
