/*
 * Lists VPN servers of one server type, with one row per area and a header row at position 0.
 * `refresh` builds the rows on a background executor: it reloads the saved selection, groups
 * servers by area key and adds the header. It then posts to the main thread to swap the contents
 * of `servers`, redraw the list and call `callback.onDismiss`. The checked country, area and VIP
 * fields are written by that background task and by `getView` at position 0. Rows show a check
 * mark only for the saved manual selection, and the header shows its signal icon only in
 * auto-select mode.
 */
package app.vpn.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.server.DismissListener;
import app.util.AdShowStore;

import com.alroro.lib.BeanVpnAgent;
import com.alroro.lib.vpn.VpnServerUtils;
import com.alroro.lib.vpn.VpnState;
import com.alroro.lib.model.BeanServerTypeBean;
import com.alroro.lib.model.BeanVpnServer;
import com.alroro.lib.stat.executor.BackgroundExecutor;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ServerListAdapter extends BaseAdapter {

    private static class HeaderViewHolder {
        ImageView signalView;
    }

    private static class ServerViewHolder {
        ImageView flagView;
        TextView countryView;
        TextView areaView;
        ImageView signalView;
    }

    /**
     * Synchronized because `getServers` hands this same list object to callers. It is only
     * refilled inside the main-thread post in `refresh`.
     */
    private List<BeanVpnServer> servers = Collections.synchronizedList(new ArrayList<BeanVpnServer>());

    private BeanServerTypeBean serverType;
    private DismissListener callback;

    private Context context;
    private String checkedCountry;
    private String checkedArea;
    private boolean checkedVip;

    public ServerListAdapter(Context context, BeanServerTypeBean type, DismissListener callback) {
        this.context = context;
        serverType = type;
        this.callback = callback;
    }

    /**
     * Builds one row per area key, sorted. Every area from `loadAreas` whose text contains the
     * type name gets an empty bucket first. Servers of this type are then added under their
     * `getServerKey`, which also creates buckets for keys not in `loadAreas`. A bucket with
     * servers contributes its first element after sorting. An empty bucket becomes a placeholder
     * row, except for the FREE type.
     */
    private List<BeanVpnServer> buildServerList() {
        Map<String, List<BeanVpnServer>> map = new HashMap<>();

        List<String> areas = VpnServerUtils.loadAreas(context);
        for (String area : areas) {
            if (area.contains(serverType.type)) {
                List<BeanVpnServer> list = new ArrayList<>();
                map.put(area, list);
            }
        }

        // Use the preferred protocol's servers, falling back to the other list when empty.
        boolean useIpsec = TextUtils.equals(BeanVpnAgent.getInstance(context).getPreferredProtocol(), "ipsec");
        List<BeanVpnServer> allVpnServer = useIpsec ? VpnState.ipsecServers : VpnState.ovServers;
        // If the preferred protocol's list is null or empty, the other protocol's list is used
        // instead. If both are empty, the loop adds nothing.
        if (allVpnServer == null || allVpnServer.isEmpty()) {
            allVpnServer = useIpsec ? VpnState.ovServers : VpnState.ipsecServers;
        }
        for (BeanVpnServer server : allVpnServer) {
            if (server.serverType != serverType) {
                continue;
            }
            String key = VpnServerUtils.getServerKey(server);
            List<BeanVpnServer> list = map.get(key);
            if (list == null) {
                list = new ArrayList<>();
            }
            list.add(server);
            map.put(key, list);
        }

        for (List<BeanVpnServer> list : map.values()) {
            Collections.sort(list);
        }

        List<BeanVpnServer> allInfo = new ArrayList<>();
        boolean isAutoSelectMode = true;

        // `isAutoSelectMode` stays true only when no bucket held any server.
        for (String key : map.keySet()) {
            List<BeanVpnServer> list = map.get(key);
            if (null != list && list.size() > 0) {
                BeanVpnServer info = list.get(0);
                allInfo.add(info);
                isAutoSelectMode = false;
            } else { // no server for this area: build a placeholder
                // Placeholder keys are split on `:`. For example, `de:Berlin` gives flag `de` and
                // area `Berlin`, `de:vip` gives flag `de` with no area, and a key without `:` is
                // used whole as the flag.
                String[] areaKeys = key.split(":");
                BeanVpnServer info;
                if (areaKeys.length > 1) {
                    //format: flag:area
                    String flag = areaKeys[0];
                    if (!TextUtils.equals(areaKeys[1], "vip")) {
                        info = new BeanVpnServer(flag);
                        info.area = areaKeys[1];
                    } else {
                        info = new BeanVpnServer(flag);
                    }
                } else {
                    info = new BeanVpnServer(key);
                }
                info.isVipServer = serverType != BeanServerTypeBean.FREE;
                info.serverType = serverType;
                if (info.serverType == BeanServerTypeBean.FREE) { // free areas without servers are left out
                    continue;
                }
                allInfo.add(info);
            }
        }

        if (isAutoSelectMode && serverType == BeanServerTypeBean.FREE) {
            allInfo.clear();
        }
        Collections.sort(allInfo);
        return allInfo;
    }

    private void loadCheckedState() {
        checkedCountry = AdShowStore.getStringOr(context, "key_checked_country", "FREE");
        checkedArea = AdShowStore.getString(context, "key_checked_area");
        checkedVip = AdShowStore.getBoolean(context, "key_checked_vip");
    }

    /**
     * Returns true only when auto-select is on and either the agent's current type equals this
     * adapter's type or this adapter is the VIP list. For example, a VIP adapter with auto-select
     * on returns true whatever type the agent holds.
     */
    private boolean isCurrentServerType() {
        if (!BeanVpnAgent.getInstance(context).isAutoSelect()) {
            return false;
        }

        BeanServerTypeBean currentType = BeanVpnAgent.getInstance(context).getServerType();
        return currentType == serverType || serverType == BeanServerTypeBean.VIP;
    }

    private List<BeanVpnServer> getServersWithHeader() {
        List<BeanVpnServer> list = buildServerList();
        if (serverType == BeanServerTypeBean.VIP) {
            // make netflix as the first sector
            List<BeanVpnServer> temp = new ArrayList<>();
            // Rows whose area contains `Netflix` are moved to the front, keeping their relative
            // order. The header is then inserted before them.
            for (BeanVpnServer info : list) {
                if (info.area.contains("Netflix")) {
                    temp.add(info);
                }
            }
            list.removeAll(temp);
            list.addAll(0, temp);
        }
        // A header is added only to a non-empty list, so an empty type yields zero rows instead of
        // a lone header.
        if (list.size() != 0) {
            BeanVpnServer header = new BeanVpnServer();
            header.isVipServer = serverType != BeanServerTypeBean.FREE;
            header.serverType = serverType;
            header.type = BeanVpnServer.TYPE_HEADER;
            header.delay = 300;
            list.add(0, header);
        }
        return list;
    }

    /**
     * Building the rows reads stored preferences and the server lists off the main thread. The
     * adapter contents change only on the main thread, which `notifyDataSetChanged` requires.
     * `callback.onDismiss` fires after each completed refresh.
     */
    public void refresh() {
        BackgroundExecutor.getInstance().execute(() -> {
            loadCheckedState();
            final List<BeanVpnServer> rows = getServersWithHeader();

            new Handler(Looper.getMainLooper()).post(() -> {
                servers.clear();
                servers.addAll(rows);
                notifyDataSetChanged();
                if (callback != null) {
                    callback.onDismiss();
                }
            });
        });
    }

    @Override
    public int getCount() {
        return servers == null ? 0 : servers.size();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    /**
     * Position 0 is always treated as the header. This matches the list because
     * `getServersWithHeader` inserts the header at index 0 whenever the list is non-empty.
     */
    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public Object getItem(int position) {
        return servers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        BeanVpnServer server = servers.get(position);

        if (server == null) {
            return null;
        }

        // The saved selection is reloaded each time the first row is drawn, so check marks on the
        // rows below follow selection changes made since the last refresh.
        if (position == 0) {
            loadCheckedState();
        }

        if (getItemViewType(position) == 0) {
            return createHeaderView(view);
        } else {
            return createServerView(server, view);
        }
    }

    /**
     * Returns the adapter's own list, not a copy, so changes made through it affect what the
     * adapter displays.
     */
    public List<BeanVpnServer> getServers() {
        return servers;
    }

    private View createHeaderView(View view) {
        HeaderViewHolder holder;
        if (view == null) {
            holder = new HeaderViewHolder();
            view = View.inflate(context, R.layout.layout_server_item_header, null);
            holder.signalView = view.findViewById(R.id.server_item_signal_iv);
            view.setTag(holder);
        } else {
            holder = (HeaderViewHolder) view.getTag();
        }
        if (isCurrentServerType()) {
            holder.signalView.setVisibility(View.VISIBLE);
        } else {
            holder.signalView.setVisibility(View.INVISIBLE);
        }
        return view;
    }

    private View createServerView(BeanVpnServer server, View view) {
        ServerViewHolder holder;
        if (view == null) {
            holder = new ServerViewHolder();
            view = View.inflate(context, R.layout.layout_network_server_item, null);
            holder.flagView = view.findViewById(R.id.server_item_flag_iv);
            holder.countryView = view.findViewById(R.id.server_item_country_tv);
            holder.areaView = view.findViewById(R.id.server_item_area_tv);
            holder.signalView = view.findViewById(R.id.server_item_signal_iv);
            view.setTag(holder);
        } else {
            holder = (ServerViewHolder) view.getTag();
        }
        // Rows without an area hide the area text, as free placeholders and `vip` placeholder keys
        // do.
        if (TextUtils.isEmpty(server.area)) {
            holder.areaView.setVisibility(View.GONE);
        } else {
            holder.areaView.setVisibility(View.VISIBLE);
            holder.areaView.setText(server.area);
        }
        holder.countryView.setText(VpnServerUtils.countryName(server.flag));
        try {
            String countryCode = null;
            if (!TextUtils.isEmpty(server.flag)) {
                // Flag codes are lowercased with `Locale.US` before the bitmap is loaded, so for
                // example `JP` becomes `jp`. A locale-independent lowercase keeps the lookup the
                // same on every device language.
                countryCode = server.flag.toLowerCase(Locale.US);
            }
            if (!TextUtils.isEmpty(countryCode)) {
                Bitmap flagBitmap = app.util.AppUtils.loadFlagBitmap(context, countryCode);
                holder.flagView.setImageBitmap(flagBitmap);
            } else {
                holder.flagView.setImageResource(R.drawable.ic_bean_optimal_server);
            }
        } catch (Throwable t) {
            //ignore
        }
        // Visibility is reset first because a recycled row may have been set to GONE for an
        // unselected server.
        holder.signalView.setVisibility(View.VISIBLE);
        if (isSelectedServer(server)) {
            holder.signalView.setImageResource(R.drawable.ic_choose_check);
        } else {
            holder.signalView.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Matches only manual selections: auto-select mode always returns false. A row matches when
     * its VIP flag equals the saved one and both its flag and its area equal the saved country and
     * area, ignoring case. For example, saved `JP`, `Tokyo` and non-VIP match a row with flag
     * `jp`, area `tokyo` and `isVipServer` false. An empty saved country or empty row flag gives
     * false.
     */
    private boolean isSelectedServer(BeanVpnServer server) {
        if (BeanVpnAgent.getInstance(context).isAutoSelect()) {
            return false;
        }
        if (server == null) {
            return false;
        }
        if (server.isVipServer != checkedVip) {
            return false;
        }
        if (!TextUtils.isEmpty(checkedCountry) && !TextUtils.isEmpty(server.flag)) {
            if (!server.flag.equalsIgnoreCase(checkedCountry)) {
                return false;
            }
            if (!server.area.equalsIgnoreCase(checkedArea)) {
                return false;
            }
            return true;
        }
        return false;
    }
}
