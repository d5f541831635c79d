/*
 * Tap-to-connect button that turns the integer states pushed through setState into Lottie
 * animations, a background, status text and an optional CircularTimerView. Taps go to handleTap.
 * If the VPN is already connecting, connected or running, it calls setLoading(true) on the
 * MainViewListener; otherwise it calls connect. Connecting plays a start animation, then a looping
 * one, and posts message 11 to play a cancel animation after 5 s. State 4 drains the timer, shows
 * the connected animation and, 400 ms later, fires the ad event and opens the result activity.
 * setMainView must be called before taps do anything.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieCompositionFactory;
import com.airbnb.lottie.LottieResult;
import com.alroro.lib.BeanVpnAgent;
import com.alroro.lib.ad.AdLoader;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.R;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.activity.VpnConnectedResultActivity;
import app.util.AdShowStore;
import app.main.contract.MainViewListener;
import app.util.AppUtils;
import app.util.ToastUtils;

public class TapConLayout extends ConstraintLayout implements View.OnClickListener {

    private Context context;
    private ImageView bgImage;
    private LottieAnimationView lottieView;
    private TextView statusText;

    /**
     * Optional; every use is null-checked, so without it the connecting and completion flows skip
     * the countdown.
     */
    private CircularTimerView timerView;

    /**
     * The last value passed to setState; it starts at 0, so the first recognised state is always
     * applied.
     */
    private int currentState;
    private MainViewListener mainView;
    /**
     * False only while the start animation and connecting loop run; taps in that window show a
     * retry toast instead.
     */
    private boolean connectable = true;

    /**
     * Message 10 resets to idle, 11 plays the cancel animation, and 12 stops the timer and
     * finishes connecting; this private handler is also cleared whenever connecting starts, fails
     * or completes.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 12:
                    if (timerView != null) {
                        timerView.cancelTimer();
                    }
                    completeConnect(false);
                    break;
                case 11:
                    playCancelAnimation();
                    break;
                case 10:
                    resetToIdle();
                    break;
            }
            return false;
        }
    });

    public TapConLayout(Context context) {
        this(context, null);
    }

    public TapConLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TapConLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    private void cleanup(){
    }

    private void initViews() {
        LayoutInflater.from(context).inflate(R.layout.layout_tap_connect, this, true);
        bgImage = findViewById(R.id.tap_bg);
        statusText = findViewById(R.id.tap_tv);
        lottieView = findViewById(R.id.tap_lottie);

        setOnClickListener(this);
    }

    private void handleTap() {
        if (mainView == null) {
            return;
        }

        if (!connectable) {
            ToastUtils.showLongToast(context, R.string.is_connecting_retry);
            return;
        }
        // state 4: connected, state 5: connecting
        if (currentState == 4
                || currentState == 5
                || BeanVpnAgent.getInstance(context).isVpnRunning()) {
            // In these states a tap only asks the main view to show loading rather than starting a
            // new connection.
            mainView.setLoading(true);
        } else {
            mainView.connect();
        }
    }


    /**
     * directlyJump true only updates the visuals. false also turns the text white and, 400 ms
     * later, reports the event and opens the result screen. In both cases the timer is hidden and
     * reset.
     */
    private void showConnected(boolean directlyJump) {
        lottieView.setRepeatCount(0);
        bgImage.setBackgroundResource(R.drawable.home_shield_btn);
        // Loads the composition synchronously on the calling thread, like every other composition
        // load in this class.
        LottieResult<LottieComposition> compositionTask = LottieCompositionFactory.fromRawResSync(context,
                R.raw.bean_tap_connected_lightning);
        lottieView.setComposition(compositionTask.getValue());
        lottieView.playAnimation();
        statusText.setText(context.getString(R.string.tap_connected));

        if (!directlyJump) {
            statusText.setTextColor(ContextCompat.getColor(context, R.color.white));
            handler.postDelayed(() -> reportConnectedAndOpen(), 400);
        }

        if (timerView != null) {
            timerView.setVisibility(GONE);
            timerView.reset();
        }

    }

    private void reportConnectedAndOpen(){
        trackEvent("vpn_connected");
        openConnectedResult();
    }

    /**
     * Re-enables taps once the 5 s connecting loop has run, even if no connected state has arrived
     * yet.
     */
    private void playCancelAnimation() {
        connectable = true;
        LottieResult<LottieComposition> compositionTask = LottieCompositionFactory.fromRawResSync(context, R.raw.bean_tap_cancel_connecting);
        lottieView.setComposition(compositionTask.getValue());
        lottieView.setRepeatCount(0);
        lottieView.playAnimation();
    }

    private void openConnectedResult() {

        context.startActivity(new Intent(context, VpnConnectedResultActivity.class));
    }

    private void startConnecting() {
        // Drops any pending cancel or reset message from an earlier attempt so it cannot fire
        // during this one.
        handler.removeCallbacksAndMessages(null);
        connectable = false;
        statusText.setText("");
        bgImage.setBackgroundResource(R.drawable.circle_home_connect_btn);
        lottieView.setRepeatCount(0);
        LottieResult<LottieComposition> compositionTask = LottieCompositionFactory.fromRawResSync(context, R.raw.bean_tap_begiin_connect);
        lottieView.setComposition(compositionTask.getValue());
        // The listener removes itself on the first end, so later plays of other compositions do
        // not restart the connecting loop.
        lottieView.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                lottieView.removeAnimatorListener(this);
                playConnectingAnimation();
            }
        });
        lottieView.setProgress(0);
        lottieView.playAnimation();
        if (timerView != null) {
            timerView.setVisibility(VISIBLE);
            timerView.startTimer(new CircularTimerView.TimerCallback() {
                @Override
                public void onTimerFinished() {
                }

                @Override
                public void onTimerCompleted() {
                    // When the countdown completes, the main view's loading indicator is cleared.
                    if (mainView != null) {
                        mainView.setLoading(false);
                    }
                }
            }, 20, 20);
            timerView.start();
        }
    }

    private void playConnectingAnimation() {
        LottieResult<LottieComposition> compositionTask = LottieCompositionFactory.fromRawResSync(context,
                R.raw.bean_tap_connecting_in_five_seconds);
        lottieView.setComposition(compositionTask.getValue());
        // Repeat mode 1 is Lottie's restart mode; with a repeat count of 10, the loop plays 11
        // times unless it is cancelled.
        lottieView.setRepeatCount(10);
        lottieView.setRepeatMode(1);
        lottieView.playAnimation();

        handler.sendEmptyMessageDelayed(11, 5000);
    }

    /**
     * Builds an ad loader keyed by the event name and the current server flag, then shows the ads
     * configured for that key.
     */
    private void trackEvent(String eventName){
        AdLoader.Builder builder = new AdLoader.Builder(this.context);
        builder.withConfigKey(eventName);
        String serverAbbr = AppUtils.getCurrentFlag();
        builder.withVpnCountry(serverAbbr);
        builder.build().showConfiguredAds();
    }

    /**
     * Restores tappability and the idle text right away; the failure animation's end listener then
     * returns the button to idle.
     */
    private void showConnectFailed() {
        connectable = true;
        handler.removeCallbacksAndMessages(null);
        statusText.setText(context.getString(R.string.tap_to_connect));
        statusText.setTextColor(ContextCompat.getColor(context, R.color.white));
        lottieView.setRepeatCount(0);
        LottieResult<LottieComposition> compositionTask = LottieCompositionFactory.fromRawResSync(context,
                R.raw.bean_tap_connect_failed);
        lottieView.setComposition(compositionTask.getValue());
        lottieView.playAnimation();

        lottieView.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                lottieView.removeAnimatorListener(this);
                resetToIdle();
            }
        });
    }

    /**
     * After this, taps are ignored until setMainView is called again.
     */
    public void detachMainView() {
        cleanup();
        mainView = null;
    }

    public void setMainView(MainViewListener mainView) {
        this.mainView = mainView;
    }

    private void resetToIdle() {
        connectable = true;
        bgImage.setBackgroundResource(R.drawable.circle_home_connect_btn);
        statusText.setText(context.getString(R.string.tap_to_connect));

        lottieView.cancelAnimation();
        lottieView.clearAnimation();
        LottieResult<LottieComposition> compositionTask = LottieCompositionFactory.fromRawResSync(context,
                R.raw.bean_tap_begiin_connect);
        lottieView.setComposition(compositionTask.getValue());
        // Showing the start composition frozen at 1 % gives the idle button a still frame near its
        // beginning.
        lottieView.setProgress(0.01f);
        if (timerView != null) {
            timerView.setVisibility(GONE);
            timerView.reset();
        }
    }

    /**
     * Clears pending messages and every animator listener, so neither the start-to-connecting
     * chain nor the failure-to-idle reset fires after success. An immediate completion, or a
     * missing timer, shows the connected look at once without opening the result activity.
     * Otherwise the timer resumes and the connected look, followed by the activity, comes when it
     * finishes.
     */
    private void completeConnect(boolean immediately) {
        connectable = true;
        lottieView.cancelAnimation();
        handler.removeCallbacksAndMessages(null);
        lottieView.removeAllAnimatorListeners();
        if (immediately || timerView == null) {
            showConnected(true);
        } else {
            timerView.resumeTimer(new CircularTimerView.TimerCallback() {
                @Override
                public void onTimerFinished() {
                    showConnected(false);
                }

                @Override
                public void onTimerCompleted() {
                }
            }, 800, 10);
        }
    }

    public void setTimerView(CircularTimerView timerView) {
        this.timerView = timerView;
    }


    /**
     * Changes only the background and text; the current animation is left as it is.
     */
    private void showCheckingState() {
        bgImage.setBackgroundResource(R.drawable.circle_home_connect_btn);
        statusText.setText(context.getString(R.string.tap_checking));
    }

    /**
     * A repeated state is ignored. States 1, 3 and 13 reset to idle, 5 starts connecting, 4
     * completes, 6 stops the timer and shows failure, 12 shows checking, and 10 detaches the main
     * view. Any other value is only recorded as currentState.
     */
    public void setState(int newState, boolean immediately) {
        if (newState == currentState) return;

        cleanup();

        switch (newState) {
            case 1: {
                resetToIdle();
            }
            break;
            case 5: {
                startConnecting();
            }
            break;
            case 4: {
                completeConnect(immediately);
            }
            break;
            case 3: {
                resetToIdle();
            }
            break;
            case 6: {
                if (timerView != null) {
                    timerView.cancelTimer();
                }
                showConnectFailed();
            }
            break;
            case 12: {
                showCheckingState();
            }
            break;
            case 13: {
                resetToIdle();
            }
            break;
            case 10: {
                detachMainView();
            }
            break;
        }

        currentState = newState;
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // Acts only when this layout's id is tap_layout; the policy-agreed flag is written on the
        // first such tap and left alone afterwards.
        if (id == R.id.tap_layout) {
            handleTap();
            if (!AdShowStore.getBoolean(getContext(), "key_policy_agreed")) {
                AdShowStore.putBoolean(getContext(), "key_policy_agreed", true);
            }
        }
    }

    /**
     * Later white-text updates in showConnected and showConnectFailed override this colour.
     */
    public void setStatusTextBlack() {
        statusText.setTextColor(ContextCompat.getColor(context, R.color.black));
    }
}
