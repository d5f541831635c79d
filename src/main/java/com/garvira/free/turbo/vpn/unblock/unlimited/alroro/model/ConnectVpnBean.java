/*
 * Gson-mapped settings for a VPN connect action. Without @SerializedName, period and asyn are read
 * under their own field names, and the initializers cover absent keys.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.model;

import com.google.gson.annotations.SerializedName;
import com.alroro.lib.stat.misc.StatMarker;

public class ConnectVpnBean extends StatMarker {

    @SerializedName("action_time")
    public int[] actionTime;

    public int period = 4;

    public boolean asyn = false;


    @SerializedName("action_type")
    public int actionType = 4;

}
