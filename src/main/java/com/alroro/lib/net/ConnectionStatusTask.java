/*
 * Measures network health and sends it as the "event_vpn_connect_status" stat event. run picks up
 * to four random hosts from the given list and can resolve each one by DNS. It then sends an HTTPS
 * HEAD request to each host and to one server chosen by UrlEngine. The results are recorded as
 * host:value pairs, together with the VPN state, SIM country and network type. Instances come from
 * the Builder. A static flag and a start time, shared by all instances, let isRunning report a
 * check that is pending or active, so callers can avoid stacking checks.
 */
package com.alroro.lib.net;

import android.content.Context;
import android.text.TextUtils;

import app.net.HttpClient;
import app.net.proxy.UrlEngine;
import com.alroro.lib.BeanVpnAgent;
import com.alroro.lib.stat.StatAgent;
import com.alroro.lib.stat.executor.BeanPriority;
import com.alroro.lib.stat.executor.Prioritized;
import com.alroro.lib.stat.util.NetworkUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

class ConnectionStatusTask implements Runnable, Prioritized {

    /**
     * Set to true for the whole of run; it is volatile so that isRunning on other threads sees the
     * change.
     */
    private static volatile boolean running;
    //所有事件共享
    private static AtomicLong startTime = new AtomicLong(0);

    private Context context;
    private String source;
    private List<String> hosts;
    private boolean checkDns;

    static class Builder {

        private Context context;
        private String source;
        private List<String> hosts;
        private boolean checkDns;

        Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        Builder setHosts(List<String> hosts) {
            this.hosts = hosts;
            return this;
        }

        Builder setSource(String source) {
            this.source = source;
            return this;
        }

        Builder setCheckDns(boolean checkDns) {
            this.checkDns = checkDns;
            return this;
        }

        ConnectionStatusTask build() {
            return new ConnectionStatusTask(context, source, hosts, checkDns);
        }
    }

    private ConnectionStatusTask(Context context, String source, List<String> hosts, boolean checkDns) {
        // Building a task marks a check as pending, so isRunning reports true for 10 seconds after
        // construction, even before the executor calls run.
        startTime.set(System.currentTimeMillis());
        this.context = context;
        this.source = source;
        this.hosts = hosts;
        this.checkDns = checkDns;
    }

    /**
     * True while run is executing or within 10 s of the latest construction. run sets startTime to
     * 0, so once it has started only the running flag counts.
     */
    public static boolean isRunning() {
        return running || System.currentTimeMillis() - startTime.get() < 10000L;
    }

    @Override
    public int getPriority() {
        return BeanPriority.LOW.ordinal();
    }

    @Override
    public void run() {
        startTime.set(0);
        running = true;
        Map<String, String> params = new HashMap<>();
        params.put("source", source);
        params.put("vpn_status", BeanVpnAgent.getInstance(context).isVpnRunning() ? "3" : "1");
        params.put("sim_country", NetworkUtils.getCountryCode(context));
        params.put("net_type", NetworkUtils.getNetworkType(context));
        // Null when no hosts were given; both checks below then return null, and their keys are
        // left out of the event.
        final List<String> list = pickHosts();
        if (checkDns) {
            final String dns = countDnsResults(list);
            if (!TextUtils.isEmpty(dns)) {
                params.put("dns", dns);
            }
        }
        final String status = pingWebsites(list);
        if (!TextUtils.isEmpty(status)) {
            params.put("website_reachable", status);
        }
        StatAgent.onEventParams(context, "event_vpn_connect_status", params);
        running = false;
    }

    private List<String> pickHosts() {
        if (hosts != null && !hosts.isEmpty()) {
            // Shuffles the caller's list in place, then copies at most four entries: 10 hosts give
            // 4 and 2 hosts give 2. The copy matters because pingWebsites appends to the list it
            // receives.
            Collections.shuffle(hosts);
            return new ArrayList<>(hosts.subList(0, Math.min(4, hosts.size())));
        }
        return null;
    }

    private String countDnsResults(List<String> hosts) {
        if (hosts == null || hosts.isEmpty()) {
            return null;
        }

        final StringBuilder builder = new StringBuilder();
        for (String host : hosts) {
            try {
                builder.append(host).append(":");
                // Counts the resolved addresses. A failed lookup records 0 for that host instead
                // of ending the loop, giving output such as "a.com:2,b.com:0".
                InetAddress[] addresses = InetAddress.getAllByName(host);
                if (addresses == null) {
                    builder.append("0");
                } else {
                    builder.append(addresses.length);
                }
                builder.append(",");
            } catch (Exception e) {
                builder.append("0").append(",");
            }
        }
        // Drops the trailing comma; the list is non-empty here, so there is always exactly one
        // comma to drop.
        return builder.substring(0, builder.length() - 1);
    }

    private String pingWebsites(List<String> hosts) {
        if (hosts == null || hosts.isEmpty()) {
            return null;
        }
        // Adds one more target from UrlEngine to the copied list, so the ping report has one entry
        // more than the DNS report.
        hosts.add(UrlEngine.pickReadyServer(0));
        final HttpClient client = HttpClient.create();
        client.setReadTimeout(5000);
        client.setConnectTimeout(5000);
        final StringBuilder builder = new StringBuilder();
        for (String url : hosts) {
            if (!url.startsWith("http")) {
                builder.append(url).append(":");
                url = "https://" + url;
            } else {
                builder.append(url.replace("https://", "")).append(":");
            }
            try {
                // Records the HTTP status of the HEAD response, or 0 when the request fails or
                // exceeds the 5 s timeouts.
                builder.append(client.head(url, null).code).append(",");
            } catch (Exception e) {
                builder.append("0").append(",");
            }
        }
        return builder.substring(0, builder.length() - 1);
    }
}
