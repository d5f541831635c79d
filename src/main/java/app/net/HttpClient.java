/*
 * Sends HEAD and POST requests over HttpURLConnection and wraps the status, the first value of
 * each header and the body in an HttpResponse. Each request goes through openConnection, which
 * applies the proxy if one is set, the TLS settings for HTTPS, the instance timeouts and the
 * caller's headers. readResponse then reads the result, and the connection is disconnected in a
 * finally block. The hostname verifier and the SSL socket factory are static lazies shared by
 * every client and built on first HTTPS use. Timeouts and proxy belong to each instance.
 */
package app.net;

import com.alroro.lib.stat.util.StatLogger;

import app.lazy.Factory;
import app.lazy.Lazy;
import app.lazy.NullableLazy;
import app.net.proxy.HttpResponse;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class HttpClient {

    private static final Lazy<HostnameVerifier> hostnameVerifier = new Lazy<>(new Factory<HostnameVerifier>() {
        @Override
        public HostnameVerifier create() {
            return HttpsURLConnection.getDefaultHostnameVerifier();
        }
    });

    /**
     * NullableLazy is used because createSslSocketFactory returns null on failure; the null is not
     * cached, so the next HTTPS connection asks the factory again.
     */
    private static final NullableLazy<SSLSocketFactory> sslSocketFactory = new NullableLazy<>(new Factory<SSLSocketFactory>() {
        @Override
        public SSLSocketFactory create() {
            return createSslSocketFactory();
        }
    });

    private static boolean debug = false;

    /**
     * Builds a TLS socket factory with default key and trust managers; on either checked exception
     * it logs and returns null, and applySslSettings then leaves the connection's own factory in
     * place.
     */
    private static SSLSocketFactory createSslSocketFactory() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // null trust managers select the platform's default certificate validation
            sc.init(null, null, new SecureRandom());
            return sc.getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            StatLogger.error("HttpsClient", "createSslFactory NSAE", e);
        } catch (KeyManagementException e) {
            StatLogger.error("HttpsClient", "createSslFactory KME", e);
        }
        return null;
    }

    /**
     * Milliseconds, handed to HttpURLConnection in openConnection; 10000 is ten seconds, and the
     * same default applies to the read timeout.
     */
    private int connectTimeout = 10000;

    private int readTimeout = 10000;

    private Proxy proxy;

    public static HttpClient create() {
        return new HttpClient();
    }

    public HttpClient setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
    }

    public HttpResponse head(String url, Map<String, String> headers) throws IOException {
        if (debug) {
            StatLogger.info("HttpsClient", "HEAD: %s, header:%s", url, headers);
        }
        HttpURLConnection conn = null;
        try {
            conn = openConnection(url, headers);
            conn.setRequestMethod("HEAD");
            // readResponse must finish before the finally block disconnects, because it reads
            // status, headers and body from the open connection.
            return readResponse(url, conn);

        } catch (IOException ioe) {
            if (debug) {
                StatLogger.error("HttpsClient", "HEAD: %s, error: %s", ioe, url, ioe.getMessage());
            }
            // Rethrown after optional logging so the caller gets the original exception, while
            // finally still disconnects.
            throw ioe;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    public HttpClient setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

    private HttpURLConnection openConnection(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = null;
        if (proxy != null) {
            conn = (HttpURLConnection) new URL(url).openConnection(proxy);
        } else {
            conn = (HttpURLConnection) new URL(url).openConnection();
        }
        // TLS settings are applied right after opening, before any request is sent, since they
        // must be in place before the connection is made.
        applySslSettings(conn);
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        // Each map entry becomes a request property; a null or empty map adds none.
        if (headers != null && !headers.isEmpty()) {
            Set<String> keys = headers.keySet();
            for (String key : keys) {
                conn.setRequestProperty(key, headers.get(key));
            }
        }
        return conn;
    }

    public HttpResponse post(String url, Map<String, String> headers, String body) throws IOException {
        if (debug) {
            StatLogger.info("HttpsClient", "POST: %s\n    header: %s\n    body: %s", url, headers, body);
        }
        HttpURLConnection conn = null;
        try {
            conn = openConnection(url, headers);
            conn.setRequestMethod("POST");
            // Set after openConnection, so it replaces any Content-Type given in the caller's
            // headers.
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setDoInput(true);
            conn.setUseCaches(false);
            // With a null body, doOutput stays unset and no bytes are written; a body of "{}"
            // sends two UTF-8 bytes.
            if (null != body) {
                conn.setDoOutput(true);
                OutputStream os = new BufferedOutputStream(conn.getOutputStream());
                os.write(body.getBytes("UTF-8"));
                os.flush();
                // Closing the stream completes the request body before readResponse asks for the
                // status code.
                os.close();
            }
            return readResponse(url, conn);

        } catch (IOException ioe) {
            if (debug) {
                StatLogger.error("HttpsClient", "POST: %s, error: %s", ioe, url, ioe.getMessage());
            }
            throw ioe;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void applySslSettings(HttpURLConnection conn) {
        if (conn instanceof HttpsURLConnection) {
            HttpsURLConnection sslConn = (HttpsURLConnection) conn;
            sslConn.setHostnameVerifier(hostnameVerifier.get());
            // A null factory from the lazy leaves the connection's default socket factory
            // unchanged.
            if (sslSocketFactory.get() != null) {
                sslConn.setSSLSocketFactory(sslSocketFactory.get());
            }
        }
    }

    private HttpResponse readResponse(String url, HttpURLConnection conn) throws IOException {
        HttpResponse response = new HttpResponse();
        response.code = conn.getResponseCode();
        // A status counts as success when its decimal text starts with 2, such as 200 or 204; for
        // 404 only the code and status message are filled and headers and body are not read.
        if (!String.valueOf(response.code).startsWith("2")) {
            if (debug) {
                StatLogger.warn("HttpsClient", "%s: url: %s, failed with code:%d", conn.getRequestMethod(), url, response.code);
            }
            response.message = conn.getResponseMessage();
            return response;
        }
        Map<String, List<String>> headers = conn.getHeaderFields();
        if (headers != null && !headers.isEmpty()) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                // Only the first entry of each header's value list is kept, so a header sent twice
                // keeps one value.
                response.headers.put(entry.getKey(), entry.getValue().get(0));
            }
        }
        response.body = readBody(conn);
        if (debug) {
            StatLogger.info("HttpsClient", "%s: %s, success return: %s", conn.getRequestMethod(), url, response.body);
        }
        return response;
    }

    private String readBody(HttpURLConnection conn) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(conn
                .getInputStream()));
        StringBuilder sb = new StringBuilder();
        String line;
        // readLine drops line terminators, so a body "a\nb" is returned as "ab"; bytes are decoded
        // with the platform default charset.
        while ((line = in.readLine()) != null) {
            sb.append(line);
        }
        return sb.toString();
    }
}
