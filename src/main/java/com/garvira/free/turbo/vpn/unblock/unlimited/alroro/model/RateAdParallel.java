/*
 * Gson-mapped ad rule: the show_ad flag and a count read from start_connected_time. Both are
 * exposed through getters only.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.model;

import com.google.gson.annotations.SerializedName;
import com.alroro.lib.stat.misc.StatMarker;

public class RateAdParallel extends StatMarker {

    @SerializedName("show_ad")
    private boolean isShow;

    @SerializedName("start_connected_time")
    private int startTimes;

    public int getStartTimes() {
        return startTimes;
    }

    public boolean isShow() {
        return isShow;
    }
}
