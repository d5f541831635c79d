/*
 * Starts MainActivity under Robolectric with its default locale, where the consent fragment tagged
 * "agree" comes first, and checks both ways out of it. Agreeing stores key_policy_agreed and shows
 * the main page, while closing finishes the activity without storing it. forgetConsent runs after
 * each test.
 */
package app.base.fragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.R;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.util.AdShowStore;

/** The consent page, shown first in a GDPR country (the test device's locale is en-US). */
@RunWith(RobolectricTestRunner.class)
public class PolicyFragmentTest {

    /** The store is static: the next test opens its own app's instead of this consent. */
    @After
    public void forgetConsent() {
        AdShowStore.store = null;
    }

    @Test
    public void agreeStoresConsentAndLeadsToTheMainPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // idle runs only the tasks due now, without moving the clock, and that is enough for the
        // fragment to be attached.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("agree") instanceof PolicyFragment);
        assertFalse(AdShowStore.getBoolean(activity, "key_policy_agreed"));

        activity.findViewById(R.id.policy_agree_tv).performClick();
        // 300 ms of looper time runs the work the click posted with delays up to that span, before
        // the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertTrue(AdShowStore.getBoolean(activity, "key_policy_agreed"));
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("main").isVisible());
        assertTrue(activity.findViewById(R.id.tap_layout).isShown());
    }

    @Test
    public void closeLeavesTheApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.policy_close_tv).performClick();

        // No looper idling follows the click, so the finish must start inside the click handling
        // itself.
        assertTrue(activity.isFinishing());
        assertFalse(AdShowStore.getBoolean(activity, "key_policy_agreed"));
    }
}
