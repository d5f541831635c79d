/*
 * Posted once all five stars have been revealed; stores the bottom edge of the dialog's desc text,
 * in screen coordinates, in descBottom.
 */
package com.alroro.lib.rate;

import android.graphics.Rect;

class MeasureDescRunnable implements Runnable {

    final StarAnimationListener listener;

    MeasureDescRunnable(StarAnimationListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // measure desc bottom
        Rect rect = new Rect();
        listener.task.dialog.descText.getGlobalVisibleRect(rect);
        listener.task.dialog.descBottom = rect.bottom;
    }
}
