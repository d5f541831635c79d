/*
 * Holds an IPv4 address and prefix length, using a long of the dotted-quad value for mask
 * arithmetic. A dotted netmask becomes a prefix at construction, and applyMask clears host bits by
 * rewriting the address.
 */
package com.alroro.lib.net;

import java.util.Locale;

class Ipv4Address {
    int prefixLength;
    String address;

    public Ipv4Address(String address, String netmask) {
        this.address = address;
        this.prefixLength = netmaskToPrefix(netmask);
    }

    public Ipv4Address(String address, int prefixLength) {
        this.prefixLength = prefixLength;
        this.address = address;
    }

    public static int netmaskToPrefix(String netmask) {
        long n = ipToLong(netmask) + 0x100000000L;

        int p = 0;
        while ((n & 1) == 0) {
            p++;
            n >>= 1;
        }

        if (n == (0x1FFFFFFFFL >> p)) {
            return 32 - p;
        }

        return 32;
    }

    static long ipToLong(String ip) {
        String[] parts = ip.split("\\.");
        // The first octet is parsed as long so that shifting 128 or more by 24 does not overflow
        // int.
        long n =
                +(Long.parseLong(parts[0]) << 24)
                        + (Integer.parseInt(parts[1]) << 16)
                        + (Integer.parseInt(parts[2]) << 8)
                        + Integer.parseInt(parts[3]);
        return n;
    }

    public boolean applyMask() {
        long ad = ipToLong(address);
        long net = ad & (0xFFFFFFFFL << (32 - prefixLength));
        if (net != ad) {
            address = String.format(Locale.US,
                    "%d.%d.%d.%d",
                    (net & 0xff000000) >> 24,
                    (net & 0xff0000) >> 16,
                    (net & 0xff00) >> 8,
                    (net & 0xff));
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "%s/%d", address, prefixLength);
    }

    public long toLong() {
        return ipToLong(address);
    }
}
