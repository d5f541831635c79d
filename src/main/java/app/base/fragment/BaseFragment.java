/*
 * Abstract fragment base that inflates a subclass-supplied layout and tracks two lifecycle flags.
 * viewCreated is true from activity creation until the view is destroyed, and firstShow is true
 * until afterActivityCreated has run for the current view. Both flags go into the saved-state
 * bundle and are restored in onCreate.
 */
package app.base.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.util.ContextHelper;
import com.alroro.lib.stat.util.StatLogger;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.app.ApplicationHolder;

public abstract class BaseFragment extends Fragment {

    protected boolean firstShow = true;
    protected boolean viewCreated = false;
    /**
     * Set in the constructor and replaced in initAppContext only while still null.
     */
    volatile Context appContext;

    public BaseFragment() {
        super();
        appContext = ApplicationHolder.getApplication();
    }

    /**
     * Ignores a null argument and an already set appContext, so the first non-null context wins.
     */
    void initAppContext(Context actx) {
        if (actx != null && appContext == null) {
            StatLogger.debug("BaseF", "Fragment: %s, AppContext: %s", this, actx);
            ContextHelper.asContext(actx);
            appContext = actx;
        }
    }

    @Override
    public void onAttach(Context context) {
        initAppContext(context.getApplicationContext());
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Falls back to the current field value when the key is absent.
            firstShow = savedInstanceState.getBoolean("isFirstShow", firstShow);
            viewCreated = savedInstanceState.getBoolean("isViewCreated", viewCreated);
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The hook sees viewCreated true and, on a first show, firstShow still true, and then
        // firstShow is cleared.
        viewCreated = true;
        afterActivityCreated();
        firstShow = false;
    }

    public void afterActivityCreated() {
        /// subclass override...
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewCreated = false;
        // A recreated view counts as a first show again.
        firstShow = true;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("isFirstShow", firstShow);
        outState.putBoolean("isViewCreated", viewCreated);
    }

    public abstract int getLayoutId();
    public abstract void onBackPressed();
}
