/*
 * Listens to one star's reveal animation: at its start it shows the star with the dialog's checked
 * drawable. At its end it counts the finished reveal on the dialog; when the fifth one finishes,
 * it posts the desc measurement to the fifth star's queue and schedules ShowDotRunnable after 480
 * ms.
 */
package com.alroro.lib.rate;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

class StarAnimationListener extends AnimatorListenerAdapter {

    final StarRevealTask task;

    StarAnimationListener(StarRevealTask task) {
        this.task = task;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        super.onAnimationStart(animation);
        task.view.setImageResource(task.dialog.starCheckedRes);
        task.view.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        task.dialog.animCount++;
        if (task.dialog.animCount == 5) {
            task.dialog.starViews[4].post(new MeasureDescRunnable(this));
            task.dialog.handler.postDelayed(new ShowDotRunnable(this), 480);
        }
    }
}
