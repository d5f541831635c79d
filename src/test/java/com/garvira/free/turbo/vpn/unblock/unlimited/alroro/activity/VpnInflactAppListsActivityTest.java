/*
 * Lists one launchable app, Mail, and opens the app filter screen, waiting for Mail's row. It
 * switches that row off, then pauses and stops the screen. Finally it reads the bypass_vpn_pkgs
 * set from PrefsStore, which must now hold Mail's package.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.alroro.lib.vpn.PrefsStore;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app filter lists the launchable apps; one switched off is stored as bypassing the VPN. */
@RunWith(RobolectricTestRunner.class)
public class VpnInflactAppListsActivityTest {

    @Test
    public void appSwitchedOffIsSavedAsBypassing() throws InterruptedException {
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Inbox";
        mail.activityInfo.applicationInfo = new ApplicationInfo();
        mail.nonLocalizedLabel = "Mail";
        // Only this ResolveInfo is registered for ACTION_MAIN with CATEGORY_LAUNCHER, so Mail is
        // the one app the screen can list; nonLocalizedLabel gives it a name without a string
        // resource.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), mail);

        ActivityController<VpnInflactAppListsActivity> controller =
                Robolectric.buildActivity(VpnInflactAppListsActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.apps_listview);
        // The list fills from work that the main looper alone does not run. Real 20 ms sleeps let
        // that work go on, and each idle runs what it posted. After five seconds the loop gives
        // up, and getChildAt(0) then fails the test.
        for (long end = System.currentTimeMillis() + 5000; list.getChildCount() == 0 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Mail", ((TextView) list.getChildAt(0).findViewById(R.id.apps_name)).getText().toString());
        Switch row = list.getChildAt(0).findViewById(R.id.apps_switch);
        assertTrue(row.isChecked());

        row.performClick();
        // The stored set is read only after both pause and stop, so the test accepts a save made
        // at either step.
        controller.pause().stop();

        assertTrue(PrefsStore.getStringSet(controller.get(), "bypass_vpn_pkgs").contains("com.example.mail"));
    }
}
