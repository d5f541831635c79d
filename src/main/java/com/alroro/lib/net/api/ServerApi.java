/*
 * Sends encrypted POST requests to the backend's ss/ endpoints and returns the decrypted response
 * text, or null on failure. Each public call gets an AES key from NativeUtils and encrypts the
 * body with encodeRequestBody, which gzips it first when gzip is enabled and the body is over 512
 * bytes. It then adds an MD5 digest header of the plaintext, posts the request, and on success
 * lets decodeResponse undo the encryption and compression. A call makes at most two rounds: the
 * first may go through the probe PluginLauncher's local HTTP proxy, and the others take a server
 * from UrlEngine, whose shared index moves on after 408, 5xx or I/O failures. Every attempt is
 * reported to StatAgent through trackEvent as api_start, api_succeed or api_fail, with timings
 * from elapsedSeconds.
 */
package com.alroro.lib.net.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import com.alroro.lib.BeanVpnAgent;
import com.alroro.lib.net.BeanAuthorizeException;
import com.alroro.lib.net.PluginLauncher;
import com.alroro.lib.stat.StatAgent;
import com.alroro.lib.stat.util.CryptoUtils;
import com.alroro.lib.stat.util.NativeUtils;
import com.alroro.lib.stat.util.NetworkUtils;
import com.alroro.lib.stat.util.StatLogger;
import com.alroro.lib.vpn.GzipUtils;
import com.alroro.lib.vpn.VpnServerUtils;

import app.net.HttpClient;
import app.net.proxy.HttpResponse;
import app.net.proxy.UrlEngine;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.security.SecureRandom;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless holder of static request methods; all state between attempts lives in locals, in the
 * caller's header map and in UrlEngine's shared server index.
 */
public class ServerApi {

    /**
     * Tag passed to every StatLogger call in this class.
     */
    private static final String logTag = "e";

