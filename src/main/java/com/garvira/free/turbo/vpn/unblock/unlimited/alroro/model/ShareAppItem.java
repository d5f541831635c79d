/*
 * Plain mutable holder for one share target's name, summary and icon Drawable, filled through
 * setters. Unlike most of the models here, it does not extend StatMarker.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.model;

import android.graphics.drawable.Drawable;

public class ShareAppItem {
    private String name;
    private Drawable icon;
    private String summary;

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getSummary() {
        return summary;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
}
