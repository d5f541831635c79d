/*
 * Runs the OpenVPN executable for one session on the thread that calls run(). The config is
 * written first, the process starts with its two output streams merged, and a second thread copies
 * each output line to the log. This thread blocks on waitFor until exit or interrupt, and the
 * process is destroyed either way.
 */
package com.alroro.lib.net;

import com.alroro.lib.BeanACVpnService;
import com.alroro.lib.stat.util.StatLogger;
import com.alroro.lib.vpn.OpenVpnLauncher;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Writes the client config where OpenVpnLauncher's command line points (--config), runs the
 * OpenVPN executable and logs its output. Interrupting the thread ends the process. The
 * session's status comes from the management thread, not from here.
 */
class OpenVpnProcess implements Runnable {
    private static final String TAG = "OpenVpnProcess";
    private final BeanACVpnService vpnService;
    private final String[] argv;
    private final String nativeLibDir;
    private final String config;

    OpenVpnProcess(BeanACVpnService vpnService, String[] argv, String nativeLibDir, String config) {
        this.vpnService = vpnService;
        this.argv = argv;
        this.nativeLibDir = nativeLibDir;
        this.config = config;
    }

    @Override
    public void run() {
        // A null argv means no executable is available, and the config file is not written.
        if (argv == null) {
            StatLogger.warn(TAG, "No OpenVPN executable for " + vpnService.getPackageName());
            return;
        }
        Process process = null;
        try {
            // Written before the process starts so the executable reads the current config; a
            // write failure goes to the IOException handler with no process started.
            FileOutputStream out = new FileOutputStream(OpenVpnLauncher.getClientConfigPath(vpnService));
            try {
                out.write(config.getBytes("UTF-8"));
            } finally {
                out.close();
            }
            // Merging stderr lets one reader drain all output, so the process cannot stall on a
            // full pipe.
            ProcessBuilder builder = new ProcessBuilder(argv).redirectErrorStream(true);
            if (nativeLibDir != null) {
                // Lets the executable's dynamic linker find libraries in nativeLibDir.
                builder.environment().put("LD_LIBRARY_PATH", nativeLibDir);
            }
            process = builder.start();
            final InputStream output = process.getInputStream();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(output, "UTF-8"));
                        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                            StatLogger.info(TAG, line);
                        }
                    } catch (IOException ignored) {
                    }
                }
            }, "OpenVPNProcessOutput").start();
            StatLogger.info(TAG, "OpenVPN exited with " + process.waitFor());
        } catch (InterruptedException e) {
            StatLogger.info(TAG, "OpenVPN process stopped");
        } catch (IOException e) {
            StatLogger.error(TAG, "OpenVPN process failed: " + e);
        } finally {
            if (process != null) {
                // Also runs after a normal exit; after an interrupt it kills the process, and the
                // reader's stream then reaches its end.
                process.destroy();
            }
        }
    }
}
