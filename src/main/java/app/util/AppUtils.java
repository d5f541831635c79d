/*
 * Static Android helpers grouped loosely by theme: asset bitmaps, network state, user and consent
 * checks, outgoing intents, unit and color conversion, event reporting and view backgrounds. Most
 * helpers stand alone. loadFlagBitmap builds a path with getFlagAssetPath and decodes it through
 * loadAssetBitmap, and openStorePage consults isPlayStoreInstalled, which wraps
 * isPackageInstalled. isNewUser combines the first-launch flag from AdShowStore with the shared
 * VpnState.currentUser. Many methods return false or do nothing for a null Context instead of
 * throwing.
 */
package app.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.alroro.lib.BeanVpnAgent;
import com.alroro.lib.stat.StatAgent;
import com.alroro.lib.stat.util.NetworkUtils;
import com.alroro.lib.vpn.VpnState;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.R;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.app.ApplicationHolder;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AppUtils {
    public static Bitmap loadAssetBitmap(Context context, String filePath) throws IOException {
        InputStream is = null;
        try {
            String path = filePath;
            if (filePath.startsWith("assets://")) {
                path = filePath.substring(9);
            }

            AssetManager am = context.getResources().getAssets();
            is = am.open(path);
            return BitmapFactory.decodeStream(is);
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connService = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connService == null) {
            return false;
        }
        NetworkInfo activeNetwork = connService.getActiveNetworkInfo();
        // No active network yields false, as does one that exists but is not connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * 新用户：首次启动且激活时间小于等于72小时
     */
    public static boolean isNewUser(Context context) {
        if (ContextHelper.asContext(context) == null) {
            return false;
        }

        // A missing current user counts as not new, and at exactly 72 activated hours the user
        // still counts as new.
        if (AdShowStore.isFirstLaunch(context)) {
            if (VpnState.currentUser == null) {
                return false;
            }

            return VpnState.currentUser.activatedHours <= 72;
        }

        return false;
    }

    public static boolean isWifiConnected(Context context) {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }

        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo == null) {
            return false;
        }

        // Only an active network of Wi-Fi type counts, so a connected mobile network returns
        // false.
        if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
            return false;
        }

        return networkInfo.isConnected();
    }

    public static boolean shouldShowGdprConsent(Context context) {
        if (context == null) {
            return false;
        }
        // Users who already agreed to the policy never see the consent again, and an unknown or
        // "??" country code also suppresses it.
        if (AdShowStore.getBoolean(context, "key_policy_agreed")) {
            return false;
        }

        String country = NetworkUtils.getCountryCode(context);
        if (TextUtils.isEmpty(country) || TextUtils.equals(country, "??")) {
            return false;
        }

        // The result is whether the comma-separated list string contains the country code; for
        // example, "FR" gives true.
        return "AT,BE,BG,HR,CY,CZ,DK,EE,FI,FR,DE,GR,HU,IE,IT,LV,LT,LU,MT,NL,PL,PT,RO,SK,SI,ES,SE,GB,US".contains(country);
    }

    public static void openStorePage(Context context, String pkg) {
        if (context == null) {
            return;
        }

        try {
            // Tries the market URI first, pinned to the Play Store package when that package is
            // installed. If no activity handles it, the web details URL is opened instead, and any
            // other failure, including one from the fallback, is swallowed.
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
                if (isPlayStoreInstalled(context)) {
                    i.setPackage("com.android.vending");
                }
                context.startActivity(i);
            } catch (android.content.ActivityNotFoundException anfe) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + pkg));
                context.startActivity(i);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * applyDimension scales by the display density and the cast truncates, unlike dpToPx, which
     * rounds. At density 1.5, 3 dip gives 4.5, which becomes 4 here and 5 in dpToPx.
     */
    public static int dipToPixels(Context context, int dipValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics());
    }

    public static void sendFeedbackEmail(Context context, String source) {
        if (context == null) {
            return;
        }

        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity. A missing mail
        // handler is ignored, and the feedback event is reported either way.
        if (!(context instanceof Activity)) {
            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(emailIntent);
        } catch (ActivityNotFoundException ignored) {
        }

        StatAgent.onEventParam(context, "user_feedback", source);
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        boolean installed = false;
        // Any failure, including the lookup finding no such package, leaves installed false.
        try {
            ApplicationInfo pi = context.getPackageManager().getApplicationInfo(packageName, 0);
            if (pi != null) {
                installed = true;
            }
        } catch (Throwable e) {
            //ignore
        }

        return installed;
    }

    public static int parseColorOrDefault(Context context, String color) {
        if (TextUtils.isEmpty(color)) {
            return ContextCompat.getColor(context, R.color.white);
        }

        // Only lengths 7 and 9 reach Color.parseColor, matching #RRGGBB and #AARRGGBB; other
        // lengths fall back to the white color resource.
        if (color.length() != 7 && color.length() != 9) {
            return ContextCompat.getColor(context, R.color.white);
        }

        return Color.parseColor(color);
    }

    public static void reserved(Context context, int page) {

    }

    /**
     * Returns null when the flag asset cannot be opened or decoded, after printing the stack
     * trace.
     */
    public static Bitmap loadFlagBitmap(Context context, String flag) {
        try {
            return loadAssetBitmap(context, getFlagAssetPath(flag));
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String getFlagAssetPath(String flag) {
        return String.format("assets://flags/flag_%s.png", flag.toLowerCase(Locale.US));
    }

    public static boolean isPlayStoreInstalled(Context context) {
        return isPackageInstalled(context, "com.android.vending");
    }

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static void reportEvent(Context context, String event, String paramName, String paramValue) {
        ContextHelper.asContext(context);

        // The single name/value pair is wrapped in a one-entry map that is passed to the agent.
        Map<String, String> extra = new HashMap<>();
        extra.put(paramName, paramValue);

        BeanVpnAgent.getInstance(context).reportEvent(event, extra);
    }

    public static String getCurrentFlag() {
        BeanVpnAgent instance = BeanVpnAgent.getInstance(ApplicationHolder.getApplication());
        // Returns the running server's flag, or an empty string when the VPN is not running or has
        // no current server.
        return instance.isVpnRunning() && instance.getCurrentServer() != null ? instance.getCurrentServer().flag : "";
    }

    public static void setGradientBackground(View view, float[] radii, int... colors) {
        // A single color is duplicated so the left-to-right gradient still has two stops and
        // renders as a solid fill.
        if (colors.length == 1) {
            colors = new int[]{colors[0], colors[0]};
        }

        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        gradientDrawable.setCornerRadii(radii);
        view.setBackground(gradientDrawable);
    }
}
