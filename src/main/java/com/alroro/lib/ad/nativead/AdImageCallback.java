package com.alroro.lib.ad.nativead;

import android.graphics.Bitmap;

/**
 * 图片加载回调接口。
 */
public interface AdImageCallback {
    /**
     * 图片回调。
     * @param ad 广告对象
     * @param image 图片位图
     */
    void onImageLoaded(NativeAdBase ad, Bitmap image);
}
