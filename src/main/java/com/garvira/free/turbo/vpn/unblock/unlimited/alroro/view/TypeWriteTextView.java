/*
 * Text view that cancels a running ValueAnimator held in animator, either when cancelAnimation is
 * called or when the view leaves the window.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class TypeWriteTextView extends AppCompatTextView {

    private ValueAnimator animator;

    public TypeWriteTextView(Context context) {
        this(context, null);
    }

    public TypeWriteTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TypeWriteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only a running animator is cancelled and released; an animator that has already finished
     * stays referenced.
     */
    public void cancelAnimation(){
        if (animator != null && animator.isRunning()) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelAnimation();
    }


    public void setTypeListener(TypeListener typeListener) {
    }

    public interface TypeListener {

    }
}
