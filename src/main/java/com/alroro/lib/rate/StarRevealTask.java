/*
 * Posted by RateDialog.onResume once per star: builds a reveal animator for its star, stores it in
 * the dialog's starAnimator, attaches a StarAnimationListener and starts it.
 */
package com.alroro.lib.rate;

import android.widget.ImageView;

import com.alroro.lib.rate.util.AnimUtils;

class StarRevealTask implements Runnable {

    final RateDialog dialog;
    final ImageView view;

    StarRevealTask(RateDialog dialog, ImageView view) {
        this.dialog = dialog;
        this.view = view;
    }

    @Override
    public void run() {
        dialog.starAnimator = AnimUtils.createStarReveal(view);
        dialog.starAnimator.addListener(new StarAnimationListener(this));
        dialog.starAnimator.start();
    }
}
