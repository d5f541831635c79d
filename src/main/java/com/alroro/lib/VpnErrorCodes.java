/*
 * Maps VPN error codes 1 to 8 to fixed names; any other code, including zero or a negative one,
 * gives "UNKNOWN".
 */
package com.alroro.lib;

import android.util.SparseArray;

public class VpnErrorCodes {
    private static SparseArray<String> errorNames = new SparseArray<>();

    static {
        errorNames.put(1, "VPN_TRAFFIC_OUT");
        errorNames.put(2, "VPN_SERVER_INVALID");
        errorNames.put(3, "VPN_CONFIG_INVALID");
        errorNames.put(4, "OS_INCOMPATIBLE");
        errorNames.put(5, "VPN_NOT_AUTH");
        errorNames.put(6, "VPN_NETWORK_INVALID");
        errorNames.put(7, "FAIL_TO_AUTHORIZE");
        errorNames.put(8, "FAIL_TO_START_SERVICE");
    }

    public static String getErrorName(int errorCode) {
        // SparseArray.get returns null for an absent key, which the next line turns into the
        // fallback name.
        String name = errorNames.get(errorCode);
        return name == null ? "UNKNOWN" : name;
    }
}
