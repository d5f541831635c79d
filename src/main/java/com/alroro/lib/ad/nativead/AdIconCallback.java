package com.alroro.lib.ad.nativead;

import android.graphics.Bitmap;

/**
 * 图标加载回调接口。
 */
public interface AdIconCallback {
    /**
     * 图标回调。
     * @param ad 广告对象
     * @param icon 图标位图
     */
    public void onIconLoaded(NativeAdBase ad, Bitmap icon);
}
