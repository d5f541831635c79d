/*
 * Reveals its bitmap from left to right. Each onDraw widens the drawn slice by spreadStep of the
 * bitmap width and invalidates again until the whole width is shown.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SpreadImageView extends AppCompatImageView {
    private Bitmap bitmap;
    private RectF destRect;
    private Rect srcRect;
    /**
     * At 0.014 per frame, 72 draws are needed to reach full width, since 71 steps only give 0.994.
     */
    private float spreadStep = 0.014f;
    /**
     * Never reset, so the reveal plays once per instance.
     */
    private float spreadProgress = 0f;

    public SpreadImageView(Context context) {
        this(context, null);
    }

    public SpreadImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Requires a BitmapDrawable to be set through the attributes before construction ends, because
     * initBitmapRects casts it directly.
     */
    public SpreadImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initBitmapRects(context);
    }

    private void initBitmapRects(Context ctx) {
        bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
        destRect = new RectF();
        destRect.left = 0;
        destRect.top = 0;
        destRect.bottom = bitmap.getHeight();
        srcRect = new Rect();
        srcRect.left = 0;
        srcRect.top = 0;
        srcRect.bottom = bitmap.getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        spreadProgress = (spreadProgress + spreadStep) > 1 ? 1 : spreadProgress + spreadStep;
        destRect.right = bitmap.getWidth() * spreadProgress;
        // The source and destination share the same right edge and both start at 0,0, so the slice
        // is copied at 1:1 from the top-left without scaling.
        srcRect.right = (int) (bitmap.getWidth() * spreadProgress);

        canvas.drawBitmap(bitmap, srcRect, destRect, null);

        if (spreadProgress < 1) {
            invalidate();
        }
    }

}
