/*
 * Measures a FixedImageView holding a 100 × 100 bitmap at an exact width of 320 with unbounded
 * height. The bitmap's own shape would ask for 320 high, but the expected height is 320 × 9 / 16 =
 * 180, already on the first measure pass.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** An ad image, at most 9/16 of its width high. */
@RunWith(RobolectricTestRunner.class)
public class FixedImageViewTest {

    @Test
    public void aSquareBitmapIsNineSixteenthsOfTheWidthHighFromTheFirstMeasure() {
        FixedImageView image = new FixedImageView(RuntimeEnvironment.getApplication());
        image.setImageBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        image.measure(MeasureSpec.makeMeasureSpec(320, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(180, image.getMeasuredHeight());
    }
}
