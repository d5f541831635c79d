/*
 * Holds an app-update notice (title, message, version code and name, an interval, user-type and
 * update-type codes, and several show or enable flags). Its fields are private and have only
 * getters, so they are filled from outside by reflection, as a JSON library such as Gson does by
 * field name.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.model;

import com.alroro.lib.stat.misc.StatMarker;

public class CheckAppUpdateModel extends StatMarker {
    private double interval;
    private String message;
    private int show_user_type;
    private String title;
    private long version;
    private String version_name;
    private boolean show;
    private boolean sign_show;
    /**
     * An absent value leaves the update disabled.
     */
    private boolean enable = false;
    /**
     * Stays 1 when the source gives no value.
     */
    private int update_type = 1;

    public double getInterval() {
        return interval;
    }

    public String getMessage() {
        return message;
    }

    public boolean isEnable() {
        return enable;
    }

    public boolean isShow() {
        return show;
    }

    public int getShowUserType() {
        return show_user_type;
    }

    public String getTitle() {
        return title;
    }

    public int getUpdateType() {
        return update_type;
    }

    public long getVersion() {
        return version;
    }

    public String getVersionName() {
        return version_name;
    }

    public boolean isSignShow() {
        return sign_show;
    }
}
