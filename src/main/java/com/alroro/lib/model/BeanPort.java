/*
 * Holds one connectable endpoint of a server together with its measured quality. setDelay turns a
 * success rate and a raw delay into a weighted delay, and compareTo orders ports by that weighted
 * delay, with unmeasured ports last.
 */
package com.alroro.lib.model;

import java.io.Serializable;

public abstract class BeanPort implements Serializable, Comparable<BeanPort> {

    private static final long serialVersionUID = 8893174799909011506L;
    public  String host;
    public  String proto;
    public  int    port;
    public  String obscureKey;
    public  boolean isConnect;
    public  int success;
    public  long avgSpeed;
    /**
     * Weighted delay. A value of -1 means it is not measured or not usable, and such ports sort
     * last.
     */
    public  long delay = -1;
    public String plugin;

    /**
     * avgSpeed keeps the raw delay. For success 80 and delay 100, multiple is 1.2 and delay
     * becomes 144; for tcp, multiple is 1.3 and delay becomes about 169.
     */
    public void setDelay(int success, long delay) {
        this.success = success;
        this.avgSpeed = delay;
        if (success > 0 && delay > 0) {
            double multiple = 1 + (double) (100 - success) / 100;
            if ("tcp".equalsIgnoreCase(this.proto)) {
                multiple = multiple + 0.1;
            }
            this.delay = (long) (delay * multiple * multiple);
        } else {
            this.delay = -1;
        }
    }
    /**
     * 日志打印实体对象
     */
    @Override
    public String toString() {
        String str =  "Port [host=" + host + ", proto=" + proto
            + ", port=" + port  + ", key=" + obscureKey +", isConnect="+isConnect
            +", success=" + success +", avgSpeed=" + avgSpeed + ", delay=" + delay
            + ", plugin=" + plugin
            +"]";
        return str;
    }

    @Override
    public int compareTo(BeanPort another) {
        // Checking equality first makes two ports that are both at -1 compare as equal.
        if (this.delay == another.delay) {
            return 0;
        } else if (this.delay < 0) {
            return 1;
        } else if (another.delay < 0) {
            return -1;
        } else {
            return this.delay <= another.delay ? -1 : 1;
        }
    }
}
