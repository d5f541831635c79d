/*
 * A port entry that also carries an obscureKey, built from key, host, protocol and port number.
 */
package com.alroro.lib.model;

public class BeanPriorPort extends BeanPort {

    private static final long serialVersionUID = -1624196092314246926L;

    public BeanPriorPort(String obscureKey, String host, String proto, int port) {
        this.obscureKey = obscureKey;
        this.host = host;
        this.proto = proto;
        this.port = port;
    }

}
