package com.alroro.lib;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.alroro.lib.model.BeanDefaultPort;
import com.alroro.lib.model.BeanServerTypeBean;
import com.alroro.lib.model.BeanVpnServer;
import com.alroro.lib.net.VpnServerUpdater;
import com.alroro.lib.vpn.VpnState;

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
        List<BeanVpnServer> unloaded = VpnState.ovServers;
        BeanVpnAgent agent = BeanVpnAgent.getInstance(RuntimeEnvironment.getApplication());
        // The agent loads the saved lists in the background first.
        for (int i = 0; i < 200 && VpnState.ovServers == unloaded; i++) {
            Thread.sleep(50);
        }
        VpnState.ovServers = new ArrayList<>(Arrays.asList(server("vip.example", BeanServerTypeBean.VIP),
                server("free.example", BeanServerTypeBean.FREE)));

        agent.setServerType(BeanServerTypeBean.FREE);
        assertEquals("free.example", agent.chooseServer(null).host);
        agent.setServerType(BeanServerTypeBean.VIP);
        assertEquals("vip.example", agent.chooseServer(null).host);
    }

    /** The agent is a process-wide singleton: later tests get their own, once its list refresh ends. */
    @After
    public void forgetTheAgent() throws Exception {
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