    /**
     * 获取服务器列表 /ss/getservers
     */
    public static String getServers(Context context, final Map<String, String> reqBody,
                                    String content) throws BeanAuthorizeException {
        // Uses the application context so the Context held by BeanVpnAgent, NativeUtils and
        // StatAgent is never an Activity. The retry loop below is shared, with small changes, by
        // reportPing, reportConnectionLog, reportAppInstall, registerDevice and fetchUserInfo.
        context = context.getApplicationContext();
        String AESKEY;
        AESKEY = NativeUtils.getSignedCipherKey(context);
        // Without a cipher key nothing can be encrypted, so the call returns null before any event
        // is tracked or any request is sent.
        if (TextUtils.isEmpty(AESKEY)) {
            return null;
        }

        // One map is reused across all attempts of this call, so keys set by an earlier attempt
        // (imsi, proxy, exception_message) are still present in later events unless they are
        // removed or overwritten.
        final Map<String, String> client_info = new HashMap<>();
        //检查vpn是否开启
        final BeanVpnAgent beanVpnAgent = BeanVpnAgent.getInstance(context);
        // vpnOpened is taken once, so every event of this call reports the VPN state at call
        // start. isVpnRunning is a separate local flag that is cleared after the first round.
        final String vpnOpened = beanVpnAgent.isVpnRunning() ? "1" : "0";
        boolean isVpnRunning = beanVpnAgent.isVpnRunning();//当前是否处于vpn代理模式
        // retry counts rounds (0 and 1). sleep is the fast-retry step used in the IOException
        // handler; it only stays above 0 while the proxy branch is taken, because the other branch
        // resets it to 0.
        int retry = 0, sleep = 1;
        long startTime = 0;
        if (GzipUtils.isGzipEnabled(context)) {
            if (StatLogger.isDebugEnabled()) {
                StatLogger.info(logTag, "request add accept gzip");
            }
            // Written into the caller's map, so the caller sees this header after the call. It
            // asks the server for a gzip response, which decodeResponse handles.
            reqBody.put("X-Accept-Encoding", "gzip");
        }
        do {
            beanVpnAgent.isLegacyApiEnabled();
            try {
                // A new client is built for each attempt, so the proxy choice and the 20-second
                // read timeout apply only to this attempt.
                HttpClient http = HttpClient.create();
                http.setReadTimeout(20000);
                // 判断是否使用双通道之一的代理
                PluginLauncher proxy = beanVpnAgent.getProbeThread();
                boolean useProxy = false;
                String baseUrl;
                // 次数为0时，使用双通道之一
                if (retry == 0 && !beanVpnAgent.isVpnRunning() && proxy != null && proxy.isConnected()) {
                    useProxy = true;
                    http.setProxy(new Proxy(Proxy.Type.HTTP,
                            new InetSocketAddress("127.0.0.1", proxy.getLocalPort())));
                    baseUrl = proxy.getBaseUrl();
                    client_info.put("second_proxy", "true");
                } else {
                    // Clearing sleep here means a fast I/O failure on a direct server is not
                    // retried in place; it moves straight to the next round.
                    http.setProxy(null);
                    sleep = 0;
                    if (isVpnRunning) {
                        // In VPN mode the first round asks UrlEngine for a ready server. Because
                        // isVpnRunning is cleared at the end of each round, round 1 always falls
                        // back to nextServer.
                        baseUrl = UrlEngine.pickReadyServer(retry);//获取准备好服务器
                    } else {
                        baseUrl = UrlEngine.nextServer(retry);
                    }
                    client_info.put("second_proxy", "false");
                    sleep = 0;
                }
                if (StatLogger.isDebugEnabled()) {
                    StatLogger.info(logTag, "baseurl:  " + baseUrl + " useProxy:" + useProxy);
                }
                // Marks the start of this attempt; both the 400 ms fast-failure check and
                // cost_time are measured from it.
                startTime = System.currentTimeMillis();
                client_info.put("api_name", "getservers");
                client_info.put("retry_count", String.valueOf(retry));
                Uri uri = Uri.parse(baseUrl);
                String host = uri.getHost();
                if (!TextUtils.isEmpty(host)) {
                    client_info.put("proxy", host);
                }
                // Drops the previous attempt's timing and status code so the api_start event below
                // does not carry them.
                client_info.remove("cost_time");
                client_info.remove("error_code");
                client_info.put("vpn_status", vpnOpened);
                trackEvent(context, "api_start", client_info);
                // Must run before the post, because when it compresses the body it adds
                // X-Content-Encoding to reqBody, and the server needs that header.
                String requestBody = encodeRequestBody(context, reqBody, content, AESKEY);
                // The digest is taken over the plaintext content, not over the encrypted or
                // compressed body, and is sent in X-Request-Digest.
                String md5 = CryptoUtils.md5(content);
                if (!TextUtils.isEmpty(md5)) {
                    reqBody.put("X-Request-Digest", md5);
                } else {
                    //加密异常
                    return null;
                }
                // baseUrl must end with a slash, since the path is appended without one.
                HttpResponse res = http.post(baseUrl + "ss/getservers", reqBody,
                        requestBody);

                client_info.put("cost_time", elapsedSeconds(startTime));
                if (res.isSuccess()) {
                    trackEvent(context, "api_succeed", client_info);
                    // Only successful responses reach decodeResponse, which returns the plaintext
                    // body or the decrypted (and, if needed, decompressed) payload.
                    return decodeResponse(context, res, AESKEY);
                }
                int errCode = res.code;
                client_info.put("error_code", String.valueOf(errCode));
                trackEvent(context, "api_fail", client_info);
                // 401 and 403 abort all remaining rounds by throwing BeanAuthorizeException. Any
                // code other than 401, 403, 408 or 5xx falls through to the next round without
                // moving the server index.
                if (errCode == HttpURLConnection.HTTP_UNAUTHORIZED // 401
                        || errCode == HttpURLConnection.HTTP_FORBIDDEN) { // 403
                    StatLogger.error(logTag, "unauthorized " + errCode);
                    throw new BeanAuthorizeException("unauthorized");
                } else if (errCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT // 408
                        || String.valueOf(errCode).startsWith("5")) {
                    // Moves the index that matches how this round picked its server: the pending
                    // (ready) list in VPN mode, or the proxy list otherwise.
                    if (isVpnRunning) {//当前处于vpn代理模式，需要服务器准备好的模式
                        UrlEngine.advancePendingIndex();
                    } else {
                        UrlEngine.advanceProxyIndex();
                    }
                }
            } catch (IOException e) {
                client_info.put("exception_message", e.getMessage());
                // Fast retry on the proxy path. With sleep=1, a failure within 400 ms waits 500
                // ms, then 1000 ms, then 1500 ms. After that sleep is 4 and the failure counts as
                // the end of the round. The continue jumps to the loop test without changing
                // retry, so round 0 is repeated.
                if (sleep > 0 && sleep <= 3 && System.currentTimeMillis() - startTime < 400) {
                    SystemClock.sleep(sleep * 500);
                    ++sleep;
                    continue;
                }
                // A slow failure, or one after the fast retries are used up, is reported as
                // api_fail with its cost and exception message, and the server index moves on.
                client_info.put("cost_time", elapsedSeconds(startTime));
                trackEvent(context, "api_fail", client_info);

                if (isVpnRunning) {
                    UrlEngine.advancePendingIndex();
                } else {
                    UrlEngine.advanceProxyIndex();
                }
            }
            // Ends a round. Clearing isVpnRunning makes the second round use nextServer and
            // advanceProxyIndex whatever the VPN state.
            retry += 1;
            isVpnRunning = false;
        } while (retry < 2);
        // Reached after both rounds fail without success or an authorization error.
        return null;
    }

    /**
     * Returns an empty string and ignores its arguments; no request is made and the declared
     * exceptions are not thrown here.
     */
    public static String stubRequest(Context context, final Map<String, String> reqBody,
                                     String content) throws BeanAuthorizeException, IOException {
        return "";
    }

