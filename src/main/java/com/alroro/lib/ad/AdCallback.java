package com.alroro.lib.ad;

import com.alroro.lib.ad.base.AdBase;

import java.util.HashMap;

/**
 * onResult receives a map from integer codes to strings together with a success flag.
 */
public interface AdCallback {
    void prepare();
    void onResult(HashMap<Integer, String> map, boolean success);
    boolean shouldShow(AdBase ad, int code);
    boolean isValid(String placement);
    void release();
    String getKey();
}
