package com.alroro.lib;

import static app.base.fragment.SplashFragmentTest.activate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;

import com.alroro.lib.model.BeanDefaultPort;
import com.alroro.lib.model.BeanServerTypeBean;
import com.alroro.lib.model.BeanVpnServer;
import com.alroro.lib.net.VpnServerUpdater;
import com.alroro.lib.vpn.VpnState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The agent picks a server by the user's type: a free user only free servers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BeanVpnAgentTest {

    @Test
    public void aFreeUserGetsOnlyFreeServersAndAVipUserVipOnes() throws Exception {
        BeanVpnAgent agent = loadedAgent();
        VpnState.ovServers = new ArrayList<>(Arrays.asList(server("vip.example", BeanServerTypeBean.VIP),
                server("free.example", BeanServerTypeBean.FREE)));

        agent.setServerType(BeanServerTypeBean.FREE);
        assertEquals("free.example", agent.chooseServer(null).host);
        agent.setServerType(BeanServerTypeBean.VIP);
        assertEquals("vip.example", agent.chooseServer(null).host);
    }

    /** A connect while a failed try's server sync runs waits for the rest of the sync's window. */
    @Test
    public void aConnectDuringARetrySyncWaitsForTheRestOfItsWindow() throws Exception {
        activate(new JSONObject("{\"refresh_servers_config\": {\"retry\": {\"retry_times\": [1], \"sync_timeout\": 30}}}"));
        try {
            BeanVpnAgent agent = loadedAgent();
            // Its first list update, queued once the lists are loaded, runs to its end.
            for (int i = 0; i < 100 && !VpnServerUpdater.isBusy(); i++) {
                Thread.sleep(50);
            }
            while (VpnServerUpdater.isBusy()) {
                Thread.sleep(50);
            }
            agent.onConnectFailed("test");
            agent.connect(null);

            long wait = shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
            assertTrue("waits " + wait + " ms", wait > 25000 && wait <= 30000);
        } finally {
            activate(new JSONObject());
        }
    }

    /** The agent, once it has loaded the saved lists in the background. */
    private static BeanVpnAgent loadedAgent() throws InterruptedException {
        List<BeanVpnServer> unloaded = VpnState.ovServers;
        BeanVpnAgent agent = BeanVpnAgent.getInstance(RuntimeEnvironment.getApplication());
        for (int i = 0; i < 200 && VpnState.ovServers == unloaded; i++) {
            Thread.sleep(50);
        }
        return agent;
    }

    /** The agent is a process-wide singleton: later tests get their own, once its list refresh ends. */
    @After
    public void forgetTheAgent() throws Exception {
        forgetAgent();
    }

    /** Waits for the agent's list refresh to end, then drops the singleton. */
    public static void forgetAgent() throws Exception {
        for (int i = 0; i < 400 && VpnServerUpdater.isBusy(); i++) {
            Thread.sleep(50);
        }
        Field instance = BeanVpnAgent.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static BeanVpnServer server(String host, BeanServerTypeBean type) {
        BeanVpnServer server = new BeanVpnServer("us");
        server.host = host;
        server.serverType = type;
        server.isVipServer = type != BeanServerTypeBean.FREE;
        server.addPort(new BeanDefaultPort(host, "udp", 1194));
        return server;
    }
}
