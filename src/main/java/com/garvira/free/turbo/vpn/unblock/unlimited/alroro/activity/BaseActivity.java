/*
 * Abstract base activity that fixes a startup order for its subclasses and makes the action bar's
 * up arrow close the screen. Subclasses supply a layout id and two init hooks, and onCreate calls
 * those hooks after the content view is set.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.app.ApplicationHolder;

/**
 * Activity的基类
 */
public abstract class BaseActivity extends AppCompatActivity {


    protected void setupActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

    }

    /**
     * 获取资源layout id
     *
     * @return the layout id
     */
    public abstract int getLayoutId();

    public abstract void initViews();

    public abstract void initData();




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs ahead of super.onCreate and the subclass hooks, so the holder is set before the
        // rest of startup.
        ApplicationHolder.setApplicationIfAbsent(getApplication());
        super.onCreate(savedInstanceState);

        int mResId = getLayoutId();
        // A layout id of 0 or less skips setContentView, so such a subclass gets no content view
        // from here.
        if (mResId > 0) {
            setContentView(mResId);
        }

        setupActionBar();
        // Data init always runs before view init, so initViews sees whatever initData prepared.
        initData();
        initViews();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }


}
