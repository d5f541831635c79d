/*
 * Shows the privacy policy in a WebView that is created in code, placed into a container and
 * pointed at a fixed page.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.activity;

import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.R;

import app.util.ToastUtils;

public class UserPrivacyPolicyActivity extends BaseActivity {

	private WebView webView;

	@Override
	public int getLayoutId() {
		return R.layout.activity_bean_privacy_policy;
	}

	@Override
	public void initViews() {
		// Nothing loads if webView is null. This relies on initData creating the view first; if
		// creation threw, only a toast appears.
		loadPolicy();
	}

	@Override
	public void initData() {
		FrameLayout layout = findViewById(R.id.web_container);
		try {
			webView = new WebView(this);
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			layout.addView(webView);

		} catch (Exception e) {
			ToastUtils.showShortToast(this, "Error: No WebView installed");
		}
	}

	private void loadPolicy() {
		if (webView == null)
			return;

		webView.loadUrl("http://www.app-provider.example/privacy.html");
	}
}
