/*
 * Runs the splash screen, racing ad display against a timeout taken from AdShowConfig, after which
 * it switches MainActivity to the "main" page. onCreate posts the timeout fallback, schedules the
 * app_launch placement after 500 ms and, for returning users on a cold start, calls showOpenAd.
 * onViewCreated sets the ad container and, when the arguments ask for it, shows a return_app ad.
 * showOpenAd needs that container and retries every 300 ms through message 1003 until it is set.
 * The adShown flag and the shared handler tie these paths together, and navigateToMain clears
 * every pending callback before switching.
 */
package app.base.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import com.alroro.lib.BeanVpnAgent;
import com.alroro.lib.ad.BeanAdShow;
import com.alroro.lib.ad.appopen.AdmobAppOpenAd;
import com.alroro.lib.ad.base.AdBase;
import com.alroro.lib.ad.base.AdCallback;
import com.alroro.lib.ad.base.AdCallbacks;
import com.alroro.lib.ad.interstitial.HomeInterstitialAd;
import com.alroro.lib.ad.AdLoader;
import com.alroro.lib.ad.nativead.NativeAdBase;
import com.alroro.lib.stat.util.NetworkUtils;
import com.alroro.lib.stat.util.StatLogger;
import com.alroro.lib.vpn.VpnServerUtils;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.R;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.activity.FullPageNativeAdShowActivity;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.activity.MainActivity;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.app.AdShowLimiter;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.app.AppContext;

import app.util.ExitAdGate;
import app.util.AppUtils;
import app.util.adconfig.AdShowConfig;

/**
 * 启动页
 */
public class SplashFragment extends BaseFragment implements AdCallback {


  /**
   * Set in onCreate and cast to FragmentActivity, Activity or MainActivity where used, so the host
   * must be a MainActivity.
   */
  private Context activity;

  /**
   * Created with the fragment, so it uses the looper of the constructing thread; message 1003
   * re-enters showOpenAd after a wait for the container.
   */
  private Handler handler = new Handler(msg -> {
    if (msg.what == 1003) {
      showOpenAd();
    }
    return true;
  });

  /**
   * Set true once an open ad or return ad is shown; the timeout fallback navigates only while it
   * is false.
   */
  private boolean adShown = false;
  private long maxWaitMillis = 0;

  private AdmobAppOpenAd openAd;
  private ConstraintLayout adContainer;
  /**
   * Read from the "show_return_ad" argument in onViewCreated; the timeout fallback also checks it.
   */
  private boolean showReturnAd;

