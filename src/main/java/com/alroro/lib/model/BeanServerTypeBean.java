/*
 * Server categories, each paired with a lowercase string held in the public type field.
 */
package com.alroro.lib.model;

/**
 * 服务器类型的实体对象
 */
public enum  BeanServerTypeBean {
    FREE("free"),
    VIP("vip"),
    CUSTOM("custom"),
    UNIFIED("unified");

    public final String type;

    private BeanServerTypeBean(String type) {
        this.type = type;
    }
}
