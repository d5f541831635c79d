/*
 * Renders CircularTimerView into a bitmap with Robolectric's native graphics, so real pixels can
 * be read. It also runs the view's timer on the main looper's clock, which only moves when the
 * test idles it.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** The ring timer around the connect button. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircularTimerViewTest {

    @Test
    public void aTimerMadeInCodeTakesItsColoursAndDraws() {
        CircularTimerView timer = new CircularTimerView(RuntimeEnvironment.getApplication());
        timer.setBackgroundColor(Color.RED);
        timer.setProgressColor(Color.WHITE);
        timer.setProgress(25);
        // layout gives the view its 300 × 300 bounds without a measure pass, so (150, 150) is its
        // centre, which the test expects in the background colour at 25% progress.
        timer.layout(0, 0, 300, 300);
        Bitmap drawn = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        timer.draw(new Canvas(drawn));
        assertEquals(Color.RED, drawn.getPixel(150, 150));
    }

    @Test
    public void aResumedTimerRunsOnFromWhereItStood() {
        CircularTimerView timer = new CircularTimerView(RuntimeEnvironment.getApplication(), null);
        timer.setProgress(50);
        boolean[] finished = {false};
        // Half of 800 ms is left: 400 ms.
        timer.resumeTimer(new CircularTimerView.TimerCallback() {
            @Override
            public void onTimerFinished() {
                finished[0] = true;
            }

            @Override
            public void onTimerCompleted() {
            }
        }, 800, 10);

        // After 200 of the 400 ms left, progress should be 50 + 50 × 200 / 400 = 75, give or take
        // 3 for the tick steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(75, timer.getProgress(), 3);
        // 450 ms in all passes the 400 ms end, so onTimerFinished has run and progress stands at
        // exactly 100.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertTrue(finished[0]);
        assertEquals(100, timer.getProgress(), 0);
    }
}
