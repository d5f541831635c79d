/*
 * Shows a progress bar with a line of text that a timer changes during a connection. A Handler
 * steps through message codes 2 to 7; each one replaces the text and queues the next step 5 s
 * later. Whether the chain goes on after code 4 or code 6 depends on Wi-Fi and on the tryTimes
 * count. Code 7 queues 2 again, so the texts can loop.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alroro.lib.BeanVpnAgent;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.R;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.app.AppActivityTracker;

import app.main.contract.MainViewListener;
import app.server.AnimatorEndListener;
import app.util.AppUtils;
import app.util.CurrentNode;

/**
 * @Description 首页连接进度View
 */
public class ConnectProgressView extends LinearLayout {
    private Context context;
    private ProgressBar progressBar;
    private TextView progressText;
    /**
     * Connection attempt count read by the handler. Above 3, the chain goes on after code 6, and
     * after code 4 on Wi-Fi.
     */
    private int tryTimes;
    private MainViewListener mainView;
    private Handler handler;
    private ObjectAnimator progressAnimator;

    public ConnectProgressView(Context context) {
        this(context, null);
    }

    public ConnectProgressView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ConnectProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        new AnimatorEndListener() {
            @Override
            public void onAnimationEnd(Animator animation) {

                if (BeanVpnAgent.getInstance(context).isVpnRunning()) {
                    return;
                }
                AppActivityTracker.getInstance().onTrimLevel(tryTimes+1);
                if (mainView != null) {
                    mainView.setLoading(false);
                }
                if (tryTimes <= 3) {//最多尝试4次选服
                    CurrentNode.setCurrentServer(BeanVpnAgent.getInstance(context).chooseServer(CurrentNode.getCurrentServer()));
                }
            }
        };
        // context inside the callback is the constructor parameter, so the callback does not
        // depend on the field assigned below.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 2:
                        progressText.setText(context.getString(R.string.connecting_10s));
                        handler.sendEmptyMessageDelayed(3, 5000);
                        break;
                    case 3:
                        progressText.setText(context.getString(R.string.connecting_15s));
                        handler.sendEmptyMessageDelayed(4, 5000);
                        break;
                    // On Wi-Fi the chain skips 5 and 6 and goes to 7 only when tryTimes is over 3;
                    // off Wi-Fi it goes on to 5 either way. With tryTimes 4 off Wi-Fi the order is
                    // 2, 3, 4, 5, 6, 7 and back to 2, one step every 5 s, a 30 s cycle.
                    case 4:
                        progressText.setText(context.getString(R.string.connecting_20s));
                        if (AppUtils.isWifiConnected(context)) {
                            if (tryTimes > 3) {// 最多尝试4次选服
                                handler.sendEmptyMessageDelayed(7, 5000);
                            }
                        } else {
                            handler.sendEmptyMessageDelayed(5, 5000);
                        }
                        break;
                    case 5:
                        progressText.setText(context.getString(R.string.connecting_25s));
                        handler.sendEmptyMessageDelayed(6, 5000);
                        break;
                    // With tryTimes 3 or below the chain stops here and the text stays on this
                    // step.
                    case 6:
                        progressText.setText(context.getString(R.string.connecting_30s));
                        if (tryTimes > 3) {// 最多尝试4次选服
                            handler.sendEmptyMessageDelayed(7, 5000);
                        }
                        break;
                    // Loops back to the first step, so once tryTimes is above 3 nothing in the
                    // chain ends it.
                    case 7:
                        progressText.setText(context.getString(R.string.connecting_circle));
                        handler.sendEmptyMessageDelayed(2, 5000);
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        this.context = context;
        initViews();
    }

    public ObjectAnimator getProgressAnimator() {
        return progressAnimator;
    }

    /**
     * Sets up the vertical, centered container and its background, then inflates the progress
     * layout into this view.
     */
    private void initViews() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundResource(R.drawable.bg_vpn_status_view);
        LayoutInflater.from(context).inflate(R.layout.layout_status_connecting, this, true);
        progressBar = findViewById(R.id.progress_bar);
        progressText = findViewById(R.id.progress_tv);
    }

    public void setMainView(MainViewListener mainView) {
        this.mainView = mainView;
    }

    public void setTryTimes(int times) {
    }
}
