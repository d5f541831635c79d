/*
 * Subclasses supply onAnimationEnd, which Animator also calls after a cancel, so cancelled
 * animations reach the same code.
 */
package app.server;

import android.animation.Animator;

/**
 * Animator listener that only needs the end callback; the others do nothing.
 */
public abstract class AnimatorEndListener implements Animator.AnimatorListener {

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
