/*
 * Gson-mapped promotion window: a show flag and start and end times stored as longs. The
 * snake_case JSON keys map onto camel-case private fields, which are exposed through getters only.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.model;

import com.google.gson.annotations.SerializedName;
import com.alroro.lib.stat.misc.StatMarker;

public class PromoteBean extends StatMarker {

    @SerializedName("is_show")
    private boolean isShow;
    @SerializedName("start_time")
    private long startTime;
    @SerializedName("end_time")
    private long endTime;

    public long getEndTime() {
        return endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public boolean isShow() {
        return isShow;
    }
}
