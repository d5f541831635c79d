// Stand-in for the VPN client's API server, written for this project (the real server is not in the
// tree). A small HTTP server on 127.0.0.1 that speaks the protocol as com.alroro.lib.net.api.ServerApi
// and app.net.HttpClient speak it: POST ss/regist, ss/userinfo, ss/getservers, ss/ping,
// ss/connectionlog and ss/reportapps, each body Base64 of AES/ECB (gzipped first when
// X-Content-Encoding says so) under the first 16 characters of the signed key, which it computes from
// the package name as libopvpnutil does (sha256 hex of "signed:<package>"); X-Request-Digest and,
// where the body holds the nonce, X-Auth-Token are checked; replies are encrypted the same way with
// X-Response-Digest. It registers devices and remembers their accounts, answers user info, builds the
// server list from its data file (stubs/api_server.json) for the user's type, writes the VPN accounts
// it issued to VPN_ACCOUNTS (which the OpenVPN stand-in checks logins against), keeps the ping,
// connection and app reports, and answers 401 to an account it did not issue. A GET or HEAD of the
// base URL answers 200 (UrlEngine's and ConnectionStatusTask's probes). PingResponder answers the
// latency probes on every port its server list names. Started by the tests and by the start, which
// write its base URL into the remote config they hand the app (writeRemoteConfig).
package apiserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class ApiServer implements Closeable {
    /** The VPN accounts this server issued, one "user password" line each. */
    public static final Path VPN_ACCOUNTS = Paths.get("target", "vpn_accounts");

    private final JSONObject data;
    private final String packageName;
    private final SecretKeySpec aesKey;
    private final Map<Integer, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, Account> devices = new ConcurrentHashMap<>();
    private final AtomicInteger lastUserId = new AtomicInteger();
    private final Map<String, List<JSONObject>> reports = new ConcurrentHashMap<>();
    private final List<PingResponder> responders = new ArrayList<>();
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "api-server");
        t.setDaemon(true);
        return t;
    });
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "api-server-timer");
        t.setDaemon(true);
        return t;
    });
    private ServerSocket socket;
    private volatile boolean withholdServers;

    private static class Account {
        int userId;
        String token;
        String activatedAt;
        long activatedMillis;
        String vpnUserName;
        String vpnPassword;
        long vipExpireMillis;
    }

    public ApiServer(Path dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        packageName = data.getString("package");
        aesKey = new SecretKeySpec(sha256Hex("signed:" + packageName).substring(0, 16).getBytes(StandardCharsets.UTF_8), "AES");
    }

    /** Listens on 127.0.0.1:port (0: any free port) and opens every server's OpenVPN ports. */
    public ApiServer start(int port) throws IOException, JSONException {
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Files.write(VPN_ACCOUNTS, new byte[0]);
        JSONArray servers = data.getJSONArray("servers");
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = servers.getJSONObject(i);
            JSONObject config = openVpnConfig(server);
            addResponders(server, config.optJSONObject("ports"), null);
            JSONObject prior = config.optJSONObject("prior_ports");
            addResponders(server, prior, prior == null ? null : prior.getString("obscure-key"));
        }
        workers.execute(this::acceptHttp);
        return this;
    }

    private JSONObject openVpnConfig(JSONObject server) throws JSONException {
        JSONObject own = server.optJSONObject("vpnconfig");
        return own != null ? own : data.getJSONObject("vpnconfig").getJSONObject("openvpn");
    }

    private void addResponders(JSONObject server, JSONObject ports, String key) throws IOException, JSONException {
        for (String proto : new String[]{"tcp", "udp"}) {
            JSONArray list = ports == null ? null : ports.optJSONArray(proto);
            for (int i = 0; list != null && i < list.length(); i++) {
                responders.add(new PingResponder(server.getString("host_ip"), proto, list.getInt(i), key,
                        server.getInt("delay_ms"), workers, timer));
            }
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + socket.getLocalPort() + "/";
    }

    /**
     * Copies the remote config file `from` (if it exists) to `to`, with api_proxy_server_config
     * naming this server's base URL.
     */
    public void writeRemoteConfig(Path from, Path to) throws IOException, JSONException {
        JSONObject config = Files.exists(from)
                ? new JSONObject(new String(Files.readAllBytes(from), StandardCharsets.UTF_8)) : new JSONObject();
        config.put("api_proxy_server_config", new JSONObject().put("server", new JSONArray().put(baseUrl())));
        Files.write(to, config.toString(2).getBytes(StandardCharsets.UTF_8));
    }

    /** Test hook: while set, the server list holds no servers. */
    public void withholdServers(boolean withhold) {
        withholdServers = withhold;
    }

    /** The decrypted bodies received on one endpoint (e.g. "ss/reportapps"), oldest first. */
    public List<JSONObject> reports(String endpoint) {
        List<JSONObject> list = reports.get(endpoint);
        return list == null ? Collections.emptyList() : new ArrayList<>(list);
    }

    private void acceptHttp() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                workers.execute(() -> serveHttp(client));
            } catch (IOException e) {
                // closed
            }
        }
    }

    /** One request per connection: request line, headers, a Content-Length body; then closes. */
    private void serveHttp(Socket client) {
        try (Socket s = client) {
            InputStream in = s.getInputStream();
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
            byte[] body = new byte[Integer.parseInt(headers.getOrDefault("Content-Length", "0"))];
            for (int read = 0; read < body.length; ) {
                int n = in.read(body, read, body.length - read);
                if (n < 0) {
                    throw new IOException("body cut short");
                }
                read += n;
            }
            Response response = handle(request[0], request[1].replaceFirst("^/", ""), headers, body);
            System.out.println("api server: " + request[0] + " " + request[1] + " " + response.code);
            OutputStream out = s.getOutputStream();
            StringBuilder head = new StringBuilder("HTTP/1.1 " + response.code + " " + response.reason + "\r\n");
            for (Map.Entry<String, String> header : response.headers.entrySet()) {
                head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
            byte[] payload = "HEAD".equals(request[0]) ? new byte[0] : response.body;
            head.append("Content-Type: text/plain; charset=utf-8\r\nContent-Length: ").append(payload.length)
                    .append("\r\nConnection: close\r\n\r\n");
            out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
            out.write(payload);
            out.flush();
        } catch (IOException | RuntimeException e) {
            // a broken request: the connection is dropped
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static class Response {
        final int code;
        final String reason;
        final Map<String, String> headers = new TreeMap<>();
        byte[] body = new byte[0];

        Response(int code, String reason) {
            this.code = code;
            this.reason = reason;
        }
    }

    private Response handle(String method, String path, Map<String, String> headers, byte[] body) {
        if (path.isEmpty() && ("GET".equals(method) || "HEAD".equals(method))) {
            Response up = new Response(200, "OK");
            up.body = (accounts.size() + " accounts\n").getBytes(StandardCharsets.UTF_8);
            return up;
        }
        if (!path.startsWith("ss/")) {
            return new Response(404, "Not Found");
        }
        if (!"POST".equals(method)) {
            return new Response(405, "Method Not Allowed");
        }
        JSONObject request;
        try {
            byte[] plain = cipher(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(body));
            if ("gzip".equals(headers.get("X-Content-Encoding"))) {
                plain = new GZIPInputStream(new ByteArrayInputStream(plain)).readAllBytes();
            }
            String json = new String(plain, StandardCharsets.UTF_8);
            if (!md5Hex(json).equals(headers.get("X-Request-Digest"))) {
                return new Response(400, "Bad Digest");
            }
            request = new JSONObject(json);
        } catch (IOException | GeneralSecurityException | JSONException | IllegalArgumentException e) {
            return new Response(400, "Bad Request");
        }
        try {
            JSONObject answer;
            switch (path) {
                case "ss/regist":
                    if (!signed(request, headers)) {
                        return new Response(403, "Forbidden");
                    }
                    answer = register(request);
                    break;
                case "ss/getservers":
                    if (!signed(request, headers)) {
                        return new Response(403, "Forbidden");
                    }
                    answer = servers(account(request, "user_activated_at"));
                    break;
                case "ss/userinfo":
                    answer = userInfo(account(request, "user_token"));
                    break;
                case "ss/ping":
                case "ss/reportapps":
                    answer = keep(path, account(request, null), request);
                    break;
                case "ss/connectionlog":
                    answer = keep(path, account(request, "user_token"), request);
                    break;
                default:
                    return new Response(404, "Not Found");
            }
            if (answer == null) {
                return new Response(401, "Unauthorized");
            }
            return encode(answer, headers);
        } catch (JSONException | IOException | GeneralSecurityException e) {
            return new Response(500, "Server Error");
        }
    }

    /** X-Auth-Token: SHA-1 over the app's double-signed key, package, version, nonce and app key. */
    private boolean signed(JSONObject request, Map<String, String> headers) {
        String raw = "apk_sign" + sha256Hex("double_signed:" + packageName)
                + "app_package_name" + request.optString("app_package_name")
                + "app_ver_code" + request.optString("app_ver_code")
                + "app_ver_name" + request.optString("app_ver_name")
                + "nonce" + request.optString("nonce")
                + "auth_appkey" + data.optString("auth_key");
        return hex("SHA-1", raw).equals(headers.get("X-Auth-Token"));
    }

    /** The account the request names by vpn_user_id, if the credential field matches; else null. */
    private Account account(JSONObject request, String credential) {
        Account account = accounts.get(request.optInt("vpn_user_id"));
        if (account == null || credential == null) {
            return account;
        }
        String given = request.optString(credential);
        return given.equals(credential.equals("user_token") ? account.token : account.activatedAt) ? account : null;
    }

    /** A device keeps the account it was first given. */
    private JSONObject register(JSONObject request) throws JSONException {
        String device = request.getString("app_package_name") + "/" + request.getString("app_uuid");
        Account account = devices.computeIfAbsent(device, d -> {
            Account created = new Account();
            created.userId = lastUserId.incrementAndGet();
            created.token = randomHex(16);
            created.activatedMillis = System.currentTimeMillis();
            created.activatedAt = Instant.ofEpochMilli(created.activatedMillis).toString();
            created.vpnUserName = "u" + created.userId;
            created.vpnPassword = randomHex(8);
            accounts.put(created.userId, created);
            try {
                Files.write(VPN_ACCOUNTS, (created.vpnUserName + " " + created.vpnPassword + "\n")
                        .getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return created;
        });
        return new JSONObject()
                .put("vpn_user_id", account.userId)
                .put("user_token", account.token)
                .put("user_activated_at", account.activatedAt)
                .put("user_activated_hours", (System.currentTimeMillis() - account.activatedMillis) / 3600000L)
                .put("vpn_user_name", account.vpnUserName)
                .put("vpn_user_passwd", account.vpnPassword);
    }

    private JSONObject userInfo(Account account) throws JSONException {
        if (account == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        return new JSONObject()
                .put("expire_time", account.vipExpireMillis)
                .put("request_time", now)
                .put("remain_time", Math.max(0L, account.vipExpireMillis - now))
                .put("auto_renewing", false)
                .put("product_id", "");
    }

    /**
     * The data file's servers as VpnServerUpdater reads them: free ones in serverlist, VIP ones in
     * vip_servers, whose addresses only a VIP account gets (a free account sees their countries
     * and areas only).
     */
    private JSONObject servers(Account account) throws JSONException {
        if (account == null) {
            return null;
        }
        boolean vip = account.vipExpireMillis > System.currentTimeMillis();
        JSONArray free = new JSONArray();
        JSONArray vipServers = new JSONArray();
        JSONArray servers = data.getJSONArray("servers");
        for (int i = 0; i < servers.length() && !withholdServers; i++) {
            JSONObject server = new JSONObject(servers.getJSONObject(i).toString());
            server.remove("delay_ms");
            if (!server.optBoolean("vip")) {
                free.put(server);
            } else {
                if (!vip) {
                    server.remove("host_ip");
                    server.remove("vpnconfig");
                }
                vipServers.put(server);
            }
            server.remove("vip");
        }
        return new JSONObject()
                .put("free_denyed", 0)
                .put("iap_denyed", 0)
                .put("vip_denyed", 0)
                .put("server_ms", System.currentTimeMillis())
                .put("user_type_group", vip ? "vip" : "free")
                .put("vpnconfig", data.getJSONObject("vpnconfig"))
                .put("serverlist", free)
                .put("vip_servers", vipServers);
    }

    private JSONObject keep(String endpoint, Account account, JSONObject request) throws JSONException {
        if (account == null) {
            return null;
        }
        List<JSONObject> list = reports.computeIfAbsent(endpoint, e -> Collections.synchronizedList(new ArrayList<>()));
        list.add(request);
        return new JSONObject().put("received", list.size());
    }

    private Response encode(JSONObject answer, Map<String, String> headers) throws IOException, GeneralSecurityException {
        String json = answer.toString();
        byte[] plain = json.getBytes(StandardCharsets.UTF_8);
        Response response = new Response(200, "OK");
        if ("gzip".equals(headers.get("X-Accept-Encoding")) && plain.length > 512) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(plain);
            }
            plain = zipped.toByteArray();
            response.headers.put("X-Content-Encoding", "gzip");
        }
        response.headers.put("X-Response-Digest", md5Hex(json));
        response.body = Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, plain)).getBytes(StandardCharsets.US_ASCII);
        return response;
    }

    private byte[] cipher(int mode, byte[] bytes) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, aesKey);
        return cipher.doFinal(bytes);
    }

    private static String md5Hex(String text) {
        return hex("MD5", text);
    }

    private static String sha256Hex(String text) {
        return hex("SHA-256", text);
    }

    private static String hex(String algorithm, String text) {
        try {
            return hex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String randomHex(int size) {
        byte[] random = new byte[size];
        new SecureRandom().nextBytes(random);
        return hex(random);
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    @Override
    public void close() throws IOException {
        socket.close();
        for (PingResponder responder : responders) {
            responder.close();
        }
        workers.shutdownNow();
        timer.shutdownNow();
    }
}
