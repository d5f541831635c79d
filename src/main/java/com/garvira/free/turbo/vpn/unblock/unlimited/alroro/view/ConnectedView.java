/*
 * Shows the connected-state panel: it inflates its layout into itself over a background, and
 * callers set the status image and the server title from resources.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.R;

/**
 * @Description 首页连接成功后的界面
 */
public class ConnectedView extends ConstraintLayout {
    /**
     * Kept from init so setServerTitle can resolve string resources.
     */
    private Context context;

    private ImageView connectedImage;

    private TextView serverTitle, securityTitle;
    private TypeWriteTextView serverAreaText, securityText;

    public ConnectedView(Context context) {
        this(context, null);
    }

    /**
     * Calls super directly, so no default style attribute is passed.
     */
    public ConnectedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }


    private void init(Context context) {
        this.context = context;
        setBackgroundResource(R.drawable.bg_vpn_status_view);
        LayoutInflater.from(this.context).inflate(R.layout.layout_status_connected, this, true);
        connectedImage = findViewById(R.id.connected_img);
        serverTitle = findViewById(R.id.connected_server_title_tv);
        serverAreaText = findViewById(R.id.connected_server_area_tv);
        securityTitle = findViewById(R.id.connected_security_title_tv);
        securityText = findViewById(R.id.connected_security_tv);
    }


    public void setConnectedImg(int resId) {
        connectedImage.setImageResource(resId);
    }

    public void setServerTitle(int resId) {
        // resId must name a string resource; getString throws Resources.NotFoundException
        // otherwise.
        serverTitle.setText(context.getString(resId));
    }

    public void setHandler(Handler handler){
    }

    public void setOnConnectedListener(OnConnectedListener listener) {
    }

    public void setShowConnectResult(boolean show){
    }

    public interface OnConnectedListener {
    }
}
