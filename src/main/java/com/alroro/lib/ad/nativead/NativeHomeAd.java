/*
 * Picks one self-promotion ad from a remote JSON config, loads its icon and large image from a
 * cache folder or by download, and tells listeners on the main thread once the assets are ready.
 * startLoad marks the load and hands requestAds to a background executor. That task prunes cached
 * pictures, drops entries whose app is installed or whose daily show count is used up, then makes
 * a weighted random pick that applyAdConfig copies into fields. loadIcon and loadImage either
 * decode a cached file and call scheduleLoadedNotice, or post a download to the main handler.
 * bindView wires clicks into the view tree and records a show. Clicks launch the installed app or
 * open a tracking link, app store page or web URL.
 */
package com.alroro.lib.ad.nativead;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.alroro.lib.ad.base.AdBase;
import com.alroro.lib.ad.base.AdCallbacks;
import com.alroro.lib.ad.interstitial.HomeInterstitialAd;
import com.alroro.lib.ad.storage.AppUtils;
import com.alroro.lib.ad.storage.SpKvStore;
import com.alroro.lib.stat.executor.BackgroundExecutor;
import com.alroro.lib.stat.firebase.RemoteConfigManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页原生广告：管理广告素材加载、展示、点击等功能。
 */
public class NativeHomeAd extends NativeAdBase {
    /**
     * Kept across reset and returned by getAdUnitId.
     */
    private String adKey;                // 广告配置key
    // 广告配置参数
    private String packageName;          // 应用包名
    /**
     * Both names are joined to the cache pic folder by loadIcon and loadImage, and cleanUnusedPics
     * keeps any cached file whose name contains a configured name.
     */
    private String iconFileName;         // 图标文件名
    private String imageFileName;        // 大图文件名
    private String clickUrl;             // 点击跳转链接
    /**
     * Not cleared by reset, so after a reload requestAds leaves the previous pick out of the
     * weighted draw; it is also the preference key for the per-content show count.
     */
    private String contentId;            // 素材ID

    // 视图和状态管理
    private View adView;                 // 广告视图
    /**
     * Set in startLoad and read by scheduleLoadedNotice to measure the minimum wait.
     */
    private long loadTime;               // 加载时间戳


    /**
     * Written on the background executor by requestAds and read from other threads through
     * isLoading, hence volatile.
     */
    private volatile boolean loading = false; // 是否正在加载素材
    private volatile boolean loaded = false;  // 是否已经加载完成

    /**
     * Stays -1 when the picked entry has no layout_type.
     */
    public int layoutType;                   // 广告布局样式
    /**
     * When true, startLoad and reload return early and isLoaded reports true.
     */
    private boolean suspended = false;       // 是否暂停加载

    private boolean useTrackUrl = true;      // 是否使用跟踪链接

    /**
     * Overwritten for each entry during the filter loop in requestAds; reset restores 2.
     */
    private int showTimes = 2;        // 每个素材计划展示次数
    /**
     * Not touched by reset, so the interval survives reloads.
     */
    private int homeDelayShow = 0;           // 从开始加载到通知加载完成的最短间隔（秒）