    public static String reportPing(Context context,
                                    final Map<String, String> reqBody,
                                    String content) {
        // Same round and proxy logic as getServers, posting to ss/ping. There are two differences:
        // 401 and 403 get no special treatment, and any status other than 408 or 5xx ends the
        // loop. The body is also encoded before api_start is tracked.
        context = context.getApplicationContext();
        String AESKEY;
        AESKEY = NativeUtils.getSignedCipherKey(context);
        if (TextUtils.isEmpty(AESKEY)) {
            return null;
        }

        final Map<String, String> client_info = new HashMap<>();
        final BeanVpnAgent beanVpnAgent = BeanVpnAgent.getInstance(context);
        final String vpnOpened = beanVpnAgent.isVpnRunning() ? "1" : "0";
        // Snapshot of VPN mode for the first round only; it is cleared after each round, as in
        // getServers.
        boolean isVpnRunning = beanVpnAgent.isVpnRunning();//需要的是vpn已经连接成功
        int retry = 0, sleep = 1;
        long startTime = 0;
        if (GzipUtils.isGzipEnabled(context)) {
            if (StatLogger.isDebugEnabled()) {
                StatLogger.info(logTag, "request add accept gzip");
            }
            reqBody.put("X-Accept-Encoding", "gzip");
        }
        do {
            try {
                HttpClient http = HttpClient.create();
                http.setReadTimeout(20000);
                PluginLauncher proxy = beanVpnAgent.getProbeThread();
                String baseUrl;
                if (retry == 0 && !beanVpnAgent.isVpnRunning() && proxy != null && proxy.isConnected()) {
                    http.setProxy(new Proxy(Proxy.Type.HTTP,
                            new InetSocketAddress("127.0.0.1", proxy.getLocalPort())));
                    baseUrl = proxy.getBaseUrl();
                    client_info.put("second_proxy", "true");
                } else {
                    http.setProxy(null);
                    sleep = 0;
                    if (isVpnRunning) {
                        baseUrl = UrlEngine.pickReadyServer(retry);
                    } else {
                        baseUrl = UrlEngine.nextServer(retry);
                    }
                    client_info.put("second_proxy", "false");
                    sleep = 0;
                }
                startTime = System.currentTimeMillis();
                // Encoding happens before the post so that a gzip X-Content-Encoding header added
                // to reqBody is sent with it.
                String requestBody = encodeRequestBody(context, reqBody, content, AESKEY);
                String md5 = CryptoUtils.md5(content);
                if (!TextUtils.isEmpty(md5)) {
                    reqBody.put("X-Request-Digest", md5);
                } else {
                    //加密异常
                    return null;
                }
                client_info.put("api_name", "report_ping_result");
                client_info.put("retry_count", String.valueOf(retry));
                Uri uri = Uri.parse(baseUrl);
                String host = uri.getHost();
                if (!TextUtils.isEmpty(host)) {
                    client_info.put("proxy", host);
                }
                client_info.remove("cost_time");
                client_info.remove("error_code");
                client_info.put("vpn_status", vpnOpened);
                trackEvent(context, "api_start", client_info);
                HttpResponse res = http.post(baseUrl + "ss/ping", reqBody, requestBody);

                client_info.put("cost_time", elapsedSeconds(startTime));
                if (res.isSuccess()) {
                    trackEvent(context, "api_succeed", client_info);
                    return decodeResponse(context, res, AESKEY);
                }
                int errCode = res.code;
                client_info.put("error_code", String.valueOf(errCode));
                trackEvent(context, "api_fail", client_info);
                // Only 408 and 5xx are seen as server-side failures that justify the next round on
                // another server.
                if (errCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT // 408
                        || String.valueOf(errCode).startsWith("5")) {
                    if (isVpnRunning) {
                        UrlEngine.advancePendingIndex();
                    } else {
                        UrlEngine.advanceProxyIndex();
                    }
                } else {
                    // For example a 400 or 404 reply is reported as api_fail and ends the call
                    // with null, with no second round.
                    break;
                }
            } catch (IOException e) {
                client_info.put("exception_message", e.getMessage());
                // Same fast-retry ladder as in getServers: up to three in-place retries of round 0
                // via the proxy, waiting 500, 1000 and 1500 ms, when each failure comes within 400
                // ms.
                if (sleep > 0 && sleep <= 3 && System.currentTimeMillis() - startTime < 400) {
                    SystemClock.sleep(sleep * 500);
                    ++sleep;
                    continue;
                }
                client_info.put("cost_time", elapsedSeconds(startTime));
                trackEvent(context, "api_fail", client_info);
                if (isVpnRunning) {
                    UrlEngine.advancePendingIndex();
                } else {
                    UrlEngine.advanceProxyIndex();
                }
            }
            retry += 1;
            isVpnRunning = false;
        } while (retry < 2);
        return null;
    }

