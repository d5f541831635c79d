/*
 * Lists the apps that have a launcher activity so the user can pick packages in AppListAdapter,
 * which stores its bypass selection when the screen stops. initData creates the adapter and finds
 * the progress bar, and initViews then queries PackageManager on a ThreadPoolManager thread. The
 * sorted list goes to the adapter on the UI thread, and the progress bar is hidden.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import androidx.core.widget.ContentLoadingProgressBar;

import com.alroro.lib.stat.executor.ThreadPoolManager;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.R;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.model.ShareAppItem;

import app.vpn.adapter.AppListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VpnInflactAppListsActivity extends BaseActivity {

    private ListView appsListView;
    private AppListAdapter appListAdapter;
    private ContentLoadingProgressBar loadingBar;

    @Override
    protected void onStop() {
        super.onStop();
        // Saving on every stop keeps the selection even when the user leaves without finishing the
        // screen.
        appListAdapter.saveBypassPackages();
    }

    /**
     * Builds one item per launcher activity, skipping empty package names and this app's own
     * package, so an app with two launcher activities appears twice. Items are sorted by label
     * with String.compareTo, which is case-sensitive: "Zoom" sorts before "app".
     */
    private List<ShareAppItem> getLaunchableApps() {
        List<ShareAppItem> appItems = new ArrayList<>();
        PackageManager pm = getPackageManager();
        Intent launchAppIntent = new Intent(Intent.ACTION_MAIN, null);
        launchAppIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        List<ResolveInfo> ris = pm.queryIntentActivities(launchAppIntent, 0);
        String myPackageName = getPackageName();
        for (ResolveInfo ri : ris) {
            String packageName = ri.activityInfo.packageName;
            if (!TextUtils.isEmpty(packageName) && !TextUtils.equals(myPackageName, packageName)) {
                ShareAppItem shareAppItem = new ShareAppItem();
                shareAppItem.setName(ri.loadLabel(pm).toString());
                shareAppItem.setSummary(packageName);
                shareAppItem.setIcon(ri.loadIcon(pm));
                appItems.add(shareAppItem);
            }
        }
        Collections.sort(appItems, (appItem, appItem2) -> appItem.getName().compareTo(appItem2.getName()));
        return appItems;
    }

    @Override
    public void initViews() {
        // The package query runs off the UI thread, and the adapter and progress bar are touched
        // only inside runOnUiThread.
        ThreadPoolManager.getInstance().execute(() -> {
            List<ShareAppItem> apps = getLaunchableApps();
            runOnUiThread(() -> {
                appListAdapter.setApps(apps);
                loadingBar.setVisibility(View.GONE);
            });
        });
    }

    @Override
    public void initData() {
        appsListView = findViewById(R.id.apps_listview);
        appListAdapter = new AppListAdapter(this);
        appsListView.setAdapter(appListAdapter);
        loadingBar = findViewById(R.id.loading_pb);
    }

    @Override
    public int getLayoutId() {
        return R.layout.actiivty_apps;
    }
}