    // 点击监听器
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With neither a package nor a URL, the click does nothing, and handleClick is skipped
            // as well.
            if (TextUtils.isEmpty(packageName) && TextUtils.isEmpty(clickUrl)) {
                return;
            }
            // An installed app is opened directly, and no click time or content id is stored.
            if (!TextUtils.isEmpty(packageName) && AppUtils.isAppInstalled(context, packageName)) {
                // 应用已安装，跳转应用
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
                // getLaunchIntentForPackage returns null for a package with no launcher entry, in
                // which case nothing is started.
                if (intent != null) {
                    // NEW_TASK lets the start work when the view's context is not an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    v.getContext().startActivity(intent);
                }
            } else {
                // 应用未安装或无包名，记录点击信息
                if (!TextUtils.isEmpty(packageName)) {
                    // Stores the click time under the package name and the content id under the
                    // package name plus "_id".
                    SpKvStore.putLong(context, packageName, System.currentTimeMillis());
                    SpKvStore.putString(context, packageName + "_id", contentId);
                    if (useTrackUrl) {
                        AppUtils.openUrl(context, clickUrl);
                    } else {
                        AppUtils.openAppStore(context, packageName);
                    }
                } else {
                    // 打开网页链接
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl));
                    // This branch runs only with an empty package, so the check above guarantees
                    // clickUrl is non-empty.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    v.getContext().startActivity(intent);
                }
            }
            // Runs after every branch, including an installed app whose launch intent was null.
            handleClick();
        }
    };

    /**
     * 构造函数，初始化广告配置。
     */
    public NativeHomeAd(Context context, String adKey) {
        super(context);
        this.adKey = adKey;
        // reset clears the listener and sets layoutType to -1, so a new instance starts unloaded.
        reset(); // 重置状态
    }

    /**
     * 在主线程通知加载成功。
     */
    private void postLoadedNotice() {
        // Success and finished are sent in one runnable, so they arrive in that order on the main
        // thread.
        AdBase.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyLoadSuccess();
                notifyLoadFinished();
            }
        });
    }

    /**
     * 重置广告状态和配置。
     */
    private void reset() {
        // contentId, adView, loadTime, suspended and homeDelayShow are not cleared here.
        packageName = null;
        iconFileName = null;
        imageFileName = null;
        bodyText = null;
        iconBitmap = null;
        iconUrl = null;
        imageBitmap = null;
        imageUrl = null;
        ctaText = null;
        clickUrl = null;
        loading = false;
        loaded = false;
        headlineText = null;
        iconListener = null;
        imageListener = null;
        iconLoaded = false;
        imageLoaded = false;
        layoutType = -1;
        setEventListener(null);
        showTimes = 2;
        useTrackUrl = true; // 默认使用跟踪链接
    }

    /**
     * 请求广告配置。
     */
    private void requestAds() {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                // With a null config only loading is cleared, at the end of the task.
                JSONObject data = RemoteConfigManager.fetchRemoteJson("home_ad_config");
                if (data != null) {
                    try {
                        // Pruning is based on the whole config, before any entry is picked.
                        cleanUnusedPics(data);

                        String placement = getPlacement();
                        JSONArray configArray;
                        // Uses the placement's own array when the config has it, else "home_ad";
                        // if neither exists, getJSONArray throws and the catch below leaves
                        // nothing loaded.
                        if (!TextUtils.isEmpty(placement) && data.has(placement)) {
                            configArray = data.getJSONArray(placement);
                        } else {
                            configArray = data.getJSONArray("home_ad");
                        }

                        JSONArray showConfigs = new JSONArray();
                        // Start of the daily window written by recordShow; 0 when no show has been
                        // recorded.
                        long lastTime = SpKvStore.getLongWithDefault(context, "pref_home_ad_show_time", 0L);
                        // 检查是否已超过24小时
                        if (System.currentTimeMillis() - lastTime > DateUtils.DAY_IN_MILLIS) {
                            // The local lastTime keeps the old value, so the per-entry check below
                            // still sees the window as expired and clears each entry's count.
                            SpKvStore.remove(context, "pref_home_ad_show_time");
                        }
                        for (int i = 0; i < configArray.length(); i++) {
                            JSONObject itemConfig = configArray.getJSONObject(i);
                            // Entries whose app is already installed are never shown.
                            String packageName = itemConfig.optString("app_pkg_name");
                            if (!TextUtils.isEmpty(packageName) && AppUtils.isAppInstalled(context, packageName)) {
                                continue;
                            }
                            String adId = itemConfig.optString("content_id");
                            if (System.currentTimeMillis() - lastTime > DateUtils.DAY_IN_MILLIS) {
                                SpKvStore.remove(context, adId);
                            }
                            showTimes = itemConfig.optInt("show_times", 2);
                            // An entry is skipped once its count reaches show_times; with
                            // show_times 2 and a stored count of 2, it is left out.
                            if (!TextUtils.isEmpty(adId) && SpKvStore.getInt(context, adId, 0) >= showTimes) {
                                continue;
                            }
                            showConfigs.put(itemConfig);
                        }
                        // When nothing is eligible, loaded stays false and no notice is posted.
                        if (showConfigs.length() == 0) {
                            loading = false;
                            return;
                        }
                        JSONArray validConfigs = new JSONArray();
                        int totalRatio = 0;
                        for (int i = 0; i < showConfigs.length(); i++) {
                            JSONObject itemConfig = showConfigs.getJSONObject(i);
                            String adId = itemConfig.optString("content_id");
                            // Leaves out the last shown content; if that was the only eligible
                            // entry, validConfigs is empty and nothing is picked. A missing ratio
                            // counts as 100.
                            if (!TextUtils.equals(contentId, adId)) {
                                totalRatio += itemConfig.optInt("ratio", 100);
                                validConfigs.put(itemConfig);
                            }
                        }
                        Random random = new Random(System.currentTimeMillis());
                        // nextInt needs a positive bound, so a total of zero or less uses 0; with
                        // every ratio 0, no entry satisfies the check below and nothing is picked.
                        int randomNum = totalRatio <= 0 ? 0 : random.nextInt(totalRatio);
                        int cumulative = 0;
                        // Weighted pick over the remaining items. With ratios 100 and 50,
                        // totalRatio is 150 and randomNum falls in 0..149. The first item is taken
                        // when randomNum is below 100, otherwise the second.
                        for (int i = 0; i < validConfigs.length(); i++) {
                            JSONObject itemConfig = validConfigs.getJSONObject(i);
                            int itemRatio = itemConfig.optInt("ratio", 100);
                            if (randomNum < cumulative + itemRatio) {
                                applyAdConfig(itemConfig);
                                // loaded is set before the assets exist; isLoaded still waits for
                                // iconLoaded and imageLoaded whenever the matching URL is set.
                                loaded = true;
                                // When both files are cached, the icon's notice attempt fails
                                // isLoaded because the image is not yet flagged, so only
                                // loadImage's call posts.
                                loadIcon();
                                loadImage();
                                break;
                            } else {
                                cumulative += itemRatio;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                // Reached after a pick, after a caught exception, or with a null config, but not
                // after the early return above.
                loading = false;
            }
        };
        BackgroundExecutor.getInstance().execute(r);
    }

    /**
     * 加载广告大图素材。
     */
    private void loadImage() {
        if (!TextUtils.isEmpty(imageFileName) && !TextUtils.isEmpty(imageUrl)) {
            // The same folder is scanned by cleanUnusedPics.
            final String parentDir = context.getCacheDir().getPath() + "/pic/";
            final String fullPath = parentDir + imageFileName;

            if (new File(fullPath).exists()) {
                try {
                    imageBitmap = BitmapFactory.decodeFile(fullPath);
                    imageLoaded = true;
                    notifyReady();
                    scheduleLoadedNotice();
                } catch (OutOfMemoryError err) {
                    imageLoaded = false;
                }
            } else {
                // Creates the folder so the download has a place to write, then runs the download
                // on the main handler.
                new File(parentDir).mkdirs();
                AdBase.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Installs a callback that resets the ad on completion, but only when no
                        // listener is set.
                        ensureReady();
                        downloadImage(fullPath);
                    }
                });
            }
        }
    }

    /**
     * Icon counterpart of loadImage: a cached file is decoded and flagged here, otherwise a
     * download is posted to the main handler.
     */
    private void loadIcon() {
        if (!TextUtils.isEmpty(iconFileName) && !TextUtils.isEmpty(iconUrl)) {
            final String parentDir = context.getCacheDir().getPath() + "/pic/";
            final String fullPath = parentDir + iconFileName;

            if (new File(fullPath).exists()) {
                iconBitmap = BitmapFactory.decodeFile(fullPath);
                iconLoaded = true;
                scheduleLoadedNotice();
            } else {
                new File(parentDir).mkdirs();
                AdBase.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ensureReady();
                        downloadIcon(fullPath);
                    }
                });
            }
        }
    }

    /**
     * 记录广告展示次数，并上报展示事件。
     */
    private void recordShow() {

        // Reported even when there is no contentId to count.
        reportShowSuccess();

        if (!TextUtils.isEmpty(contentId)) {
            /**
             * 广告展示逻辑：记录广告的展示次数和最后展示时间戳。
             */
            long lastShowTime = SpKvStore.getLongWithDefault(context, "pref_home_ad_show_time", 0L);
            // Example: a first show with no stored time starts a window now and stores a count of
            // 1; later shows within a day only raise the count.
            int showCount = SpKvStore.getInt(context, contentId, 0);
            showCount++;
            // Only the start of a new window rewrites the timestamp; requestAds clears old counts
            // once that window is more than a day old.
            if (System.currentTimeMillis() - lastShowTime > DateUtils.DAY_IN_MILLIS) {
                SpKvStore.putLong(context, "pref_home_ad_show_time", System.currentTimeMillis());
                SpKvStore.putInt(context, contentId, showCount);
            } else {
                SpKvStore.putInt(context, contentId, showCount);
            }
        }
        // The HomeInterstitialAd subclass does not send the shown notice from here.
        if (!(this instanceof HomeInterstitialAd)) {
            notifyShown();
        }
    }

    private void ensureReady() {
        if (hasNoListener()) {
            setCallback(new AdCallbacks() {
                @Override
                public void onComplete() {
                    // Completing clears the picked ad and every loaded flag.
                    reset();
                }
            });
        }
    }

    @Override
    public void reload() {
        // The parent reload runs even while suspended.
        super.reload();
        if (this.suspended) {
            return;
        }
        // Because reset clears loaded, startLoad sends a new request, and the kept contentId
        // excludes the ad just shown.
        reset();
        startLoad();
    }

    @Override
    public void unbindView() {
        // The root's click listener is removed, and descendants get no-op touch listeners in place
        // of the ones from bindTouchListeners.
        if (adView != null) {
            adView.setOnClickListener(null);
            clearListeners(adView);
            this.adView = null;
        }
    }

    /**
     * 素材就绪后，按最短间隔在主线程通知加载完成。
     */
    void scheduleLoadedNotice() {
        // Called after each asset is decoded; nothing is posted while isLoaded is false.
        if (isLoaded()) {
            if (homeDelayShow > 0) {
                // Holds the ready notice until homeDelayShow has passed since startLoad. For
                // example, an interval of 5 with a load 2000 ms ago posts after 3000 ms.
                // isLoaded() is checked only now, not when the delayed task runs.
                long remainTime = homeDelayShow * 1000L - (System.currentTimeMillis() - loadTime);
                if (remainTime > 0) {
                    AdBase.mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            postLoadedNotice();
                        }
                    }, remainTime);
                    return;
                }
            }
            // Reached when no interval is set or the interval has already passed.
            postLoadedNotice();
        }
    }

    /**
     * 递归清理视图的监听器。
     */
    private void clearListeners(View v) {
        // Walks the tree depth-first so every descendant is cleared.
        if (v instanceof ViewGroup) {
            ViewGroup vp = (ViewGroup) v;
            for (int i = 0, count = vp.getChildCount(); i < count; ++i) {
                clearListeners(vp.getChildAt(i));
            }
        }
        if (v != adView) {
            // Replacing the touch listener stops it from reattaching clickListener on the next
            // touch.
            v.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            v.setOnClickListener(null);
        }
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    /**
     * 设置从开始加载到通知加载完成的最短间隔时间（秒）。
     */
    public void setHomeDelayShow(int seconds) {
        // Zero or a negative value means no wait.
        this.homeDelayShow = seconds;
    }

    @Override
    public boolean isLoaded() {
        if (suspended) {
            // A suspended ad always reports loaded, whatever its assets.
            return true;
        }
        if (isExpired()) {
            return false;
        }
        // An ad with neither an icon URL nor an image URL never counts as loaded.
        if (TextUtils.isEmpty(iconUrl) && TextUtils.isEmpty(imageUrl)) {
            return false;
        }

        if (!(this instanceof HomeInterstitialAd)) {
            // Image-only ads are rejected when width divided by height is below 0.85; 600x800
            // gives 0.75 and fails, 800x600 gives 1.33 and passes.
            if (TextUtils.isEmpty(iconUrl) && imageLoaded && imageBitmap != null) {
                float ratio = (float) imageBitmap.getWidth() / imageBitmap.getHeight();
                if (ratio < 0.85f) {
                    return false;
                }
            }
        }

        // Each asset is required only when its URL is set.
        return loaded && (TextUtils.isEmpty(imageUrl) || imageLoaded) && (TextUtils.isEmpty(iconUrl) || iconLoaded);
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void startLoad() {
        // The parent startLoad runs even while suspended.
        super.startLoad();
        if (suspended) {
            return;
        }
        // Expiry is only reported and tagged here; a new request goes out only when loaded is
        // false.
        if (isExpired()) {
            reportCacheExpired();
            setTimingTag("auto_load_after_expired");
        }
        if (!loaded) {
            loading = true;
            // loadTime is recorded before the request so the notice delay counts from now.
            loadTime = System.currentTimeMillis();
            requestAds(); // 请求广告配置
            reportLoadStart(); // 上报开始加载
        }
    }

    /**
     * 绑定触摸监听器到视图。
     */
    private void bindTouchListeners(View v) {
        if (v instanceof ViewGroup) {
            ViewGroup vp = (ViewGroup) v;
            for (int i = 0, count = vp.getChildCount(); i < count; ++i) {
                bindTouchListeners(vp.getChildAt(i));
            }
        }
        // The root is skipped because bindView sets clickListener on it directly.
        if (v != adView) {
            v.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Each child gets clickListener on its first ACTION_DOWN. Returning false
                    // keeps the view's own touch handling, so the click can fire when that same
                    // gesture ends.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        v.setOnClickListener(clickListener);
                    }
                    return false;
                }
            });
        }
    }

    /**
     * 将广告视图绑定到指定视图。
     */
    @Override
    public void bindView(View adView) {
        this.adView = adView;
        this.adView.setOnClickListener(clickListener);
        bindTouchListeners(this.adView);
        // Every bindView call counts a show, so binding the same ad twice counts twice.
        recordShow(); // 记录广告展示
    }

    /**
     * 清理缓存文件中未使用的广告素材。
     */
    private void cleanUnusedPics(JSONObject json) {
        // Collects the entries of every array in the config, across all placements; keys whose
        // value is not an array are skipped.
        JSONArray allAdInfo = new JSONArray();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) {
            JSONArray array = json.optJSONArray(it.next());
            if (array == null) {
                continue;
            }
            for (int i = 0; i < array.length(); i++) {
                try {
                    allAdInfo.put(array.get(i));
                } catch (JSONException e) {
                }
            }
        }

        String fullPath = context.getCacheDir().getPath() + "/pic/";
        File parent = new File(fullPath);
        File[] children = parent.listFiles();

        List<String> usedPics = new ArrayList<>();
        // With no cached files, nothing is collected or deleted.
        if (children != null && children.length > 0) {
            // 收集所有可能用到的文件名
            for (int i = 0; i < allAdInfo.length(); i++) {
                try {
                    JSONObject config = allAdInfo.getJSONObject(i);
                    String pkgName = config.optString("app_pkg_name");
                    // An entry with an installed app does not protect its files, so those are
                    // deleted.
                    if (!TextUtils.isEmpty(pkgName) && AppUtils.isAppInstalled(context, pkgName)) {
                        continue;
                    }
                    String icon = config.optString("icon_name");
                    String pic = config.optString("image_name");
                    if (!TextUtils.isEmpty(icon) && usedPics.indexOf(icon) == -1) {
                        usedPics.add(icon);
                    }
                    if (!TextUtils.isEmpty(pic) && usedPics.indexOf(pic) == -1) {
                        usedPics.add(pic);
                    }
                } catch (Exception e) {
                }
            }

            // 删除不在可用列表中的文件
            for (File file : children) {
                boolean used = false;
                for (String useFile : usedPics) {
                    // Matching is by substring: a used name "banner.png" also keeps a file named
                    // "banner.png.tmp".
                    if (file.getName().contains(useFile)) {
                        used = true;
                        break;
                    }
                }
                if (!used) {
                    file.delete();
                }
            }
        }
    }

    /**
     * 获取广告配置键。
     */
    @Override
    public String getAdUnitId() {
        return adKey;
    }

    /**
     * 应用广告配置，解析并设置配置信息，包括包名、素材路径、布局样式等。
     */
    private void applyAdConfig(JSONObject itemConfig) {
        // optString returns an empty string for missing keys, so fields read as empty after a pick
        // rather than null; the isEmpty checks treat both alike.
        packageName = itemConfig.optString("app_pkg_name");
        iconFileName = itemConfig.optString("icon_name");
        imageFileName = itemConfig.optString("image_name");
        headlineText = itemConfig.optString("ad_name");
        bodyText = itemConfig.optString("ad_desc");
        iconUrl = itemConfig.optString("icon_url");
        imageUrl = itemConfig.optString("image_url");
        ctaText = itemConfig.optString("action");
        clickUrl = itemConfig.optString("ad_click");
        contentId = itemConfig.optString("content_id");
        layoutType = itemConfig.optInt("layout_type", -1);
        useTrackUrl = itemConfig.optBoolean("use_track_url", true);
    }

    @Override
    public boolean show() {
        // Always returns false; the ad is displayed through bindView instead.
        return false;
    }

    @Override
    public String getAdType() {
        return "native_home";
    }
}
