/*
 * Component created with the application that ignores it, and whose constructor, attach and create
 * hooks do nothing.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.app;

import android.app.Application;
import android.content.Context;

class InitComponent extends AppComponent {
    InitComponent(Application application) {
    }

    @Override
    void onAttach(Context base) {
    }

    @Override
    void onCreate() {
    }

}
