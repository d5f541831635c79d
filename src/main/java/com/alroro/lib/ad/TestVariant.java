/*
 * Returns one of two given strings, chosen by the static testMode flag.
 */
package com.alroro.lib.ad;

public class TestVariant {
    private static boolean testMode;

    public static String pick(String normal, String test) {
        return testMode ? test : normal;
    }
}
