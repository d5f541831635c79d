/*
 * Decides whether a rating dialog may appear for a named scene, using JSON settings from
 * RemoteConfigManager and counters kept in PrefsStore. getRateScene loads the settings, builds one
 * RateConfig per scene key, and runs canShowRate through a fixed chain of gates: an enabled scene,
 * the first allowed day, the first allowed attempt, earlier star clicks, a total show limit and a
 * skip/show cycle. The counters persist in preferences. The thresholds live in static fields that
 * each check overwrites with the checked scene's values, so they are shared by all scenes.
 */
package com.alroro.lib.rate;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.alroro.lib.rate.config.RateConfig;
import com.alroro.lib.rate.util.AppUtils;
import com.alroro.lib.vpn.PrefsStore;
import com.alroro.lib.stat.StatAgent;
import com.alroro.lib.stat.firebase.RemoteConfigManager;
import com.alroro.lib.stat.util.NativeUtils;

public class StarRateManager {

    /**
     * Epoch milliseconds that the day gate counts from; if setStartTime is never called it stays
     * 0, and the gate is counted from the epoch.
     */
    private static long startTime;
    private static JSONObject starConfig;
    /**
     * <code>(场景名, 场景配置)</code>
     */
    private static final HashMap<String, RateConfig> scenes = new HashMap<>();

    /**
     * Defaults for the thresholds. canShowRate replaces each one only when the scene's value
     * passes its guard and never resets them, so a value set by one scene stays in force for a
     * scene whose own value fails the guard.
     */
    private static int startDay = 1;
    private static int startCount = 1;
    private static int newUserShowTimes = 3; // 前3次一定展示
    private static int cycleSkipTimes = 0;
    private static int cycleShowTimes = 1;
    private static boolean configLoaded;

    public static void setStartTime(long startTime) {
        StarRateManager.startTime = startTime;
    }

    /**
     * Returns null when the scene is still unknown after loading, or when canShowRate refuses.
     * devChange true skips canShowRate, but getRateScene always passes false.
     */
    private static RateDialog prepareScene(Context context, String source, boolean devChange) {
        loadConfig();
        RateDialog rateDialog = null;
        RateConfig rateConfig = scenes.get(source);

        if (rateConfig == null) {
            StatAgent.onEventParam(context, "rate_debug_rateParam", source + "/getRateScene null");
            return rateDialog;
        }

        // After an app update, a stored star count below the scene maximum is reset to 0 so it no
        // longer blocks, while a count at or above the maximum is kept. Storing the new version
        // code makes this run once per version.
        if (NativeUtils.getVersionCode(context) != PrefsStore.getInt(context, "version_code")) {
            if (PrefsStore.getInt(context, "click_star_num") < rateConfig.getMaxStarCount()) {
                PrefsStore.putInt(context, "click_star_num", 0);
            }
            PrefsStore.putInt(context, "version_code", NativeUtils.getVersionCode(context));
        }

        // canShowRate always gets devChange false here, so every call that passes the day gate
        // raises rate_try_show_times, even when no dialog results.
        if (devChange || canShowRate(context, source, false)) {
            rateDialog = new RateDialog();
            rateDialog.setSource(source);
            rateDialog.applyConfig(rateConfig);
        }

        return rateDialog;
    }

    /**
     * 加载 star_config Json 配置文件
     */
    private static void loadConfig() {
        // Only a non-empty remote config that parses sets configLoaded. After an offline fallback
        // or a parse error, every call fetches and parses again.
        if (configLoaded) {
            return;
        }

        String configRes = RemoteConfigManager.getConfig("star_config.json", false);

        if (TextUtils.isEmpty(configRes)) {
            configRes = RemoteConfigManager.getOfflineConfig("star_config.json");
            configLoaded = false;
        } else {
            configLoaded = true;
        }

        if (!TextUtils.isEmpty(configRes)) {
            try {
                starConfig = new JSONObject(configRes);
            } catch (JSONException e) {
                e.printStackTrace();
                configLoaded = false;
                AppUtils.log("JSON 解析出错，请检查 JSON 格式！");
            }

            // Runs even when parsing throws, and then works on whatever starConfig held before,
            // which may be null.
            parseScenes();
        }
    }

    public static RateDialog getRateScene(Context context, String source) {
        return prepareScene(context, source, false);
    }

