// Stand-in for the device's side of services and of the installed package, written for this project:
// Robolectric only records a started service and leaves the app's native library folder unset. A
// Robolectric shadow of ContextImpl, registered in src/test/resources/robolectric.properties.
// startService (and startForegroundService, which Robolectric routes through it) builds, creates and
// starts the service on the main looper as Android does, and stopService destroys it. The app's
// ApplicationInfo gets a native library folder holding libovpnexec.so, which runs the OpenVPN
// stand-in stubs/openvpn/openvpn.py with the accounts file the API server stand-in writes.
package device;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Handler;
import android.os.Looper;

import apiserver.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class DeviceContext extends ShadowContextImpl {
    private static final Map<String, ServiceController<?>> services = new HashMap<>();
    private static Application servicesOf;
    private static int lastStartId;

    @RealObject
    private Context realContext;

    @Implementation
    protected ComponentName startService(Intent service) {
        ComponentName name = super.startService(service);
        if (service.getComponent() != null) {
            Intent intent = new Intent(service);
            new Handler(Looper.getMainLooper()).post(() -> start(intent));
        }
        return name;
    }

    @Implementation
    protected boolean stopService(Intent service) {
        super.stopService(service);
        ServiceController<?> controller = service.getComponent() == null ? null
                : running().remove(service.getComponent().getClassName());
        if (controller != null) {
            new Handler(Looper.getMainLooper()).post(controller::destroy);
        }
        return controller != null;
    }

    @Implementation
    protected ApplicationInfo getApplicationInfo() {
        ApplicationInfo info = reflector(ContextImplReflector.class, realContext).getApplicationInfo();
        synchronized (DeviceContext.class) {
            if (info.nativeLibraryDir == null && info.dataDir != null) {
                // Android's installer sets nativeLibraryDir; here it is filled only when unset,
                // with dataDir/lib holding a shell script in place of a native library.
                info.nativeLibraryDir = installOpenVpn(new File(info.dataDir, "lib"));
            }
        }
        return info;
    }

    /** The services started for the current application, by class name. */
    private static synchronized Map<String, ServiceController<?>> running() {
        if (servicesOf != RuntimeEnvironment.getApplication()) {
            services.clear();
            servicesOf = RuntimeEnvironment.getApplication();
        }
        return services;
    }

    private static void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<?> controller = running().get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                // An unknown class fails here on the main looper, while Android's startService
                // returns null for a service that does not exist.
                throw new IllegalStateException("no service " + name, e);
            }
            running().put(name, controller);
        }
        // Start ids count across all services here, while Android numbers them per service.
        controller.withIntent(intent).startCommand(0, ++lastStartId);
    }

    /** Writes libovpnexec.so into folder: a script that runs the OpenVPN stand-in. */
    private static String installOpenVpn(File folder) {
        File executable = new File(folder, "libovpnexec.so");
        folder.mkdirs();
        try (Writer out = new FileWriter(executable)) {
            out.write("#!/bin/sh\nexec python3 '" + new File("stubs/openvpn/openvpn.py").getAbsolutePath()
                    + "' --accounts '" + ApiServer.VPN_ACCOUNTS.toAbsolutePath() + "' \"$@\"\n");
        } catch (IOException e) {
            throw new IllegalStateException("cannot install the OpenVPN stand-in", e);
        }
        executable.setExecutable(true);
        return folder.getAbsolutePath();
    }

    @ForType(className = ShadowContextImpl.CLASS_NAME)
    interface ContextImplReflector {
        @Direct
        ApplicationInfo getApplicationInfo();
    }
}