    public static String reportConnectionLog(Context context,
                                          final Map<String, String> reqBody,
                                          String content) {
        // Posts a connection log to ss/connectionlog with the same flow as reportPing. It returns
        // the decoded reply on success, and null on a missing key, an empty digest, a
        // non-retryable status, or two failed rounds.
        context = context.getApplicationContext();
        String AESKEY;
        AESKEY = NativeUtils.getSignedCipherKey(context);
        if (TextUtils.isEmpty(AESKEY)) {
            return null;
        }

        final Map<String, String> client_info = new HashMap<>();
        final BeanVpnAgent beanVpnAgent = BeanVpnAgent.getInstance(context);
        final String vpnOpened = beanVpnAgent.isVpnRunning() ? "1" : "0";
        boolean isVpnRunning = beanVpnAgent.isVpnRunning();//需要的是vpn已经连接成功
        int retry = 0, sleep = 1;
        long startTime = 0;
        if (GzipUtils.isGzipEnabled(context)) {
            if (StatLogger.isDebugEnabled()) {
                StatLogger.info(logTag, "request add accept gzip");
            }
            reqBody.put("X-Accept-Encoding", "gzip");
        }
        do {
            try {
                HttpClient http = HttpClient.create();
                http.setReadTimeout(20000);
                PluginLauncher proxy = beanVpnAgent.getProbeThread();
                String baseUrl;
                if (retry == 0 && !beanVpnAgent.isVpnRunning() && proxy != null && proxy.isConnected()) {
                    http.setProxy(new Proxy(Proxy.Type.HTTP,
                            new InetSocketAddress("127.0.0.1", proxy.getLocalPort())));
                    baseUrl = proxy.getBaseUrl();
                    client_info.put("second_proxy", "true");
                } else {
                    http.setProxy(null);
                    sleep = 0;
                    if (isVpnRunning) {
                        baseUrl = UrlEngine.pickReadyServer(retry);
                    } else {
                        baseUrl = UrlEngine.nextServer(retry);
                    }
                    client_info.put("second_proxy", "false");
                    sleep = 0;
                }
                startTime = System.currentTimeMillis();
                // The encrypted body is computed on every attempt, from the same content and key.
                String requestBody = encodeRequestBody(context, reqBody, content, AESKEY);
                String md5 = CryptoUtils.md5(content);
                if (!TextUtils.isEmpty(md5)) {
                    reqBody.put("X-Request-Digest", md5);
                } else {
                    //加密异常
                    return null;
                }
                client_info.put("api_name", "report_conn_log");
                client_info.put("retry_count", String.valueOf(retry));
                Uri uri = Uri.parse(baseUrl);
                String host = uri.getHost();
                if (!TextUtils.isEmpty(host)) {
                    client_info.put("proxy", host);
                }
                client_info.remove("cost_time");
                client_info.remove("error_code");
                client_info.put("vpn_status", vpnOpened);
                trackEvent(context, "api_start", client_info);
                HttpResponse res = http.post(baseUrl + "ss/connectionlog", reqBody, requestBody);

                client_info.put("cost_time", elapsedSeconds(startTime));
                if (res.isSuccess()) {
                    trackEvent(context, "api_succeed", client_info);
                    return decodeResponse(context, res, AESKEY);
                }
                int errCode = res.code;
                client_info.put("error_code", String.valueOf(errCode));
                trackEvent(context, "api_fail", client_info);
                // 408 and 5xx move to the next server and round; any other status stops with null.
                if (errCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT // 408
                        || String.valueOf(errCode).startsWith("5")) {
                    if (isVpnRunning) {
                        UrlEngine.advancePendingIndex();
                    } else {
                        UrlEngine.advanceProxyIndex();
                    }
                } else {
                    break;
                }
            } catch (IOException e) {
                client_info.put("exception_message", e.getMessage());
                if (sleep > 0 && sleep <= 3 && System.currentTimeMillis() - startTime < 400) {
                    SystemClock.sleep(sleep * 500);
                    ++sleep;
                    continue;
                }
                client_info.put("cost_time", elapsedSeconds(startTime));
                trackEvent(context, "api_fail", client_info);
                if (isVpnRunning) {
                    UrlEngine.advancePendingIndex();
                } else {
                    UrlEngine.advanceProxyIndex();
                }
            }
            retry += 1;
            isVpnRunning = false;
        } while (retry < 2);
        return null;
    }

