/*
 * Bridges two listener interfaces onto empty hook methods; several interface events fan out to two
 * hooks each.
 */
package com.alroro.lib.ad.base;

/**
 * 广告事件的空实现：既可作为 {@link AdEventListener}（setEventListener），也可作为
 * {@link AdCallback}（setCallback），子类只覆盖关心的事件（加载成功、失败、打开、展示、点击、关闭、离开应用、完成）。
 * 作为 AdCallback 设置时，AdBase 也把事件转给它。
 */
public class AdCallbacks implements AdEventListener, AdCallback {

	/** 加载成功。 */
	public void onLoaded() {}

	/** 加载成功。 */
	public void onAdLoaded() {}

	/** 加载失败。 */
	public void onError() {}

	/** 广告已打开（展示中）。 */
	public void onOpened() {}

	/** 广告已打开（展示中）。 */
	public void onAdOpened() {}

	/** 广告已展示完并计数。 */
	public void onAdShown() {}

	/** 广告已关闭。 */
	public void onAdClosed() {}

	/** 广告展示完成（关闭后）。 */
	public void onComplete() {}

	@Override
	public void onLoadSuccess() {
		// Every successful load calls both onLoaded and onAdLoaded, in that order.
		onLoaded();
		onAdLoaded();
	}

	@Override
	public void onLoadFailed() {
		onError();
	}

	@Override
	public void onReady() {
		onOpened();
		onAdOpened();
	}

	@Override
	public void onClosed() {
		// onAdClosed always comes before onComplete.
		onAdClosed();
		onComplete();
	}

	@Override
	public void onShown(AdBase ad) {
		// The ad argument is dropped; onAdShown takes no parameters.
		onAdShown();
	}

	@Override
	public void onClick() {}

	@Override
	public void onLeftApp() {}

	@Override
	public void onAdReady(AdBase ad) {
		// onAdReady goes through onReady, so it also reaches onOpened and onAdOpened.
		onReady();
	}

	/** 加载成功已由 onLoadSuccess 转达。 */
	@Override
	public void onAdLoadFinished(AdBase ad) {}
}
