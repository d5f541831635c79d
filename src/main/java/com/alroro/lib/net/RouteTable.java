/*
 * Collects networks of one address family, each marked included or excluded, and derives the CIDR
 * routes that cover exactly the included space. Each Route keeps its network as a BigInteger with
 * the host bits cleared, together with its width in bits and its prefix length. getPositiveRoutes
 * starts from the whole address space, and split halves it recursively until no stored network
 * lies strictly inside a piece. A piece is kept when the closest stored network equal to it, or to
 * a piece enclosing it, was included.
 */
package com.alroro.lib.net;

import java.math.BigInteger;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Networks routed into the tunnel (included) or kept outside it (excluded), for one address
 * family. The most specific network decides, as in a routing table.
 */
class RouteTable {
    private final List<Route> networks = new ArrayList<>();

    public void addIp(Ipv4Address ip, boolean included) {
        networks.add(new Route(ip, included));
    }

    public void addIpv6(Inet6Address ip, int prefixLength, boolean included) {
        // The signum of 1 reads the 16 bytes as an unsigned number, so an address with its top bit
        // set does not turn negative.
        networks.add(new Route(new BigInteger(1, ip.getAddress()), prefixLength, 128, included));
    }

    public void clear() {
        networks.clear();
    }

    public List<Route> getNetworks(boolean included) {
        List<Route> result = new ArrayList<>();
        for (Route route : networks) {
            if (route.included == included) {
                result.add(route);
            }
        }
        return result;
    }

    /**
     * The included space less the excluded networks inside it, as CIDR routes. Example: 0.0.0.0/0
     * less 192.168.1.0/24 gives 0.0.0.0/1, 128.0.0.0/2, 224.0.0.0/3, ..., 192.168.0.0/24.
     */
    public Collection<Route> getPositiveRoutes() {
        List<Route> result = new ArrayList<>();
        if (!networks.isEmpty()) {
            // The first stored network's width fixes the family, and containsNet skips networks of
            // any other width. The start is not included, so space that no included network covers
            // yields no route.
            split(new Route(BigInteger.ZERO, 0, networks.get(0).bits, true), false, result);
        }
        return result;
    }

    private void split(Route net, boolean included, List<Route> result) {
        boolean narrower = false;
        Boolean exact = null;
        for (Route route : networks) {
            if (!net.containsNet(route)) {
                continue;
            }
            // A stored network inside net is either longer or, when the lengths are equal, the
            // very same network.
            if (route.prefixLength > net.prefixLength) {
                narrower = true;
            } else if (exact == null || !route.included) {
                // On the same network an exclusion wins.
                exact = route.included;
            }
        }
        // With no exact match, the piece inherits the decision of the piece enclosing it.
        if (exact != null) {
            included = exact;
        }
        if (!narrower) {
            if (included) {
                result.add(net);
            }
            return;
        }
        BigInteger half = BigInteger.ONE.shiftLeft(net.bits - net.prefixLength - 1);
        split(new Route(net.network, net.prefixLength + 1, net.bits, true), included, result);
        split(new Route(net.network.add(half), net.prefixLength + 1, net.bits, true), included, result);
    }

    static class Route {
        final BigInteger network;
        final int bits;
        final boolean included;
        int prefixLength;

        Route(Ipv4Address ip, boolean included) {
            this(BigInteger.valueOf(ip.toLong()), ip.prefixLength, 32, included);
        }

        private Route(BigInteger address, int prefixLength, int bits, boolean included) {
            BigInteger hostMask = BigInteger.ONE.shiftLeft(bits - prefixLength).subtract(BigInteger.ONE);
            this.network = address.andNot(hostMask);
            this.prefixLength = prefixLength;
            this.bits = bits;
            this.included = included;
        }

        boolean containsNet(Route other) {
            // Shifting out bits - prefixLength low bits from both networks compares only their
            // leading prefixLength bits.
            return bits == other.bits && prefixLength <= other.prefixLength
                    && other.network.shiftRight(bits - prefixLength).equals(network.shiftRight(bits - prefixLength));
        }

        String getIpv4Address() {
            long n = network.longValue();
            return String.format(Locale.US, "%d.%d.%d.%d", n >> 24 & 0xff, n >> 16 & 0xff, n >> 8 & 0xff, n & 0xff);
        }

        String getIpv6Address() {
            byte[] raw = network.toByteArray();
            byte[] address = new byte[16];
            // toByteArray can return 17 bytes, with a leading sign byte, or fewer than 16 for
            // small values. So the low-order bytes are copied right-aligned into a zeroed 16-byte
            // array.
            int length = Math.min(raw.length, 16);
            System.arraycopy(raw, raw.length - length, address, 16 - length, length);
            try {
                return InetAddress.getByAddress(address).getHostAddress();
            } catch (UnknownHostException e) {
                return null;
            }
        }

        @Override
        public String toString() {
            return (bits == 32 ? getIpv4Address() : getIpv6Address()) + "/" + prefixLength;
        }
    }
}
