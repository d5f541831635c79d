/*
 * Shows installed apps as rows with a switch, where a checked switch means the app is not in the
 * VPN bypass set. The bypass set is loaded once in the constructor, and toggles change only that
 * in-memory set. Nothing is written to `PrefsStore` until `saveBypassPackages` is called.
 * `setApps` must be called before rows can be drawn, because `getView` reads `apps` without a null
 * check.
 */
package app.vpn.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.alroro.lib.vpn.PrefsStore;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.R;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.model.ShareAppItem;

import java.util.List;
import java.util.Set;

public class AppListAdapter extends BaseAdapter {

    public static class AppViewHolder {
        public TextView nameView;
        public ImageView iconView;
        public Switch switchView;
    }

    private List<ShareAppItem> apps;
    private Context context;
    private Set<String> bypassPackages;

    public AppListAdapter(Context context) {
        this.context = context;
        bypassPackages = PrefsStore.getBypassVpnPackages(context);
    }

    /**
     * Replaces the list and redraws. `getCount` returns 0 while `apps` is null, so no rows are
     * drawn before this call.
     */
    public void setApps(List<ShareAppItem> apps) {
        this.apps = apps;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return apps == null ? 0 : apps.size();
    }

    @Override
    public ShareAppItem getItem(int position) {
        return apps == null ? null : apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        AppViewHolder holder = null;
        if (view == null) {
            holder = new AppViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.layout_apps_bean_vpn, parent, false);
            holder.iconView = view.findViewById(R.id.apps_icon);
            holder.nameView = view.findViewById(R.id.apps_name);
            holder.switchView = view.findViewById(R.id.apps_switch);
            view.setTag(holder);
        } else {
            holder = (AppViewHolder) view.getTag();
        }
        // Each app is identified in the bypass set by `getSummary()`, not by its display name.
        final ShareAppItem shareAppItem = apps.get(position);
        holder.nameView.setText(shareAppItem.getName());
        holder.iconView.setImageDrawable(shareAppItem.getIcon());
        // The listener is removed before `setChecked` because a recycled row still holds the
        // previous app's listener. Without this, setting the state would add or remove the
        // previous app's package.
        holder.switchView.setOnCheckedChangeListener(null);
        if (bypassPackages.contains(shareAppItem.getSummary())) {
            holder.switchView.setChecked(false);
        } else {
            holder.switchView.setChecked(true);
        }
        // Switching on removes the app from the bypass set, and switching off adds it. Both
        // changes stay in memory until `saveBypassPackages` is called.
        holder.switchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                bypassPackages.remove(shareAppItem.getSummary());
            } else {
                bypassPackages.add(shareAppItem.getSummary());
            }
        });
        return view;
    }

    /**
     * Writes the whole current set under `bypass_vpn_pkgs`, so changes made with the switches are
     * lost unless this is called.
     */
    public void saveBypassPackages() {
        PrefsStore.putStringSet(context, "bypass_vpn_pkgs", bypassPackages);
    }
}
