/*
 * Draws an image with separately sized top and bottom corner radii and forces its height to a
 * fixed fraction of its width. Radii and ratio are read once from XML attributes. Each layout
 * rebuilds a rounded-rectangle path over the view's bounds, and each draw clips the canvas to that
 * path before the image is drawn.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.R;

public class CornerImageView extends AppCompatImageView {
    /**
     * Eight values, an x and a y radius per corner in the order top-left, top-right, bottom-right,
     * bottom-left. The first four hold the top radius and the last four the bottom radius.
     */
    private float[] cornerRadii;
    private Path clipPath;
    private RectF bounds;
    private PaintFlagsDrawFilter drawFilter;
    private float aspectRatio;

    public CornerImageView(Context context) {
        this(context, null);
    }

    public CornerImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CornerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CornerImageView);
        // Both radii default to 0, meaning square corners.
        float topRadius = array.getDimensionPixelSize(R.styleable.CornerImageView_civ_topRadius, 0);
        float bottomRadius = array.getDimensionPixelSize(R.styleable.CornerImageView_civ_bottomRadius, 0);
        // Height as a fraction of width, 0.56 when the attribute is unset.
        aspectRatio = array.getFloat(R.styleable.CornerImageView_civ_heightRatio, 0.56f);
        cornerRadii = new float[]{topRadius, topRadius, topRadius, topRadius, bottomRadius, bottomRadius, bottomRadius, bottomRadius};
        // The TypedArray must be recycled after its last read.
        array.recycle();
        clipPath = new Path();
        bounds = new RectF();
        // Adds anti-aliasing and bitmap filtering without clearing any flag, so the clipped edges
        // and the scaled image are smoothed.
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The clip is set before super.onDraw so the image itself is cut to the rounded shape.
        canvas.setDrawFilter(drawFilter);
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        bounds.set(0, 0, getWidth(), getHeight());
        // keep only the current bounds in the clip path
        clipPath.reset();
        clipPath.addRoundRect(bounds, cornerRadii, Path.Direction.CW);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height measured by super is replaced. Width 1000 with ratio 0.56 gives height 560,
        // and the cast drops fractions, so width 333 gives 186.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = (int) (width * aspectRatio);
        setMeasuredDimension(width, height);
    }
}
