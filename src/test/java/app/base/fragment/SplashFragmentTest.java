package app.base.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** Outside the GDPR countries the app opens on the splash page, which gives way to the main page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rIN")
public class SplashFragmentTest {

    @Test
    public void splashLeadsToTheMainPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("splash").isVisible());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("main"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("main").isVisible());
        assertFalse(activity.getSupportFragmentManager().findFragmentByTag("splash").isAdded());
    }
}
