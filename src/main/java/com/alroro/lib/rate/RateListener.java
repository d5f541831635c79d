/*
 * Callbacks from RateDialog: star choice, feedback request and dismissal.
 */
package com.alroro.lib.rate;

public interface RateListener {
    void onStarSelected(int stars);

    void onFeedback();

    void onDismiss();
}
