package com.alroro.lib.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alroro.lib.BeanVpnAgentTest;
import com.alroro.lib.model.BeanDefaultPort;
import com.alroro.lib.model.BeanVpnServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The latency probe of a server's port, and the network check of the configured websites. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkChecksTest {

    @Test
    public void aPortThatLosesOnePingStillGivesItsServerADelay() throws Exception {
        try (DatagramSocket port = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            new Thread(() -> answerAllButTheFirstPing(port)).start();
            BeanVpnServer server = new BeanVpnServer("us");
            server.host = InetAddress.getLoopbackAddress().getHostAddress();
            server.addPort(new BeanDefaultPort(server.host, "udp", port.getLocalPort()));

            PingTester tester = new PingTester();
            tester.setServers(Collections.singletonList(server));
            tester.start();

            assertEquals(1, server.getTotalPorts().size());
            assertTrue(server.delay > 0);
        }
    }

    @Test
    public void aNetworkCheckLeavesTheConfiguredWebsitesAsTheyWere() {
        List<String> websites = new ArrayList<>(Arrays.asList("localhost:1", "localhost:2"));

        new ConnectionStatusTask.Builder(RuntimeEnvironment.getApplication()).setHosts(websites)
                .setSource("test").build().run();

        assertEquals(2, websites.size());
    }

    /** The network check asks the agent whether the VPN runs: later tests get their own agent. */
    @After
    public void forgetTheAgent() throws Exception {
        BeanVpnAgentTest.forgetAgent();
    }

    /** A server's reply to each ping after the first, 10 ms later: its type and the ping's id. */
    private static void answerAllButTheFirstPing(DatagramSocket port) {
        try {
            for (int count = 1; ; count++) {
                DatagramPacket ping = new DatagramPacket(new byte[64], 64);
                port.receive(ping);
                if (count > 1) {
                    byte[] reply = new byte[22];
                    reply[0] = 8 << 3;
                    System.arraycopy(ping.getData(), 1, reply, 14, 8);
                    Thread.sleep(10);
                    port.send(new DatagramPacket(reply, reply.length, ping.getSocketAddress()));
                }
            }
        } catch (IOException | InterruptedException closed) {
            // the test is over
        }
    }
}
