/*
 * Finds the current process name by trying sources in turn, and caches the first result. On API 28
 * and later it asks Application.getProcessName. Otherwise it reads /proc/self/cmdline, then
 * searches ActivityManager's running processes for this pid, and falls back to "unknown". The
 * cache is per instance, so a new resolver repeats the lookup.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.app;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.io.FileInputStream;
import java.util.Iterator;
import java.util.List;

public class ProcessNameResolver {
    private final Application application;
    private String cachedProcessName;

    public ProcessNameResolver(Application application) {
        this.application = application;
    }

    private String getProcessNameApi28() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        return null;
    }

    private String readProcessNameFromCmdline() {
        // A single read into 128 bytes, so a longer name is cut to at most 128 bytes.
        byte[] b = new byte[128];
        FileInputStream in = null;
        try {
            in = new FileInputStream("/proc/self/cmdline");
            int len = in.read(b);
            if (len > 0) {
                for (int i = 0; i < len; ++i) {  // lots of '\0' keep chars out of processName
                    // Stops at the first byte from -127 to 0, which includes the zero byte ending
                    // the name in cmdline. For example, "com.x:remote" followed by a zero byte
                    // gives a length of 12.
                    if (b[i] > -128 && b[i] <= 0) {
                        len = i;
                        break;
                    }
                }
                // Decoded with the platform default charset.
                return new String(b, 0, len);
            }
        } catch (Throwable e) {
            // ignore
        } finally {
            try {
                if (in != null) in.close();
            } catch (Throwable e) {
            }
        }
        // A failed open, a failed read or a read of nothing returns null, so the next source is
        // tried.
        return null;
    }

    private String resolveProcessName() {
        String processName = getProcessNameApi28();
        if (processName == null) {
            processName = readProcessNameFromCmdline();
        }
        if (processName == null) {
            processName = getProcessNameFromActivityManager(application);
        }
        if (processName == null) {
            // "unknown" never equals a package name, so AppContext treats an unresolved process as
            // secondary.
            processName = "unknown";
        }
        return processName;
    }

    public String getProcessName() {
        // Resolved lazily on the first call.
        if (cachedProcessName == null) {
            cachedProcessName = resolveProcessName();
        }
        return cachedProcessName;
    }

    private String getProcessNameFromActivityManager(Context context) {
        String processName = null;
        // Any exception, including a null process list, leaves the result null.
        try {
            ActivityManager am = ((ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE));
            List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();
            Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator();
            int pid = android.os.Process.myPid();
            while (i.hasNext()) {
                ActivityManager.RunningAppProcessInfo info = i.next();
                if (info.pid == pid) {
                    processName = info.processName;
                    break;
                }
            }
        } catch (Throwable e) {
        }
        return processName;
    }
}
