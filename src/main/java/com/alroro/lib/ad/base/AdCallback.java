package com.alroro.lib.ad.base;

/**
 * 单个广告的对外回调接口：就绪与展示结束。
 */
public interface AdCallback {

	/**
	 * 就绪，告知广告可用。
	 *
	 * @param ad 就绪的广告对象。
	 */
	void onAdReady(AdBase ad);

	/**
	 * 展示结束。
	 *
	 * @param ad 展示结束的广告对象。
	 */
	void onAdFinished(AdBase ad);
}
