/*
 * Opens the settings page and checks where the auto-connect and notification switches start. It
 * then checks that each tap writes the new state, auto-connect to AdShowStore and notifications to
 * PrefsStore.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;

import com.alroro.lib.vpn.PrefsStore;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.AdShowStore;

/** The settings switches start from and store their preferences. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsActivityTest {

    @Test
    public void switchesAreStored() {
        AppSettingsActivity activity = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
        Switch autoConnect = activity.findViewById(R.id.connect_vpn_starts_btn);
        Switch notification = activity.findViewById(R.id.switchNotification);
        // Starting state: auto-connect off, notifications on.
        assertFalse(autoConnect.isChecked());
        assertTrue(notification.isChecked());

        autoConnect.performClick();
        notification.performClick();

        assertTrue(AdShowStore.getBoolean(activity, "connect_when_app_starts"));
        // The fallback passed is the opposite of the expected value, so the check passes only if a
        // value was actually stored.
        assertFalse(PrefsStore.getBooleanOr(activity, "notification_status_new", true));

        autoConnect.performClick();
        notification.performClick();

        assertFalse(AdShowStore.getBoolean(activity, "connect_when_app_starts"));
        // A second tap restores both switches; again each fallback is the opposite of the expected
        // value.
        assertTrue(PrefsStore.getBooleanOr(activity, "notification_status_new", false));
    }
}
