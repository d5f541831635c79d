/*
 * Three API status levels, in the order normal, warning, banned.
 */
package com.alroro.lib.net;

public enum BeanApiStatus {
    NORMAL,
    WARNING,
    BANNED,
}
