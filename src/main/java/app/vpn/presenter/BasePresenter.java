/*
 * Holds the attached view through a weak reference, so the presenter never keeps it alive. getView
 * and isViewAttached report null or false once the reference is cleared or collected, and destroy
 * detaches it.
 */
package app.vpn.presenter;

import app.ui.host.HostContext;

import java.lang.ref.WeakReference;

public class BasePresenter<V extends HostContext> implements Presenter<V> {

    private WeakReference<V> viewRef;

    @Override
    public void attachView(V view) {
        this.viewRef = new WeakReference<V>(view);
    }

    @Override
    public void start() {

    }

    @Override
    public void destroy() {
        if (isViewAttached()) {
            detachView();
        }
    }

    public void detachView() {
        if (this.viewRef != null) {
            viewRef.clear();
            viewRef = null;
        }
    }

    public V getView() {
        return viewRef == null ? null : viewRef.get();
    }

    public final boolean isViewAttached() {
        return viewRef != null && viewRef.get() != null;
    }
}
