package com.alroro.lib.ad;

import com.alroro.lib.ad.base.AdBase;

import java.util.HashMap;

/**
 * onPreloadAds receives the preload-only unit ids by priority and whether banners still load.
 */
public interface AdCallback {
    void onAllFailed();
    void onPreloadAds(HashMap<Integer, String> preloadAdIds, boolean loading);
    boolean shouldShow(AdBase ad, int priority);
    boolean isAdTypeEnabled(String adType);
    void onAdClicked();
    String getShowKey();
}
