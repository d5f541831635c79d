/*
 * Screen that lists VPN servers in tabbed pages; picking an entry records it as the current node
 * and returns RESULT_OK to the caller. onCreate builds the tabs and pager adapter first, because
 * initVpn, the broadcast receiver and the refresh logic all call into that adapter. A refresh can
 * come from the menu button, from a deep link with action=refresh, or from the list's status
 * callback, and it queues a VpnServerUpdater on the thread pool. A broadcast on the activate
 * action then stops the refreshing state, reloads the pages and picks the current node again. A
 * banner ad loads shortly after start, and a back-navigation ad may show when leaving.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.alroro.lib.BeanVpnAgent;
import com.alroro.lib.ad.AdCallback;
import com.alroro.lib.ad.BeanAdShow;
import com.alroro.lib.ad.BeanBannerAdAgent;
import com.alroro.lib.ad.banner.AdMobBanner;
import com.alroro.lib.ad.banner.AdxBanner;
import com.alroro.lib.ad.base.AdBase;
import com.alroro.lib.ad.nativead.NativeAdBase;
import com.alroro.lib.model.BeanServerTypeBean;
import com.alroro.lib.model.BeanVpnServer;
import com.alroro.lib.net.BeanSTEP;
import com.alroro.lib.net.VpnServerUpdater;
import com.alroro.lib.stat.StatAgent;
import com.alroro.lib.stat.executor.BeanPriority;
import com.alroro.lib.stat.executor.ThreadPoolManager;
import com.alroro.lib.stat.util.StatLogger;
import com.alroro.lib.vpn.OpenVpnLauncher;
import com.alroro.lib.vpn.VpnState;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.R;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.app.AdShowLimiter;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.view.CheckableTabView;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.view.ServerPagerAdapter;
import app.util.AdShowStore;
import app.util.ExitAdGate;
import app.server.ServerSelectListener;
import app.util.AppUtils;
import app.util.CurrentNode;
import app.util.ToastUtils;

import java.util.HashMap;

public class VpnServerListsActivity extends AppCompatActivity {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private ServerPagerAdapter adapter;

    /**
     * Set in initVpn; connectServer uses it to configure auto-selection, choose a server and check
     * the running one.
     */
    private BeanVpnAgent vpnAgent;
    /**
     * Registered once in initVpn, then unregistered and cleared in onDestroy; the null checks
     * guard both steps.
     */
    private ServerStateReceiver receiver;

    // 服务器列表的回调：刷新服务器或处理选中的服务器
    private ServerSelectListener serverListener = new ServerSelectListener() {
        // A status change from a list page triggers a full refresh, with the status string passed
        // as the type.
        @Override
        public void onStatusChanged(String status) {
            // 刷新服务器
            refreshServers(status);
        }

        // A tapped entry goes to connectServer, which either switches to auto-selection or uses
        // this exact server.
        @Override
        public void onServerSelected(BeanVpnServer server) {
            // 处理选中的服务器
            connectServer(server);
        }
    };
    /**
     * banner广告
     */
    private FrameLayout bannerLayout;

    /**
     * 初始化Vpn
     */
    private void initVpn() {
        vpnAgent = BeanVpnAgent.getInstance(this);

        // 注册广播
        if (receiver == null) {
            receiver = new ServerStateReceiver();
            // Listens on the launcher's activate action; ServerStateReceiver acts only on the
            // ping-success and finish steps carried in its "step" extra.
            IntentFilter filter = new IntentFilter(OpenVpnLauncher.getActivateAction(this));
            registerReceiver(receiver, filter);
        }

        // 服务器列表正在请求时显示刷新状态
        if (VpnServerUpdater.isBusy()) {
            // If an update is already running when the screen opens, the list shows the refreshing
            // state from the start.
            adapter.startRefreshing();
        }

        // Logs the list view with the "source" extra of the starting intent, which is null when
        // the caller left it out.
        StatAgent.onEventKeyValue(this, "server_free_list_show", "source", getIntent().getStringExtra("source"));
        // 延迟加载banner广告
        getWindow().getDecorView().postDelayed(this::loadBannerAd, 100);
    }

    private void setupTabs() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Elevation on the support action bar is only set on API 21 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0.0f);
        }

        tabLayout = findViewById(R.id.servers_tab_layout);
        viewPager = findViewById(R.id.servers_viewpager);

        // The adapter must exist before initVpn runs, because initVpn and the receiver call
        // startRefreshing, stopRefreshing and reloadPages on it.
        adapter = new ServerPagerAdapter(this, serverListener);
        viewPager.setAdapter(adapter);
        bannerLayout = findViewById(R.id.layout_banner_ad);

        // Tab与ViewPager联动
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // Two-way link: swiping the pager moves the tab indicator, and tapping a tab moves the
        // pager.
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));

        // 添加Tabs
        for (int i = 0; i < adapter.getCount(); i++) {
            // Adds one CheckableTabView per adapter page, titled from getPageTitle, so the tab
            // count matches the page count.
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setCustomView(new CheckableTabView(this, adapter.getPageTitle(i)));
            tabLayout.addTab(tab);
        }
        adapter.reloadPages();

        // 设置Tab被选择时刷新内容
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                StatAgent.onEvent(VpnServerListsActivity.this, "server_free_list_show");
                // 更新各Tab的选中状态
                for (int i = 0; i < tabLayout.getTabCount(); i++) {
                    // Only the tab at the selected position is checked and all others are
                    // unchecked; null tabs and custom views that are not CheckableTabView are
                    // skipped.
                    TabLayout.Tab tab = tabLayout.getTabAt(i);
                    if (tab == null) {
                        continue;
                    }
                    View view = tab.getCustomView();
                    if (view instanceof CheckableTabView) {
                        CheckableTabView tabView = (CheckableTabView) view;
                        tabView.setChecked(i == position);

                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

    }

    private void loadBannerAd() {
        // The agent offers each candidate banner through shouldShow, which places it via
        // showBannerAd and returns whether it was placed.
        new BeanBannerAdAgent(this, new AdCallback() {
            @Override
            public boolean shouldShow(AdBase ad, int priority) {
                boolean result = showBannerAd(ad, priority);
                if (result) {
                    // Only a placed banner makes the ad container visible; a refusal leaves its
                    // visibility unchanged.
                    bannerLayout.setVisibility(View.VISIBLE);
                }
                return result;
            }

            @Override
            public String getShowKey() {
                // Placement key under which this screen's banner ads are picked.
                return "banner_server";
            }

            @Override
            public void onAllFailed() {

            }

            @Override
            public boolean isAdTypeEnabled(String key) {
                // Every ad type key is accepted on this screen.
                return true;
            }

            @Override
            public void onAdClicked() {

            }

            @Override
            public void onPreloadAds(HashMap<Integer, String> result, boolean isCacheLoad) {

            }
        }, true);
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, so the ad attempt below happens after the activity
        // has begun finishing.
        super.onBackPressed();
        // AdShowLimiter decides per placement whether an ad may show now; pickAd may return null,
        // and then nothing is shown.
        if (AdShowLimiter.shouldShow(this, "back_from_server_lists")) {
            BeanAdShow.Builder tempBuilder = new BeanAdShow.Builder(this);
            tempBuilder.placements("back_from_server_lists");
            tempBuilder.vpnCountry(AppUtils.getCurrentFlag());
            AdBase ad = tempBuilder.build().pickAd();

            // Native ads are not shown on exit; any other picked ad goes through ExitAdGate.
            if (ad != null && !(ad instanceof NativeAdBase)) {
                ExitAdGate.tryShowAd(this, ad);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_servers_list);

        // 添加Tab切换
        setupTabs();
        // 初始化Vpn
        initVpn();
        // 处理Fcm服务器更新
        handleDeepLink(getIntent());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 添加右上角的刷新按钮
        getMenuInflater().inflate(R.menu.menu_bean_refresh_server, menu);
        // Returning true makes the inflated refresh item appear in the action bar.
        return true;
    }

    @Override
    protected void onDestroy() {
        // 取消注册广播
        if (receiver != null) {
            // Clearing the field after unregistering keeps a second call from unregistering the
            // same receiver again.
            unregisterReceiver(receiver);
            receiver = null;
        }
        super.onDestroy();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The refresh button takes the same path as the other refresh triggers, tagged
        // "action_bar".
        if (id == R.id.action_refresh) {
            refreshServers("action_bar");
            return true;
        } else if (id == android.R.id.home) {
            //返回广告
            if (AdShowLimiter.shouldShow(this, "back_from_server_lists")) {
                // Uses the same ad gate as onBackPressed, but here the ad attempt comes before
                // finish().
                BeanAdShow.Builder tempBuilder = new BeanAdShow.Builder(this);
                tempBuilder.placements("back_from_server_lists");
                tempBuilder.vpnCountry(AppUtils.getCurrentFlag());
                AdBase ad = tempBuilder.build().pickAd();
                if (ad != null && !(ad instanceof NativeAdBase)) {
                    ExitAdGate.tryShowAd(this, ad);
                }
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 刷新服务器
     */
    private void refreshServers(String type) {
        // The list source is set on the agent before the network check, so it is set even when no
        // request follows.
        BeanVpnAgent.getInstance(this).setServerListSource("robot_server_refresh");

        // Without a network, the refreshing state is stopped and a toast is shown; no request is
        // made.
        if (!AppUtils.isNetworkConnected(this)) {
            adapter.stopRefreshing();
            ToastUtils.showLongToast(this, R.string.no_available_network);
        } else {
            // Passes forceReq=true, so requestServers ignores whether a fast server is already
            // known.
            adapter.startRefreshing();
            // 请求服务器列表
            requestServers(true);
        }
    }

    /**
     * 处理Fcm服务器更新
     */
    private void handleDeepLink(Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) {
            return;
        }
        // Only intent data with action=refresh triggers a refresh; a missing query parameter gives
        // null and is ignored.
        String action = uri.getQueryParameter("action");
        if (action != null && action.equals("refresh")) {
            refreshServers("fcm");
        }
    }

    // 服务器列表请求
    private void requestServers(boolean forceReq) {
        // While an updater is busy, nothing new is queued and the refreshing state is left as it
        // is.
        if (VpnServerUpdater.isBusy()) {
            return;
        }

        // A new updater is queued when the request is forced or no fast server is known yet. For
        // example, forceReq=false with fastServer already set only calls stopRefreshing.
        if (forceReq || VpnState.fastServer == null) {
            ThreadPoolManager.getInstance().execute(new VpnServerUpdater(this, BeanPriority.HIGH));
        } else {
            adapter.stopRefreshing();
        }
    }

    /**
     * Stores the chosen server's flag, area and VIP flag under fixed keys in AdShowStore.
     */
    private void saveServerPrefs(BeanVpnServer server) {
        AdShowStore.putString(getApplicationContext(), "key_checked_country", server.flag);
        AdShowStore.putString(getApplicationContext(), "key_checked_area", server.area);
        AdShowStore.putBoolean(getApplicationContext(), "key_checked_vip", server.isVipServer);
    }

    private void connectServer(BeanVpnServer server) {
        // A header row means auto-select: its VIP flag sets the server type, chooseServer(null)
        // picks the concrete node, and the screen returns at once.
        if (server.type == BeanVpnServer.TYPE_HEADER) {
            saveServerPrefs(server);
            // 自动选择服务器，是否连接vip服务器取决于用户的选择
            vpnAgent.setAutoSelect(true);
            if (server.isVipServer) {
                vpnAgent.setServerType(BeanServerTypeBean.VIP);
            } else {
                vpnAgent.setServerType(BeanServerTypeBean.FREE);
            }
            CurrentNode.setCurrentServer(vpnAgent.chooseServer(null));
            setResult(Activity.RESULT_OK);
            finish();
        } else {
            // 手动选择服务器连接
            vpnAgent.setAutoSelect(false);
            // A signal of 0 or less is refused with a prompt to refresh, and the screen stays
            // open.
            if (server.getSignal() <= 0) {
                ToastUtils.showLongToast(this, R.string.network_notify_refresh);
            } else if (vpnAgent.isVpnRunning() && server.isSameArea(vpnAgent.getCurrentServer())) {
                // Shown when the VPN is running and the picked server is in the same area as the
                // current one; nothing else changes.
                ToastUtils.showLongToast(this, R.string.networt_same_server);
            } else {
                // A manual pick sets the node, saves the prefs and returns, while autoSelect stays
                // false.
                CurrentNode.setCurrentServer(server);
                saveServerPrefs(server);
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Handles broadcasts on the activate action; any other step value, or a missing one, changes
     * nothing.
     */
    private class ServerStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // 获取连接状态更新视图
            BeanSTEP step = (BeanSTEP) intent.getSerializableExtra("step");
            // Each of the three handled steps does the same work: stop refreshing, reload the
            // pages and pick the current node again via chooseServer(null).
            if (step == BeanSTEP.STEP_PING_SERVER_SUCCESS_IPSEC) {
                adapter.stopRefreshing();
                adapter.reloadPages();
                CurrentNode.setCurrentServer(BeanVpnAgent.getInstance(context).chooseServer(null));
            } else if (step == BeanSTEP.STEP_PING_SERVER_SUCCESS) {
                adapter.stopRefreshing();
                adapter.reloadPages();
                CurrentNode.setCurrentServer(BeanVpnAgent.getInstance(context).chooseServer(null));
            } else if (step == BeanSTEP.STEP_FINISH) {
                adapter.stopRefreshing();
                adapter.reloadPages();
                CurrentNode.setCurrentServer(BeanVpnAgent.getInstance(context).chooseServer(null));
            }
        }
    }

    private boolean showBannerAd(AdBase ad, int priority) {
        StatLogger.debug("ad-admobBanner", "showBannerAD : " + ad.getAdUnitId() + " -- priority : " + priority);
        // Returns false without placing anything when the layout has no banner container.
        FrameLayout layout = findViewById(R.id.banner_container);
        if (layout == null) {
            return false;
        }
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);

        // An existing banner's tag holds its priority, and that banner is replaced only when the
        // tag is an Integer greater than the new priority. For example, priority 1 over tag 3
        // removes the old view, while priority 3 over tag 1, or a non-Integer tag, returns false.
        View admobView = layout.findViewById(R.id.admobBannerRootView);
        if (admobView != null) {
            // 谷歌正在展示
            // 如果优先级较高，它将覆盖现有视图，否则将终止。
            Object o = admobView.getTag();
            if (o instanceof Integer && (int) o > priority) {
                layout.removeView(admobView);
            } else {
                return false;
            }
        }
        // AdX banners follow the same rule, and both checks must pass before a new view is added.
        View adxView = layout.findViewById(R.id.adxBannerRootView);
        if (adxView != null) {
            Object o = adxView.getTag();
            if (o instanceof Integer && (int) o > priority) {
                layout.removeView(adxView);
            } else {
                return false;
            }
        }

        StatLogger.debug("ad-admobBanner", "showBannerAD : show -- " + ad.getAdUnitId());

        // Only AdMob and AdX banners are placed; any other ad type returns false.
        if (ad instanceof AdMobBanner) {
            View adView = ((AdMobBanner) ad).getAdView();
            // The banner fills the width and wraps its height, and its tag stores the priority for
            // the next comparison.
            layout.addView(adView, param);
            // 设置优先级
            adView.setTag(priority);
            return true;
        } else if (ad instanceof AdxBanner) {
            View adView = ((AdxBanner) ad).getAdView();
            layout.addView(adView, param);
            // 设置优先级
            adView.setTag(priority);
            return true;
        }

        return false;
    }
}
