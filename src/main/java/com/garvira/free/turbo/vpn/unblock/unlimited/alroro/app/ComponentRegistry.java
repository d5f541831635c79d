/*
 * Holds a fixed, ordered list of AppComponent instances and forwards each lifecycle call to all of
 * them. The constructor fills the list, so attach, create and destroy always reach InitComponent
 * before PlaceholderComponent.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.app;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

class ComponentRegistry {
    private final Application application;
    private final List<AppComponent> components = new ArrayList<>();

    ComponentRegistry(Application application) {
        this.application = application;
        registerComponents();
    }

    private void registerComponents() {
        // The order of these adds is the order in which every lifecycle call runs.
        components.add(new InitComponent(application));
        components.add(new PlaceholderComponent());
    }

    void attachAll(Context base) {
        for (AppComponent component : components) {
            component.onAttach(base);
        }
    }

    void createAll() {
        for (AppComponent component : components) {
            component.onCreate();
        }
    }

    void destroyAll() {
        for (AppComponent component : components) {
            component.onDestroy();
        }
    }
}
