/*
 * Shows a connection message that switches between an idle panel (the chosen server's flag and
 * name) and a progress panel (connecting, connected or failed states). Callers push status codes
 * through setStatus or updateStatus. That method picks a show method and then records the code,
 * and the show methods read the previous code to choose between a cross-fade and a direct swap. A
 * Handler owned by the view runs the timed steps: rotating tips while connecting, and a 1.5 s
 * pause after a connected or failed result before fading back to the idle panel. Tapping the view
 * opens the server list only when the idle panel is fully shown.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.alroro.lib.BeanVpnAgent;
import com.alroro.lib.model.BeanVpnServer;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.R;

import app.main.contract.MainViewListener;
import app.util.AppUtils;
import app.util.CurrentNode;
import app.util.ToastUtils;

/**
 * @Desc: 首页连接消息视图
 */
public class ConnectMsgView extends ConstraintLayout implements View.OnClickListener {
    private Context context;
    /**
     * Last status code applied. It starts at 1, the same code as the optimal-server state, so a
     * first updateStatus(1) is ignored and the panels keep the state the inflated layout gives
     * them.
     */
    private int status = 1;
    private MainViewListener mainView;

    private ConstraintLayout unconnectLayout, connectingLayout;
    private ImageView flagImage;
    private TextView flagText, areaText, connectingMsg, connectingTip;
    private ObjectAnimator unconnectFade, connectingFade;
    private ImageView connectingIcon;
    private AnimatorSet fadeSet;
    /**
     * Steps through the timed messages. Returning false lets the Handler's own handleMessage run
     * as well, which does nothing here because Handler is not subclassed.
     */
    private final Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                // Codes 2 to 4 are the connecting tips: 2 shows tip 2 and queues 3 for 5 s later,
                // 3 shows tip 3 and queues 4, and 4 shows tip 3 again and ends the chain.
                case 2:
                    connectingTip.setText(context.getString(R.string.connecting_tip_2));
                    handler.sendEmptyMessageDelayed(3, 5000);
                    break;
                case 3:
                    connectingTip.setText(context.getString(R.string.connecting_tip_3));
                    handler.sendEmptyMessageDelayed(4, 5000);
                    break;
                case 4:
                    connectingTip.setText(context.getString(R.string.connecting_tip_3));
                    break;
                // Queued 1.5 s after a failure. Status is still 6 here unless another status
                // arrived in between, so showOptimal cross-fades back rather than swapping panels.
                case 10:
                    showOptimal();
                    break;
                // Queued 1.5 s after a connection: fades the progress panel out and the idle panel
                // in, then fills in the server details.
                case 11:
                    crossFade(false);
                    refreshServerInfo();
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    public ConnectMsgView(Context context) {
        this(context, null);
    }

    public ConnectMsgView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All constructors end here. The context is stored before initViews because inflation uses it.
     */
    public ConnectMsgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    @Override
    public void onClick(View v) {
        // After a cross-fade the idle panel can be VISIBLE at alpha 0, or below alpha 1 mid-fade,
        // so both checks are needed; in either case the tap only shows a toast.
        if (unconnectLayout.getVisibility() != VISIBLE || unconnectLayout.getAlpha() < 1) {
            ToastUtils.showLongToast(context, context.getString(R.string.refresh_server_tip));
        } else if (mainView != null) {
            mainView.openServerList("home");
        }

    }

    public void setMainView(MainViewListener mainView) {
        this.mainView = mainView;
    }

    /**
     * Shortcut for an update with reset false.
     */
    public void setStatus(int status) {
        updateStatus(status, false);
    }

    private void initViews() {
        LayoutInflater.from(context).inflate(R.layout.layout_connect_message, this, true);
        setOnClickListener(this);
        unconnectLayout = findViewById(R.id.msg_unconnect_layout);
        connectingLayout = findViewById(R.id.msg_connecting_layout);
        flagImage = findViewById(R.id.msg_flag);
        flagText = findViewById(R.id.msg_flag_tv);
        areaText = findViewById(R.id.msg_area_tv);
        connectingMsg = findViewById(R.id.msg_connecting_msg);
        connectingTip = findViewById(R.id.msg_connecting_tip);
        connectingIcon = findViewById(R.id.msg_connecting_iv);
    }

    /**
     * Applies a status code once: repeating the current code returns early, and an unknown code
     * changes nothing on screen but is still recorded. With reset true, connected jumps straight
     * to the idle panel and failed draws nothing.
     */
    public void updateStatus(int status, boolean reset) {
        if (status == this.status) {
            return;
        }
        // Each show method runs before this.status is updated, so inside them status still holds
        // the previous code.
        switch (status) {
            case 10:
                showIdle();
                break;
            case 4:
                showConnected(reset);
                break;
            case 5:
                showConnecting();
                break;
            case 1:
                showOptimal();
                break;
            case 6:
                showFailed(reset);
                break;
            default:
                break;
        }
        this.status = status;
    }

    private void showIdle() {
    }