    public static String reportAppInstall(Context context,
                                          final Map<String, String> reqBody,
                                          String content) {
        // Posts an app install report to ss/reportapps with the same flow as reportPing. Events
        // are tagged report_appinstall_result.
        context = context.getApplicationContext();
        String AESKEY;
        AESKEY = NativeUtils.getSignedCipherKey(context);
        if (TextUtils.isEmpty(AESKEY)) {
            return null;
        }

        final Map<String, String> client_info = new HashMap<>();
        final BeanVpnAgent beanVpnAgent = BeanVpnAgent.getInstance(context);
        final String vpnOpened = beanVpnAgent.isVpnRunning() ? "1" : "0";
        boolean isVpnRunning = beanVpnAgent.isVpnRunning();//需要的是vpn已经连接成功
        int retry = 0, sleep = 1;
        long startTime = 0;
        if (GzipUtils.isGzipEnabled(context)) {
            if (StatLogger.isDebugEnabled()) {
                StatLogger.info(logTag, "request add accept gzip");
            }
            reqBody.put("X-Accept-Encoding", "gzip");
        }
        do {
            try {
                HttpClient http = HttpClient.create();
                http.setReadTimeout(20000);
                PluginLauncher proxy = beanVpnAgent.getProbeThread();
                String baseUrl;
                if (retry == 0 && !beanVpnAgent.isVpnRunning() && proxy != null && proxy.isConnected()) {
                    http.setProxy(new Proxy(Proxy.Type.HTTP,
                            new InetSocketAddress("127.0.0.1", proxy.getLocalPort())));
                    baseUrl = proxy.getBaseUrl();
                    client_info.put("second_proxy", "true");
                } else {
                    http.setProxy(null);
                    sleep = 0;
                    if (isVpnRunning) {
                        baseUrl = UrlEngine.pickReadyServer(retry);
                    } else {
                        baseUrl = UrlEngine.nextServer(retry);
                    }
                    client_info.put("second_proxy", "false");
                    sleep = 0;
                }
                startTime = System.currentTimeMillis();
                String requestBody = encodeRequestBody(context, reqBody, content, AESKEY);
                String md5 = CryptoUtils.md5(content);
                if (!TextUtils.isEmpty(md5)) {
                    reqBody.put("X-Request-Digest", md5);
                } else {
                    //加密异常
                    return null;
                }
                client_info.put("api_name", "report_appinstall_result");
                client_info.put("retry_count", String.valueOf(retry));
                Uri uri = Uri.parse(baseUrl);
                String host = uri.getHost();
                if (!TextUtils.isEmpty(host)) {
                    client_info.put("proxy", host);
                }
                client_info.remove("cost_time");
                client_info.remove("error_code");
                client_info.put("vpn_status", vpnOpened);
                trackEvent(context, "api_start", client_info);
                // The reqBody map is both sent as headers and changed by this method
                // (X-Accept-Encoding, X-Request-Digest, and possibly X-Content-Encoding).
                HttpResponse res = http.post(baseUrl + "ss/reportapps", reqBody, requestBody);

                client_info.put("cost_time", elapsedSeconds(startTime));
                if (res.isSuccess()) {
                    trackEvent(context, "api_succeed", client_info);
                    return decodeResponse(context, res, AESKEY);
                }
                int errCode = res.code;
                client_info.put("error_code", String.valueOf(errCode));
                trackEvent(context, "api_fail", client_info);
                if (errCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT // 408
                        || String.valueOf(errCode).startsWith("5")) {
                    if (isVpnRunning) {
                        UrlEngine.advancePendingIndex();
                    } else {
                        UrlEngine.advanceProxyIndex();
                    }
                } else {
                    break;
                }
            } catch (IOException e) {
                client_info.put("exception_message", e.getMessage());
                // Fast retry only applies while sleep was left at 1 or more by the proxy branch;
                // direct-server failures go to the next round.
                if (sleep > 0 && sleep <= 3 && System.currentTimeMillis() - startTime < 400) {
                    SystemClock.sleep(sleep * 500);
                    ++sleep;
                    continue;
                }
                client_info.put("cost_time", elapsedSeconds(startTime));
                trackEvent(context, "api_fail", client_info);
                if (isVpnRunning) {
                    UrlEngine.advancePendingIndex();
                } else {
                    UrlEngine.advanceProxyIndex();
                }
            }
            retry += 1;
            isVpnRunning = false;
        } while (retry < 2);
        return null;
    }

    /**
     * 解析响应：带响应摘要时解密（必要时解压）内容
     *
     * @return 响应内容，失败时返回 null
     */
    private static String decodeResponse(Context context, HttpResponse res, String aesKey) {
        // Every call site in this class passes a response whose isSuccess() is true, so in
        // practice only the success branches below run.
        if (res == null) {
            return null;
        }
        Map<String, String> headers = res.headers;
        // No X-Response-Digest header means the server sent the body unencrypted, so a successful
        // body is returned as it is.
        if (TextUtils.isEmpty(headers.get("X-Response-Digest"))) {
            //无响应解密
            if (res.isSuccess()) {
                return res.body;
            }
            return null;
        }
        // X-Content-Encoding tells whether the decrypted bytes are gzip data that must be
        // decompressed.
        String encodeHeader = headers.get("X-Content-Encoding");
        if (res.isSuccess()) {
            if ("gzip".equals(encodeHeader)) {
                if (StatLogger.isDebugEnabled()) {
                    try {
                        StatLogger.info(logTag, "return gzip:" + res.body.getBytes("utf-8").length);
                    } catch (UnsupportedEncodingException e) {
                        // utf-8 始终可用
                    }
                }
                // Order is Base64 decode and AES decrypt to raw bytes first, then gunzip; the
                // server's steps run in reverse.
                String responseContent = GzipUtils.decompress(
                        CryptoUtils.decryptAesBase64ToBytes(context, res.body, aesKey));
                if (StatLogger.isDebugEnabled()) {
                    StatLogger.info(logTag, "return gzip deCompress:" + responseContent);
                }
                return responseContent;
            }
            if (StatLogger.isDebugEnabled()) {
                try {
                    StatLogger.info(logTag, "return not gzip result len:" + res.body.getBytes("utf-8").length);
                } catch (UnsupportedEncodingException e) {
                    // utf-8 始终可用
                }
                StatLogger.info(logTag, "return not gzip result:" + CryptoUtils.decryptAesBase64(context, res.body, aesKey));
            }
            // Without gzip, the Base64 AES payload is decrypted straight to a string.
            String responseContent = CryptoUtils.decryptAesBase64(context, res.body, aesKey);
            if (StatLogger.isDebugEnabled()) {
                StatLogger.info(logTag, "http decryptBody result:" + responseContent);
            }
            return responseContent;
        }
        // The error branch decrypts res.message instead of res.body, with the same key.
        if (res.message != null) {
            if (!"gzip".equals(encodeHeader)) {
                if (StatLogger.isDebugEnabled()) {
                    StatLogger.info(logTag, "errorBody not gzip result : " + CryptoUtils.decryptAesBase64(context, res.message, aesKey));
                }
                return CryptoUtils.decryptAesBase64(context, res.message, aesKey);
            }
            if (StatLogger.isDebugEnabled()) {
                StatLogger.info(logTag, "errorBody return gzip");
            }
            String responseContent = GzipUtils.decompress(
                    CryptoUtils.decryptAesBase64ToBytes(context, res.message, aesKey));
            if (StatLogger.isDebugEnabled()) {
                StatLogger.info(logTag, "errorBody gzip deCompress:" + responseContent);
            }
        }
        return null;
    }

