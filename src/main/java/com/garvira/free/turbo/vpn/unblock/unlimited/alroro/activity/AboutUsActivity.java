/*
 * Runs the about screen. It shows the app version and routes taps to the store page or the privacy
 * policy screen. A hidden entry turns on verbose stats logging and ad debug mode after enough
 * taps.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.activity;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.alroro.lib.stat.util.NativeUtils;
import com.alroro.lib.stat.util.StatLogger;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.R;

import app.util.AdShowStore;
import app.util.AppUtils;
import app.util.ToastUtils;

public class AboutUsActivity extends BaseActivity {

	/**
	 * Taps on the debug entry add up over this screen's lifetime and are never reset. Every tap
	 * from the fifth on runs the enable step again while debug is still reported off.
	 */
	private int debugClickCount = 0;

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int id = view.getId();
			if (id == R.id.textViewVersion) {
				AppUtils.openStorePage(AboutUsActivity.this, getPackageName());
			} else if (id == R.id.textViewPrivacyPolicy) {
				openPrivacyPolicy();
			} else if (id == R.id.debug_log) {
				// Once debug is reported on, a tap only shows the toast and leaves the count
				// alone.
				if (StatLogger.isDebugEnabled()) {
					ToastUtils.showShortToast(AboutUsActivity.this, R.string.debug_mode);
				} else {
					// tapping five times turns debug mode on
					debugClickCount++;
					if (debugClickCount >= 5) {
						StatLogger.setLevel(Log.VERBOSE);
						AdShowStore.setDebugMode(AboutUsActivity.this, true);
						ToastUtils.showShortToast(AboutUsActivity.this, R.string.debug_mode);
					}
				}
			}
		}
	};

	private void openPrivacyPolicy() {
		Intent intent = new Intent(this, UserPrivacyPolicyActivity.class);
		startActivity(intent);
	}

	@Override
	public int getLayoutId() {
		return R.layout.activity_about_us;
	}

	@Override
	public void initViews() {
	}

	@Override
	public void initData() {
		String versionName = NativeUtils.getVersionName(this);
		// The label is "V " followed by the version name, so a version name of 1.2 shows as "V
		// 1.2".
		String version = "V " + versionName;
		TextView textViewCurrentVersion = findViewById(R.id.textViewCurrentVersion);
		textViewCurrentVersion.setText(version);

		// All three views share one listener that branches on the view id.
		findViewById(R.id.textViewVersion).setOnClickListener(clickListener);
		findViewById(R.id.textViewPrivacyPolicy).setOnClickListener(clickListener);
		findViewById(R.id.debug_log).setOnClickListener(clickListener);
	}
}
