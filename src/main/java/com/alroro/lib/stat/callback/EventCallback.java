/*
 * Callback that receives an event identifier along with the Android context it arose in.
 */
package com.alroro.lib.stat.callback;

import android.content.Context;

/**
 * 回调接口
 */
public interface EventCallback {
  void onEvent(Context context, String eventId);
}
