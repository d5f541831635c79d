/*
 * Shows short or long toasts, from a string resource or from literal text, with all four paths
 * gated by one shared timestamp. Each call first asks canShowToast, and a call that gets past the
 * check records the current time, which suppresses toasts that follow too soon.
 */
package app.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast 显示工具类，两次显示至少间隔2秒。
 */
public class ToastUtils {
    private static long lastToastTime = 0;

    /**
     * 显示短时长Toast，带资源ID
     * @param context 上下文
     * @param resId 字符串资源ID
     */
    public static void showShortToast(Context context, int resId) {
        if (!canShowToast()) {
            return;
        }
        
        // A failed resource lookup or display is ignored, but the timestamp still advances, so a
        // failed toast also blocks the next two seconds.
        try {
            String message = context.getResources().getString(resId);
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // 忽略异常
        }
        
        lastToastTime = System.currentTimeMillis();
    }

    /**
     * 显示长时长Toast，带资源ID
     * @param context 上下文
     * @param resId 字符串资源ID
     */
    public static void showLongToast(Context context, int resId) {
        if (!canShowToast()) {
            return;
        }
        
        try {
            String message = context.getResources().getString(resId);
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            // 忽略异常
        }
        
        lastToastTime = System.currentTimeMillis();
    }

    /**
     * 显示短时长Toast，带文本
     * @param context 上下文
     * @param message 消息文本
     */
    public static void showShortToast(Context context, String message) {
        if (!canShowToast()) {
            return;
        }
        
        // Unlike the resource variants, the text variants have no try/catch, so an exception
        // propagates and the timestamp is not updated.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        lastToastTime = System.currentTimeMillis();
    }

    /**
     * 显示长时长Toast，带文本
     * @param context 上下文
     * @param message 消息文本
     */
    public static void showLongToast(Context context, String message) {
        if (!canShowToast()) {
            return;
        }
        
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        lastToastTime = System.currentTimeMillis();
    }

    /**
     * 检查是否可以显示Toast（防止频繁显示，间隔至少2秒）
     * @return 如果可以显示Toast，返回true；否则返回false
     */
    private static boolean canShowToast() {
        long currentTime = System.currentTimeMillis();
        // With the last toast at 10000 ms, a call at 11999 is rejected and one at 12000 is
        // allowed. The initial 0 lets the first toast through.
        return currentTime - lastToastTime >= 2000;
    }
}
