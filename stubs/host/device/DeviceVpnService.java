// Stand-in for the device's VPN layer, written for this project: Robolectric's VpnService answers
// prepare with the consent dialog every time and cannot protect a DatagramSocket. A Robolectric shadow
// of VpnService, registered in src/test/resources/robolectric.properties; DeviceVpnBuilder stands in
// for its Builder.
package device;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

import java.net.DatagramSocket;

@Implements(VpnService.class)
public class DeviceVpnService extends ShadowVpnService {

    /** The consent dialog answered as a person taps OK: no further dialog is needed. */
    @Implementation
    protected static Intent prepare(Context context) {
        // Always null, where Android returns the consent Intent until the user has agreed.
        return null;
    }

    /** The socket keeps off the tunnel; no tunnel carries traffic here, so it stays as it is. */
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        return true;
    }
}
