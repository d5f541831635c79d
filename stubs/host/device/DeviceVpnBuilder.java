// Stand-in for the device's VPN layer, written for this project: Robolectric's VpnService.Builder
// fails on addresses, routes, DNS servers and disallowed apps and establishes nothing. A Robolectric
// shadow of VpnService.Builder, registered in src/test/resources/robolectric.properties: it keeps
// what the app adds and establish() gives a descriptor (of a file, tun, in the cache folder) and
// records the tunnel, which lastTunnel() shows.
package device;

import android.app.Application;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class DeviceVpnBuilder {
    private static Tunnel lastTunnel;
    private static Application lastTunnelOf;

    @RealObject
    private VpnService.Builder realBuilder;
    private final Tunnel tunnel = new Tunnel();

    /** What the app gave the builder, e.g. addresses "10.8.0.6/24". */
    public static class Tunnel {
        public final List<String> addresses = new ArrayList<>();
        public final List<String> routes = new ArrayList<>();
        public final List<String> dnsServers = new ArrayList<>();
        public final List<String> disallowedApps = new ArrayList<>();
    }

    /** The tunnel last established by the current application, or null. */
    public static synchronized Tunnel lastTunnel() {
        return lastTunnelOf == RuntimeEnvironment.getApplication() ? lastTunnel : null;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // Address and prefix are stored as given with no checks, while Android throws
        // IllegalArgumentException for a bad address or prefix.
        tunnel.addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        tunnel.routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        tunnel.dnsServers.add(address);
        return realBuilder;
    }

    /** As on a device, a package that is not installed is refused. */
    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        tunnel.disallowedApps.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            // A plain file stands for the tun interface and nothing is routed; no check is made
            // that the app was prepared, where Android's establish returns null.
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(
                    new File(RuntimeEnvironment.getApplication().getCacheDir(), "tun"),
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
            synchronized (DeviceVpnBuilder.class) {
                lastTunnel = tunnel;
                lastTunnelOf = RuntimeEnvironment.getApplication();
            }
            return descriptor;
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
