/*
 * Returns the fixed base client profile as one string.
 */
package com.alroro.lib.model;

/**
 * The base OpenVPN client profile. OpenVpnServiceProxy rewrites its one "remote" line with the
 * chosen port and appends the management lines; the credentials that auth-user-pass asks for are
 * answered over the management socket.
 */
public class OpenVpnConfig {
    public static String getConfig() {
        // Each directive ends in CRLF; nobind keeps the client from binding a fixed local port.
        return "client\r\n"
                + "dev tun\r\n"
                + "remote localhost 1194 udp\r\n"
                + "nobind\r\n"
                + "auth-user-pass\r\n"
                + "verb 3\r\n";
    }
}
