/*
 * Persists VPN server lists, per-protocol area lists and backup groups as files in the app's
 * private files directory, and reloads them. For each list file, a stored preference flag picks
 * between the encrypted and plain reader and writer, together with root detection and a remote
 * encryption config. Each save writes the file first and then stores the format flag that the
 * matching load reads, so those preference names must stay paired. It also reads manifest
 * meta-data and remote flags, builds signed request headers, activates the user, generates local
 * credentials, and turns traffic volume and connection time into labels for stat events.
 */
package com.alroro.lib.vpn;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.internal.common.CommonUtils;
import com.alroro.lib.BeanVpnAgent;
import com.alroro.lib.model.BeanServerTypeBean;
import com.alroro.lib.model.BeanVpnServer;
import com.alroro.lib.model.BeanVpnUser;
import com.alroro.lib.net.BeanAuthorizeException;
import com.alroro.lib.net.api.ServerApi;
import com.alroro.lib.resources.StringResources;
import com.alroro.lib.stat.Conn;
import com.alroro.lib.stat.StatAgent;
import com.alroro.lib.stat.StatRoomDatabase;
import com.alroro.lib.stat.firebase.RemoteConfigManager;
import com.alroro.lib.stat.util.CryptoUtils;
import com.alroro.lib.stat.util.NativeUtils;
import com.alroro.lib.stat.util.NetworkUtils;
import com.alroro.lib.stat.util.StatLogger;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VpnServerUtils {

    /**
     * Null until the first countryName call, then filled once by loadCountryNames and never
     * rebuilt. Display names therefore stay in whatever default locale was current at that moment.
     */
    private static Map<String, String> countryNames = null;
    /**
     * Lowercase hex alphabet shared by toHex and generateRandomPassword; its length, 16, is the
     * base for the generated characters.
     */
    private static final char[] hexDigits = "0123456789abcdef".toCharArray();

    // 国家代码转换名字
    public static String countryName(String countryCode) {
        // Lazy fill on first use; every later call reads the same map.
        if (countryNames == null) {
            countryNames = loadCountryNames();
        }
        String countryName = countryNames.get(countryCode);
        if (countryName != null) {
            return countryName;
        }
        // Codes with no matching locale come back unchanged, so the result is never null for a
        // non-null code. Under an English default locale, "US" maps to "United States".
        return countryCode;
    }

    // 保存有效节点
    public static void saveValidServers(Context context, List<BeanVpnServer> servers) {
        String path = VpnServerUtils.getFilePath(context, "sw_success1.dat");
        // An empty list deletes the file instead of writing an empty one; loadValidServers treats
        // a missing or empty result the same way and returns a new empty list.
        if (servers.isEmpty()) {
            File file = new File(path);
            if (file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        } else {
            // The stored flag defaults to true and is only ever raised here, never lowered. A
            // plain file is written only if the flag was already false and neither CommonUtils.isRooted
            // nor the remote mandatory setting asks for encryption.
            boolean encrypted = PrefsStore.getBooleanOr(context, "valid_server_encryption", true);
            if (!encrypted) {
                JSONObject data = RemoteConfig.getFileEncryptConfig(context);
                if (CommonUtils.isRooted(context) || (data != null && data.optBoolean("valid_server_mandatory", false))) {
                    encrypted = true;
                }
            }
            if (encrypted) {
                EncryptedFileIO.writeServersEncrypted(path, servers, NativeUtils.getPlainCipherKey(context));
            } else {
                EncryptedFileIO.writeServers(path, servers);
            }
            // The flag is stored only after the write, so the next loadValidServers chooses the
            // reader that matches the format just written.
            PrefsStore.putBoolean(context, "valid_server_encryption", encrypted);
        }
    }

    // 保存ipsec节点
    public static void saveValidIpsecServers(Context context, List<BeanVpnServer> servers) {
        // Same scheme as saveValidServers but with its own file, flag and mandatory keys; these
        // names must match those in loadValidIpsecServers.
        String path = VpnServerUtils.getFilePath(context, "sw_success2.ser");
        if (servers.isEmpty()) {
            File file = new File(path);
            if (file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        } else {
            boolean encrypted = PrefsStore.getBooleanOr(context, "valid_ipsec_server_encryption", true);
            if (!encrypted) {
                JSONObject data = RemoteConfig.getFileEncryptConfig(context);
                if (CommonUtils.isRooted(context) || (data != null && data.optBoolean("valid_ipsec_server_mandatory", false))) {
                    encrypted = true;
                }
            }
            if (encrypted) {
                EncryptedFileIO.writeServersEncrypted(path, servers, NativeUtils.getPlainCipherKey(context));
            } else {
                EncryptedFileIO.writeServers(path, servers);
            }
            PrefsStore.putBoolean(context, "valid_ipsec_server_encryption", encrypted);
        }
    }

    private static Map<String, String> loadCountryNames() {
        Map<String, String> countries = new HashMap<>();
        // Several locales share a country, for example en_US and es_US. getDisplayCountry()
        // depends only on the country code and the default locale, so a later put stores the same
        // name again. Locales with an empty country, such as plain "en", are skipped.
        for (Locale locale : Locale.getAvailableLocales()) {
            String country = locale.getCountry();
            if (country != null && country.length() != 0) {
                countries.put(country, locale.getDisplayCountry());
            }
        }
        return countries;
    }

    public static String getFilePath(Context context, String fileName) {
        // Builds an absolute path under the app-private files directory without checking that the
        // file exists.
        return context.getFilesDir().getAbsolutePath() + File.separator + fileName;
    }

    public static String getVpnAccount(Context context) {
        String value = PrefsStore.getString(context, "vpn_account");
        // An empty stored value counts as missing. A random value is made and persisted on first
        // use, and activateUser may later replace it with a value from the server.
        if (TextUtils.isEmpty(value)) {
            value = VpnServerUtils.generateRandomPassword();
            PrefsStore.putString(context, "vpn_account", value);
        }
        return value;
    }

    public static String getVpnPassword(Context context) {
        // Same lazy create-and-store rule as getVpnAccount, under a separate preference key and
        // with a separately generated value.
        String value = PrefsStore.getString(context, "vpn_password");
        if (TextUtils.isEmpty(value)) {
            value = VpnServerUtils.generateRandomPassword();
            PrefsStore.putString(context, "vpn_password", value);
        }
        return value;
    }

    public static boolean shouldQueryRemain(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Defaults to true when the key is absent. Any throwable during the lookup also falls
            // through to true.
            return info.metaData.getBoolean("query_remain", true);
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
        return true;
    }

    public static boolean isStrongswanEnabled(Context context) {
        // A remote list of user-group prefixes can switch strongSwan off before the manifest is
        // consulted.
        JSONObject data = RemoteConfigManager.fetchRemoteJson("disable_strongswan_config");
        if (data != null) {
            JSONArray ids = data.optJSONArray("user_groups");
            if (ids != null) {
                String userGroup = PrefsStore.getString(context, "user_group");
                if (!TextUtils.isEmpty(userGroup)) {
                    for (int i = 0; i < ids.length(); i++) {
                        String id = ids.optString(i);
                        // This is a prefix match: a listed id "ab" disables the group "abc". Empty
                        // ids are skipped, because every string starts with "".
                        if (!TextUtils.isEmpty(id) && userGroup.startsWith(id)) {
                            return false;
                        }
                    }
                }
            }
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Without a remote match, the manifest "strongswan" entry decides, defaulting to
            // false; a failed lookup also gives false.
            return info.metaData.getBoolean("strongswan", false);
        } catch (Throwable ignore) {
        }
        return false;
    }

    public static Map<String, List<BeanVpnServer>> loadBackupServers(Context context) {
        String path = VpnServerUtils.getFilePath(context, "sw_backup.ser");
        String remoteKey = "backup_server_encryption";
        JSONObject data = RemoteConfig.getFileEncryptConfig(context);
        // Same remoteKey rule as the valid-server loader, applied to the backup keys.
        if (CommonUtils.isRooted(context) || data == null || data.optBoolean("backup_server_mandatory", false)) {
            remoteKey = null;
        }
        List<BeanVpnServer> servers = null;
        if (PrefsStore.getBooleanOr(context, "backup_server_encryption", true)) {
            servers = EncryptedFileIO.readServersEncrypted(context, path, NativeUtils.getPlainCipherKey(context), remoteKey);
        } else {
            servers = EncryptedFileIO.readServers(path);
        }

        // A null result from either reader becomes an empty list, so callers always get a non-null
        // map.
        if (servers == null) {
            servers = new ArrayList<>();
        }
        final Map<String, List<BeanVpnServer>> groups = new HashMap<>();
        if (servers.isEmpty()) {
            return groups;
        }
        for (BeanVpnServer server : servers) {
            // Servers with the same flag, area and server type share one group, keyed by
            // getServerKey as "flag:area:type". saveBackupServers stores only the flat list, so
            // the groups are rebuilt here.
            final String key = getServerKey(server);
            if (!groups.containsKey(key)) {
                groups.put(key, new ArrayList<BeanVpnServer>());
            }
            final List<BeanVpnServer> serverList = groups.get(key);
            serverList.add(server);
        }
        final Comparator<BeanVpnServer> serverComparator = new Comparator<BeanVpnServer>() {
            // Orders by load from highest to lowest: a server with load 80 sorts before one with
            // load 30. Collections.sort is stable, so servers with equal load keep their file
            // order.
            @Override
            public int compare(BeanVpnServer left, BeanVpnServer right) {
                int res = 0;
                if (left.load > right.load) {
                    res = -1;
                } else if (left.load < right.load) {
                    res = 1;
                }
                return res;
            }
        };
        for (List<BeanVpnServer> serverList : groups.values()) {
            Collections.sort(serverList, serverComparator);
        }
        return groups;
    }

    public static List<String> loadAreas(Context context) {
        final List<String> areas = new ArrayList<>();
        try {
            String fileName;
            // The "ipsec" protocol reads the file that saveAreas fills with ipsec keys; every
            // other protocol reads the ov file.
            if (TextUtils.equals(BeanVpnAgent.getInstance(context).getPreferredProtocol(), "ipsec")) {
                fileName = "sw_areas2.json";
            } else {
                fileName = "sw_areas1.json";
            }
            String path = VpnServerUtils.getFilePath(context, fileName);
            if (!new File(path).exists()) {
                return areas;
            }
            JSONArray root = new JSONArray(EncryptedFileIO.read(path, "UTF-8"));
            String area;
            for (int i = 0; i < root.length(); i++) {
                area = root.getString(i);
                // These are substring checks, so a type marker anywhere in the entry counts. An
                // entry with none of the three markers gets the free type appended and is treated
                // as a free area.
                if (!area.contains(BeanServerTypeBean.VIP.type)
                        && !area.contains(BeanServerTypeBean.CUSTOM.type)
                        && !area.contains(BeanServerTypeBean.FREE.type)) {
                    area = area + ":" + BeanServerTypeBean.FREE.type;
                }
                areas.add(area);
            }
        } catch (Throwable ignore) {
        }
        return areas;
    }

    public static List<BeanVpnServer> loadValidServers(Context context) {
        String path = VpnServerUtils.getFilePath(context, "sw_success1.dat");
        String remoteKey = "valid_server_encryption";
        JSONObject data = RemoteConfig.getFileEncryptConfig(context);
        // remoteKey becomes null when CommonUtils.isRooted is true, when there is no remote config, or
        // when encryption is mandatory. Otherwise the preference name is passed on to the
        // encrypted reader.
        if (CommonUtils.isRooted(context) || data == null || data.optBoolean("valid_server_mandatory", false)) {
            remoteKey = null;
        }
        List<BeanVpnServer> servers = null;
        if (PrefsStore.getBooleanOr(context, "valid_server_encryption", true)) {
            servers = EncryptedFileIO.readServersEncrypted(context, path, NativeUtils.getPlainCipherKey(context), remoteKey);
        } else {
            servers = EncryptedFileIO.readServers(path);
        }
        // Only a non-empty result gets scores and is returned; null or empty falls through and the
        // file is deleted.
        if (servers != null && !servers.isEmpty()) {
            final StatRoomDatabase db = StatRoomDatabase.getInstance(context);
            if (db != null) {
                List<Conn> recs;
                try {
                    // A DAO failure returns the servers without any scores attached.
                    recs = db.getConnDao().getAllConns();
                } catch (Exception ignore) {
                    return servers;
                }
                if (recs != null && !recs.isEmpty()) {
                    // For each connection record, the first server whose host equals the record's
                    // IP gets its score; the inner break stops the search there. When two records
                    // share an IP, the later one overwrites the earlier score.
                    for (Conn rec : recs) {
                        for (BeanVpnServer server : servers) {
                            if (TextUtils.equals(rec.serverIp, server.host)) {
                                server.scoreRecord = rec.score;
                                break;
                            }
                        }
                    }
                }
            }
            return servers;
        }
        File file = new File(path);
        if (file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
        return new ArrayList<>();
    }

    public static List<BeanVpnServer> loadValidIpsecServers(Context context) {
        String path = VpnServerUtils.getFilePath(context, "sw_success2.ser");
        String remoteKey = "valid_ipsec_server_encryption";
        JSONObject data = RemoteConfig.getFileEncryptConfig(context);
        if (CommonUtils.isRooted(context) || data == null || data.optBoolean("valid_ipsec_server_mandatory", false)) {
            remoteKey = null;
        }
        List<BeanVpnServer> servers = null;
        if (PrefsStore.getBooleanOr(context, "valid_ipsec_server_encryption", true)) {
            servers = EncryptedFileIO.readServersEncrypted(context, path, NativeUtils.getPlainCipherKey(context), remoteKey);
        } else {
            servers = EncryptedFileIO.readServers(path);
        }
        // Same return-or-delete rule as loadValidServers, but no connection scores are attached.
        if (servers != null && !servers.isEmpty()) {
            return servers;
        }
        File file = new File(path);
        if (file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
        return new ArrayList<>();
    }

    public static void saveBackupServers(Context context) {
        List<BeanVpnServer> list = new ArrayList<>();
        // Flattens every group in VpnState.serverGroups. The map keys are not stored, because
        // loadBackupServers regroups with getServerKey and re-sorts by load.
        for (List<BeanVpnServer> servers : VpnState.serverGroups.values()) {
            list.addAll(servers);
        }
        String path = VpnServerUtils.getFilePath(context, "sw_backup.ser");
        if (list.isEmpty()) {
            File file = new File(path);
            if (file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
            }
        } else {
            boolean encrypted = PrefsStore.getBooleanOr(context, "backup_server_encryption", true);
            if (!encrypted) {
                JSONObject data = RemoteConfig.getFileEncryptConfig(context);
                if (CommonUtils.isRooted(context) || (data != null && data.optBoolean("backup_server_mandatory", false))) {
                    encrypted = true;
                }
            }
            if (encrypted) {
                EncryptedFileIO.writeServersEncrypted(path, list, NativeUtils.getPlainCipherKey(context));
            } else {
                EncryptedFileIO.writeServers(path, list);
            }
            // Written after the file, so loadBackupServers picks the matching reader.
            PrefsStore.putBoolean(context, "backup_server_encryption", encrypted);
        }
    }

    public static String getExternalPlugins(Context context) {
        String value = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Returns null when the entry is absent or the lookup throws.
            value = info.metaData.getString("external_plugins");
        } catch (Throwable ignore) {
        }
        return value;
    }

    /**
     * Accepts null. A failure in close is printed, not thrown, so the method can run inside
     * finally blocks without hiding an earlier result.
     */
    public static void closeQuietly(Closeable stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }

    public static int getMetaDataInt(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Bundle.getInt gives 0 for a missing key, so a missing key, a real 0 and a failed
            // lookup all return 0 and cannot be told apart.
            int value = info.metaData.getInt(key);
            if (value != 0) {
                return value;
            }
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
        return 0;
    }

    public static String readEncryptedAsset(Context context, String fileName, String decryptKey) {
        String result = null;
        InputStream inputStream = null;
        try {
            // Reads the whole asset into memory in 1 KB chunks, decrypts it with the given key and
            // decodes it as UTF-8. An open or read error, or a null from decryption, leaves the
            // result null.
            inputStream = context.getAssets().open(fileName);
            byte[] buffer = new byte[1024];
            int len = -1;
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            outputStream.flush();
            byte[] data = outputStream.toByteArray();
            outputStream.close();
            data = CryptoUtils.decryptAesBytesLogged(context, data, decryptKey, null);
            if (data != null) {
                result = new String(data, "UTF-8");
            }
        } catch (Exception ignore) {
        } finally {
            // Runs on both the success and failure paths; the in-memory output stream needs no
            // such handling.
            VpnServerUtils.closeQuietly(inputStream);
        }
        return result;
    }

    public static Map<String, String> buildHeaders(Context context, String nonce) {
        Map<String, String> headers = new HashMap<>();
        // Uses the same nonce the caller sends. If buildSignature fails, the header value is null,
        // which HashMap accepts.
        headers.put("X-Auth-Token", VpnServerUtils.buildSignature(context, nonce));
        // Locale.toString gives the underscore form, for example "en_US".
        headers.put("Accept-Language", Locale.getDefault().toString());
        headers.put("User-Agent", VpnServerUtils.userAgent(context));
        headers.put("X-STAT-ID", PrefsStore.getAppInstanceId(context));
        return headers;
    }

    public static void saveAreas(Context context, List<BeanVpnServer> servers) {
        // The sets remove duplicate keys within each protocol. Protocols other than "ov" and
        // "ipsec" are left out of both files.
        Set<String> ovAreas = new HashSet<>();
        Set<String> ipsecAreas = new HashSet<>();
        for (BeanVpnServer server : servers) {
            if (TextUtils.equals(server.protocol, "ov")) {
                ovAreas.add(getServerKey(server));
            } else if (TextUtils.equals(server.protocol, "ipsec")) {
                ipsecAreas.add(getServerKey(server));
            }
        }
        try {
            // Both files are always rewritten, so a protocol with no servers becomes "[]". The
            // array order follows the HashSet and is unspecified. An error on the first write
            // skips the second.
            JSONArray array1 = new JSONArray(ovAreas);
            EncryptedFileIO.write(VpnServerUtils.getFilePath(context, "sw_areas1.json"), array1.toString(), "UTF-8");

            JSONArray array2 = new JSONArray(ipsecAreas);
            EncryptedFileIO.write(VpnServerUtils.getFilePath(context, "sw_areas2.json"), array2.toString(), "UTF-8");
        } catch (Throwable ignore) {
        }
    }

    static String buildVpnSdkName(Context context, String fileName) {
        String packageName = "";
        if (context != null) {
            packageName = context.getPackageName();
        }
        // Package "com.example.app" with fileName "x" gives "com.example.app.vpnsdk.x"; a null
        // context leaves only ".vpnsdk.x".
        return packageName + ".vpnsdk." + fileName;
    }

    public static BeanVpnUser activateUser(Context context) throws BeanAuthorizeException {
        try {
            String response = ServerApi.registerDevice(context);
            // An empty response returns null without any parsing.
            if (!TextUtils.isEmpty(response)) {
                JSONObject data = new JSONObject(response);
                BeanVpnUser user = new BeanVpnUser();
                // getString and getInt throw JSONException when a key is missing. That exception
                // is logged and the method returns null, so a partial user is never returned.
                user.userToken = data.getString("user_token");
                user.activatedAt = data.getString("user_activated_at");
                user.userId = data.getInt("vpn_user_id");
                // org.json's getInt narrows larger numbers: 4294967296 becomes 0. The event
                // therefore records the raw value read again with optLong.
                if (user.userId == 0) {
                    Map<String, String> params = new HashMap<>();
                    params.put("user_id", String.valueOf(data.optLong("vpn_user_id")));
                    StatAgent.onEventParams(context, "user_id_return_0", params);
                }
                // The default of -1 marks the field as absent; only values of 0 or more are set as
                // a Firebase user property.
                user.activatedHours = data.optInt("user_activated_hours", -1);
                FirebaseAnalytics.getInstance(context).setUserId(String.valueOf(user.userId));
                if (user.activatedHours >= 0) {
                    FirebaseAnalytics.getInstance(context).setUserProperty("user_activated_hours", String.valueOf(user.activatedHours));
                }
                // Server-issued credentials replace the locally generated ones that getVpnAccount
                // and getVpnPassword return from then on; empty values leave the stored ones
                // untouched.
                if (data.has("vpn_user_name") && !TextUtils.isEmpty(data.getString("vpn_user_name"))) {
                    PrefsStore.putString(context, "vpn_account", data.getString("vpn_user_name"));
                }
                if (data.has("vpn_user_passwd") && !TextUtils.isEmpty(data.getString("vpn_user_passwd"))) {
                    PrefsStore.putString(context, "vpn_password", data.getString("vpn_user_passwd"));
                }
                return user;
            }
        } catch (JSONException e) {
            StatLogger.error("activate", "activate exception", e);
        }
        return null;
    }

    public static boolean isStrictMode() {
        JSONObject data = RemoteConfigManager.fetchRemoteJson("vpn_show_admob_config");
        if (data != null) {
            // False when the remote config is missing or has no "strict_mode" key.
            return data.optBoolean("strict_mode");
        }
        return false;
    }

    public static String buildSignature(Context context, String nonce) {
        try {
            // Label and value pairs are joined in a fixed order with no separators; any change to
            // a label or to the order changes the digest. A missing "auth_key" adds an empty
            // value.
            String raw = "apk_sign" + NativeUtils.getDoubleSignedCipherKey(context) +
                    "app_package_name" + context.getPackageName() +
                    "app_ver_code" + NativeUtils.getVersionCode(context) +
                    "app_ver_name" + NativeUtils.getVersionName(context) +
                    "nonce" + nonce +
                    "auth_appkey" + getMetaDataString(context, "auth_key", "");

            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(raw.getBytes());
            // SHA-1 gives 20 bytes, so the token is 40 lowercase hex characters; any exception
            // returns null instead.
            return toHex(digest.digest());
        } catch (Exception ignore) {
        }
        return null;
    }

    public static String getMetaDataString(Context context, String key, String def) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String val = ai.metaData.getString(key);
            // A missing or empty value, or a failed lookup, returns def.
            if (val != null && val.length() > 0) {
                return val;
            }
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
        return def;
    }

    public static String getServerKey(BeanVpnServer server) {
        // Used both as the backup group key and as the area entry that loadAreas checks for type
        // markers.
        return server.flag + ":" + server.area + ":" + server.serverType.type;
    }

    private static String toHex(byte[] buffer) {
        final int length = 2 * buffer.length;
        final char[] hexChars = new char[length];
        for (int j = 0; j < buffer.length; ++j) {
            // Masking with 0xFF stops sign extension, so negative bytes never produce a negative
            // index. Byte -81 becomes 175: 175 >>> 4 is 10, giving 'a', and 175 & 0x0F is 15,
            // giving 'f', so the pair is "af".
            final int value = buffer[j] & 0xFF;
            hexChars[j * 2] = hexDigits[value >>> 4];
            hexChars[j * 2 + 1] = hexDigits[value & 0x0F];
        }
        return new String(hexChars);
    }

    private static String generateRandomPassword() {
        final int base = VpnServerUtils.hexDigits.length;
        // The total length is 20: the leading 't', 18 random digits and one check digit. The byte
        // array holds the 18 random positions.
        final int size = 2 * 9 + 2;
        final StringBuilder builder = new StringBuilder(size);
        // The prefix is not included in the check-digit calculation.
        builder.append('t');
        final Random random = new SecureRandom();
        final byte[] bytes = new byte[size - 2];
        final int[] values = new int[bytes.length];
        random.nextBytes(bytes);

        for (int j = 0; j < bytes.length; ++j) {
            // 256 is a multiple of 16, so reducing a byte modulo 16 gives each hex digit with
            // equal chance.
            values[j] = (bytes[j] & 0xFF) % base;
        }

        // the last character is a check digit derived from the preceding ones
        int sub = base;
        for (int i = 0; i < values.length; ++i) {
            final int n = values[i];
            builder.append(VpnServerUtils.hexDigits[n]);
            // Trace with base 16 and sub starting at 16. Digit 3 gives add 3 and sub 6 % 17 = 6.
            // Digit 10 then gives add (10 + 6) % 16 = 0, raised to 16, so sub = 32 % 17 = 15.
            int add = (n + sub) % base;
            if (add == 0) {
                add = base;
            }
            sub = (add * 2) % (base + 1);
        }

        int checkDigit;
        if (sub == 0) {
            checkDigit = 1;
        } else if (sub == 1) {
            checkDigit = 0;
        } else {
            // With sub = 15 the check digit is 17 - 15 = 2. Because sub stays between 0 and 16,
            // the index always falls between 0 and 15.
            checkDigit = base + 1 - sub;
        }
        builder.append(VpnServerUtils.hexDigits[checkDigit]);
        return builder.toString();
    }

    public static String userAgent(Context context) {
        String version = NativeUtils.getVersionName(context);
        // All whitespace is removed from the app name: name "My App" with version "1.2" gives
        // "MyApp/1.2(Android)".
        String appName = context.getString(StringResources.app_name).replaceAll("\\s+", "");
        return appName + "/" + version + "(Android)";
    }

    public static void deleteLegacyCaches(Context context) {
        try {
            // Runs once. After the flag is set, every later call returns here. A throwable
            // part-way through skips the flag, so the cleanup runs again on the next call.
            if (PrefsStore.getBooleanOr(context, "cipher_upgraded", false)) {
                return;
            }
            String path = VpnServerUtils.getFilePath(context, "swlocal.dat");
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
            path = VpnServerUtils.getFilePath(context, "sw_success1.dat");
            file = new File(path);
            if (file.exists()) {
                file.delete();
            }
            path = VpnServerUtils.getFilePath(context, "sw_success2.ser");
            file = new File(path);
            if (file.exists()) {
                file.delete();
            }
            path = VpnServerUtils.getFilePath(context, "sw_backup.ser");
            file = new File(path);
            if (file.exists()) {
                file.delete();
            }
            path = VpnServerUtils.getFilePath(context, "server_failed.json");
            file = new File(path);
            if (file.exists()) {
                file.delete();
            }
            path = VpnServerUtils.getFilePath(context, "server_failed_ipsec.json");
            file = new File(path);
            if (file.exists()) {
                file.delete();
            }
            // With these flags removed, getBooleanOr falls back to true, so the next save and load
            // of each list use the encrypted format.
            PrefsStore.removeKey(context, "valid_server_encryption");
            PrefsStore.removeKey(context, "valid_ipsec_server_encryption");
            PrefsStore.removeKey(context, "backup_server_encryption");
            PrefsStore.removeKey(context, "cached_server_encrypt");
            PrefsStore.putBoolean(context, "cipher_upgraded", true);
        } catch (Throwable ignored) {
        }
    }

    // 统计网络流量
    public static void reportNetworkFlow(Context context, long value) {
        Map<String, String> params = new HashMap<>();
        // Values below 512 KiB are labelled "0-0.5M". Larger values are cut down to whole MiB:
        // 600000 becomes 0 and falls in "0.5M-1M", while 3500000 becomes 3 and falls in "1M-5M".
        if (value < 512 * 1024) {
            params.put("receive", "0-0.5M");
        } else {
            value /= 1024;
            value /= 1024;
            if (value < 1) {//0.5M-1M
                params.put("receive", "0.5M-1M");
            } else if (value < 5) {//1M-5M
                params.put("receive", "1M-5M");
            } else if (value < 10) {//5M-10M
                params.put("receive", "5M-10M");
            } else if (value < 50) {//10M-50M
                params.put("receive", "10M-50M");
            } else if (value < 100) {//50M-100M
                params.put("receive", "50M-100M");
            } else if (value < 200) {//100M-200M
                params.put("receive", "100M-200M");
            } else if (value < 300) {//200M-300M
                params.put("receive", "200M-300M");
            } else if (value < 400) {//300M-400M
                params.put("receive", "300M-400M");
            } else if (value < 500) {//400M-500M
                params.put("receive", "400M-500M");
            } else {
                params.put("receive", ">500M");
            }
        }
        // Server host, flag and protocol are added only while a current server exists; the session
        // id is always added, even when it is null.
        BeanVpnServer server = BeanVpnAgent.getInstance(context).getCurrentServer();
        if (server != null) {
            params.put("host_ip", server.host);
            params.put("server", server.flag);
            params.put("protocol", server.protocol);
        }
        params.put("conn_id", PrefsStore.getString(context, "connect_session"));
        StatAgent.onEventParams(context, "event_vpn_1min_networkflow", params);
    }

    // 统计连接时长
    public static String connectionDurationBucket(long value) {
        // The argument is a start time in epoch milliseconds, and elapsed time is cut down to
        // whole seconds. A start 125000 ms ago gives 125 s, which is "1m-3m". Anything under 5 s,
        // including a negative value, is "1s-5s".
        value = System.currentTimeMillis() - value;
        value = value / 1000;
        String duration;
        if (value < 5) {
            duration = "1s-5s";
        } else if (value < 10) {
            duration = "5s-10s";
        } else if (value < 30) {
            duration = "10s-30s";
        } else if (value < 60) {
            duration = "30s-60s";
        } else if (value < 60 * 3) {
            duration = "1m-3m";
        } else if (value < 60 * 5) {
            duration = "3m-5m";
        } else if (value < 60 * 10) {
            duration = "5m-10m";
        } else if (value < 60 * 30) {
            duration = "10m-30m";
        } else if (value < 60 * 60) {
            duration = "30m-60m";
        } else {
            duration = "1h+";
        }
        return duration;
    }
}
