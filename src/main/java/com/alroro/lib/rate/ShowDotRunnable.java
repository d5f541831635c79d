/*
 * Runs 480 ms after the last star reveal ends; if the dialog is still visible, it resets the stars
 * and starts the dot loop 300 ms later.
 */
package com.alroro.lib.rate;

class ShowDotRunnable implements Runnable {

    final StarAnimationListener listener;

    ShowDotRunnable(StarAnimationListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        if (!listener.task.dialog.isVisible()) {
            return;
        }

        listener.task.dialog.resetStars();
        listener.task.dialog.handler.postDelayed(listener.task.dialog.dotRunnable, 300);
    }
}
