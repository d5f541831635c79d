/*
 * Base for application components, with empty attach, create and destroy hooks that subclasses may
 * override.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.app;

import android.content.Context;

public abstract class AppComponent {
    void onAttach(Context base) {
    }

    void onCreate() {
    }

    void onDestroy() {
    }
}
