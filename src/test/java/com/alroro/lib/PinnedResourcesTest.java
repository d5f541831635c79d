package com.alroro.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.res.Resources;


import com.alroro.lib.ad.BoolIds;
import com.alroro.lib.ad.DrawableIds;
import com.alroro.lib.ad.ViewIds;
import com.alroro.lib.rate.DimenIds;
import com.alroro.lib.resources.ColorResources;
import com.alroro.lib.resources.StringResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The ids that the ad and VPN code read by number resolve to the resources of their names. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PinnedResourcesTest {

    @Test
    public void pinnedNumbersResolveToTheirNames() {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("ad_body", res.getResourceEntryName(ViewIds.ad_body));
        assertEquals("admobRootView", res.getResourceEntryName(ViewIds.admobRootView));
        assertEquals("textViewAppName", res.getResourceEntryName(ViewIds.textViewAppName));
        assertEquals("native_ad_load_icon", res.getResourceEntryName(DrawableIds.native_ad_load_icon));
        assertEquals("img_native_ad_default", res.getResourceEntryName(DrawableIds.img_native_ad_default));
        assertFalse(res.getBoolean(BoolIds.ad_is_right_to_left));
        assertEquals("ac_rate_dialog_height", res.getResourceEntryName(DimenIds.ac_rate_dialog_height));
        assertEquals("notification_bg_color", res.getResourceEntryName(ColorResources.notification_bg_color));
        assertEquals("Connected", res.getString(StringResources.state_connected));
        assertEquals("Turbo VPN", res.getString(StringResources.app_name));
        assertEquals("Kill switch on", res.getString(StringResources.state_kill_switch_notification_title));
    }
}