    private static boolean canShowRate(Context context, String source, boolean devChange) {
        RateConfig scene = scenes.get(source);
        if (scene == null || !scene.isStarEnabled()) {
            AppUtils.log("配置为空或该场景为 disable");
            return false;
        }
        if (scene.getStartDay() > 1) {
            startDay = scene.getStartDay();
        }
        Calendar gateDay = Calendar.getInstance();
        gateDay.setTimeInMillis(startTime);
        // For example, a start at 15:00 on day D with startDay 3 opens the gate at 00:00 on day
        // D+2.
        gateDay.add(Calendar.DATE, startDay - 1);
        gateDay.set(Calendar.HOUR_OF_DAY, 0);
        gateDay.set(Calendar.MINUTE, 0);
        gateDay.set(Calendar.SECOND, 0);
        if (System.currentTimeMillis() < gateDay.getTimeInMillis()) {
            AppUtils.log("第" + startDay + "天才允许评星");
            return false;
        } else {
            // The mark is set as soon as the day gate passes, before the counter and the remaining
            // gates run, so a later refusal does not undo it.
            scene.markSceneShown();
        }
        if (scene.getNewUserShowTimes() >= 0) {
            newUserShowTimes = scene.getNewUserShowTimes();
        }
        if (scene.getCycleSkipTimes() >= 0) {
            cycleSkipTimes = scene.getCycleSkipTimes();
        }
        if (scene.getCycleShowTimes() != 0) {
            cycleShowTimes = scene.getCycleShowTimes();
        }
        if (scene.getStartCount() > 0) {
            startCount = scene.getStartCount();
        }
        // The attempt counter is read and raised only after the day gate, so calls made before the
        // first allowed day count neither toward startCount nor toward the cycle.
        int showTimes = PrefsStore.getInt(context, "rate_try_show_times") + 1;
        if (!devChange) {
            PrefsStore.putInt(context, "rate_try_show_times", showTimes);
        }
        AppUtils.log(">>当前第" + showTimes + "次");

        if (showTimes < startCount) {
            AppUtils.log("第" + startCount + "次后才允许评星");
            return false;
        }

        int clickTimes = PrefsStore.getInt(context, "click_star_num");
        // A stored star count above getMaxStarCount refuses every later call. Counts from 1 up to
        // the maximum enter the skip window below.
        if (clickTimes > scene.getMaxStarCount()) {
            AppUtils.log("已经评星");
            return false;
        } else if (clickTimes > 0) {
            AppUtils.log("点击过1~3星，屏蔽" + scene.getSkipTimes() + "次");
            int clickStarTimes = PrefsStore.getInt(context, "count_click_star");
            // The window ends only on an exact match. With count_click_star 5 and getSkipTimes 3,
            // attempt 7 clears both values but still returns false, and attempt 8 goes on to the
            // gates below.
            if (showTimes - clickStarTimes == scene.getSkipTimes() - 1) {
                PrefsStore.putInt(context, "click_star_num", 0);
                PrefsStore.putInt(context, "count_click_star", 0);
            }
            return false;
        }

        int showLimit;
        // Low-star countries take their limit from getTemplate, others from getShowLimit; -1 means
        // no limit. Only a stored rate_show_times above the limit refuses, so with a limit of 2 a
        // stored 2 still passes. This class reads that count but never writes it.
        if (AppUtils.isLowStarCountry(context)) {
            showLimit = scene.getTemplate();
        } else {
            showLimit = scene.getShowLimit();
        }

        if (showLimit != -1 && PrefsStore.getInt(context, "rate_show_times") > showLimit) {
            AppUtils.log("不符条件，超过最多次数:" + showLimit + "次");
            return false;
        }

        if (!isShowTimeAllowed(showTimes)) {
            AppUtils.log("不符合：每" + cycleSkipTimes + "次展示" + cycleShowTimes + "次");
            return false;
        }

        return true;
    }

