/*
 * Pairs an AdBase with a BeanAdMode mapped from the constructor's int code: 0 gives HIGH, 1 gives
 * CAROUSEL, and every other value, negatives included, gives LOW.
 */
package com.alroro.lib.ad.config;

import com.alroro.lib.ad.base.AdBase;

public class AdModeEntry {
    public AdBase ad;
    public BeanAdMode adMode;

    public AdModeEntry(AdBase ad, int adMode) {
        this.ad = ad;
        if (adMode == 0) {
            this.adMode = BeanAdMode.HIGH;
        } else if (adMode == 1) {
            this.adMode = BeanAdMode.CAROUSEL;
        } else {
            this.adMode = BeanAdMode.LOW;
        }
    }

    @Override
    public String toString() {
        return "ad " + ad + " / adMode " + adMode;
    }
}
