/*
 * Callback contract reporting a named status code, optionally with a message.
 */
package com.alroro.lib.net;

public interface StatusListener {

    /**
     * Status callback.
     */
    void onStatus(String name, int status);

    void onStatusDetail(String name, int status, String msg);
}
