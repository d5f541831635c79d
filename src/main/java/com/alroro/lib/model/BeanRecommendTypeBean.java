/*
 * Two recommendation levels for a server; BeanVpnServer defaults to LEVEL_0.
 */
package com.alroro.lib.model;

/**
 * 服务器推荐级别
 */
public enum BeanRecommendTypeBean {
    LEVEL_0,
    LEVEL_1
}
