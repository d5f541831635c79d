/*
 * Keeps one process-wide list of API proxy hosts, taken from remote config or from a bundled
 * country-keyed JSON file, and hands out one host per request. applyConfig adds the hosts,
 * shuffles them, marks up to two vip and two non-vip hosts as pendingBypassVpn, then calls
 * refresh. refresh either reuses the best list saved in PrefsStore or pings hosts on a background
 * thread to build fastProxies. selectServer, pickReadyServer and nextServer pick from fastProxies
 * once it is ready and large enough, otherwise from all proxies, starting at a shared rotating
 * index. getIpAddresses turns pending hosts into IP addresses and marks them bypassVpn, which
 * pickReadyServer then prefers.
 */
package app.net.proxy;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.alroro.lib.net.api.ApiClient;
import com.alroro.lib.net.api.ApiService;
import com.alroro.lib.net.api.HeaderInterceptor;
import com.alroro.lib.stat.firebase.RemoteConfigManager;
import com.alroro.lib.stat.util.NetworkUtils;
import com.alroro.lib.stat.util.StatLogger;
import com.alroro.lib.vpn.PrefsStore;

import retrofit2.Call;
import retrofit2.Retrofit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlEngine {

    /**
     * Seeded with the current time and shared by the shuffle and by every random start index.
     */
    private static final Random random = new Random(System.currentTimeMillis());

    /**
     * Every host added by addProxy, unique by host because ProxyServer equality compares only the
     * host.
     */
    private static final List<ProxyServer> proxies = new ArrayList<>();
    /**
     * Filled with all proxies, with the saved best list, or with up to maxPing reachable hosts
     * sorted by latency.
     */
    private static final List<ProxyServer> fastProxies = new ArrayList<>();

    /**
     * Start position for selectServer and nextServer; it can exceed the candidate count and is
     * folded back by their wrap logic.
     */
    private static int proxyIndex = 0;
    private static boolean pinging = false;
    /**
     * False when the device country is listed in disable_countries; that turns off the bypass
     * preference in pickReadyServer and nextServer.
     */
    private static volatile boolean proxyEnabled = true;

    private UrlEngine() {}

    /**
     * initialize
     */
    public static synchronized void initialize(Context context){
        proxyEnabled = isCountryAllowed(context);
        applyConfig(context);
    }

    /**
     * Returns false only when the remote disable_countries array holds the device country,
     * ignoring case; e.g. ["IR","cn"] with country "CN" gives false. A missing config or an empty
     * array allows the proxy.
     */
    private static boolean isCountryAllowed(Context context) {
        JSONObject config = RemoteConfigManager.fetchRemoteJson("proxy_bypass_config");
        if (config != null) {
            JSONArray countries = config.optJSONArray("disable_countries");
            if (countries != null && countries.length() > 0) {
                String currentCountry = NetworkUtils.getCountryCode(context);
                for (int i = 0; i < countries.length(); i++) {
                    if (currentCountry.equalsIgnoreCase(countries.optString(i))) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * True only when loadProxyConfig fell back to the bundled local file.
     */
    private static volatile boolean builtIn;

    /**
     * Set to 1 after a built-in config is applied and 2 after a remote one; loadProxyConfig
     * returns null for any value above 2.
     */
    private static volatile int priorityLevel = 0;

    /**
     * Set once fastProxies has been decided; removeApkProxies clears it so refresh runs again.
     */
    private static boolean ready = false;

    /**
     * Joins hosts with "#@#", e.g. hosts a and b give "a#@#b"; loadSavedProxies splits on the same
     * separator. An empty list stores "".
     */
    private static void saveFastProxies(Context context) {
        String ips = "";
        for (ProxyServer ps : fastProxies) {
            if (ips.isEmpty()) ips += ps.host;
            else ips += "#@#" + ps.host;
        }

        PrefsStore.setBestApiList(context, ips);
    }

    /**
     * Same format under the other preference key; refresh compares it with the current hosts to
     * see whether the list changed.
     */
    private static void saveProxies(Context context) {
        String ips = "";
        for (ProxyServer ps : proxies) {
            if (ips.isEmpty()) ips += ps.host;
            else ips += "#@#" + ps.host;
        }

        PrefsStore.setFirebaseApiList(context, ips);
    }

    private static void pingProxies(Context context) {

        // With five or fewer hosts no ping is done and every host, vip ones included, becomes
        // fast.
        if (proxies.size() <= 5) {
            pinging = false;
            ready = true;

            // use all proxies, ignore vip
            fastProxies.clear();
            fastProxies.addAll(proxies);
            if (!fastProxies.isEmpty()) {
                proxyIndex = random.nextInt(fastProxies.size());
            }
            return;
        }

        // ping every proxy on a background thread and keep the fastest ones
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The copy gives a stable order to sort, but the ProxyServer objects are shared,
                // so ping values land on the entries in proxies too.
                List<ProxyServer> pings = new ArrayList<>(proxies);

                // Uses a copy of the shared client with 5-second timeouts so one dead host cannot
                // stall the loop for long.
                OkHttpClient.Builder builder = ApiClient.getHttpClient().newBuilder();
                builder.connectTimeout(5, TimeUnit.SECONDS);
                builder.readTimeout(5, TimeUnit.SECONDS);
                builder.writeTimeout(5, TimeUnit.SECONDS);
                OkHttpClient httpClient = builder.build();

                Retrofit.Builder retrofit = new Retrofit.Builder();
                retrofit.client(httpClient);
                retrofit.addConverterFactory(new HeaderInterceptor());

                for (int i = 0; i < pings.size(); i++) {
                    try {
                        retrofit.baseUrl(pings.get(i).host);
                        Call<String> call = retrofit.build().create(ApiService.class).ping();
                        long start = System.currentTimeMillis();
                        // Latency is stored only for a successful response; otherwise ping keeps
                        // its earlier value, -1 if never measured. The log below runs whenever
                        // execute returns without throwing.
                        if (call.execute().isSuccessful()) {
                            pings.get(i).ping = System.currentTimeMillis() - start;
                        }
                        StatLogger.info("UrlEngine", "ping apiserver success , serverip:" + pings.get(i).host);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Sorts by ascending latency; unmeasured -1 entries sort first but the filter
                // below drops them.
                Collections.sort(pings, new LatencyComparator());

                fastProxies.clear();

                JSONObject config = RemoteConfigManager.fetchRemoteJson(StatLogger.isLoggable(Log.DEBUG) ?
                        "debug_api_proxy_server_config" : "api_proxy_server_config");
                // Defaults to 5; a proxy_ping_count of 0 or an absent key keeps 5, while e.g. 3
                // keeps the three fastest.
                int maxPing = 5;
                if (config != null) {
                    int count = config.optInt("proxy_ping_count");
                    if (count != 0) {
                        maxPing = count;
                    }
                }
                for (ProxyServer ps : pings) {
                    // E.g. pings [-1, 40, 80, 120, 200] with maxPing 3 keep the hosts at 40, 80
                    // and 120.
                    if (fastProxies.size() < maxPing && ps.ping > 0) {
                        fastProxies.add(ps);
                    }
                }

                if (!fastProxies.isEmpty()) {
                    proxyIndex = random.nextInt(fastProxies.size());
                }

                // Persisted so a later refresh with the same host list can skip pinging.
                saveFastProxies(context);

                // Flags are cleared last, after fastProxies and proxyIndex are in place.
                pinging = false;
                ready = true;
            }
        }).start();
    }

    /**
     * One proxy host: apkProxy marks a host from the bundled file, vip a host from the config's
     * "vip" array.
     */
    private static class ProxyServer {

        String host;
        boolean apkProxy;
        boolean vip;

        /**
         * Set by getIpAddresses for hosts whose IP was handed out; pendingBypassVpn is set by
         * shuffleProxies and picks which hosts may get that mark.
         */
        boolean bypassVpn = false;
        boolean pendingBypassVpn = false;

        /**
         * -1 means not measured or not reached.
         */
        long ping = -1;

        ProxyServer(String host, boolean apkProxy, boolean vip) {
            this.host = host;
            this.apkProxy = apkProxy;
            this.vip = vip;
        }

        @Override
        public boolean equals(Object obj) {
            // Compares hosts only, so addProxy treats the same host with different flags as a
            // duplicate.
            if (obj instanceof ProxyServer) {
                return TextUtils.equals(host, ((ProxyServer) obj).host);
            }
            return super.equals(obj);
        }

        @Override
        public String toString() {
            return "{proxy: " + host + " bypassVpn: " + bypassVpn + "  vip: " + vip + "  apkProxy: " + apkProxy + "  pendingBypassVpn: " + pendingBypassVpn + "  ping: " + ping + "}";
        }
    }

    /**
     * Rotating start for pickReadyServer; shuffleProxies resets it to 0.
     */
    private static int pendingIndex = 0; // for pickReadyServer()

    /**
     * Scratch list rebuilt on every selection call while the class lock is held.
     */
    private static List<ProxyServer> candidates = new ArrayList<>();
    public static synchronized String selectServer(int proxyThreshold) {
        candidates.clear();
        if (ready) {
            // The fast list is used only when it has more than proxyThreshold entries, e.g.
            // threshold 2 needs at least 3 fast hosts.
            if (fastProxies.size() > 0 && fastProxies.size() >= (proxyThreshold + 1)) {
                candidates.addAll(fastProxies);
            } else {
                candidates.addAll(proxies);
            }
        } else {
            candidates.addAll(proxies);
        }

        int size = candidates.size();
        if (size == 0) {
            // Fixed fallback URL when no proxy is known.
            return "http://api.backend.example/";
        }

        for (int i = proxyIndex; i < proxyIndex + size; i++) {
            // Wraps an index past the end: i maps to i - size, or to i % size when that is still
            // past the end. With size 4, proxyIndex 6 gives 2 and proxyIndex 9 gives 1.
            ProxyServer res = (i >= candidates.size()) ? (((i - size) >= candidates.size()) ? candidates.get(i % size) : candidates.get(i - size)) : candidates.get(i);
            // The condition always holds, so the first candidate reached is returned and
            // proxyIndex is folded into range.
            if (true) {
                proxyIndex = i % size;
                return res.host;
            }
        }
        return candidates.get(0).host;
    }

    public static synchronized String pickReadyServer(int proxyThreshold) {
        candidates.clear();
        if (ready) {
            if (fastProxies.size() > 0 && fastProxies.size() >= (proxyThreshold + 1)) {
                candidates.addAll(fastProxies);
            } else {
                candidates.addAll(proxies);
            }
        } else {
            candidates.addAll(proxies);
        }

        if (proxyEnabled) {
            int size = candidates.size();
            if (size == 0) {
                return "http://api.backend.example/";
            }

            for (int i = pendingIndex; i < pendingIndex + size; i++) {
                ProxyServer res = (i >= candidates.size()) ? (((i - size) >= candidates.size()) ? candidates.get(i % size) : candidates.get(i - size)) : candidates.get(i);
                // Returns the first candidate from pendingIndex that getIpAddresses marked
                // bypassVpn; if none is marked, selectServer decides below.
                if (res.bypassVpn) {
                    pendingIndex = i % size;
                    return res.host;
                }
            }
        }

        return selectServer(proxyThreshold);
    }

    /**
     * Wraps to 0 at the size of the full proxy list; a value beyond a smaller candidate list is
     * folded by pickReadyServer's wrap.
     */
    public synchronized static void advancePendingIndex() {
        ++pendingIndex;
        if (pendingIndex < proxies.size()) return;
        pendingIndex = 0;
    }

    public synchronized static String nextServer(int proxyThreshold) {
        candidates.clear();
        if (ready) {
            if (fastProxies.size() > 0 && fastProxies.size() >= (proxyThreshold + 1)) {
                candidates.addAll(fastProxies);
            } else {
                candidates.addAll(proxies);
            }
        } else {
            candidates.addAll(proxies);
        }

        if (proxyEnabled) {
            // only used when no candidate is a vip proxy
            boolean vip = false;
            for(ProxyServer res:candidates){
                if(res.vip == true){
                    vip = true;
                    break;
                }
            }

            int size = candidates.size();
            if (size == 0) {
                return "http://api.backend.example/";
            }

            for (int i = proxyIndex; i < proxyIndex + size; i++) {
                ProxyServer res = (i >= candidates.size()) ? (((i - size) >= candidates.size()) ? candidates.get(i % size) : candidates.get(i - size)) : candidates.get(i);
                // When any candidate is vip no host matches and selectServer decides; otherwise
                // the first non-bypass host from proxyIndex is returned, leaving bypass hosts to
                // pickReadyServer.
                if (!vip && !res.bypassVpn) {
                    proxyIndex = i % size;
                    return res.host;
                }
            }
        }

        return selectServer(proxyThreshold);
    }

    /**
     * Wraps at the full proxy list size like advancePendingIndex.
     */
    public synchronized static void advanceProxyIndex() {
        ++proxyIndex;
        if (proxyIndex < proxies.size()) return;
        proxyIndex = 0;
    }

    public synchronized static List<String> getIpAddresses() {
        List<ProxyServer> remainingApk = new ArrayList<>();
        List<ProxyServer> remainingVip = new ArrayList<>();
        for (ProxyServer res : proxies) {
            if (res.pendingBypassVpn) {
                if(res.vip==true){
                    remainingVip.add(res);
                } else {
                    remainingApk.add(res);
                }
            }
            res.bypassVpn = false;
        }

        // Matches a dotted IPv4 quad with each octet limited to 0-255.
        Pattern pattern = Pattern.compile("(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)");
        List<String> ips = new ArrayList<>();
        for (ProxyServer res : remainingApk) {
            Matcher matcher = pattern.matcher(res.host);

            if (matcher.find()) {
                ips.add(matcher.group());
                res.bypassVpn = true;
            }

            // Stops at two addresses, matching the two non-vip hosts shuffleProxies marks as
            // pending.
            if (ips.size() == 2) {
                break;
            }
        }
        return ips;
    }

    /**
     * Returns false, adding nothing, when the host is already listed.
     */
    private static boolean addProxy(String host, boolean apkProxy,boolean vip) {
        ProxyServer proxy = new ProxyServer(host, apkProxy, vip);
        if (!proxies.contains(proxy)) {
            proxies.add(proxy);
            return true;
        }
        return false;
    }

    private static JSONObject loadProxyConfig(Context context) {
        builtIn = false;

        // Also resets builtIn first, so a null result leaves it false.
        if (priorityLevel > 2) {
            StatLogger.debug("UrlEngine", "High priority proxy applied.");
            return null;
        }

        // The config key depends on whether debug logging is on; the local file is read only when
        // no remote config comes back.
        JSONObject config = RemoteConfigManager.fetchRemoteJson(StatLogger.isLoggable(Log.DEBUG) ?
                "debug_api_proxy_server_config" : "api_proxy_server_config");
        if (config == null) {
            String json = RemoteConfigManager.readLocalConfig(context,"api_server_proxy_list.json");
            if (TextUtils.isEmpty(json)) {
                return null;
            }

            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (jsonObject == null) {
                return null;
            }

            String currentCode = NetworkUtils.getCountryCode(context);
            Iterator<String> iter = jsonObject.keys();
            while (iter.hasNext()) {
                String next = iter.next();
                // Matches by substring, so a key "US,CA" fits country "CA"; the first match in key
                // order wins, otherwise "DEFAULT" is used.
                if (next.contains(currentCode)) {
                    config = jsonObject.optJSONObject(next);
                    break;
                }
            }
            if (config == null) {
                config = jsonObject.optJSONObject("DEFAULT");
            }
            if (config != null) builtIn = true;
        }

        return config;
    }

    /**
     * Returns null when no config is found; calling it also resets builtIn through
     * loadProxyConfig.
     */
    public static JSONArray getSecondProxies(Context context) {
        JSONObject config = loadProxyConfig(context);
        if (config != null) {
            return config.optJSONArray("second_proxies");
        }
        return null;
    }

    /**
     * Order-insensitive; duplicates are not counted, so [a,a,b] and [a,b,b] compare equal.
     */
    private static boolean sameHosts(List<String> list1, List<String> list2) {
        if (list1 == null && list2 == null) {
            return true;
        }
        if (list1 == list2) {
            return true;
        }
        if (list1 == null || list2 == null) {
            return false;
        }
        if (list1.size() != list2.size()) {
            return false;
        }
        return list1.containsAll(list2) && list2.containsAll(list1);
    }

    public static void refresh(Context context) {
        // ready is cleared only when a remote config removes built-in proxies, so otherwise,
        // once a fast list exists, later calls do nothing.
        if (pinging || ready) return;
        // Three paths: nothing saved, or a saved list that differs, means the hosts are saved and
        // pinged; the same saved list reuses the stored best list when it is long enough.
        pinging = true;

        // fetch proxy list same as the saved proxies, test ping and refresh saved fastProxies
        // otherwise, replace saved proxies with new proxies, test ping and refresh saved fastProxies

        // load saved proxies
        List<String> saved = loadSavedIps(context);
        if (saved == null) {
            saveProxies(context);
        } else {
            List<String> hosts = new ArrayList<>();
            for (ProxyServer ps : proxies) {
                hosts.add(ps.host);
            }
            if (!sameHosts(loadSavedIps(context), hosts)) {
                saveProxies(context);
            } else {
                // Maps saved best hosts back to current ProxyServer objects, dropping hosts no
                // longer listed.
                List<ProxyServer> tests = loadSavedProxies(context);
                JSONObject config = RemoteConfigManager.fetchRemoteJson(StatLogger.isLoggable(Log.DEBUG) ?
                        "debug_api_proxy_server_config" : "api_proxy_server_config");
                int innerCount = 5; // inner proxy ping count
                if (config != null) {
                    int count = config.optInt("proxy_ping_count");
                    if (count != 0) {
                        innerCount = count;
                    }
                }
                // E.g. innerCount 5 with only 3 saved best hosts pings again.
                if (tests == null || tests.size() < innerCount) {
                    pingProxies(context);
                    return;
                }
                // Reuses the saved best list without any network call.
                fastProxies.clear();
                fastProxies.addAll(tests);
                if (!fastProxies.isEmpty()) {
                    proxyIndex = random.nextInt(fastProxies.size());
                }
                pinging = false;
                ready = true;
                return;
            }
        }

        pingProxies(context);
    }

    public synchronized static void applyConfig(Context context) {
        JSONObject config = loadProxyConfig(context);
        if (config == null) {
            return;
        }
        // Announces whether the config came from the bundled file or from the remote config.
        StatLogger.info("UrlEngine", "Use " + (builtIn ? "built-in" : "remote") + " proxy:\n" + config);
        try {
            JSONArray servers = config.optJSONArray("server");
            for (int i = 0; servers != null && i < servers.length(); i++) {
                String host = servers.getString(i);
                // Blank entries are skipped; apkProxy takes the config's origin.
                if (!TextUtils.isEmpty(host)) {
                    addProxy(host, builtIn, false);
                }
            }
            JSONArray vips = config.optJSONArray("vip");
            for (int i = 0; vips != null && i < vips.length(); i++) {
                String host = vips.getString(i);
                if (!TextUtils.isEmpty(host)) {
                    addProxy(host, builtIn, true);
                }
            }
            // A remote config removes the built-in entries that were added earlier, so only remote
            // hosts remain, and refresh() below builds the fast list again from them.
            if (builtIn) priorityLevel = 1;
            else {
                priorityLevel = 2;
                // only keep remote proxy
                removeApkProxies();
            }
            // Recomputed here so shuffleProxies below sees the current country rule.
            proxyEnabled = isCountryAllowed(context);
            // Shuffling before refresh sets fresh pending marks and a random start index.
            shuffleProxies();
            refresh(context);
        } catch (Exception ignored) {}
    }

    /**
     * Returns null when nothing is saved; otherwise the hosts in saved order, possibly fewer than
     * were saved.
     */
    private static List<ProxyServer> loadSavedProxies(Context context) {
        String ips = PrefsStore.getBestApiList(context);
        if (ips == null || ips.isEmpty()) return null;
        String[] arr = ips.split("#@#");
        List<String> list = new ArrayList<>(Arrays.asList(arr));
        List<ProxyServer> result = new ArrayList<>();
        for (String host : list) {
            for (ProxyServer ps : proxies) {
                if (host.equals(ps.host)) {
                    result.add(ps);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Removing any bundled host clears ready, so refresh rebuilds the fast list from the hosts
     * left.
     */
    private static void removeApkProxies() {
        Iterator<ProxyServer> iter = proxies.iterator();
        while (iter.hasNext()) {
            ProxyServer proxy = iter.next();
            if (proxy.apkProxy) {
                iter.remove();
                ready = false;
            }
        }
    }

    /**
     * Returns the raw saved host strings, or null when nothing is saved.
     */
    private static List<String> loadSavedIps(Context context) {
        String ips = PrefsStore.getFirebaseApiList(context);
        if (ips == null || ips.isEmpty()) return null;
        String[] arr = ips.split("#@#");
        return new ArrayList<>(Arrays.asList(arr));
    }

    /**
     * After the shuffle, the first two vip and the first two non-vip hosts get pendingBypassVpn,
     * e.g. 3 vip and 5 others leave 2 + 2 marked; when proxyEnabled is false every host is
     * unmarked.
     */
    private static void shuffleProxies() {
        if (proxies.isEmpty()) {
            return;
        }
        Collections.shuffle(proxies, random);

        int passVip = 2;
        int passVpn = 2;
        for (ProxyServer ps : proxies) {
            if (proxyEnabled == false) {
                ps.pendingBypassVpn = false;
                continue;
            }
            if(ps.vip==true){
                if (passVip > 0) {
                    ps.pendingBypassVpn = true;
                    --passVip;
                } else {
                    ps.pendingBypassVpn = false;
                }
            }else{
                if (passVpn > 0) {
                    ps.pendingBypassVpn = true;
                    --passVpn;
                } else {
                    ps.pendingBypassVpn = false;
                }
            }
        }
        // reset start position
        if (proxies.size() > 0) {
            // The random start is drawn over the full list, and pickReadyServer starts again from
            // its first candidate.
            proxyIndex = random.nextInt(proxies.size());
        }
        pendingIndex = 0;
    }

    /**
     * Orders hosts by ascending ping; a null on either side compares as equal.
     */
    public static class LatencyComparator implements Comparator<ProxyServer> {

        @Override
        public int compare(ProxyServer o1, ProxyServer o2) {
            if (o1 == null || o2 == null) {
                return 0;
            }
            try {
                if (o1.ping > o2.ping) {
                    return 1;
                } else if (o1.ping < o2.ping) {
                    return -1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }
    }
}
