/*
 * Reads country, SIM operator and network facts from the telephony and connectivity services. On
 * missing services or permissions it falls back to fixed values ("??", "", "others") instead of
 * returning null or throwing. Connection state and network type come from the NetworkMonitor
 * singleton for the given context, while the telephony reads here query the system on each call.
 * sha1Hex is a separate hashing helper.
 */
package com.alroro.lib.stat.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.alroro.lib.stat.NetworkMonitor;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Country, operator and network facts of the device. The network checks go through the cached
 * {@link NetworkMonitor}.
 */
public class NetworkUtils {

    /**
     * Upper-case ISO code of the SIM's country, else of the mobile network's, else of the default
     * locale; "??" when none is known. Never null.
     */
    public static String getCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The SIM's country is tried first. Without a SIM it is empty, and the network's country
        // is tried next.
        String code = tm != null ? tm.getSimCountryIso() : null;
        if (TextUtils.isEmpty(code) && tm != null) {
            code = tm.getNetworkCountryIso();
        }
        if (TextUtils.isEmpty(code)) {
            // The locale's country can also be empty, for example for a language-only locale such
            // as "en".
            code = Locale.getDefault().getCountry();
        }
        // Locale.US keeps the upper-casing free of locale-specific rules, such as the Turkish
        // dotted and dotless i.
        return TextUtils.isEmpty(code) ? "??" : code.toUpperCase(Locale.US);
    }

    /**
     * MCC and MNC of the SIM's operator, "" when there is none.
     */
    public static String getSimOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm != null ? tm.getSimOperator() : null;
        // A missing telephony service gives null, which becomes "" here.
        return operator != null ? operator : "";
    }

    /**
     * The kind of the current network: "WiFi", "2G" to "5G" or "others".
     */
    public static String getNetworkType(Context context) {
        // The monitor singleton is looked up on each call with this context.
        return NetworkMonitor.getInstance(context).getNetworkType(context);
    }

    /**
     * "2G", "3G", "4G" or "5G" for the mobile network's type; "others" when it is another type or
     * cannot be read (it needs the phone-state permission from API 30).
     */
    @SuppressLint("MissingPermission")
    public static String getNetworkGeneration(Context context) {
        int type;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            type = tm != null ? tm.getNetworkType() : TelephonyManager.NETWORK_TYPE_UNKNOWN;
        } catch (SecurityException e) {
            // Unknown falls to the default branch below and yields "others".
            type = TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN, mobile service carried over Wi-Fi, is counted as 4G here.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "others";
        }
    }

    /**
     * Names the active network (its type and extra information, such as the Wi-Fi name or the
     * access point), so that a change of network can be told; "" when there is none.
     */
    @SuppressLint("MissingPermission")
    public static String getNetworkName(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        // getExtraInfo can be null, which concatenation prints as "null", as in "WIFI:null".
        return info != null ? info.getTypeName() + ":" + info.getExtraInfo() : "";
    }

    public static boolean isNetworkAvailable(Context context) {
        return NetworkMonitor.getInstance(context).isConnected(context);
    }

    public static boolean isWifiConnected(Context context) {
        return NetworkMonitor.getInstance(context).isWifi(context);
    }

    /**
     * Lower-case hex SHA-1 of the UTF-8 text; null when text is null.
     */
    public static String sha1Hex(String text) {
        try {
            // A null text throws NullPointerException at getBytes, which the catch below turns
            // into null.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            // %040x pads with leading zeros. A digest whose first byte is 0 would otherwise print
            // fewer than 40 hex digits.
            return String.format(Locale.US, "%040x", new BigInteger(1, digest));
        } catch (Exception e) {
            return null;
        }
    }
}
