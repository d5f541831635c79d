/*
 * Opens the about page and checks its version text. It then taps the title view four times and
 * once more, to see debug mode stay off and then turn on with a toast.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.alroro.lib.stat.util.StatLogger;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.util.AdShowStore;

/** The about page shows the version; five taps on its title turn debug mode on. */
@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {

    /** Debug mode lives in process-wide state (the log level, the static store): later tests start without it. */
    @After
    public void debugModeOff() {
        StatLogger.setLevel(Log.ASSERT);
        // Cleared so that no later test reads a debug flag left in it.
        AdShowStore.store = null;
    }

    @Test
    public void fiveTapsTurnDebugModeOn() {
        AboutUsActivity activity = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        assertEquals("V 1.0", ((TextView) activity.findViewById(R.id.textViewCurrentVersion)).getText().toString());
        View title = activity.findViewById(R.id.debug_log);

        // Four taps leave debug mode off; the fifth one is needed.
        for (int i = 0; i < 4; i++) {
            title.performClick();
        }
        assertFalse(AdShowStore.isDebugMode(activity));

        title.performClick();
        assertTrue(AdShowStore.isDebugMode(activity));
        // The latest toast's text must be the debug_mode string.
        assertEquals(activity.getString(R.string.debug_mode), ShadowToast.getTextOfLatestToast());
    }
}
