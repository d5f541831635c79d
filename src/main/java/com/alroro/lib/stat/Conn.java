/*
 * Plain record of one server's connection stats, stored as one row of the conns table; toString
 * prints every field on one line for logs.
 */
package com.alroro.lib.stat;

public class Conn {
    /*
     * server ip address
     */
    public String serverIp = "unknown";

    public boolean isChanged = false;

    public int score = 0;

    public String serverAttribute;

    /*
     * the number of ever conneted
     */
    public int connTimes = 0;

    @Override
    public String toString() {
        return "mServerIP: " + serverIp + " mScore: " + score + " mServerAttribute: " + serverAttribute
                + " mConnTimes: " + connTimes + " mChanged: " + isChanged;
    }
}
