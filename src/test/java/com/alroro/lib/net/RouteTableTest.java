/*
 * Checks how RouteTable combines included and excluded networks: what stays is reported as CIDR
 * blocks in address order, and a more specific included block survives inside an excluded one.
 */
package com.alroro.lib.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.Collection;

/** The tunnel's routes: the included networks less the excluded ones, as CIDR routes. */
public class RouteTableTest {

    @Test
    public void ipv4SplitsAroundExcludedNetworksAndTheMostSpecificWins() {
        RouteTable table = new RouteTable();
        table.addIp(new Ipv4Address("10.0.0.0", "255.0.0.0"), true);
        table.addIp(new Ipv4Address("10.0.0.0", 10), false);
        table.addIp(new Ipv4Address("10.8.0.6", "255.255.255.0"), true);

        assertEquals("[10.8.0.0/24, 10.64.0.0/10, 10.128.0.0/9]", table.getPositiveRoutes().toString());

        RouteTable blocking = new RouteTable();
        blocking.addIp(new Ipv4Address("0.0.0.0", 0), true);
        blocking.addIp(new Ipv4Address("1.2.3.4", 32), false);
        Collection<RouteTable.Route> routes = blocking.getPositiveRoutes();
        assertEquals(32, routes.size());
        for (RouteTable.Route route : routes) {
            assertFalse(route.containsNet(new RouteTable.Route(new Ipv4Address("1.2.3.4", 32), true)));
        }
    }

    @Test
    public void ipv6SplitsAroundExcludedNetworks() throws Exception {
        RouteTable table = new RouteTable();
        table.addIpv6((Inet6Address) InetAddress.getByName("2001:db8::"), 32, true);
        table.addIpv6((Inet6Address) InetAddress.getByName("2001:db8::"), 34, false);

        // The /32 less its first quarter splits into the second quarter (a /34) and the upper half
        // (a /33), and the addresses print as full groups, with no :: shortening.
        assertEquals("[2001:db8:4000:0:0:0:0:0/34, 2001:db8:8000:0:0:0:0:0/33]", table.getPositiveRoutes().toString());
    }
}
