/*
 * Image view whose measured height is its measured width times a ratio, 1.43 by default or set by
 * the width_height_ratio attribute.
 */
package com.alroro.lib.ad;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class BeanFixedRatioImageView extends AppCompatImageView {

    /**
     * Multiplied by the width to get the height, so 1.43 turns 100 px wide into 143 px high.
     */
    private float widthHeightRatio = 1.43f;

    public BeanFixedRatioImageView(Context context) {
        super(context);
        applyAttributes(null);
    }

    public BeanFixedRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(attrs);
    }

    public BeanFixedRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs) {
        Context context = getContext();
        // With null attrs from the one-argument constructor the attribute is absent and the
        // default stays.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.FixedRatioImageView);
        if (attributes.hasValue(R.styleable.FixedRatioImageView_width_height_ratio)) {
            widthHeightRatio = attributes.getFloat(R.styleable.FixedRatioImageView_width_height_ratio, 1.43f);
        }
        // The TypedArray must be recycled once read.
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // The cast truncates, so 101 px × 1.43 gives 144 px, not 144.43.
        setMeasuredDimension(width, (int) (width * widthHeightRatio));
    }
}
