/*
 * Holds the shared state and reporting for one ad unit. Subclasses supply the platform calls and
 * feed events back through reportLoadStart, onLoadSuccess, handleLoadError, reportShowSuccess and
 * the notify methods. reportLoadStart snapshots placement, timing tag and VPN country and creates
 * a transaction id, and later load events use that snapshot. Every StatAgent event is built by
 * buildParams. Notifications go first to eventListener and then to callback when callback also
 * implements AdEventListener. scheduleLoad posts delayed loads on a main-thread handler shared by
 * all ads, which startLoad or reload creates.
 */
package com.alroro.lib.ad.base;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.lifecycle.Lifecycle;

import com.alroro.lib.ad.AdLoader;
import com.alroro.lib.ad.storage.SpKvStore;
import com.alroro.lib.stat.StatAgent;
import com.alroro.lib.stat.util.NetworkUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 广告基类。封装一个广告单元的生命周期与统计：加载、就绪/展示回调、
 * 失败/重试、VPN 国家匹配校验，以及加载/点击/展示全链路的打点上报。
 *
 * 事件通过 {@link #eventListener}（AdEventListener）与 {@link #callback}（AdCallback）下发。
 * 各个具体的广告平台实现继承此类并实现 {@link #show()} 等抽象方法。
 */
public abstract class AdBase {

	/* ---------- 运行时状态 ---------- */
	protected Context context;                   // 上下文，供打点与本地存储使用
	protected boolean autoReload = false;        // 展示关闭后是否自动重新加载
	protected int maxRetries = 0;                // 本次加载允许的最大失败重试次数
	protected int retryCount = 0;                // 当前已重试次数
	/**
	 * Zero until the first load starts. reportShowFailed uses that value to tell that no load was
	 * ever started.
	 */
	private long loadStartTime = 0;              // 本次加载发起的时间戳
	/**
	 * Cleared again after a successful show, so isExpired is false until the next load succeeds.
	 */
	private long loadedTime = 0;                 // 加载成功的时间戳，0 表示当前无就绪缓存
	private int expireMinutes = -1;              // 缓存广告的过期分钟数，-1 表示永不过期
	private int showTimeout = 0;
	private int showTimesLimit = 0;
	private int intervalShowTimesLimit = 0;
	private int intervalMinute = 0;
	private boolean preloaded;
	/**
	 * Shared by all ads. scheduleLoad posts nothing until some startLoad or reload has
	 * created it.
	 */
	protected volatile static Handler mainHandler; // 懒创建的主线程 Handler，用于延迟加载

	private String transactionId;        // 一次加载的流水号
	private String placement;            // 当前所属的广告位名
	private String timingTag;            // 下一次加载的加载时机
	private String loadTiming;           // 加载发起时快照的加载时机，上报 load_timing
	private String label;                // 广告条目标签，用于 toString
	private String vpnCountry;           // VPN 国家上下文
	private String vpnCountryAtLoad;     // 加载发起时快照的 VPN 国家
	private int autoReloadSeconds;       // >0 时：距上次发起加载该秒数后需再次加载
	private boolean checkVpn;            // 展示前是否校验 VPN 国家一致性
	private String adIdDescription;      // 广告 ID 说明，上报 ad_id_description
	private String loadPlacement;        // 加载发起时所属的广告位名
	private String showPlacement;        // 发起展示的广告位名
	protected AdDismissListener dismissListener;
	public AdEventListener eventListener;
	public AdCallback callback;

	/**
	 * 构造函数——注入上下文，供统计上报打点使用。
	 *
	 * @param context 上下文，用于构建统计参数与读写本地存储。
	 */
	protected AdBase(Context context) {
		this.context = context;
	}

	/* ---------- 子类必须实现的抽象契约 ---------- */

	/** 展示该广告，由子类实现具体平台的 show 逻辑。 */
	public abstract boolean show();

	/** 返回该广告当前是否已就绪，可直接展示。 */
	public abstract boolean isLoaded();

	/** 返回该广告是否正处于加载中。 */
	public abstract boolean isLoading();

	/** 返回该广告位的标识。 */
	public abstract String getAdUnitId();

	/** 返回该广告的类型常量，由子类定义。 */
	public abstract String getAdType();

	/** 发起加载，子类可覆盖并调用 super.startLoad() 以初始化 Handler。 */
	public void startLoad() {
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
	}

	/**
	 * 重新加载，子类覆盖为强制重新加载；基类只确保主线程 Handler 已初始化。
	 */
	public void reload() {
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
	}

	/* ---------- 统计上报 ---------- */

	/**
	 * 加载成功：上报加载成功并通知监听。
	 */
	protected void onLoadSuccess() {
		reportLoaded();
		notifyLoadSuccess();
	}

	/**
	 * [事件] 加载发起打点。
	 * 上报入参：
	 * - network_status：网络状态
	 */
	protected void reportLoadStart() {
		loadStartTime = System.currentTimeMillis(); // 记录开始时间，用于计算加载耗时
		// 重置就绪时间
		loadedTime = 0L;
		// 快照发起加载时的 VPN 国家
		vpnCountryAtLoad = vpnCountry;
		// The tag in force now is stored, so a later setTimingTag call (for example by
		// notifyShown) affects only the next load.
		loadTiming = timingTag;
		transactionId = createTransactionId(loadStartTime);
		loadPlacement = placement;
		// Load-side events use loadPlacement, so moving the ad to another placement during a load
		// does not change where that load is reported.
		Map<String, String> params = buildParams(loadPlacement);
		StatAgent.onEventParams(context, "ad_load_all", params);
	}

	/**
	 * [事件] 加载成功打点。
	 * 上报入参：
	 * - cost_time：耗时
	 *   <1s、1-2s、2-3s...>10s
	 * - network_status：网络状态
	 */
	protected void reportLoaded() {
		long now = System.currentTimeMillis();
		loadedTime = now; // 记录广告加载完成时间，后续据此计算「缓存时长」。
		Map<String, String> params = buildParams(loadPlacement);
		String costTime = getCostTimeLabel(now, loadStartTime);
		params.put("cost_time", costTime);
		StatAgent.onEventParams(context, "ad_loaded_all", params);
	}

	/**
	 * [事件] 广告展示调用打点
	 * 上报入参：
	 * - cache_time：广告缓存时长
	 *   <1m、1-2m、2-3m...>120m
	 * - network_status：网络状态
	 */
	protected void reportShowInvoke() {
		// 记录发起展示的广告位
		showPlacement = placement;
		Map<String, String> params = buildParams(showPlacement);
		String cacheTime = getCacheTimeLabel();
		params.put("cache_time", cacheTime);
		StatAgent.onEventParams(context, "ad_show_invoke_all", params);
	}

	/**
	 * 获取广告缓存时长标签：从加载成功到此刻的分钟数所属区间。
	 *
	 * @return <1m、1-2m、2-3m...>120m
	 */
	private String getCacheTimeLabel() {
		// If loadedTime is 0 (no load has succeeded since the last show), the difference is the
		// whole epoch time, so the result is ">120m".
		long min = (System.currentTimeMillis() - loadedTime) / 1000 / 60;
		if (min < 1) {
			return "<1m";
		} else if (min < 2) {
			return "1-2m";
		} else if (min < 3) {
			return "2-3m";
		} else if (min < 4) {
			return "3-4m";
		} else if (min < 5) {
			return "4-5m";
		} else if (min < 15) {
			return "5-15m";
		} else if (min < 30) {
			return "15-30m";
		} else if (min < 60) {
			return "30-60m";
		} else if (min < 120) {
			return "60-120m";
		} else {
			return ">120m";
		}
	}

	/**
	 * 获取广告缓存过期时长标签：从加载成功到此刻的分钟数所属区间。
	 *
	 * @return <60m、60-65m、...>120m
	 */
	private String getExpireTimeLabel() {
		// Example: 62 minutes gives "60-65m".
		long min = (System.currentTimeMillis() - loadedTime) / 1000 / 60;
		// Buckets are 5 minutes wide up to 80 and 10 minutes wide up to 120.
		if (min < 60) {
			return "<60m";
		} else if (min < 65) {
			return "60-65m";
		} else if (min < 70) {
			return "65-70m";
		} else if (min < 75) {
			return "70-75m";
		} else if (min < 80) {
			return "75-80m";
		} else if(min < 90) {
			return "80-90m";
		} else if(min < 100) {
			return "90-100m";
		} else if(min < 110) {
			return "100-110m";
		} else if(min < 120) {
			return "110-120m";
		} else {
			return ">120m";
		}
	}

	/**
	 * [事件] 展示成功打点
	 * 上报入参：
	 * - cache_time：广告缓存时长
	 *   <1m、1-2m、2-3m...>120m
	 * - network_status：网络状态
	 */
	protected void reportShowSuccess() {
		// 首次使用时从本地存储读取累计值，再自增写回。
		if (adShowCount == 0) {
			// adShowCount is static, so the stored total is read once per process, on the first
			// show, and shared by all ads.
			adShowCount = SpKvStore.getInt(context, "show_times", 0);
		}
		adShowCount++;
		// Saved after every show, so the total survives a restart. Later incrementCount calls keep
		// separate counters for each unit, each placement and interval.
		SpKvStore.putInt(context, "show_times", adShowCount);
		showPlacement = placement;
		Map<String, String> params = buildParams(showPlacement);
		String cacheTime = getCacheTimeLabel();
		params.put("cache_time", cacheTime);
		StatAgent.onEventParams(context, "ad_show_success_all", params);
		// 上报 cache_time 之后再重置 loadedTime
		loadedTime = 0L;
		// 增加该广告的展示次数
		SpKvStore.incrementCount(context, "show_times" + getAdUnitId());
		// 增加该广告位的展示次数
		SpKvStore.incrementCount(context, "show_times" + placement);
		// 增加该广告间隔展示次数
		SpKvStore.incrementCount(context, "interval_show_times_" + getAdUnitId());
		// 增加总的间隔展示次数
		SpKvStore.incrementCount(context, "interval_show_times_");
		// 增加该广告位的间隔展示次数
		SpKvStore.incrementCount(context, "interval_show_times_" + placement);
	}

	/**
	 * 通知广告就绪：先通知事件监听，再通知对外回调。
	 */
	public void notifyReady() {
		if (eventListener != null) eventListener.onReady();
		if (callback != null) callback.onAdReady(this);
	}

	/**
	 * [事件] 广告加载成功时调用，通知对外回调。
	 */
	protected void notifyLoadFinished() {
		if (callback != null) {
			callback.onAdLoadFinished(this);
		}
	}

	/**
	 * [事件] 广告点击打点。
	 * 上报入参：
	 * - show_ad_count：广告累计展示次数
	 */
	protected void reportClick() {
		Map<String, String> params = buildParams(showPlacement);
		params.put("show_ad_count", String.valueOf(adShowCount));
		StatAgent.onEventParams(context, "ad_click_all", params);
	}

	/**
	 * [事件] 就绪缓存过期打点
	 * 上报入参：
	 * - expire_time：缓存过期时长
	 *   <60m、60-65m、65-70m...>120m
	 */
	protected void reportCacheExpired() {
		Map<String, String> params = buildParams(loadPlacement);
		String expireTime = getExpireTimeLabel();
		params.put("expire_time", expireTime);
		StatAgent.onEventParams(context, "ad_cache_expired_all", params);
	}

	/** 通知加载失败。 */
	protected void notifyLoadFailed() {
		if (eventListener != null) eventListener.onLoadFailed();
		if (callbackEvents() != null) callbackEvents().onLoadFailed();
	}

	/** 通知该广告已加载成功。 */
	protected void notifyLoadSuccess() {
		if (eventListener != null) eventListener.onLoadSuccess();
		if (callbackEvents() != null) callbackEvents().onLoadSuccess();
	}

	/** 通知广告已关闭。 */
	public void notifyClosed() {
		if (eventListener != null) eventListener.onClosed();
		if (callbackEvents() != null) callbackEvents().onClosed();
	}

	/** 通知用户因广告离开应用。 */
	protected void notifyLeftApp() {
		if (eventListener != null) eventListener.onLeftApp();
		if (callbackEvents() != null) callbackEvents().onLeftApp();
	}

	/** 对外回调同时是事件监听（如 AdCallbacks）且不是 eventListener 本身时返回它，以便它也收到事件。 */
	private AdEventListener callbackEvents() {
		// Returns callback as a listener only when it is a different object from eventListener, so
		// an object set as both gets each event once, not twice.
		return callback instanceof AdEventListener && callback != eventListener ? (AdEventListener) callback : null;
	}

	/**
	 * 通知广告已展示，并将下一次加载的时机标记为展示后自动加载。
	 */
	protected void notifyShown() {
		if (eventListener != null) eventListener.onShown(this);
		if (callbackEvents() != null) callbackEvents().onShown(this);
		// reportLoadStart copies this tag into loadTiming when the next load starts, so that load
		// reports load_timing "auto_load_after_show".
		setTimingTag("auto_load_after_show");
	}

	/** 广告被点击：打点并通知监听。 */
	protected void handleClick() {
		reportClick();
		if (eventListener != null) eventListener.onClick();
		if (callbackEvents() != null) callbackEvents().onClick();
	}

	/**
	 * 按错误码做失败打点（{@link #reportLoadFailed(String)}）并通知监听。
	 *
	 * @param errorCode 平台返回的错误码
	 */
	protected void handleLoadError(int errorCode) {
		reportLoadFailed(String.valueOf(errorCode));
		notifyLoadFailed();
	}

	/* ---------- 内部工具方法 ---------- */

	/**
	 * 构建每次打点均携带的公共参数。
	 *
	 * @param placement 发起该事件时所属的广告位名，为空时不注入广告位字段。
	 */
	private Map<String, String> buildParams(String placement) {
		Map<String, String> params = new HashMap<>();
		params.put("ad_id", getAdUnitId());
		if (!TextUtils.isEmpty(placement)) {
			params.put("placement", placement);
		}
		if (!TextUtils.isEmpty(loadTiming)) {
			params.put("load_timing", loadTiming);
		}
		if (!TextUtils.isEmpty(adIdDescription)) {
			params.put("ad_id_description", adIdDescription);
		}
		// transaction_id and retry_count are put on every event, even before the first load, when
		// transactionId is still null.
		params.put("transaction_id", transactionId);
		params.put("retry_count", String.valueOf(retryCount));
		// network_status
		String networkType = NetworkUtils.getNetworkType(context);
		params.put("network_status", networkType);
		if (!TextUtils.isEmpty(vpnCountry)) {
			params.put("vpn_country", vpnCountry);
		}
		return params;
	}

	/**
	 * 该广告当前就绪且满足展示条件则可以展示。
	 * checkVpn 为 true 时，只有加载发起时的 VPN 国家与传入值相同才允许展示，
	 * 两者都为空也视为匹配。
	 *
	 * @return 条件满足时返回 true。
	 */
	public boolean canShowAt(String currentVpn) {
		// When checkVpn is off, being loaded is enough.
		if (!isLoaded()) {
			return false;
		}
		if (checkVpn) {
			// With a load made under "US" and an empty currentVpn, TextUtils.equals returns false,
			// so the ad cannot show.
			if (TextUtils.isEmpty(vpnCountryAtLoad) && TextUtils.isEmpty(currentVpn)) {
				return true;
			}
			return TextUtils.equals(vpnCountryAtLoad, currentVpn);
		}
		return true;
	}

	/**
	 * 设置广告所属的广告位名。
	 */
	public void setPlacement(String placement) {
		this.placement = placement;
	}

	/** 设置下一次加载的加载时机。 */
	public void setTimingTag(String timingTag) {
		this.timingTag = timingTag;
	}

	/** 设置广告条目标签。 */
	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * 设置自动补加载的间隔秒数。
	 */
	public void setAutoReloadSeconds(int seconds) {
		this.autoReloadSeconds = seconds;
	}

	/**
	 * 设置了自动补加载秒数且距上次发起加载已超过该秒数时返回 true。
	 */
	public boolean isAutoReloadDue() {
		// With 30 seconds the check is now - loadStartTime >= 30000 ms. Before any load
		// loadStartTime is 0, so the check is true at once.
		return autoReloadSeconds > 0 && System.currentTimeMillis() - loadStartTime >= autoReloadSeconds * 1000;
	}

	/**
	 * 默认返回 false，子类可覆盖。
	 */
	public boolean isLoadLocked() {
		return false;
	}

	/**
	 * [事件] 广告加载失败打点，
	 * 上报入参：
	 * - cost_time：耗时
	 * - error_code：广告失败错误码
	 * - network_status：网络状态
	 */
	protected void reportLoadFailed(String errorCode) {
		Map<String, String> params = buildParams(loadPlacement);
		long now = System.currentTimeMillis();
		String costTime = getCostTimeLabel(now, loadStartTime);
		params.put("cost_time", costTime);
		params.put("error_code", errorCode);
		StatAgent.onEventParams(context, "ad_load_fail_all", params);
	}

	/**
	 * [事件] 广告位展示失败打点，
	 * 上报入参：
	 * - show_fail_reason：广告失败原因
	 *   loading：加载中
	 *   expired：过期
	 *   occupied：播放其他广告中
	 *   others：其他原因
	 */
	public void reportShowFailed(boolean isShowing) {
		// An ad that never started a load sends no show-fail event.
		if (loadStartTime > 0) { // 只有在曾经发起过加载后，才算作是展示失败
			Map<String, String> params = buildParams(placement);
			// The first matching reason wins, in this order: loading, then expired, then occupied
			// (the isShowing flag), then others.
			if (isLoading()) {
				params.put("show_fail_reason", "loading");
			} else if (isExpired()) {
				params.put("show_fail_reason", "expired");
			} else if (isShowing) {
				params.put("show_fail_reason", "occupied");
			} else {
				params.put("show_fail_reason", "others");
			}
			StatAgent.onEventParams(context, "ad_show_fail_all", params);
		}
	}

	/**
	 * 创建事件流水号。
	 */
	private String createTransactionId(long now) {
		try {
			// The seed is the start time, so the random part follows from now. The hash input is
			// the unit id, the start time and that number.
			Random random = new Random(now);
			return NetworkUtils.sha1Hex(getAdUnitId() + now + random.nextInt(100000000));
		} catch (Exception e) {
		}
		// Reached only when hashing throws. A null id is then put into every event's
		// transaction_id until the next load.
		return null;
	}

	/**
	 * 获取耗时标签，标签用于打点分组。
	 *
	 * @return <1s、1-2s、2-3s...>10s
	 */
	private String getCostTimeLabel(long endTime, long startTime) {
		// Integer division drops the fraction, so 2500 ms gives 2, which falls in "2-3s".
		long sec = (endTime - startTime) / 1000;
		if (sec < 1) {
			return "<1s";
		} else if (sec < 2) {
			return "1-2s";
		} else if (sec < 3) {
			return "2-3s";
		} else if (sec < 4) {
			return "3-4s";
		} else if (sec < 5) {
			return "4-5s";
		} else if (sec < 6) {
			return "5-6s";
		} else if (sec < 7) {
			return "6-7s";
		} else if (sec < 8) {
			return "7-8s";
		} else if (sec < 9) {
			return "8-9s";
		} else if (sec < 10) {
			return "9-10s";
		} else {
			return ">10s";
		}
	}

	/** 设置展示关闭后是否自动重新加载。 */
	public void setAutoReload(boolean autoReload) {
		this.autoReload = autoReload;
	}

	/** 设置展示下一个广告前的延迟毫秒数（show_timeout）。 */
	public void setShowTimeout(int showTimeout) {
		this.showTimeout = showTimeout;
	}

	/** 设置预加载标志。 */
	public void setPreloaded(boolean preloaded) {
		this.preloaded = preloaded;
	}

	public boolean isPreloaded() {
		return preloaded;
	}

	public int getIntervalMinute() {
		return intervalMinute;
	}

	public void setIntervalMinute(int intervalMinute) {
		this.intervalMinute = intervalMinute;
	}

	public int getIntervalShowTimesLimit() {
		return intervalShowTimesLimit;
	}

	public void setIntervalShowTimesLimit(int intervalShowTimesLimit) {
		this.intervalShowTimesLimit = intervalShowTimesLimit;
	}

	/* ---------- Getter / Setter ---------- */

	public int getShowTimeout() {
		return showTimeout;
	}

	public int getShowTimesLimit() {
		return showTimesLimit;
	}

	public void setShowTimesLimit(int showTimesLimit) {
		this.showTimesLimit = showTimesLimit;
	}

	/** 返回该广告所属的广告位名。 */
	public String getPlacement() {
		return placement;
	}

	/** 注入 VPN 国家上下文。 */
	public void setVpnCountry(String vpnCountry) {
		this.vpnCountry = vpnCountry;
	}

	/** 是否启用 VPN 校验。 */
	public void setCheckVpn(boolean checkVpn) {
		this.checkVpn = checkVpn;
	}

	/**
	 * 启用 VPN 校验时，当前 VPN 国家与加载发起时不同（两者都为空不算不同）返回 true。
	 */
	public boolean isVpnCountryChanged() {
		if (checkVpn) {
			if (TextUtils.isEmpty(vpnCountryAtLoad) && TextUtils.isEmpty(vpnCountry)) {
				return false;
			}
			return !TextUtils.equals(vpnCountryAtLoad, vpnCountry);
		}
		return false;
	}

	/**
	 * 设置事件监听。
	 */
	public void setEventListener(AdEventListener eventListener) {
		this.eventListener = eventListener;
	}

	/** 设置对外的就绪/完成回调。 */
	public void setCallback(AdCallback callback) {
		this.callback = callback;
	}

	/** 设置展示结束回调。 */
	public void setDismissListener(AdDismissListener dismissListener) {
		this.dismissListener = dismissListener;
	}

	public AdEventListener getEventListener() {
		return eventListener;
	}

	/** 判断是否尚未设置事件监听。 */
	protected boolean hasNoListener() {
		return eventListener == null;
	}

	/** 设置广告 ID 说明。 */
	public void setAdIdDescription(String adIdDescription) {
		this.adIdDescription = adIdDescription;
	}

	/**
	 * 返回广告 ID 说明。
	 */
	public String getAdIdDescription() {
		return adIdDescription;
	}

	/**
	 * 返回当前缓存是否已超过过期时间。
	 *
	 * @return 已过期时返回 true。
	 */
	protected boolean isExpired() {
		// -1 turns expiry off, and 0 means nothing is cached. With 60 minutes, the ad expires once
		// more than 3,600,000 ms have passed since it loaded.
		return expireMinutes != -1 && loadedTime != 0
				&& System.currentTimeMillis() - loadedTime > expireMinutes * 60 * 1000L;
	}

	/** 设置缓存广告的过期分钟数，-1 表示永不过期。 */
	public void setExpireMinutes(int expireMinutes) {
		this.expireMinutes = expireMinutes;
	}

	/** 设置该广告本次加载的最大失败重试次数。 */
	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	/**
	 * 返回格式为 标签 / 广告位 / 广告类型 / id=广告 ID 的字符串。
	 */
	@Override
	public String toString() {
		// Fields that were never set, such as a missing label or placement, print as "null".
		return label + " / " + getPlacement() + " / " + getAdType() + " / id=" + getAdUnitId();
	}

	/* ---------- 排期调度 ---------- */

	/**
	 * 在 {@code delayMs} 毫秒后排程加载该对象。
	 *
	 * @param checkEarlierAds 为 true 时先检查同一广告位下排在该广告之前的广告是否已就绪，
	 *                        若是则不加载。
	 */
	public void scheduleLoad(final boolean force, long delayMs, final boolean checkEarlierAds) {
		if (checkEarlierAds) {
			// Ads in the placement's list are checked in order up to this one. If any earlier ad
			// is loaded, the schedule is skipped.
			List<AdBase> groupAds = AdLoader.getAdsFor(getPlacement());
			if (groupAds != null) {
				for (AdBase ad : groupAds) {
					if (ad == this) {
						break;
					} else if (ad.isLoaded()) {
						return; // 排在前面的广告已经就绪，不需要加载此广告
					}
				}
			}
		}
		// When force is off, an ad that is loaded or loading is not scheduled.
		if (!force && (isLoaded() || isLoading())) {
			return; // 非强制时，已就绪或正在加载则不需要加载此广告
		} else if(mainHandler != null) {
			mainHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The same check runs again when the task fires, since an earlier ad may have
					// finished loading during the delay.
					if (checkEarlierAds) {
						List<AdBase> groupAds = AdLoader.getAdsFor(getPlacement());
						if (groupAds != null) {
							for (AdBase ad : groupAds) {
								if (ad == AdBase.this) {
									break;
								} else if (ad.isLoaded()) {
									return; // 延迟期间排在前面的广告已就绪
								}
							}
						}
					}
					// A forced load goes through reload, which subclasses override. Otherwise
					// startLoad runs only if the ad is still neither loaded nor loading.
					if (force) {
						reload();
					} else if (!AdBase.this.isLoaded() && !isLoading()) {
						startLoad();
					}
				}
			}, delayMs);
		}
	}

	/**
	 * 广告累计展示次数，持久化于 show_times。
	 */
	static int adShowCount;
	/**
	 * Empty here; subclasses override it.
	 */
	public void bindActivity(Activity activity) {}

	public void bindLifecycle(Lifecycle lifecycle) {}
}
