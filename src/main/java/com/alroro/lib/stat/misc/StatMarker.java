/*
 * Empty class with no members; it declares nothing and holds no state.
 */
package com.alroro.lib.stat.misc;

public class StatMarker {
}
