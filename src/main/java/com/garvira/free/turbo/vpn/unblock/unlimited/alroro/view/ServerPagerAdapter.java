/*
 * A ViewPager adapter with one fixed page, the FREE server list. That page is built when the
 * adapter is created and is reused rather than rebuilt. instantiateItem and destroyItem add and
 * remove that same instance, and the page object serves as its own key. startRefreshing,
 * stopRefreshing and reloadPages pass each call on to every page in the array.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;

import com.alroro.lib.model.BeanServerTypeBean;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.R;

import app.server.ServerSelectListener;

public class ServerPagerAdapter extends PagerAdapter {

    private Context context;
    private ServerListView[] pages;

    public ServerPagerAdapter(Context context, ServerSelectListener listener) {
        this.context = context;
        // The array size must match the count of 1 that getCount returns; otherwise
        // instantiateItem would index past the array.
        pages = new ServerListView[1];
        pages[0] = new ServerListView(context, listener, BeanServerTypeBean.FREE);
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // Returns the free-server title for every position.
        return context.getString(R.string.server_free_server);
    }

    public void stopRefreshing() {
        for (ServerListView view : pages) {
            view.setRefreshing(false);
        }
    }

    public void reloadPages() {
        for (ServerListView view : pages) {
            view.reload();
        }
    }

    public void startRefreshing() {
        for (ServerListView view : pages) {
            view.setRefreshing(true);
        }
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        container.addView(pages[position]);
        // The view itself is returned as the key, so isViewFromObject's identity check matches it.
        return pages[position];
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The page stays in the array, so if it is added again it keeps its list and refresh
        // state.
        container.removeView(pages[position]);
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

}
