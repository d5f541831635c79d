/*
 * Process-wide holder for the Application instance, where volatile makes a stored value visible
 * across threads. setApplicationIfAbsent keeps whichever instance was stored first.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.app;

import android.app.Application;

public class ApplicationHolder {
    private static volatile Application application;

    public static Application getApplication() {
        return application;
    }

    public static void setApplication(Application application) {
        ApplicationHolder.application = application;
    }

    public static void setApplicationIfAbsent(Application application) {
        if (ApplicationHolder.application == null) {
            ApplicationHolder.application = application;
        }
    }
}
