/*
 * Subclass of BeanHomeAdActivity that adds no behaviour of its own.
 */
package com.alroro.lib.ad;

public class BeanHomeAdActivityO extends BeanHomeAdActivity {
}
