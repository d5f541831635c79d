/*
 * Each method returns a fresh animator over one view's scale, translation or alpha, with fixed
 * start and end values. The caller starts it or adds it to a set.
 */
package com.alroro.lib.rate.util;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.ImageView;

/**
 * The rate card's animations; each is built unstarted, for the main thread.
 */
public class AnimUtils {

    /**
     * A star grows from nothing to its size.
     */
    public static Animator createStarReveal(ImageView star) {
        AnimatorSet set = new AnimatorSet();
        // Both axes run together from scale 0 to 1 around the view's pivot, which is its center
        // unless changed.
        set.playTogether(ObjectAnimator.ofFloat(star, View.SCALE_X, 0f, 1f),
                ObjectAnimator.ofFloat(star, View.SCALE_Y, 0f, 1f));
        set.setDuration(300);
        return set;
    }

    /**
     * Moves the dot by (-dx, -dy): with dx and dy the dot's offset from the target, onto the target.
     */
    public static AnimatorSet createDotFlight(View dot, float dx, float dy) {
        AnimatorSet set = new AnimatorSet();
        // Translation starts at 0, so a dot that is already offset snaps back to its laid-out
        // place first.
        set.playTogether(ObjectAnimator.ofFloat(dot, View.TRANSLATION_X, 0f, -dx),
                ObjectAnimator.ofFloat(dot, View.TRANSLATION_Y, 0f, -dy));
        set.setDuration(800);
        return set;
    }

    public static Animator fadeOut(View view) {
        // The explicit start value makes the view jump to full alpha before fading, whatever its
        // alpha was.
        return ObjectAnimator.ofFloat(view, View.ALPHA, 1f, 0f).setDuration(300);
    }

    public static Animator fadeIn(View view) {
        return ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f).setDuration(300);
    }

    public static Animator translateY(View view, float offset) {
        return ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0f, offset).setDuration(300);
    }
}
