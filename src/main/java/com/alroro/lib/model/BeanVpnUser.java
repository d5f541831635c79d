/*
 * Holds the user account fields parsed by Gson, along with the VIP subscription details. isVip
 * decides VIP status by comparing the subscription's expiry against the request time the server
 * reported.
 */
package com.alroro.lib.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * 用户信息解析对象
 */
public class BeanVpnUser implements Serializable {
    @SerializedName("user_token")
    public String userToken = "";

    @SerializedName("user_activate_at")
    public String activatedAt = "";

    @SerializedName("vpn_user_id")
    public int userId = 0;

    @SerializedName("user_activated_hours")
    public int activatedHours = -1;

    @SerializedName("vip_info")
    private VipInfo vipInfo = new VipInfo();

    public VipInfo getVipInfo() {
        return vipInfo;
    }

    public boolean isVip() {
        // Auto-renewing subscriptions get a 172800000 grace margin past expiry. Other
        // subscriptions count as VIP while unexpired or while some remaining time is positive.
        if (vipInfo.isAutoRenewing()) {
            return vipInfo.getExpireTime() + 172800000L > vipInfo.getRequestTime();
        } else {
            return vipInfo.getExpireTime() > vipInfo.getRequestTime() || vipInfo.getRemainTime() > 0L;
        }
    }
    public void setVipInfo(VipInfo vipInfo) {
        this.vipInfo = vipInfo;
    }
}
