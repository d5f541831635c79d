/*
 * A concrete port entry built from host, protocol and port number, with obscureKey left null.
 */
package com.alroro.lib.model;

public class BeanDefaultPort extends BeanPort {
    private static final long serialVersionUID = 5019942513563966977L;

    public BeanDefaultPort(String host, String proto, int port) {
        this.host = host;
        this.proto = proto;
        this.port = port;
    }
}
