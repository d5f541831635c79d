package app.vpn.presenter;

import app.ui.host.HostContext;

/**
 * Presenter 基础接口
 */
public interface Presenter<V extends HostContext> {
    /**
     * 绑定视图，持有视图的引用
     */
    void attachView(V view);

    /**
     * 页面开始时调用
     */
    void start();

    /**
     * 页面销毁操作
     */
    void destroy();
}
