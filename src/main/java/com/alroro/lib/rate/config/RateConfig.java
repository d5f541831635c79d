/*
 * Holds one scene's rating-prompt settings in plain fields. Setters take the remote values, and
 * getters, several of them named apart from their keys, hand the values to the rating flow. Every
 * field starts at false, 0 or null until its setter runs, so an unset scene reports isStarEnabled
 * false and null texts. lowStarLevelCountry alone is static, so the last call of
 * setLowStarLevelCountry on any instance decides what every instance returns.
 */
package com.alroro.lib.rate.config;

import java.util.ArrayList;

/**
 * One scene of the remote "star_config": the scene's own values ("star_scene" and the condition
 * it names in "star_conditions") and the values of "star_common", which every scene shares.
 */
public class RateConfig {
    /**
     * "low_star_level_country" of star_common, the same for every scene, so it is kept once.
     */
    private static ArrayList<String> lowStarLevelCountry;

    private boolean starEnable;
    private int template;
    private int newShowTimes;
    private int cycle;
    private int showTimesAfterCycle;
    private int startCount;
    private int startDay;
    private int goMarketMinStar;
    private int maxStarCount;
    private int levelDelayLowStar;
    private int backSecondsLimit;
    private int beanTimesAfterLowStar;
    private int newMaxStarCount;
    private boolean secondNeedFeedbackPage;
    private boolean showMarketHint;
    private String starTitle, starDesc, cancelText, starText, feedbackTitle, feedbackDesc, feedbackText;
    private boolean sceneShown;

    /**
     * The countries of "low_star_level_country"; null when the config names none.
     */
    public static ArrayList<String> getLowStarLevelCountry() {
        // Null until some instance's setLowStarLevelCountry has run.
        return lowStarLevelCountry;
    }

    public void setStarEnable(boolean starEnable) {
        this.starEnable = starEnable;
    }

    public boolean isStarEnabled() {
        return starEnable;
    }

    public void setTemplate(int template) {
        this.template = template;
    }

    public int getTemplate() {
        return template;
    }

    /** "new_show_times": the first tries that always show. */
    public void setNewShowTimes(int newShowTimes) {
        this.newShowTimes = newShowTimes;
    }

    /**
     * Returns the "new_show_times" value; the getter's name differs from the key.
     */
    public int getNewUserShowTimes() {
        return newShowTimes;
    }

    /** "star_cycle": the tries skipped at the start of each later cycle. */
    public void setCycle(int cycle) {
        this.cycle = cycle;
    }

    /**
     * Returns "star_cycle", the count of skipped tries, not the length of a cycle.
     */
    public int getCycleSkipTimes() {
        return cycle;
    }

    /** "show_times_after_cycle": the tries shown after the skipped ones of each cycle. */
    public void setShowTimesAfterCycle(int showTimesAfterCycle) {
        this.showTimesAfterCycle = showTimesAfterCycle;
    }

    public int getCycleShowTimes() {
        return showTimesAfterCycle;
    }

    public void setStartCount(int startCount) {
        this.startCount = startCount;
    }

    public int getStartCount() {
        return startCount;
    }

    /** "start_day": the day after the first launch from which the card may show. */
    public void setStartDay(int startDay) {
        this.startDay = startDay;
    }

    public int getStartDay() {
        return startDay;
    }

    /** "go_market_min_star": the fewest stars that lead to the store. */
    public void setGoMarketMinStar(int goMarketMinStar) {
        this.goMarketMinStar = goMarketMinStar;
    }

    /** A pick of more stars than this leads to the store. */
    public int getRatingThreshold() {
        // Example: go_market_min_star 4 gives 3, so picks of 4 and 5 stars exceed it. An unset
        // value of 0 gives -1, which every pick exceeds.
        return goMarketMinStar - 1;
    }

    public void setMaxStarCount(int maxStarCount) {
        this.maxStarCount = maxStarCount;
    }

    public int getMaxStarCount() {
        return maxStarCount;
    }

    public void setLevelDelayLowStar(int levelDelayLowStar) {
        this.levelDelayLowStar = levelDelayLowStar;
    }

    /** "star_back_seconds_limit", handed to the store-guide screen. */
    public void setBackSecondsLimit(int backSecondsLimit) {
        this.backSecondsLimit = backSecondsLimit;
    }

    /**
     * Returns "star_back_seconds_limit".
     */
    public int getBackSeconds() {
        return backSecondsLimit;
    }

    public void setLowStarLevelCountry(ArrayList<String> lowStarLevelCountry) {
        // The list is kept by reference and shared by every instance, so later changes to the
        // caller's list show through here.
        RateConfig.lowStarLevelCountry = lowStarLevelCountry;
    }

    /**
     * Returns the same static list as getLowStarLevelCountry.
     */
    public ArrayList<String> getTags() {
        return lowStarLevelCountry;
    }

    /** "bean_times_after_low_star": the tries skipped after a low rating. */
    public void setBeanTimesAfterLowStar(int beanTimesAfterLowStar) {
        this.beanTimesAfterLowStar = beanTimesAfterLowStar;
    }

    /**
     * Returns "bean_times_after_low_star".
     */
    public int getSkipTimes() {
        return beanTimesAfterLowStar;
    }

    public void setNewMaxStarCount(int newMaxStarCount) {
        this.newMaxStarCount = newMaxStarCount;
    }

    /** No key sets a cap on the shows: -1, none. */
    public int getShowLimit() {
        // Fixed; no field or setter changes it.
        return -1;
    }

    /** "second_need_feedback_page": a low rating leads to the feedback step. */
    public void setSecondNeedFeedbackPage(boolean secondNeedFeedbackPage) {
        this.secondNeedFeedbackPage = secondNeedFeedbackPage;
    }

    /**
     * Returns "second_need_feedback_page".
     */
    public boolean isFeedbackEnabled() {
        return secondNeedFeedbackPage;
    }

    public void setShowMarketHint(boolean showMarketHint) {
        this.showMarketHint = showMarketHint;
    }

    public void setStarTitle(String starTitle) {
        this.starTitle = starTitle;
    }

    public String getTitle() {
        return starTitle;
    }

    public void setStarDesc(String starDesc) {
        this.starDesc = starDesc;
    }

    public String getDesc() {
        return starDesc;
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    public String getCancelText() {
        return cancelText;
    }

    public void setStarText(String starText) {
        this.starText = starText;
    }

    /**
     * Returns the confirm-button text set through setStarText.
     */
    public String getSureText() {
        return starText;
    }

    public void setFeedbackTitle(String feedbackTitle) {
        this.feedbackTitle = feedbackTitle;
    }

    public String getFeedbackTitle() {
        return feedbackTitle;
    }

    public void setFeedbackDesc(String feedbackDesc) {
        this.feedbackDesc = feedbackDesc;
    }

    public String getFeedbackDesc() {
        return feedbackDesc;
    }

    public void setFeedbackText(String feedbackText) {
        this.feedbackText = feedbackText;
    }

    public String getFeedbackText() {
        return feedbackText;
    }

    /** Marks that the scene has passed the day gate. */
    public void markSceneShown() {
        // Nothing in this class clears the flag, so it stays true for the instance's life.
        sceneShown = true;
    }
}
