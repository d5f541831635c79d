/*
 * Hosts the app's top-level pages as fragments in one container and chooses which one to show at
 * launch. The order of checks is: a deep link first, then GDPR consent, then splash or main. Every
 * page change goes through showPage, which creates the fragment, stores it as currentFragment and
 * then removes all other fragments. Back presses go to the current fragment. New intents may open
 * a deep link or trigger a connect on the main page.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alroro.lib.ad.AdLoader;
import com.alroro.lib.stat.StatAgent;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.R;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.app.AppActivityTracker;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.app.AppContext;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.app.SplashAdChecker;

import java.util.List;

import app.base.fragment.BaseFragment;
import app.base.fragment.MainFragment;
import app.base.fragment.SplashFragment;
import app.base.fragment.PolicyFragment;
import app.util.AppUtils;
import app.util.StatusBarUtils;

public class MainActivity extends BaseActivity {

	private BaseFragment currentFragment;
	private boolean showReturnAd;

	@Override
	public int getLayoutId() {
		overridePendingTransition(0, 0);//取消页面切换动画
		return R.layout.activity_main;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result for request code 110 or 1000 goes to the main page, whatever its resultCode.
		if (requestCode == 110 || requestCode == 1000) {
			showPage("main");
		}
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is never called, so leaving the app is up to the fragment. The exit
		// event is logged on every back press, even when there is no fragment.
		if (currentFragment != null) {
			currentFragment.onBackPressed();
		}
		StatAgent.onEvent(this, "user_exit_click");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Failures are ignored here. currentFragment may be null, or the fragment state may
		// already be saved after super.onDestroy.
		try {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.remove(currentFragment);
			transaction.commit();
		} catch (Exception ignored) {

		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleDeepLink(intent);
		handleActionIntent(intent);
	}

	private boolean handleDeepLink(Intent intent) {
		// Only a "deep_link" string extra counts. The method returns true only once the view
		// intent has started, and initData then stops there.
		if (intent.getExtras() == null) return false;
		String deepLink = intent.getExtras().getString("deep_link");
		if (deepLink != null) {
			//show main
			showPage("main");
			//open deep-link
			AppActivityTracker.getInstance().setFromBackground(false);
			// The app is marked as not coming from background before an ACTION_VIEW opens the
			// link. If the launch throws, the method returns false even though the main page is
			// already shown.
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)));
			} catch (Exception e) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 处理Action Intent
	 */
	private void handleActionIntent(Intent intent) {
		// Needs a data URI with a path. Only action=connect is handled, and only while the main
		// page is current; the same URI does nothing while splash is showing.
		if (intent.getData() == null) return;
		Uri data = intent.getData();
		String path = data.getPath();
		if (path == null) return;

		String action = data.getQueryParameter("action");
		if (action != null && action.equals("connect")) {
			if (currentFragment instanceof MainFragment) {
				((MainFragment) currentFragment).connect();
			}
		}
	}

	@Override
	public void initViews() {
		AdLoader.init(this);

		// The splash ad check runs only for returning users on a cold start.
		if (!AppUtils.isNewUser(getApplicationContext()) && AppContext.coldStart) {
			SplashAdChecker.hasSplashAd(this);
		}

	}

	@Override
	public void initData() {
		// The status bar is made translucent here, and 24dp of top padding keeps content below it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			FrameLayout layout = findViewById(R.id.main_content_layout);
			layout.setPadding(0, AppUtils.dpToPx(this, 24), 0, 0);
			StatusBarUtils.setTranslucent(getWindow());
		}

		// A deep link that launched skips consent and splash. If it failed to launch, the normal
		// page choice follows.
		if (handleDeepLink(getIntent())) return;

		if (AppUtils.shouldShowGdprConsent(this)) {
			showPage("agree");
		} else {
			if (isSplashNeeded()) {
				showPage("splash");
			} else {
				showPage("main");
			}
		}
	}

	/**
	 * 判断是否需要显示Splash
	 */
	private boolean isSplashNeeded() {
		// A fresh start always gets the splash. A return from background gets it only once the ad
		// interval has passed, and showReturnAd then tells SplashFragment to show the return ad.
		if (!AppActivityTracker.getInstance().isFromBackground())
			return true;

		if (AppActivityTracker.getInstance().isAdIntervalElapsed()) {
			showReturnAd = true;
			return true;
		}

		return false;
	}

	/**
	 * Fragments whose tag matches, ignoring case, are shown and all others are removed. The
	 * fragment just added in this transaction is not in getFragments yet, so it survives.
	 */
	public void switchFragment(FragmentTransaction transaction, String tag) {
		List<Fragment> fList = getSupportFragmentManager().getFragments();
		for (Fragment f : fList) {
			if (f.getTag() != null && f.getTag().equalsIgnoreCase(tag)) {
				transaction.show(f);
			} else {
				transaction.remove(f);
			}
		}

		transaction.addToBackStack(null);
		transaction.commit();
	}

	public void showPage(String fragmentTag) {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		// splash and agree are added to the container, while main replaces it. An unknown tag adds
		// nothing, but switchFragment still removes every fragment not tagged with it.
		switch (fragmentTag) {
			case "splash": {
				Bundle bundle = new Bundle();
				bundle.putBoolean("show_return_ad", showReturnAd);
				transaction.add(R.id.main_content_layout, currentFragment = SplashFragment.newInstance(getApplicationContext(), bundle), fragmentTag);
			}
			break;
			case "main":
				transaction.replace(R.id.main_content_layout, currentFragment = MainFragment.newInstance(getApplicationContext()), fragmentTag);
				break;
			case "agree":
				transaction.add(R.id.main_content_layout, currentFragment = PolicyFragment.newInstance(getApplicationContext()), fragmentTag);
				break;
		}
		switchFragment(transaction, fragmentTag);
	}
}
