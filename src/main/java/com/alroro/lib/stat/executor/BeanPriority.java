/*
 * Five priority constants; declaration order gives ordinals from IMMEDIATE as 0 through priority
 * as 4.
 */
package com.alroro.lib.stat.executor;

public enum BeanPriority {
  IMMEDIATE,
  HIGH,
  NORMAL,
  LOW,
  priority;

}
