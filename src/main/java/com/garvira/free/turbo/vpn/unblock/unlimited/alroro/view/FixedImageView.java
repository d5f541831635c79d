/*
 * Image view that, for a bitmap drawable, limits its height to the smaller of 9/16 of the offered
 * width and the height the bitmap's aspect ratio gives at that width; any other drawable measures
 * normally.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class FixedImageView extends AppCompatImageView {

    public FixedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public FixedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        if (d instanceof BitmapDrawable) {
            BitmapDrawable bd = (BitmapDrawable) d;
            double ih = bd.getIntrinsicHeight();
            double iw = bd.getIntrinsicWidth();
            double ia = ih / iw;
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            // height is the smaller of 9/16 of the spec width and the bitmap's aspect height
            double h1 = width * 9 / 16;
            double h2 = ia * width;
            if (h1 > h2) {
                h1 = h2;
            }
            int height = (int) h1;
            // The new height spec reuses the width's mode, so an exact width also produces an
            // exact height.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, widthMode);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
