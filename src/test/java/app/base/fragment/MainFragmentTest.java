/*
 * Builds MainActivity under Robolectric with the en-IN locale qualifier, then drives one flow on
 * the main looper: a click on the message view, then a Back press.
 */
package app.base.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.R;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.activity.MainActivity;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.activity.VpnServerListsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** On the main page the server message opens the server list, and Back (with no exit ad) closes the app. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en-rIN")
public class MainFragmentTest {

    @Test
    public void messageOpensServerListAndBackCloses() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The main looper is paused in Robolectric, so its clock is advanced four seconds to run
        // work posted with delays in that span before the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));

        activity.findViewById(R.id.main_msg_view).performClick();
        // Only a start made for a result is found here; a plain startActivity would leave this
        // null.
        Intent list = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(VpnServerListsActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("home", list.getStringExtra("source"));

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