    /**
     * Builds a RateConfig for each key of star_scene and puts it in the shared map, replacing an
     * entry with the same key but never removing keys missing from newer JSON. Every scene gets
     * the same star_common values; for missing keys optInt gives 0, optBoolean false and optString
     * an empty string.
     */
    private static void parseScenes() {
        if (starConfig == null || starConfig.length() == 0) {
            return;
        }

        // star_common
        JSONObject common = starConfig.optJSONObject("star_common");
        // star_scene
        JSONObject scene = starConfig.optJSONObject("star_scene");
        // star_conditions
        JSONObject conditions = starConfig.optJSONObject("star_conditions");
        if (scene == null) {
            return;
        }
        Iterator<String> keys = scene.keys();
        try {
            while (keys.hasNext()) {
                String key = keys.next();
                RateConfig config = new RateConfig();
                JSONObject jsonObject = scene.optJSONObject(key);
                // star_enable
                config.setStarEnable(jsonObject.optBoolean("star_enable"));
                // star_conditions
                if (conditions != null) {
                    // While star_conditions exists, a scene without a "condition" string makes
                    // getString throw. The catch sits outside the loop, so scenes already put stay
                    // and the remaining keys are skipped.
                    jsonObject = conditions.optJSONObject(jsonObject.getString("condition"));
                    if (jsonObject != null) {
                        config.setTemplate(jsonObject.optInt("star_template"));
                        config.setNewShowTimes(jsonObject.optInt("new_show_times"));
                        config.setCycle(jsonObject.optInt("star_cycle"));
                        config.setShowTimesAfterCycle(jsonObject.optInt("show_times_after_cycle"));
                    }
                }
                // star_common
                if (common != null) {
                    config.setStartCount(common.optInt("start_count"));
                    config.setStartDay(common.optInt("start_day"));
                    config.setGoMarketMinStar(common.optInt("go_market_min_star"));
                    config.setMaxStarCount(common.optInt("max_star_count"));
                    config.setLevelDelayLowStar(common.optInt("level_delay_low_star"));
                    config.setBackSecondsLimit(common.optInt("star_back_seconds_limit"));
                    JSONArray starLevelCountry = common.optJSONArray("low_star_level_country");
                    if (starLevelCountry != null) {
                        ArrayList<String> country = new ArrayList<>();
                        for (int i = 0; i < starLevelCountry.length(); i++) {
                            String c = starLevelCountry.optString(i);
                            country.add(c);
                        }
                        // "??" is appended only when the array had at least one element; an empty
                        // array yields an empty list.
                        if (country.size() != 0) {
                            country.add("??");
                        }
                        config.setLowStarLevelCountry(country);
                    }
                    config.setBeanTimesAfterLowStar(common.optInt("bean_times_after_low_star"));
                    config.setNewMaxStarCount(common.optInt("new_max_star_count"));
                    config.setSecondNeedFeedbackPage(common.optBoolean("second_need_feedback_page"));
                    config.setShowMarketHint(common.optBoolean("show_market_hint"));
                    // 评星标题
                    config.setStarTitle(common.optString("star_title"));
                    config.setStarDesc(common.optString("star_desc"));
                    config.setCancelText(common.optString("cancel_text"));
                    // star_text
                    config.setStarText(common.optString("star_text"));
                    // 反馈标题
                    config.setFeedbackTitle(common.optString("feedback_title"));
                    // 反馈描述
                    config.setFeedbackDesc(common.optString("feedback_desc"));
                    // 反馈
                    config.setFeedbackText(common.optString("feedback_text"));
                }
                scenes.put(key, config);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 确定提示展示时机
     * @param showTimes 展示的次数
     */
    private static boolean isShowTimeAllowed(int showTimes) {
        // Both bounds use the shared fields set by the last canShowRate call; with the defaults
        // startCount 1 and newUserShowTimes 3, attempts 1 to 3 pass here outright.
        if (showTimes >= startCount && showTimes < startCount + newUserShowTimes) {
            // 新用户前几次一定要展示
            AppUtils.log("新用户前" + newUserShowTimes + "次一定展示");
            return true;
        }
        // 之后每个周期先跳过 cycleSkipTimes 次，再展示 cycleShowTimes 次
        int showSeq = showTimes - startCount - newUserShowTimes + 1;
        // Maps showSeq onto 1 to the cycle length. With cycleSkipTimes 2 and cycleShowTimes 1,
        // showSeq 1, 2, 3, 4 give show 1, 2, 3, 1, so only the third attempt of each group of
        // three passes; with the defaults 0 and 1, every attempt passes.
        int show = showSeq - ((showSeq - 1) / (cycleSkipTimes + cycleShowTimes)) * (cycleSkipTimes + cycleShowTimes);
        if (show <= cycleSkipTimes) {
            return false;
        } else
            return show <= cycleSkipTimes + cycleShowTimes;
    }

    /**
     * Empty; a call only makes sure this class is loaded, which runs its static initializers, such
     * as creating the scenes map.
     */
    static void onInit() {
    }
}
