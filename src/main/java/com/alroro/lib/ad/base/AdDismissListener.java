package com.alroro.lib.ad.base;

/**
 * 展示结束监听。
 *
 * 通过 {@link AdBase#setDismissListener(AdDismissListener)} 设置。
 */
public interface AdDismissListener {
	/** 展示结束。 */
	void onDismiss();
}
