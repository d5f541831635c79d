/*
 * Contract for objects that expose an integer priority through getPriority.
 */
package com.alroro.lib.stat.executor;

public interface Prioritized {
  int getPriority();
}