    private void showOptimal() {
        // Coming from connecting (5) or failed (6), the progress panel is on screen, so it fades
        // out. From any other code the idle panel is shown at once at full alpha and the progress
        // panel is hidden.
        if (status == 5 || status == 6) {
            crossFade(false);
        } else {
            unconnectLayout.setAlpha(1);
            unconnectLayout.setVisibility(VISIBLE);
            connectingLayout.setVisibility(GONE);
        }
        // Whichever branch ran, the idle panel then shows the optimal-server icon and text with no
        // area line.
        flagImage.setImageResource(R.drawable.ic_home_optimal);
        flagText.setText(R.string.optimal_servers);
        areaText.setVisibility(GONE);


    }

    /**
     * Shows tip 1 with no icon and starts the tip timer, then fades from the idle panel to the
     * progress panel.
     */
    private void showConnecting() {
        connectingIcon.setVisibility(GONE);
        connectingMsg.setText(R.string.connecting_faster_server);
        connectingTip.setVisibility(VISIBLE);
        connectingTip.setText(R.string.connecting_tip_1);
        // Tip 1 becomes tip 2 at 5 s and tip 3 at 10 s. Steps left from an earlier attempt go.
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessageDelayed(2, 5000);
        crossFade(true);
    }

    private void showFailed(boolean reset) {
        // With reset nothing is drawn, though updateStatus still records 6.
        if (reset) {
            return;
        }
        connectingIcon.setVisibility(VISIBLE);
        connectingIcon.setImageResource(R.drawable.ic_bean_msg_alert);
        connectingTip.setVisibility(GONE);
        connectingMsg.setText(R.string.connection_failed);
        // After 1.5 s, message 10 returns to the idle panel.
        handler.sendEmptyMessageDelayed(10, 1500);
    }

    private void showConnected(boolean reset) {
        // With reset, the panels swap directly with no fade and no pause. Otherwise the connected
        // icon and text show on the progress panel, and message 11 fades back after 1.5 s.
        if (reset) {
            unconnectLayout.setVisibility(VISIBLE);
            connectingLayout.setVisibility(GONE);
            refreshServerInfo();
        } else {
            connectingIcon.setVisibility(VISIBLE);
            connectingTip.setVisibility(GONE);
            connectingIcon.setImageResource(R.drawable.ic_msg_connected_icon);
            connectingMsg.setText(R.string.connected_2);
            handler.sendEmptyMessageDelayed(11, 1500);
        }
    }

    /**
     * Plays two 500 ms alpha animations one after the other, 1 s in total: the first fades its
     * target from 1 to 0, the second fades its target from 0 to 1. The animators and the set are
     * built once and only retargeted, so fadeIn true goes from the idle panel to the progress
     * panel and false swaps the targets to go back.
     */
    private void crossFade(boolean fadeIn) {
        if (unconnectFade == null) {
            unconnectFade = ObjectAnimator.ofFloat(unconnectLayout, ALPHA, 1, 0);
            unconnectFade.setDuration(500);
        }
        if (connectingFade == null) {
            connectingFade = ObjectAnimator.ofFloat(connectingLayout, ALPHA, 0, 1);
            connectingFade.setDuration(500);
        }
        if (fadeSet == null) {
            fadeSet = new AnimatorSet();
            fadeSet.playSequentially(unconnectFade, connectingFade);
        }
        // The incoming panel is made VISIBLE at alpha 0 first so it stays unseen until its
        // animation starts. The outgoing panel stays VISIBLE at alpha 0 afterwards.
        if (fadeIn) {
            connectingLayout.setAlpha(0);
            connectingLayout.setVisibility(VISIBLE);
            unconnectFade.setTarget(unconnectLayout);
            connectingFade.setTarget(connectingLayout);
        } else {
            unconnectLayout.setAlpha(0);
            unconnectLayout.setVisibility(VISIBLE);
            unconnectFade.setTarget(connectingLayout);
            connectingFade.setTarget(unconnectLayout);
        }
        fadeSet.start();
    }

    /**
     * Shows the optimal-server state when auto-select is on and the VPN is not running, or when no
     * current server is set. Otherwise it shows the current server's country, its area only when
     * non-empty, and its flag.
     */
    public void refreshServerInfo() {
        if (BeanVpnAgent.getInstance(context).isAutoSelect() && !BeanVpnAgent.getInstance(context).isVpnRunning()) {
            showOptimal();
        } else {
            BeanVpnServer server = CurrentNode.getCurrentServer();
            if (server != null) {
                flagText.setText(server.country);
                if (!TextUtils.isEmpty(server.area)) {
                    areaText.setVisibility(VISIBLE);
                    areaText.setText(server.area);
                } else {
                    areaText.setVisibility(GONE);
                }
                // Clears the old flag before the bitmap from AppUtils.loadFlagBitmap is set.
                flagImage.setImageResource(R.color.transparent);
                flagImage.setImageBitmap(AppUtils.loadFlagBitmap(context, server.flag));
            } else {
                showOptimal();
            }
        }
    }
}
