package com.alroro.lib.ad.base;

/**
 * 单个广告的对外回调接口：就绪与加载完成。
 */
public interface AdCallback {

	/**
	 * 就绪，告知广告可用。
	 *
	 * @param ad 就绪的广告对象。
	 */
	void onAdReady(AdBase ad);

	/**
	 * 加载完成。
	 *
	 * @param ad 加载完成的广告对象。
	 */
	void onAdLoadFinished(AdBase ad);
}
