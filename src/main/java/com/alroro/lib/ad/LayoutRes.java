/*
 * Exposes three layout resource ids of this library as constants named after their R fields.
 */
package com.alroro.lib.ad;

/**
 * Layout ids of this library (layouts in src/main/res/layout).
 */
public final class LayoutRes {
    public static final int activity_home_ad_one = R.layout.activity_home_ad_one;
    public static final int activity_home_ad_three = R.layout.activity_home_ad_three;
    public static final int layout_admob_ad_child = R.layout.layout_admob_ad_child;
}