    /**
     * 注册 /ss/regist
     *
     * @throws BeanAuthorizeException
     */
    @SuppressLint("HardwareIds")
    public static String registerDevice(Context context)
            throws BeanAuthorizeException, JSONException {

        // Builds the device description once, then posts it to ss/regist for up to two rounds.
        // Unlike the other calls, the header map is created here rather than passed in, and each
        // attempt signs the request with a fresh nonce.
        context = context.getApplicationContext();
        String AESKEY;
        AESKEY = NativeUtils.getSignedCipherKey(context);
        if (TextUtils.isEmpty(AESKEY)) {
            return null;
        }
        // 填充设备信息
        final JSONObject info = new JSONObject();
        // The SIM operator value is sent under the imsi key, and only when it is not empty.
        final String imsi = NetworkUtils.getSimOperator(context);
        if (!TextUtils.isEmpty(imsi)) {
            info.put("imsi", imsi); // IMSI
        }
        // ANDROID_ID may be empty. In that case a random UUID is used, made once per call, so
        // retries within this call send the same app_uuid.
        String appUUID = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(appUUID)) {
            appUUID = UUID.randomUUID().toString();
        }
        info.put("app_uuid", appUUID); // 应用UUID
        info.put("os_name", "Android"); // 操作系统名
        info.put("os_ver", Build.VERSION.RELEASE); // 操作系统版本
        info.put("os_lang", Locale.getDefault().toString()); // 操作系统语言
        info.put("dev_manufacturer", Build.MANUFACTURER); // 设备厂商
        info.put("dev_model", Build.MODEL); // 设备型号
        info.put("app_dist_channel", "google_play"); // 产品渠道
        info.put("app_package_name", context.getPackageName()); // 应用包名
        info.put("app_ver_code", NativeUtils.getVersionCode(context)); // 应用版本代码
        info.put("app_ver_name", NativeUtils.getVersionName(context)); // 应用版本名称
        info.put("country", NetworkUtils.getCountryCode(context)); // 国家

