/*
 * Gson-mapped display settings for an ad shown around a VPN disconnect: back-press limiting, the
 * close button's visibility, type and delay, layout and animation types, animation time and a
 * background color. Each initializer supplies the value that is kept when its key is missing from
 * the JSON.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.model;

import com.google.gson.annotations.SerializedName;
import com.alroro.lib.stat.misc.StatMarker;

public class DisconnectVpnAdShowBean extends StatMarker {

    /**
     * False unless the JSON sets limit_back.
     */
    @SerializedName("limit_back")
    public boolean mLimitBack = false;

    @SerializedName("close_ad_show")
    public boolean mCloseAdShow = true;

    @SerializedName("close_ad_type_img")
    public int mCloseAdTypeImg = 1;

    @SerializedName("close_ad_delay_img")
    public int mCloseAdDelayImg = 0;

    @SerializedName("action_layout_type")
    public int mActionLayoutType = 1;

    /**
     * 广告动画类型
     */
    @SerializedName("ad_animator_type")
    public int mAdAnimatorType = 0;

    @SerializedName("show_animator_time")
    public int mShowAnimatorTime = 300;

    /**
     * color
     */
    public String background = "#F6F3DE";

}
