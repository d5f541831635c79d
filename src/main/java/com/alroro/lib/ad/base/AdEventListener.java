package com.alroro.lib.ad.base;

/**
 * 广告事件监听：加载成功/失败、就绪、关闭、展示、点击、离开应用。
 */
public interface AdEventListener {

	/** 加载成功。 */
	void onLoadSuccess();

	/** 加载失败。 */
	void onLoadFailed();

	/** 广告就绪。 */
	void onReady();

	/** 广告已关闭。 */
	void onClosed();

	/** 广告已展示。 */
	void onShown(AdBase ad);

	/** 广告被点击。 */
	void onClick();

	/** 用户因广告离开应用。 */
	void onLeftApp();
}
