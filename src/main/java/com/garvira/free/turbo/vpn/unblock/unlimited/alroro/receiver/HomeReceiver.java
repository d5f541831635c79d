/*
 * Detects Home key presses by listening for the close-system-dialogs broadcast and passing on only
 * those whose "reason" extra is "homekey". The first register call lazily creates one shared
 * receiver and a synchronized listener list. Unregister tears both down when it removes the last
 * listener. Register and unregister should therefore be paired with the same listener object and a
 * Context that stays valid while listening.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HomeReceiver extends BroadcastReceiver {
    private static HomeReceiver instance;
    private static List<HomeKeyListener> listeners;

    // 注册Home键监听
    public static void register(Context context, HomeKeyListener listener) {
        // A null list marks the receiver as not registered, and the receiver is registered only on
        // the Context passed in this first call.
        if (listeners == null) {
            listeners = Collections.synchronizedList(new ArrayList<>());
            instance = new HomeReceiver();
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            context.registerReceiver(instance, intentFilter);
        }

        // Duplicate registrations are ignored, so a single unregister call fully removes a
        // listener.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    // 取消Home键监听
    public static void unregister(Context context, HomeKeyListener listener) {
        if (listeners == null) {
            return;
        }
        listeners.remove(listener);
        // Emptying the list unregisters the receiver, and the next register call builds everything
        // anew.
        if (listeners.isEmpty()) {
            try {
                // The IllegalArgumentException is swallowed, so state is still cleared when this
                // Context never registered the receiver.
                context.unregisterReceiver(instance);
            } catch (IllegalArgumentException ignore) {
            }
            instance = null;
            listeners = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
            String reason = intent.getStringExtra("reason");
            if (reason != null && reason.equals("homekey")) {
                notifyListeners();
            }
        }
    }

    private void notifyListeners() {
        if (listeners == null) {
            return;
        }
        for (HomeKeyListener listener : listeners) {
            listener.onHomeKeyPressed();
        }
    }

    public interface HomeKeyListener {
        /**
         * 监听Home键按下事件
         */
        void onHomeKeyPressed();
    }
}
