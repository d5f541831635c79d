/*
 * Wraps an Ad Manager PublisherAdView as an AdBase, following the same flow as the AdMob banner.
 * startLoad runs the base method to create the shared handler and then sends a PublisherAdRequest
 * only when the view is idle. The inner listener maps SDK callbacks onto the loaded flag, base
 * reports and bounded retries. The host places the view from getAdView and forwards pause, resume
 * and destroy. Unlike the AdMob banner, the view gets the caller's ad unit id unchanged.
 */
package com.alroro.lib.ad.banner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.alroro.lib.ad.AdLoader;
import com.alroro.lib.ad.base.AdBase;

/**
 * Google 广告管理器（Ad Manager）横幅广告。
 * 封装 {@link com.google.android.gms.ads.doubleclick.PublisherAdView}，
 * 与 {@link AdMobBanner} 类似，复用基类的计数、失败回调与重试逻辑。
 */
public class AdxBanner extends AdBase {
	private PublisherAdView adView;
	/**
	 * True only between onAdLoaded and the next load start or failure; isLoaded reports it as is.
	 */
	private boolean loaded = false;
	private String adUnitId;

	/**
	 * 横幅加载回调。失败时按错误码回报，错误码为 1 或 2 时在重试次数内重新加载；
	 * 内存不足时交由 AdLoader 处理。
	 */
	private class AdxListener extends AdListener {
		@Override
		public void onAdFailedToLoad(int errorCode) {
			loaded = false;
			try {
				handleLoadError(errorCode);
				// Network and invalid-request failures retry until retryCount reaches maxRetries.
				// With maxRetries 0 there is no retry at all, and a successful load sets the count
				// back to zero.
				if ((errorCode == AdRequest.ERROR_CODE_NETWORK_ERROR || errorCode == AdRequest.ERROR_CODE_INVALID_REQUEST)
						&& retryCount < maxRetries) {
					++retryCount;
					startLoad();
				}
			} catch (OutOfMemoryError e) {
				// An OutOfMemoryError from reporting or reloading goes to AdLoader instead of
				// propagating.
				AdLoader.destroyPending();
			}
		}

		@Override
		public void onAdLeftApplication() {
			notifyLeftApp();
		}

		@Override
		public void onAdLoaded() {
			loaded = true;
			retryCount = 0;
			onLoadSuccess();
		}
	}

	public AdxBanner(Context ctx, PublisherAdView adView, String adUnitId) {
		super(ctx);
		this.adView = adView;
		this.adUnitId = adUnitId;
		adView.setAdUnitId(adUnitId);
		this.adView.setAdListener(new AdxListener());
	}

	/** 横幅无 Activity 弹出，仅上报展示以便计数。 */
	@Override
	public boolean show() {
		reportShowSuccess();
		// There is nothing to open, so this records the show and returns false.
		return false;
	}

	/** 释放横幅视图资源。 */
	public void destroy() {
		if (adView != null) {
			adView.destroy();
		}
	}

	public View getAdView() {
		return adView;
	}

	/** 随宿主生命周期暂停横幅。 */
	public void pauseView() {
		if (adView != null) {
			adView.pause();
		}
	}

	/** 随宿主生命周期恢复横幅。 */
	public void resumeView() {
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	public boolean isLoaded() {
		return loaded;
	}

	@Override
	public boolean isLoading() {
		return adView != null && adView.isLoading();
	}

	@SuppressLint("MissingPermission")
	@Override
	public void startLoad() {
		super.startLoad();
		try {
			// If the view is already loading, this returns without a new request, so loadStartTime
			// and the transaction id of the running load stay as they are.
			if (!isLoading()) {
				loaded = false;
				PublisherAdRequest request = new PublisherAdRequest.Builder()
						.build();
				adView.loadAd(request);
				reportLoadStart();
			}
		} catch (Throwable e) {
		}
	}

	@Override
	public String getAdUnitId() {
		return adUnitId;
	}

	@Override
	public String getAdType() {
		return "banner_adx";
	}
}
