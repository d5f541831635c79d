/*
 * Three ad modes, which AdModeEntry picks from int codes 0, 1 and any other value.
 */
package com.alroro.lib.ad.config;

public enum BeanAdMode {
    HIGH, CAROUSEL, LOW;
}
