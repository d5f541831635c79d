/*
 * Shows one tab's server list and swaps it for an empty-state group when no listed server is
 * usable. The adapter is given updateEmptyState as a callback, so it can update that group itself.
 * Pull-to-refresh and the empty-state refresh button do not reload anything here; they only report
 * "pull_down" or "refresh_btn" to the listener. The caller then drives the spinner with
 * setRefreshing and the data with reload. Item clicks on servers with a positive signal go to the
 * listener and are logged as a stat event.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alroro.lib.model.BeanServerTypeBean;
import com.alroro.lib.model.BeanVpnServer;
import com.alroro.lib.stat.StatAgent;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.R;

import app.server.ServerSelectListener;
import app.util.ToastUtils;
import app.vpn.adapter.ServerListAdapter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServerListView extends ConstraintLayout implements View.OnClickListener, AdapterView.OnItemClickListener {

    private Context context;
    private ListView serverList;
    private ServerListAdapter adapter;
    private Group emptyGroup;
    private ContentLoadingProgressBar loadingBar;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * May be null; every use below checks it first, and without it clicks and refresh requests do
     * nothing.
     */
    private ServerSelectListener listener;

    public ServerListView(Context context, ServerSelectListener listener, BeanServerTypeBean beanServerTypeBean) {
        super(context);
        this.context = context;
        this.listener = listener;
        initViews(beanServerTypeBean);
    }

    private void initViews(BeanServerTypeBean type) {
        LayoutInflater.from(context).inflate(R.layout.layout_server_list, this, true);
        swipeRefresh = findViewById(R.id.swipe);
        serverList = findViewById(R.id.server_lv);
        emptyGroup = findViewById(R.id.server_empty_group);
        // Hidden at first so the list, not the placeholder, shows until the first updateEmptyState
        // call.
        emptyGroup.setVisibility(GONE);
        View refreshEmptyBtn = findViewById(R.id.empty_refresh);
        refreshEmptyBtn.setOnClickListener(this);

        adapter = new ServerListAdapter(context, type, this::updateEmptyState);
        serverList.setAdapter(adapter);
        serverList.setOnItemClickListener(this);
        loadingBar = findViewById(R.id.loading_pb);

        // The spinner keeps turning until setRefreshing(false) is called, which happens only from
        // outside.
        swipeRefresh.setOnRefreshListener(() -> {
            if (listener != null) {
                listener.onStatusChanged("pull_down");
            }
        });

    }


    // True when no server has a flag and is either reachable or a VIP server
    private boolean hasNoUsableServer() {
        // An empty adapter counts as having no usable server without checking the server list.
        if (adapter.getCount() <= 0) {
            return true;
        }

        boolean noUsableServer = true;
        List<BeanVpnServer> servers = adapter.getServers();
        // A null or empty list leaves the flag true, so the empty group is shown.
        if (servers != null && servers.size() != 0) {
            for (BeanVpnServer server : servers) {
                // A server counts when it has a non-empty flag and either a positive signal or VIP
                // status. For example, flag "us" with signal 0 and isVipServer true counts; an
                // empty flag never does.
                if (!TextUtils.isEmpty(server.flag) && (server.getSignal() > 0 || server.isVipServer)) {
                    noUsableServer = false;
                    break;
                }
            }
        }

        return noUsableServer;
    }

    public void reload() {
        adapter.refresh();
    }

    public void updateEmptyState() {
        if (hasNoUsableServer()) {
            emptyGroup.setVisibility(VISIBLE);
            serverList.setVisibility(GONE);
        } else {
            emptyGroup.setVisibility(GONE);
            serverList.setVisibility(VISIBLE);
        }
        // Hidden in both branches, so the first update ends the loading indicator whatever the
        // result.
        loadingBar.setVisibility(GONE);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.empty_refresh) {
            if (listener != null) {
                listener.onStatusChanged("refresh_btn");
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Positions outside the adapter's range are ignored before getItem is called.
        if (position < 0 || position >= adapter.getCount()) {
            return;
        }
        BeanVpnServer server = (BeanVpnServer) adapter.getItem(position);
        // A signal of zero or less is rejected with a toast, and the listener is never told.
        if (server.getSignal() <= 0) {
            ToastUtils.showShortToast(context, R.string.network_notify_refresh);
            return;
        }

        // With no listener, the click does not select anything or log a stat.
        if (listener != null) {
            listener.onServerSelected(server);
            // Makes the rows redraw after the listener has handled the selection.
            adapter.notifyDataSetChanged();
            Map<String, String> stat = new HashMap<>();
            // is_free is "0" for VIP servers and "1" otherwise, and page follows the same split
            // ("vip" or "free").
            stat.put("is_free", server.isVipServer ? "0" : "1");
            stat.put("server_coutry", server.country);
            stat.put("page", server.isVipServer ? "vip" : "free");
            StatAgent.onEventParams(context, "server_list_click", stat);
        }
    }

    public void setRefreshing(boolean refreshing) {
        // While refreshing, the list is forced visible. When refreshing ends, updateEmptyState
        // chooses between the list and the placeholder again and hides the loading bar.
        if (refreshing) {
            emptyGroup.setVisibility(GONE);
            serverList.setVisibility(VISIBLE);
        } else {
            updateEmptyState();
        }
        swipeRefresh.setRefreshing(refreshing);
    }
}