        // Headers start empty and are filled inside the loop: auth token, user agent, optional
        // accept-encoding, optional content-encoding, and digest.
        final Map<String, String> header = new HashMap<>(); // 头部
        int retry = 0, sleep = 1;
        long startTime = 0;
        // 设备注册
        Map<String, String> client_info = new HashMap<>();
        BeanVpnAgent beanVpnAgent = BeanVpnAgent.getInstance(context);
        String vpnOpened = beanVpnAgent.isVpnRunning() ? "1" : "0";
        do {
            beanVpnAgent.isLegacyApiEnabled();
            try {
                final HttpClient http = HttpClient.create();
                http.setReadTimeout(20000); // 响应等待超时
                final PluginLauncher proxy = beanVpnAgent.getProbeThread();
                String baseUrl;
                // Same proxy rule as getServers. Without the proxy, the server always comes from
                // nextServer; pickReadyServer is not used here.
                if (retry == 0 && !beanVpnAgent.isVpnRunning() && proxy != null && proxy.isConnected()) {
                    // 使用嵌入式代理
                    http.setProxy(new Proxy(Proxy.Type.HTTP,
                            new InetSocketAddress("127.0.0.1", proxy.getLocalPort())));
                    baseUrl = proxy.getBaseUrl();
                    client_info.put("second_proxy", "true");
                } else {
                    http.setProxy(null); // 不使用代理
                    baseUrl = UrlEngine.nextServer(retry);
                    client_info.put("second_proxy", "false");
                    sleep = 0;
                }
                startTime = System.currentTimeMillis();
                // 随机生成nonce
                final String nonce = String.valueOf(new SecureRandom()
                        .nextInt(10000000));
                // The nonce is a random value from 0 to 9999999, stored into info on each attempt,
                // so the body and the signature below stay in step.
                info.put("nonce", nonce); // 临时数
                // The auth token is computed from the current nonce, so it must be set after info
                // gets that nonce and before the body is encoded.
                header.put("X-Auth-Token", VpnServerUtils.buildSignature(context, nonce));
                header.put("User-Agent", VpnServerUtils.userAgent(context));

                if (GzipUtils.isGzipEnabled(context)) {
                    if (StatLogger.isDebugEnabled()) {
                        StatLogger.info(logTag, "request add accept gzip");
                    }
                    header.put("X-Accept-Encoding", "gzip");
                }
                client_info.put("api_name", "regist");
                client_info.put("retry_count", String.valueOf(retry));
                Uri uri = Uri.parse(baseUrl);
                String host = uri.getHost();
                if (!TextUtils.isEmpty(host)) {
                    client_info.put("proxy", host);
                }
                client_info.remove("cost_time");
                client_info.remove("error_code");
                client_info.put("vpn_status", vpnOpened);
                trackEvent(context, "api_start", client_info);
                // The body is the JSON text of info, including this attempt's nonce, encrypted and
                // maybe gzipped.
                final String requestBody = encodeRequestBody(context, header,
                        info.toString(),
                        AESKEY);
                // The digest is computed from the same info.toString() text that was encrypted, so
                // the server can check the decrypted body against it.
                String md5 = CryptoUtils.md5(info.toString());
                if (!TextUtils.isEmpty(md5)) {
                    header.put("X-Request-Digest", md5);
                } else {
                    //加密异常
                    return null;
                }
                final HttpResponse res = http.post(
                        baseUrl + "ss/regist", header, requestBody);

                client_info.put("cost_time", elapsedSeconds(startTime));
                if (res.isSuccess()) {
                    trackEvent(context, "api_succeed", client_info);
                    return decodeResponse(context, res, AESKEY);
                }
                final int errCode = res.code;
                client_info.put("error_code", String.valueOf(errCode));
                trackEvent(context, "api_fail", client_info);
                // As in getServers, 401 or 403 throws BeanAuthorizeException at once; other codes
                // besides 408 and 5xx fall through to the next round.
                if (errCode == HttpURLConnection.HTTP_UNAUTHORIZED // 401
                        || errCode == HttpURLConnection.HTTP_FORBIDDEN) { // 403
                    StatLogger.error(logTag, "unauthorized " + errCode);
                    throw new BeanAuthorizeException("unauthorized");
                } else if (errCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT // 408
                        || String.valueOf(errCode).startsWith("5")) { // 响应码5??
                    // Only the proxy-list index moves here, since this method never uses the
                    // ready-server list.
                    UrlEngine.advanceProxyIndex();
                }
            } catch (final IOException e) {
                client_info.put("exception_message", e.getMessage());
                if (sleep > 0 && sleep <= 3 && System.currentTimeMillis() - startTime < 400) {
                    SystemClock.sleep(sleep * 500);
                    ++sleep;
                    continue;
                }
                client_info.put("cost_time", elapsedSeconds(startTime));
                trackEvent(context, "api_fail", client_info);
                // A slow or final I/O failure advances the proxy index and, after retry
                // increments, ends or repeats the loop.
                UrlEngine.advanceProxyIndex();
            }
            ++retry;
        } while (retry < 2);
        return null;
    }

    /**
     * 获取用户信息 /ss/userinfo
     */
    public static String fetchUserInfo(Context context, final Map<String, String> header,
                                       String content) {
        // Posts content to ss/userinfo with the caller's header map. It works like
        // registerDevice's loop but does not throw on 401 or 403: those, like any code other than
        // 408 or 5xx, simply lead to the next round.
        context = context.getApplicationContext();
        String AESKEY;
        AESKEY = NativeUtils.getSignedCipherKey(context);
        if (TextUtils.isEmpty(AESKEY)) {
            return null;
        }
        long startTime = 0; // 开始时间
        int retry = 0, sleep = 1;
        Map<String, String> client_info = new HashMap<>();
        BeanVpnAgent beanVpnAgent = BeanVpnAgent.getInstance(context);
        String vpnOpened = beanVpnAgent.isVpnRunning() ? "1" : "0";
        // The header is added to the caller's map once, before the loop, and stays there after the
        // call.
        if (GzipUtils.isGzipEnabled(context)) {
            if (StatLogger.isDebugEnabled()) {
                StatLogger.info(logTag, "request add accept gzip");
            }
            header.put("X-Accept-Encoding", "gzip");
        }
        do {
            beanVpnAgent.isLegacyApiEnabled();
            try {
                final HttpClient http = HttpClient.create();
                http.setReadTimeout(20000);
                // 判断是否使用双通道之一的代理
                final PluginLauncher proxy = beanVpnAgent.getProbeThread();
                String lastPath;
                // 次数为0时，使用双通道之一
                if (retry == 0 && !beanVpnAgent.isVpnRunning() && proxy != null && proxy.isConnected()) {
                    http.setProxy(new Proxy(Proxy.Type.HTTP,
                            new InetSocketAddress("127.0.0.1", proxy.getLocalPort())));
                    lastPath = proxy.getBaseUrl();
                    client_info.put("second_proxy", "true");
                } else {
                    http.setProxy(null);
                    sleep = 0;
                    // lastPath holds the base URL, not a path; "ss/userinfo" is appended to it
                    // when posting.
                    lastPath = UrlEngine.nextServer(retry);
                    client_info.put("second_proxy", "false");
                }
                startTime = System.currentTimeMillis();
                client_info.put("api_name", "userinfo");
                client_info.put("retry_count", String.valueOf(retry));
                Uri uri = Uri.parse(lastPath);
                String host = uri.getHost();
                if (!TextUtils.isEmpty(host)) {
                    client_info.put("proxy", host);
                }
                client_info.remove("cost_time");
                client_info.remove("error_code");
                client_info.put("vpn_status", vpnOpened);
                trackEvent(context, "api_start", client_info);
                // Encoding may add X-Content-Encoding to header, so it has to come before the post
                // that sends header.
                final String requestBody = encodeRequestBody(context, header, content, AESKEY);
                // 发URI请求
                String md5 = CryptoUtils.md5(content);
                if (!TextUtils.isEmpty(md5)) {
                    header.put("X-Request-Digest", md5);
                } else {
                    return null;
                }

                final HttpResponse res = http.post(
                        lastPath + "ss/userinfo", header, requestBody);
                client_info.put("cost_time", elapsedSeconds(startTime));
                if (res.isSuccess()) {
                    trackEvent(context, "api_succeed", client_info);
                    return decodeResponse(context, res, AESKEY);
                }
                final int errCode = res.code;
                client_info.put("error_code", String.valueOf(errCode));
                trackEvent(context, "api_fail", client_info);
                // A 408 or 5xx moves to the next proxy-list server for round 1.
                if (errCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT // 408
                        || String.valueOf(errCode).startsWith("5")) { // 响应码5??
                    UrlEngine.advanceProxyIndex();
                }
            } catch (final IOException e) {
                client_info.put("exception_message", e.getMessage());
                if (sleep > 0 && sleep <= 3 && System.currentTimeMillis() - startTime < 400) {
                    SystemClock.sleep(sleep * 500);
                    ++sleep;
                    continue;
                }
                client_info.put("cost_time", elapsedSeconds(startTime));
                trackEvent(context, "api_fail", client_info);
                UrlEngine.advanceProxyIndex();
            }
            ++retry;

        } while (retry < 2);
        return null;
    }

    /**
     * 对请求体内容加密
     *
     * @return 加密后的文本
     */
    public static String encodeRequestBody(Context context,
                                           final Map<String, String> header,
                                           String content,
                                           String aesKey) {
        // A null body is encrypted as the empty string. The compression decision below uses this
        // replaced value.
        if (content == null) {
            content = "";
        }
        try {
            if (StatLogger.isDebugEnabled()) {
                boolean contain = header.containsKey("X-Accept-Encoding");
                StatLogger.info(logTag, "accept_encoding:  " + contain);
                StatLogger.info(logTag, "body" + content);
                StatLogger.info(logTag, "body len :" + content.getBytes("UTF-8").length + "   is above 512? " + (content.getBytes("UTF-8").length > 512));
            }
            // Compression needs both the gzip switch and a UTF-8 size above 512 bytes. For
            // example, a 600-byte body is gzipped and then encrypted, while a body of exactly 512
            // bytes is encrypted as plain text.
            if (GzipUtils.isGzipEnabled(context)) {
                if (content.getBytes("UTF-8").length > 512) {
                    byte[] gzipBody = GzipUtils.compress(content);
                    if (StatLogger.isDebugEnabled()) {
                        StatLogger.info(logTag, "above 512, so requestBody gzip compress, len:" + gzipBody.length);
                    }
                    if (gzipBody != null && gzipBody.length > 0) {
                        // The content-encoding header is written into the caller's map only when a
                        // non-empty gzip result is about to be returned, so the server knows to
                        // gunzip after decrypting.
                        header.put("X-Content-Encoding", "gzip");
                        return CryptoUtils.encryptBytesBase64(gzipBody, aesKey);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception during measuring or compressing is swallowed and execution falls
            // through to plain encryption.
            e.printStackTrace();
        }
        if (StatLogger.isDebugEnabled()) {
            StatLogger.info(logTag, "requestBody not gzip compress");
        }
        // Fallback path: used when gzip is off, the body is 512 bytes or less, compression gave
        // nothing, or an exception was caught.
        return CryptoUtils.encryptAesBase64(content, aesKey);
    }

    /**
     * 添加事件参数 imsi 与 network_status 后上报事件
     *
     * @param context   上下文
     * @param eventId   事件编号
     * @param eventArgs 事件参数
     */
    private static void trackEvent(final Context context,
                                   final String eventId,
                                   final Map<String, String> eventArgs) {
        // 添加IMSI信息
        final String imsi = NetworkUtils.getSimOperator(context);
        // eventArgs is the caller's map and is changed here, so imsi and network_status stay in it
        // for later events of the same call.
        if (!TextUtils.isEmpty(imsi)) {
            eventArgs.put("imsi", imsi);
        }
        // 添加网络状态
        eventArgs.put("network_status", NetworkUtils.getNetworkType(context));
        // The event goes out with the enriched map, keyed by eventId (api_start, api_succeed or
        // api_fail in this class).
        StatAgent.onEventParams(context, eventId, eventArgs);
    }

    /**
     * 计算一个时间戳之间的已经过的秒数
     *
     * @param start 开始时间戳
     * @return 秒数字符串 过大时返回-1
     */
    private static String elapsedSeconds(final long start) {
        // Integer division rounds down: 1999 ms gives "1" and 60999 ms gives "60", while 61000 ms
        // gives "-1". A start of 0 also yields "-1", because the elapsed time is then the whole
        // clock value.
        final long elapsed = (System.currentTimeMillis() - start) / 1000L;
        return (elapsed <= 60L) ? String.valueOf(elapsed) : "-1";
    }

}
