/*
 * Builds the command that starts the OpenVPN executable against a `client.conf` file in the app
 * cache directory, and derives the broadcast and service action strings through
 * `VpnServerUtils.buildVpnSdkName`. `buildCommand` relies on `resolveBinaryPath`. From Android P
 * it points at `libovpnexec.so` in the native library directory. On older versions it looks in the
 * cache directory for an executable built for the device ABI, and copies it out of the APK assets
 * through `extractBinary` when none is there yet. When no binary can be found, `buildCommand`
 * returns null instead of a command.
 */
package com.alroro.lib.vpn;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import com.alroro.lib.stat.util.NativeUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class OpenVpnLauncher {
    /**
     * The PIE build is chosen from Jelly Bean on and the non-PIE build below it.
     * `resolveBinaryPath` and `extractBinary` both use this name, so the cached file name and the
     * asset name always refer to the same build.
     */
    private static String getBinaryBaseName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return "mini_pie_open_vpn";
        }
        return "mini_no_pie_open_vpn";
    }

    /**
     * `Build.SUPPORTED_ABIS` only exists from Lollipop, so the only caller reaches this after
     * checking the SDK level.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static String[] getSupportedAbis() {
        return Build.SUPPORTED_ABIS;
    }

    public static String getBindServiceAction(Context context) {
        return VpnServerUtils.buildVpnSdkName(context, "openvpn_bind_service");
    }

    public static String getClientConfigPath(Context context) {
        return context.getCacheDir().getAbsolutePath() + File.separator + "client.conf";
    }

    public static String getReplaceValidServerAction(Context context) {
        return VpnServerUtils.buildVpnSdkName(context, "replace_valid_server");
    }

    public static String getTimerTaskAction(Context context) {
        return VpnServerUtils.buildVpnSdkName(context, "timer_task");
    }

    public static String getStatusBroadcastAction(Context context) {
        return VpnServerUtils.buildVpnSdkName(context, "openvpn_broadcast_status");
    }

    private static String resolveBinaryPath(Context context) {
        String[] abis = null;
        String execName;

        // The path is returned without checking that the file exists, because the executable ships
        // with the native libraries on these versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            execName = "libovpnexec.so";
            File executableDirPath = new File(context.getApplicationInfo().nativeLibraryDir, execName);
            return executableDirPath.getPath();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            abis = getSupportedAbis();
        } else {
            // Before Lollipop the platform reports at most a primary and a secondary ABI, and
            // those two are tried in that order.
            abis = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
        }

        // When the ABI reported by `NativeUtils` differs from the device's first ABI, only that
        // ABI is tried. For example, device ABIs {"arm64-v8a", "armeabi-v7a"} with a native API of
        // "armeabi-v7a" leave just "armeabi-v7a".
        String api = NativeUtils.getNativeAPI();
        if (!api.equals(abis[0])) {
            abis = new String[]{api};
        }

        for (String abi: abis) {
            // The cached copy gets a "c_" prefix that the asset name lacks, for example
            // "c_mini_pie_open_vpn.armeabi-v7a" extracted from asset
            // "mini_pie_open_vpn.armeabi-v7a".
            execName = "c_" + getBinaryBaseName() + "." + abi;
            File file = new File(context.getCacheDir(), execName);
            // An executable copy that is already in the cache is reused. Otherwise it is
            // extracted, and when extraction fails the loop moves on to the next ABI.
            if (file.exists() && file.canExecute()) {
                return file.getPath();
            }

            if (extractBinary(context, abi, file)) {
                return file.getPath();
            }
        }
        return null;
    }

    /**
     * Changes the first element in place from the PIE name to the non-PIE name and returns the
     * same array object.
     */
    public static String[] forceNoPieBinary(String[] abis) {

        abis[0] = abis[0].replace("mini_pie_open_vpn", "mini_no_pie_open_vpn");
        return abis;
    }

    public static String getActivateAction(Context context) {
        return VpnServerUtils.buildVpnSdkName(context, "openvpn_activate");
    }

    /**
     * The command has three parts: the binary path, "--config", and the path from
     * `getClientConfigPath`. Null means no usable binary was found for any ABI.
     */
    public static String[] buildCommand(Context context) {
        Vector<String> cmd = new Vector<>();
        String path = resolveBinaryPath(context);
        if (path == null) {
            return null;
        }
        cmd.add(path);
        cmd.add("--config");
        cmd.add(getClientConfigPath(context));
        return cmd.toArray(new String[cmd.size()]);
    }

    /**
     * Copies the asset in 4096-byte chunks. A missing asset or a failed write throws `IOException`
     * and yields false, and so does a failure to set the executable bit.
     */
    private static boolean extractBinary(Context context, String abi, File output) {
        String assetName = getBinaryBaseName() + "." + abi;
        try (InputStream in = context.getAssets().open(assetName);
             FileOutputStream out = new FileOutputStream(output)) {
            byte[] buf = new byte[4096];
            int read = in.read(buf);
            while (read>0) {
                out.write(buf, 0, read);
                read = in.read(buf);
            }
            // The stream is closed before `setExecutable`, so the file is complete when it is
            // marked runnable.
            out.close();
            return output.setExecutable(true);
        } catch (IOException e) {
            return false;
        }
    }
}
