package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.R;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.activity.AppSettingsActivity;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.activity.MainActivity;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.activity.VpnInflactAppListsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The main page's menu opens the app filter, the settings, and a share chooser. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rIN")
public class MenuDialogTest {

    @Test
    public void menuItemsOpenFilterSettingsAndShare() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        assertEquals(VpnInflactAppListsActivity.class.getName(), pick(activity, R.id.menu_filter).getComponent().getClassName());
        assertEquals(AppSettingsActivity.class.getName(), pick(activity, R.id.menu_setting).getComponent().getClassName());
        Intent chooser = pick(activity, R.id.menu_share);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
    }

    private static Intent pick(MainActivity activity, int item) {
        activity.findViewById(R.id.main_menu_tv).performClick();
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }
}
