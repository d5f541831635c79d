package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.app;

/**
 * Component whose only override, onCreate, does nothing.
 */
class PlaceholderComponent extends AppComponent {
    @Override
    void onCreate() {
    }
}
