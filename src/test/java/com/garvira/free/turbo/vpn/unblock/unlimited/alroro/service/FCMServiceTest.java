/*
 * Starts FCMService with an intent on the Firebase messaging action whose extras ask for a
 * notification. It then checks, through Robolectric's NotificationManager, that exactly one
 * notification was posted and that it is titled from notification.title. Its tap intent must carry
 * the deep link as data and resolve to MainActivity.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** A push message with show_notify becomes a notification whose tap opens the message's deep link. */
@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {

    @Test
    public void pushWithShowNotifyPostsNotificationOpeningItsDeepLink() {
        Context app = RuntimeEnvironment.getApplication();
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("show_notify", "true")
                .putExtra("deep_link", "turbovpn://main/home?action=connect")
                .putExtra("notification.title", "Faster servers")
                .putExtra("notification.body", "Try them now");
        // create, then startCommand with flags 0 and start id 1, delivers the message to the
        // service as a start command.
        Robolectric.buildService(FCMService.class, message).create().startCommand(0, 1);

        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("Faster servers", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(Uri.parse("turbovpn://main/home?action=connect"), tap.getData());
        // resolveActivity checks against the manifest that the tap really opens MainActivity,
        // whether the intent names it or only matches its deep-link filter.
        assertEquals(MainActivity.class.getName(),
                app.getPackageManager().resolveActivity(tap, 0).activityInfo.name);
    }
}