  /**
   * The arguments may carry the "show_return_ad" boolean that onViewCreated reads.
   */
  public static SplashFragment newInstance(Context context, Bundle args) {
    SplashFragment fragment = new SplashFragment();
    fragment.initAppContext(context);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public int getLayoutId() {
    return R.layout.fragment_splash2;
  }

  @Override
  public void onBackPressed() {
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Captured before the view exists, so the timeout and delayed ad calls can use it.
    activity = getActivity();
    // Splash timeout in milliseconds, for example 5 seconds gives 5000. onAdLoadFinished also
    // compares the ad load time against it.
    maxWaitMillis = AdShowConfig.getSplashSeconds() * 1000;

    // Fallback if no open or return ad has been shown by the timeout. It shows the return_app ad
    // when one is ready; if none is ready or it does not show, it goes to the main page.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (!adShown) {
          if (showReturnAd) {
            BeanAdShow.Builder builder = new BeanAdShow.Builder((FragmentActivity) activity);
            builder.placements("return_app");
            builder.vpnCountry(AppUtils.getCurrentFlag());
            AdBase adInfo = builder.build().pickAd();
            if (adInfo != null) {
              showReturnAd((Activity) activity, adInfo);
            }
            // Reached when no return_app ad was picked or ExitAdGate reported it not shown.
            if (!adShown) navigateToMain();
          } else {
            navigateToMain();
          }
        }
      }
    }, maxWaitMillis);

    // 延迟加载 app_launch 广告位
    scheduleAppLaunchAd();

    // The open ad is requested at once only for returning users on a cold start. Otherwise it waits
    // for onAdLoadFinished.
    if (!AppUtils.isNewUser(appContext) && AppContext.coldStart) showOpenAd();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Drops the timeout, the 1003 retries and any delayed navigation so none run after
    // destruction.
    handler.removeCallbacksAndMessages(null);
  }

  @Override
  public void onDestroyView() {
    // openAd is set only when an open ad was shown, so nothing is released otherwise.
    if (openAd != null) {
      if (adContainer != null) adContainer.removeAllViews();
      openAd.destroy();
    }
    super.onDestroyView();
  }

  @Override
  public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    Bundle args = getArguments();
    // Returns before adContainer is assigned; showOpenAd waits on that field.
    if (args == null) return;

    // The root view of the layout is used as the container, which is what showOpenAd waits for.
    adContainer = (ConstraintLayout) view;
    showReturnAd = args.getBoolean("show_return_ad", false);
    if (showReturnAd) {
      BeanAdShow.Builder builder = new BeanAdShow.Builder((FragmentActivity) activity);
      builder.placements("return_app");
      builder.vpnCountry(AppUtils.getCurrentFlag());
      AdBase adInfo = builder.build().pickAd();

      if (adInfo != null) {
        // When no return_app ad is ready, the back_to_foreground placement is asked to show its
        // configured ads instead.
        handler.postDelayed(() -> showReturnAd((Activity) activity, adInfo), 500);
      } else {
        showAdAtPlacement("back_to_foreground");
      }
    }
  }

  public void showOpenAd() {
    if (adContainer == null) {
      // The view is not created yet, so the handler retries after 300 ms.
      handler.sendEmptyMessageDelayed(1003, 300);
      return;
    }

    // Stops here when AdShowLimiter refuses the "splash" key.
    if (!AdShowLimiter.shouldShow(getContext(), "splash")) return;

    BeanVpnAgent agent = BeanVpnAgent.getInstance(getActivity());
    String country = NetworkUtils.getCountryCode(getActivity());
    if (agent.isVpnRunning() && agent.getCurrentServer() != null) {
      // With the VPN running, strict mode uses the server host and otherwise its flag in place of
      // the network country code.
      country = VpnServerUtils.isStrictMode() ? agent.getCurrentServer().host : agent.getCurrentServer().flag;
    }

    AdLoader.Builder loader = new AdLoader.Builder(getActivity());
    loader.withConfigKey("app_launch");
    loader.withIncludeGroups(new String[]{"splash"});
    loader.withIncludeAds(new String[]{"open_admob"});
    loader.withVpnCountry(country);
    // Asks the app_launch configuration to show ads limited to the splash group and the open ad
    // type.
    loader.build().showConfiguredAds();

    BeanAdShow.Builder builder = new BeanAdShow.Builder(getActivity());
    builder.placements("splash");
    builder.adTypes(new String[]{"open_admob"});
    builder.callback(this);
    // Passing this as callback means onAdReady and onAdLoadFinished may still arrive later if no
    // ad is available now.
    AdBase adInfo = builder.build().pickAd();

    // Only an app open ad is shown here. Any other result is left to the onAdReady and
    // onAdLoadFinished callbacks.
    if (adInfo instanceof AdmobAppOpenAd) {
      StatLogger.debug("ad-admobOpen", "showOpen");
      showAdmobOpenAd((AdmobAppOpenAd) adInfo);
    }
  }

  @Override
  public void onAdReady(AdBase adInfo) {
    // Navigation follows 300 ms after any ready ad, whatever its type.
    handler.postDelayed(() -> navigateToMain(), 300);
  }

  @Override
  public void onAdLoadFinished(AdBase adInfo) {
    if (adInfo instanceof AdmobAppOpenAd) {
      AdmobAppOpenAd openAd = (AdmobAppOpenAd) adInfo;
      StatLogger.debug("SplashFragment", "LoadUsedTime : " + openAd.getLoadDuration());
      StatLogger.debug("SplashFragment", "showSplashTime : " + maxWaitMillis);

      // With a 5-second splash the limit is 5000, so a load taking 4200 ms is shown and one taking
      // 6000 ms is skipped.
      if (openAd.getLoadDuration() <= maxWaitMillis) {
        showAdmobOpenAd(openAd);
        StatLogger.debug("SplashFragment", "AdmobOpenAd show");
      } else {
        StatLogger.debug("SplashFragment", "AdmobOpenAd load out time");
      }
    }
  }

  /**
   * Stored so onDestroyView can destroy it; any failure while showing goes straight to the main
   * page.
   */
  private void showAdmobOpenAd(AdmobAppOpenAd appOpenAd) {
    this.openAd = appOpenAd;
    try {
      appOpenAd.setCallback(adListener);
      appOpenAd.showWithActivity(getActivity());
      // Set only when showWithActivity returned without throwing.
      adShown = true;
      ExitAdGate.tryShowAd(activity, appOpenAd);
    } catch (Throwable e) {
      navigateToMain();
    }
  }

  private void showReturnAd(Activity activity, AdBase adInfo) {
    // Native ads other than HomeInterstitialAd open the full-page native activity with request
    // code 1000 and count as shown at once.
    if (adInfo instanceof NativeAdBase && !(adInfo instanceof HomeInterstitialAd)) {
      Intent intent = new Intent(activity, FullPageNativeAdShowActivity.class);
      intent.putExtra("placement", "return_app");
      activity.startActivityForResult(intent, 1000);
      adShown = true;
    } else {
      adInfo.setCallback(new AdCallbacks() {
        @Override
        public void onAdClosed() {
          super.onAdClosed();
          handler.postDelayed(() -> navigateToMain(), 300);
        }

        @Override
        public void onAdOpened() {
          super.onAdOpened();
        }
      });
      // Here adShown takes ExitAdGate's result, so the timeout fallback still navigates when the
      // ad did not show.
      adShown = ExitAdGate.tryShowAd(activity, adInfo);
    }
  }

  /**
   * Closing the open ad clears the container and goes to the main page after 300 ms.
   */
  private AdCallbacks adListener = new AdCallbacks() {
    @Override
    public void onAdClosed() {
      adContainer.removeAllViews();
      handler.postDelayed(() -> navigateToMain(), 300);
    }

    @Override
    public void onAdOpened() {

    }
  };

  /**
   * 延迟加载 app_launch 广告位
   */
  private void scheduleAppLaunchAd() {
    // Runs 500 ms after onCreate, through the same handler, so onDestroy or navigateToMain cancels
    // it.
    handler.postDelayed(() -> showAdAtPlacement("app_launch"), 500);
  }

  /**
   * 在指定场景展示广告
   */
  private void showAdAtPlacement(String placement) {
    FragmentActivity act = (FragmentActivity) activity;
    // Casting a null reference yields null, so this returns when no activity was captured in
    // onCreate.
    if (act == null) return;
    AdLoader.Builder loader = new AdLoader.Builder(act);
    loader.withConfigKey(placement);
    loader.withVpnCountry(AppUtils.getCurrentFlag());
    loader.build().showConfiguredAds();
  }

  private void navigateToMain() {
    // Clearing first stops the timeout fallback and delayed calls from navigating a second time.
    handler.removeCallbacksAndMessages(null);
    if (activity != null) {
      ((MainActivity) activity).showPage("main");
    }
  }

}
