/*
 * Holds the configuration of one placement: its ad entries and its limits on shows and on interval
 * shows. The limits are stored and returned here but not applied in this class. isShowAllowed
 * compares the static AdBase.adShowCount with minShowCount. That count is shared by all ads and is
 * loaded from storage on the first reportShowSuccess of the process.
 */
package com.alroro.lib.ad.base;

import com.alroro.lib.ad.config.AdModeEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告组。
 *
 * 一个广告位（placement）下可以挂多个广告，该类持有这些广告的配置集合。
 */
public class AdGroup {
    /** 所属广告位名。 */
    private String placementName;
    private int showTimesLimit;
    private int intervalMinute;
    /** 该广告组中的各广告配置。 */
    private List<AdModeEntry> ads = new ArrayList<>();
    private int intervalShowTimesLimit;
    /** 该广告组在展示时应满足的最小累计展示次数。 */
    private int minShowCount;

    public List<AdModeEntry> getAds() {
        return this.ads;
    }

    public int getIntervalMinute() {
        return this.intervalMinute;
    }

    public void setIntervalShowTimesLimit(int value) {
        intervalShowTimesLimit = value;
    }

    public String getPlacementName() {
        return this.placementName;
    }

    public int getShowTimesLimit() {
        return this.showTimesLimit;
    }

    /**
     * 判断累计展示次数是否达到阈值。
     * @return 累计展示次数达到或超过 minShowCount 时返回 true。
     */
    public boolean isShowAllowed() {
        // adShowCount stays 0 until the first show of the process reads the stored total, so
        // before that only a minShowCount of 0 or less passes.
        return AdBase.adShowCount >= minShowCount;
    }

    /**
     * 返回描述该广告组所属广告位及其广告的字符串。
     * @return 广告组字符串。
     */
    @Override
    public String toString() {
        String result = this.placementName;
        if (this.ads != null) {
            // The output is the placement name, followed by " / ads " and the list when the list
            // is not null.
            result += " / ads " + this.ads.toString();
        }

        return result;
    }

    public void setAds(List<AdModeEntry> ads) {
        // Stores the caller's list itself, so later changes to that list show up through getAds.
        this.ads = ads;
    }

    public void setIntervalMinute(int intervalMinute) {
        this.intervalMinute = intervalMinute;
    }

    public int getIntervalShowTimesLimit() {
        return intervalShowTimesLimit;
    }

    public void setShowTimesLimit(int showTimesLimit) {
        this.showTimesLimit = showTimesLimit;
    }

    public void setPlacementName(String placementName) {
        this.placementName = placementName;
    }

    public void setMinShowCount(int minShowCount) {
        this.minShowCount = minShowCount;
    }
}
