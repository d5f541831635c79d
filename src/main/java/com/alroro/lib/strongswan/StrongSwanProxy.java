/*
 * One method with one argument: callers steer the connection only by the host, or null, that they
 * pass.
 */
package com.alroro.lib.strongswan;

/**
 * The IPsec connection BeanACVpnService loads by reflection. setNextServer connects to the given
 * host; null disconnects.
 */
public interface StrongSwanProxy {
    void setNextServer(String host);
}
