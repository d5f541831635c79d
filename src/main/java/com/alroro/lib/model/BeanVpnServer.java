/*
 * Describes one VPN server as a list entry: location, load, measured delay, protocol and its
 * candidate ports. Ports arrive through setPorts, which sorts them by BeanPort's weighted delay,
 * or through addPort and addPorts, which only append. removeInvalidPorts later drops unmeasured
 * ports. Server delay and load feed getScore, which compareTo uses after putting VIP servers
 * first, and getSignal maps delay to a count of 0 to 4 bars. isSameArea groups servers by VIP
 * flag, server type, country code and area, with Netflix areas matched loosely.
 */
package com.alroro.lib.model;

import android.text.TextUtils;

import com.alroro.lib.vpn.VpnServerUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class BeanVpnServer implements Comparable<BeanVpnServer>, Serializable {
    //系列标识
    private static final long serialVersionUID = -5022069150630789289L;
    //是否VIP服务器
    public boolean isVipServer;
    public static final int DELAY_PENDING_TO_REMOVE = 10000;
    public static final int SCORE_AVERAGE_RECORD = 4;
    public static final int TYPE_SERVER = 1;
    public static final int TYPE_HEADER = 2;

    //服务器ip或域名
    public String host = "";
    //服务器的port
    public int port = 0;
    //国家(地区)名称
    public String country = "";
    //服务器负载
    public int load = 0;
    //国家(地区)code, us
    public String flag = "us";

    public String area = "";
    public int type = TYPE_SERVER;
    //延迟情况 > 0，表示该服务器ping值，-1代表特殊case<=0的几种情况
    public int delay = -1;

    /**
     * 得分记录
     */
    public int scoreRecord = 6;
    public BeanServerTypeBean serverType = BeanServerTypeBean.FREE;
    // 服务器协议
    public String protocol = "ov";
    public BeanRecommendTypeBean recommendType = BeanRecommendTypeBean.LEVEL_0;

    /**
     * Kept in setPorts order only until addPort or addPorts appends unsorted entries.
     */
    private List<BeanPort> totalPorts = new ArrayList<BeanPort>();

    /**
     * The input list is copied before sorting, so the caller's list is not reordered. Ports with a
     * weighted delay of -1 end up at the tail, and null or empty input gives an empty list.
     */
    public void setPorts(List<BeanPort> ports) {
        if (ports != null && !ports.isEmpty()) {
            totalPorts = new ArrayList<BeanPort>(ports);
            // 根据ping值升序排序
            Collections.sort(totalPorts);
        } else {
            totalPorts = new ArrayList<BeanPort>();
        }
    }

    public BeanVpnServer() {
    }

    public BeanVpnServer(String country) {
        this();
        this.setCountry(country);
    }

    /**
     * The argument is the country code: it is stored in flag, and the display name is derived from
     * it.
     */
    public void setCountry(String flag) {
        this.flag = flag;
        country = VpnServerUtils.countryName(flag);
    }

    /**
     * Unmeasured servers score 0, and every measured server scores at least 1. For example, delay
     * 200 with load 0 gives loadWeight 1, w = 600 and score 2400. With load 500 or more,
     * loadWeight is 0, w = 200 and score 2800. A delay of 1000 at load 0 gives w = 3000 and score
     * 1.
     */
    private int getScore() {
        if (delay <= 0) {
            return 0;
        }
        float loadWeight = (float) (500 - Math.min(500, load)) / 500;
        // 例如：2*loadWeight*loadWeight, 最大:3，最小:1
        int w = (int) (delay * (1 + 2 * loadWeight * loadWeight));

        return w < 3000 ? 3000 - w : 1;
    }

    /**
     * Positive-delay ipsec servers, and servers whose single port has a plugin, are fixed at 3
     * bars. A delay of exactly 0 passes both checks and falls into the 300 ms band, giving 4.
     */
    public int getSignal() {
        if (delay > 0 && (TextUtils.equals(protocol, "ipsec") || hasPlugin())) {
            return 3;
        }
        if (delay < 0) {
            return 0;
        }

        if (delay <= 300) {
            return 4;
        } else if (delay <= 500) {
            return 3;
        } else if (delay <= 1000) {
            return 2;
        } else {
            return 1;
        }
    }

    public void addPorts(List<BeanPort> ports) {
        totalPorts.addAll(ports);
    }

    public void addPort(BeanPort port) {
        totalPorts.add(port);
    }

    /**
     * Returns the live list, so changes made by callers alter this server's ports.
     */
    public List<BeanPort> getTotalPorts() {
        return totalPorts;
    }

    /**
     * True only when there is exactly one port and that port names a plugin.
     */
    public boolean hasPlugin() {
        return totalPorts != null && totalPorts.size() == 1 && !TextUtils.isEmpty(totalPorts.get(0).plugin);
    }

    /**
     * Filters on each port's weighted delay, so ports never given a positive delay through
     * setDelay are dropped. Removing through the iterator keeps the loop valid while the list
     * shrinks.
     */
    public void removeInvalidPorts() {
        if (totalPorts != null && totalPorts.size() != 0) {
            Iterator<BeanPort> iterator = totalPorts.iterator();
            while (iterator.hasNext()) {
                if (iterator.next().delay <= 0) {
                    iterator.remove();
                }
            }
        }
    }

    public boolean isNetflixServer() {
        // The match ignores case, so "Netflix-US" and "NETFLIX" both count.
        return !TextUtils.isEmpty(area) && area.toLowerCase(Locale.US).contains("netflix");
    }

    /**
     * Both branches require the same VIP flag, server type and country code. A Netflix server
     * matches any other Netflix server whatever its area text; otherwise the areas must be equal,
     * with null and empty counting as equal.
     */
    public boolean isSameArea(BeanVpnServer other) {
        return isNetflixServer() ? other != null && other.isVipServer == this.isVipServer && other.serverType == this.serverType
                                    && TextUtils.equals(this.flag, other.flag) && other.isNetflixServer() :
                other != null && other.isVipServer == this.isVipServer && other.serverType == this.serverType
                && TextUtils.equals(this.flag, other.flag)
                        && (TextUtils.isEmpty(this.area) && TextUtils.isEmpty(other.area) || TextUtils.equals(this.area, other.area));
    }
    /**
     * 日志信息
     */
    @Override
    public String toString() {
        // Includes the computed score, so the log line shows the value that compareTo sorts by.
        return host + "(" + flag + ")" + ", load:" + load + ", delay:" + delay + ", score:" + getScore() + ", area: " + area +", scoreRecord: " + scoreRecord;
    }

    @Override
    public int compareTo(BeanVpnServer other) {
        if (this.isVipServer != other.isVipServer) {
            return this.isVipServer ? -1 : 1;
        } else {
            int score = this.getScore();
            int otherScore = other.getScore();
            if (score > otherScore) {
                return -1;
            } else {
                return score == otherScore ? 0 : 1;
            }
        }
    }
}
