/*
 * Saves one server through VpnServerUtils and loads it back. It checks that the file does not hold
 * the host as plain text and that the flag, host and port survive the round trip.
 */
package com.alroro.lib.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;

import com.alroro.lib.model.BeanDefaultPort;
import com.alroro.lib.model.BeanVpnServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/** A valid server list kept in an encrypted file across a save and a load. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VpnServerUtilsTest {

    @Test
    public void savedServersLoadBackFromTheEncryptedFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BeanVpnServer server = new BeanVpnServer("de");
        server.host = "vpn-de.example";
        // A single UDP port, 1194, so the loaded server's first port can be compared directly.
        server.addPort(new BeanDefaultPort("vpn-de.example", "udp", 1194));

        VpnServerUtils.saveValidIpsecServers(app, Collections.singletonList(server));
        List<BeanVpnServer> loaded = VpnServerUtils.loadValidIpsecServers(app);

        // ISO-8859-1 maps each byte to exactly one character, so any file content becomes a string
        // that can be searched for the host.
        String stored = new String(Files.readAllBytes(new File(VpnServerUtils.getFilePath(app, "sw_success2.ser")).toPath()), StandardCharsets.ISO_8859_1);
        assertFalse(stored.contains("vpn-de.example"));
        assertEquals(1, loaded.size());
        assertEquals("vpn-de.example", loaded.get(0).host);
        assertEquals("de", loaded.get(0).flag);
        // getTotalPorts returns the port added above as its first entry.
        assertEquals(1194, loaded.get(0).getTotalPorts().get(0).port);
    }
}
