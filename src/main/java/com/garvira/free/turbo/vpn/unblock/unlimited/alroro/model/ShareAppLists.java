/*
 * Mutable pair of an app name and an int icon resource id. Both are set in the constructor and can
 * be changed later through setters. Unlike ShareAppItem, the icon is held as a resource id rather
 * than as a loaded Drawable.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.model;

import com.alroro.lib.stat.misc.StatMarker;

public class ShareAppLists extends StatMarker {
    private String appName;
    private int iconResource;

    public ShareAppLists(String appName, int iconResource) {
        this.appName = appName;
        this.iconResource = iconResource;
    }

    public String getAppName() {
        return appName;
    }

    public int getIconResource() {
        return iconResource;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setIconResource(int iconResource) {
        this.iconResource = iconResource;
    }
}
