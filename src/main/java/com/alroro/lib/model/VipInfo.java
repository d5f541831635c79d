/*
 * Holds VIP subscription state parsed by Gson. BeanVpnUser.isVip compares expireTime with
 * requestTime and checks remainTime; the setters let expireTime and requestTime be replaced after
 * parsing.
 */
package com.alroro.lib.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VipInfo implements Serializable {
    @SerializedName("expire_time")
    private long expireTime;
    @SerializedName("product_id")
    private String productId;
    @SerializedName("auto_renewing")
    private boolean autoRenewing = false;
    /**
     * Used as the reference point for expiry in place of the device clock.
     */
    @SerializedName("request_time")
    private long requestTime;
    /**
     * Any positive value keeps a non-renewing user VIP even after expireTime has passed.
     */
    @SerializedName("remain_time")
    private long remainTime;

    public long getExpireTime() {
        return expireTime;
    }

    public long getRemainTime() {
        return remainTime;
    }

    public long getRequestTime() {
        return requestTime;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    @Override
    public String toString() {
        // Leaves out requestTime and remainTime, so these log lines cannot show why isVip gave its
        // result.
        return "expire_time: " + expireTime + " auto_renewing:" + autoRenewing + " product_id:" + productId;
    }

    public void setExpireTime(long expireTime) {
        this.expireTime = expireTime;
    }
    public void setRequestTime(long requestTime) {
        this.requestTime = requestTime;
    }
}
