/*
 * A five-star rating dialog fragment. Callers set source, listener and a RateConfig before it is
 * shown. onCreateView fills any still-empty texts from string resources, and onViewCreated binds
 * the views and counts the show. The first onResume reveals the stars one after another through
 * StarRevealTask, and their listeners then start the looping dot animation toward the fifth star.
 * A star click logs, redraws the stars and, by ratingThreshold, either starts BeanACDataActivity,
 * moves to the feedback step or closes. The dismissed and paused flags are read by the dot loop
 * and onStart across these handler callbacks.
 */
package com.alroro.lib.rate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.alroro.lib.R;
import com.alroro.lib.rate.activity.BeanACDataActivity;
import com.alroro.lib.rate.config.RateConfig;
import com.alroro.lib.rate.util.AnimUtils;
import com.alroro.lib.rate.util.AppUtils;
import com.alroro.lib.stat.util.NetworkUtils;
import com.alroro.lib.vpn.PrefsStore;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings({"WeakerAccess", "unused"})
public class RateDialog extends DialogFragment {
    // The template numbers that applyConfig accepts.
    public static final int[] TEMPLATES = {1, 2, 3, 4, 5, 6};

    private View rootView;
    private RateListener listener;
    private Context context;
    TextView descText;
    int descBottom;
    private TextView feedbackTitleView;
    private LinearLayout feedbackLayout;
    private RelativeLayout titleBar;
    private RelativeLayout rateArea;
    private LinearLayout starsLayout;
    ImageView[] starViews;
    private TextView feedbackButton;

    // Inflated in onCreateView; fillDefaults sets it back to the template 3 layout on every view
    // creation, whatever template applyConfig chose.
    private int layoutRes = R.layout.fragment_bean_rate_template3;
    // Drawable each star shows as its reveal animation starts (see StarAnimationListener).
    int starCheckedRes = R.drawable.ic_star_checked_tmpl_two;

    // The no-argument Handler is bound to the looper of the thread that constructs the fragment;
    // every delayed step (reveals, dot loop, feedback step, closing) runs through it.
    Handler handler = new Handler();
    // Last reveal animator started; each StarRevealTask overwrites it.
    Animator starAnimator;
    // Number of star reveal animations that have ended; StarAnimationListener acts when it reaches
    // 5, and since it is only ever incremented that happens at most once per instance.
    int animCount = 0;
    // False until the first onResume schedules the staggered reveal; later resumes take the reset
    // path instead.
    private boolean shown = false;

    private String title, desc, sureText, cancelText, feedbackTitle, feedbackDesc,
            feedbackText;
    // Suffix passed with every event name to AppUtils.logEvent.
    private String source = "default";

    // Only template 3 gets the feedback views, the feedback animation and the per-count star
    // drawables.
    private int template = 3;
    // A selection strictly greater than this starts BeanACDataActivity; one at or below it goes to
    // the feedback step or closes.
    private int ratingThreshold = 4;
    // applyConfig can only switch this off.
    private boolean feedbackEnabled = true;
    // Passed to BeanACDataActivity as the back_seconds_limit extra.
    private int backSeconds = 20;
    // Replaced wholesale by applyConfig and checked with AppUtils.hasAnyTag to choose what the
    // feedback button does.
    private ArrayList<String> tags = new ArrayList<>();
    // True: the feedback button reports feedback and closes; false: it starts BeanACDataActivity.
    // Set in showFeedbackStep on each feedback step.
    private boolean sendsFeedback = true;

    // Last star number clicked, 1 to 5, or 0 before any click.
    private int starCount = 0;

    private ImageView dotView;
    // Set by every click; it stops the dot loop and makes onStart close the dialog.
    private boolean dismissed = false;

