/*
 * Singleton lifecycle listener that tracks live activities, the cold-start flag on AppContext and
 * the last pause time. Once register attaches it to the Application, create events push activities
 * onto a stack, destroy events remove them, and finishAll finishes all that remain. Each pause
 * stamps lastPausedTime. isAdIntervalElapsed combines that stamp with fromBackground, a flag set
 * through setFromBackground and cleared when a non-ad activity resumes.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.ads.AdActivity;
import com.alroro.lib.ad.BeanHomeAdActivity;
import com.alroro.lib.stat.StatAgent;
import com.alroro.lib.stat.util.StatLogger;
import app.util.AdDisplayPolicy;

import java.util.Iterator;
import java.util.Stack;

public class AppActivityTracker extends ActivityLifecycleAdapter {
    /**
     * Created eagerly, so every caller of getInstance shares this one tracker.
     */
    private static final AppActivityTracker INSTANCE = new AppActivityTracker();

    private int activityCount;
    /**
     * Activities are kept in creation order and leave on destroy or through finishAll.
     */
    private Stack<Activity> activityStack = new Stack<>();

    private boolean fromBackground = false;//判断app是否是从后台回到前台
    private long lastPausedTime = 0;

    public static AppActivityTracker getInstance() {
        return INSTANCE;
    }

    public void register(Application app) {
        app.registerActivityLifecycleCallbacks(this);
    }

    public boolean isFromBackground() {
        return fromBackground;
    }

    public boolean isAdIntervalElapsed() {
        int timeIntervals = AdDisplayPolicy.getTimeIntervals();
        StatLogger.debug("AppRemoteConfigUtils", "timeIntervals : " + timeIntervals);

        // All three conditions must hold. First, the time since the last pause of any activity is
        // at least the configured seconds. Second, a pause has happened. Third, the app is flagged
        // as back from background. With 30 seconds configured and a pause 45 s ago, 45000 >= 30000
        // is true. The 1000L turns the product into a long.
        return System.currentTimeMillis() - lastPausedTime >= timeIntervals * 1000L
                && lastPausedTime != 0L
                && fromBackground;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Every created activity is pushed, ad screens included.
        activityStack.push(activity);
        // activityCount never goes past 1, so coldStart is true only until a second activity is
        // created.
        if (activityCount == 0) {
            AppContext.coldStart = true;
            activityCount++;
        } else if (activityCount == 1) {
            AppContext.coldStart = false;
        }
    }


    @Override
    public void onActivityDestroyed(Activity activity) {
        removeActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Any activity's pause moves the stamp, including switches between this app's own screens.
        setLastPausedTime(System.currentTimeMillis());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Resuming either ad activity type leaves the background flag set and sends no return
        // event.
        if (activity instanceof AdActivity) {
        } else if (activity instanceof BeanHomeAdActivity) {
        } else {
            if (isFromBackground()) {
                // The flag is cleared before the event is sent, so one return from background
                // reports once.
                setFromBackground(false);
                StatAgent.onEvent(activity, "app_return_app");
            }
        }
    }

    public void onTrimLevel(int level) {
    }

    /**
     * 设置此app是否是从后台到前台
     *
     * @param fromBackground true:是从后台回到前台
     */
    public void setFromBackground(boolean fromBackground) {
        this.fromBackground = fromBackground;
    }

    private void setLastPausedTime(long lastPausedTime) {
        this.lastPausedTime = lastPausedTime;
    }

    public void finishAll() {
        // Removing through the iterator avoids a ConcurrentModificationException. The later
        // onActivityDestroyed then finds the entry already gone.
        Iterator<Activity> it = activityStack.iterator();
        while (it.hasNext()) {
            Activity ac = it.next();
            it.remove();
            ac.finish();
        }
    }

    private boolean removeActivity(Activity activity) {
        // A null activity, or one not in the stack, returns false.
        return activity != null && activityStack.remove(activity);
    }
}