    // Dot loop: flies dotView over the offset between its own centre and the fifth star's centre,
    // hides it after each flight and repeats 600 ms later, until a click sets dismissed or the
    // fragment pauses. Example: dot centre (300, 900) and star centre (500, 400) give translations
    // -200 and 500.
    Runnable dotRunnable = new Runnable() {
        @Override
        public void run() {
            // Returns without rescheduling, so the loop stops; a later onResume restarts it.
            if (dismissed || paused) {
                return;
            }
            Rect dotRect = new Rect();
            dotView.getGlobalVisibleRect(dotRect);
            Rect star5Rect = new Rect();
            starViews[4].getGlobalVisibleRect(star5Rect);
            int endX = star5Rect.centerX();
            int endY = star5Rect.centerY();

            // 坐标尚不可用时延迟重试
            if (dotRect.centerX() == 0 || dotRect.centerY() == 0 ||
                    endX == 0 || endY == 0) {
                // Retries every 100 ms, with no limit, until all four coordinates are non-zero.
                handler.postDelayed(dotRunnable, 100);
                return;
            }

            float toTranslateX = dotRect.centerX() - endX;
            float toTranslateY = dotRect.centerY() - endY;
            dotView.setVisibility(View.VISIBLE);

            AnimatorSet dotAnimator = AnimUtils.createDotFlight(dotView, toTranslateX, toTranslateY);
            dotAnimator.cancel();
            dotAnimator.start();
            dotAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // The flags are checked again when each flight ends, so a click or pause
                    // during a flight stops the loop there.
                    if (dismissed || paused) {
                        handler.removeCallbacks(dotRunnable);
                    } else {
                        if (dotView != null)
                            dotView.setVisibility(View.INVISIBLE);
                        // 600 ms pause between flights.
                        handler.postDelayed(dotRunnable, 600);
                    }
                }
            });
        }
    };


    // Shared by the title, desc, five stars and feedback button. Every click sets dismissed first,
    // so even a click on title or desc, which match no branch, stops the dot loop and marks the
    // dialog for closing in onStart.
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismissed = true;
            int id = v.getId();
            if (id == R.id.iv_close_feedback) {
                AppUtils.logEvent(context, "rate_close_feedback_", source);
                dismissDialog();
            } else if (id == R.id.tv_feedback_btn) {
                // Stays true unless showFeedbackStep found a tag match.
                if (sendsFeedback) {
                    AppUtils.logEvent(context, "rate_click_feedback_", source);

                    if (listener != null)
                        listener.onFeedback();
                    dismissDialog();
                } else {
                    // When tags matched in showFeedbackStep, the button opens the store page
                    // instead of closing the dialog.
                    StarRateManager.onInit();
                    openMarket();
                }
            } else if (id == R.id.iv_star1) {
                // Each star id maps to its 1-based number; starCount keeps it for the
                // click_star_num record in selectStars.
                starCount = 1;
                selectStars(starCount);
            } else if (id == R.id.iv_star2) {
                starCount = 2;
                selectStars(starCount);
            } else if (id == R.id.iv_star3) {
                starCount = 3;
                selectStars(starCount);
            } else if (id == R.id.iv_star4) {
                starCount = 4;
                selectStars(starCount);
            } else if (id == R.id.iv_star5) {
                starCount = 5;
                selectStars(starCount);
            }
        }
    };
    private boolean animationStarted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar; Holo light dialog theme with minimum width.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_MinWidth);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity serves as the context for prefs, events and intents; it is only assigned
        // here, so it stays null until the view is created.
        context = getActivity();
        // Runs before inflation and before onViewCreated reads the texts; values from applyConfig
        // are kept and only empty ones come from string resources.
        fillDefaults();
        rootView = inflater.inflate(layoutRes, container, false);
        return rootView;
    }

    private boolean paused = false;

    @Override
    public void onPause() {
        super.onPause();
        // The dot loop sees this at its next check and stops.
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // Kept hidden until the dot loop shows it for a flight.
        dotView.setVisibility(View.INVISIBLE);

        // set height
        if (getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams attr = getDialog().getWindow().getAttributes();
            // Fixed window height from a dimension resource, reapplied on each resume.
            attr.height = (int) getResources().getDimension(DimenIds.ac_rate_dialog_height);
            getDialog().getWindow().setAttributes(attr);
        }

        // Later resumes, for example after returning from another screen, restore unselected stars
        // and restart the dot loop after 700 ms; removing pending callbacks first keeps two loops
        // from running.
        if (shown) {
            resetStars();
            handler.removeCallbacks(dotRunnable);
            handler.postDelayed(dotRunnable, 700);
        } else {
            // First resume: the five stars are revealed one by one at 200, 280, 360, 440 and 520
            // ms.
            long delay = 200;
            for (ImageView star : starViews) {
                handler.postDelayed(new StarRevealTask(this, star), delay);
                delay += 80;
            }
            shown = true;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Coming back after any click, for example from the store page, closes the dialog.
        if (dismissed) dismissDialog();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        rateArea = view.findViewById(R.id.layout_area_rate);
        TextView titleText = view.findViewById(R.id.tv_rate_title);
        descText = view.findViewById(R.id.tv_rate_desc);

        // Index i holds star i+1; dotRunnable and showFeedbackStep use index 4, the fifth star.
        starViews = new ImageView[5];
        starViews[0] = view.findViewById(R.id.iv_star1);
        starViews[1] = view.findViewById(R.id.iv_star2);
        starViews[2] = view.findViewById(R.id.iv_star3);
        starViews[3] = view.findViewById(R.id.iv_star4);
        starViews[4] = view.findViewById(R.id.iv_star5);

        dotView = view.findViewById(R.id.iv_dot);

        // 反馈
        feedbackButton = view.findViewById(R.id.tv_feedback_btn);
        // Only template 3 binds the feedback title, feedback layout, title bar and stars layout;
        // other templates leave them null, and showFeedbackStep uses them only for template 3.
        if (template == 3) {
            feedbackTitleView = view.findViewById(R.id.tv_fb_title);
            feedbackTitleView.setText(feedbackTitle);
            feedbackLayout = view.findViewById(R.id.layout_feedback);
            titleBar = view.findViewById(R.id.layout_rate_title_bar);
            starsLayout = view.findViewById(R.id.layout_stars);
        }

        titleText.setOnClickListener(clickListener);
        descText.setOnClickListener(clickListener);
        starViews[0].setOnClickListener(clickListener);
        starViews[1].setOnClickListener(clickListener);
        starViews[2].setOnClickListener(clickListener);
        starViews[3].setOnClickListener(clickListener);
        starViews[4].setOnClickListener(clickListener);

        // 设置文案
        titleText.setText(title);
        // Html.fromHtml with a mode flag exists from API 24; older releases use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            descText.setText(Html.fromHtml(desc, Html.FROM_HTML_MODE_LEGACY));
        } else {
            descText.setText(Html.fromHtml(desc));
        }

        feedbackButton.setText(feedbackText);
        feedbackButton.setOnClickListener(clickListener);

        // Show event carries the country and whether the user is new or old.
        HashMap<String, String> param = new HashMap<>();
        param.put("country", NetworkUtils.getCountryCode(this.context));
        param.put("user_type", AppUtils.isNewUser(context) ? "New" : "Old");
        AppUtils.logEvent(this.context, "rate_show_", source, param);

        // Lifetime show counter, incremented once per view creation.
        PrefsStore.putInt(context, "rate_show_times", PrefsStore.getInt(context, "rate_show_times") + 1);
        // Written only while the stored value is 0, so later shows keep the first show time.
        if (PrefsStore.getLong(context, "new_show_millis") == 0) {
            PrefsStore.putLong(context, "new_show_millis", System.currentTimeMillis());
        }
    }

    private boolean isNotEmpty(String src) {
        return !TextUtils.isEmpty(src);
    }

    private void dismissDialog() {
        // dismissAllowingStateLoss does not throw when the fragment's state is already saved,
        // which can happen when this runs from a delayed handler callback; the listener hears
        // onDismiss right after.
        dismissAllowingStateLoss();
        if (listener != null) {
            listener.onDismiss();
        }
    }

    private void fillDefaults() {
        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.rate_title);
        }
        if (TextUtils.isEmpty(desc)) {
            desc = getString(R.string.rate_desc);
        }
        if (TextUtils.isEmpty(sureText)) {
            sureText = getString(R.string.rate_sure);
        }
        if (TextUtils.isEmpty(cancelText)) {
            cancelText = getString(R.string.rate_cancel);
        }
        if (TextUtils.isEmpty(feedbackTitle)) {
            feedbackTitle = getString(R.string.rate_fb_title);
        }
        if (TextUtils.isEmpty(feedbackDesc)) {
            feedbackDesc = getString(R.string.rate_fb_desc);
        }
        if (TextUtils.isEmpty(feedbackText)) {
            feedbackText = getString(R.string.rate_fb_text);
        }

        // The layout is fixed to template 3 regardless of the template field.
        layoutRes = R.layout.fragment_bean_rate_template3;
    }


    private void openMarket() {
        // Skips when the fragment is no longer attached, since the delayed callbacks that call
        // this can fire after dismissal.
        if (!isAdded())
            return;
        Intent i = new Intent(context, BeanACDataActivity.class);
        // backSeconds is passed along as back_seconds_limit.
        i.putExtra("back_seconds_limit", backSeconds);
        startActivity(i);
    }

    // Shows all five stars with the unselected drawable; called on later resumes and by
    // ShowDotRunnable.
    final void resetStars() {
        for (ImageView img : starViews) {
            img.setVisibility(View.VISIBLE);
            img.setImageDrawable(getResources().getDrawable(R.drawable.ic_bean_star_normal_tmpl_two));
        }
    }

    // Feedback step after a low rating. It sets the button's action and label from the tags, and
    // for template 3 only, once per instance, swaps the title bar for the feedback title and
    // layout and slides the stars layout by the dialog centre Y minus the fifth star's centre Y.
    // Example: dialog centre 800 and star centre 500 give offsetY 300.
    private void showFeedbackStep() {
        // Template 3 runs on the next handler turn; other templates wait 500 ms.
        int delay = template == 3 ? 0 : 500;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A tag match relabels the button with sureText, and a later click then opens the
                // store page.
                if (AppUtils.hasAnyTag(context, tags)) {
                    sendsFeedback = false;
                    feedbackButton.setText(sureText);
                } else {
                    sendsFeedback = true;
                    feedbackButton.setText(feedbackText);
                }

                if (template == 3) {
                    // Guards the template 3 animation so repeated low ratings do not replay it;
                    // the button label above is still updated each time.
                    if (animationStarted)
                        return;

                    // animation
                    Animator titleBarFadeOut = AnimUtils.fadeOut(titleBar);
                    titleBarFadeOut.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            titleBar.setVisibility(View.INVISIBLE);
                        }
                    });
                    titleBarFadeOut.start();
                    Animator feedbackTitleToBeShow = AnimUtils.fadeIn(feedbackTitleView);
                    feedbackTitleToBeShow.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            feedbackTitleView.setVisibility(View.VISIBLE);
                        }
                    });
                    feedbackTitleToBeShow.start();
                    Animator feedbackToBeShow = AnimUtils.fadeIn(feedbackLayout);
                    feedbackToBeShow.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            feedbackLayout.setVisibility(View.VISIBLE);
                        }
                    });
                    feedbackToBeShow.start();

                    Rect dialogRect = new Rect();
                    Rect rect = new Rect();
                    starViews[4].getGlobalVisibleRect(rect);
                    int toY = rect.centerY();
                    // Stays 0, meaning no move, when the fragment has no view.
                    float offsetY = 0;
                    if (getView() != null) {
                        getView().getGlobalVisibleRect(dialogRect);
                        offsetY = dialogRect.centerY() - toY;
                    }

                    AnimUtils.translateY(starsLayout, offsetY).start();
                    animationStarted = true;
                }
            }
        }, delay);
    }

    // API
    public void setSource(String source) {
        this.source = source;
    }

    public void setListener(RateListener listener) {
        this.listener = listener;
    }

    // Copies only usable values: a template listed in TEMPLATES, non-empty strings, and a positive
    // threshold and back seconds; anything else keeps its current value. Texts reach the screen in
    // onViewCreated, so this must run before the view is created. Example: template 7 or 0 leaves
    // template unchanged.
    public void applyConfig(RateConfig config) {
        if (config == null) return;

        int c = config.getTemplate();
        if (isPositive(c)) {
            for (int i = 0; i < TEMPLATES.length; i++) {
                if (TEMPLATES[i] == c) {
                    template = c;
                }
            }
        }

        if (isNotEmpty(config.getTitle())) {
            title = config.getTitle();
        }
        if (isNotEmpty(config.getDesc())) {
            desc = config.getDesc();
        }
        if (isNotEmpty(config.getSureText())) {
            sureText = config.getSureText();
        }
        if (isNotEmpty(config.getCancelText())) {
            cancelText = config.getCancelText();
        }
        // Feedback can only be turned off; a config with it enabled leaves the current value.
        if (!config.isFeedbackEnabled()) {
            feedbackEnabled = config.isFeedbackEnabled();
        }
        if (isNotEmpty(config.getFeedbackTitle())) {
            feedbackTitle = config.getFeedbackTitle();
        }
        if (isNotEmpty(config.getFeedbackDesc())) {
            feedbackDesc = config.getFeedbackDesc();
        }
        if (isNotEmpty(config.getFeedbackText())) {
            feedbackText = config.getFeedbackText();
        }

        if (isPositive(config.getRatingThreshold())) {
            ratingThreshold = config.getRatingThreshold();
        }
        if (isPositive(config.getBackSeconds())) {
            backSeconds = config.getBackSeconds();
        }
        // Tags are replaced without any check.
        tags = config.getTags();
    }

    // Handles a star click: records and logs it, redraws the stars for template 3, tells the
    // listener, then routes by ratingThreshold.
    private void selectStars(int count) {
        // Stores the current rate_try_show_times value under count_click_star, the try count at
        // the time of the click.
        PrefsStore.putInt(this.context, "count_click_star", PrefsStore.getInt(this.context, "rate_try_show_times"));
        // Hidden with GONE; the dot loop has already stopped because the click set dismissed.
        dotView.setVisibility(View.GONE);

        HashMap<String, String> param = new HashMap<>();
        param.put("country", NetworkUtils.getCountryCode(this.context));
        param.put("user_type", AppUtils.isNewUser(context) ? "New" : "Old");
        param.put("start_num", String.valueOf(count));
        AppUtils.logEvent(this.context, "rate_click_rate_", source, param);

        // show selected star
        for (int i = 0; i < starViews.length; i++) {
            // Only template 3 redraws stars; other templates keep their current drawables.
            if (template == 3) {
                ImageView star = starViews[i];
                int resId;
                if (count > i) {
                    // The drawable is looked up by a name built from the selected count, so all
                    // lit stars share one drawable. Example: count 3 lights stars 0 to 2 with
                    // ic_star3_tmpl2 and leaves stars 3 and 4 unselected.
                    resId = AppUtils.getDrawableId("ic_star" + count + "_tmpl2", this.context);
                } else {
                    resId = R.drawable.ic_bean_star_normal_tmpl_two;
                }
                star.setImageResource(resId);
            }
        }
        // starCount equals count here because the click handler sets it just before the call.
        PrefsStore.putInt(this.context, "click_star_num", starCount);
        if (listener != null) {
            listener.onStarSelected(count);
        }
        // Strictly above the threshold: with the default 4, only five stars opens the store page,
        // 800 ms later.
        if (count > ratingThreshold) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openMarket();
                }
            }, 800);
        } else {
            // At or below the threshold: the feedback step when feedback is enabled, otherwise a
            // tag check.
            if (feedbackEnabled) {
                // 展示反馈填写页
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showFeedbackStep();
                    }
                }, 10);
            } else {
                // With feedback disabled, a tag match goes straight to the store page;
                // otherwise the listener is told and the dialog closes 500 ms later.
                if (AppUtils.hasAnyTag(context, tags)) {
                    StarRateManager.onInit();
                    openMarket();
                } else {
                    if (listener != null)
                        listener.onFeedback();
                    // Closes 500 ms after onFeedback has been called.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dismissDialog();
                        }
                    }, 500);
                }
            }
        }
    }




    // Used for the template, threshold and back-seconds checks; 0 and negatives count as not set.
    private boolean isPositive(int n) {
        return n > 0;
    }
}
