/*
 * Sets one window flag so layouts extend under the status bar, changing nothing else.
 */
package app.util;

import android.view.Window;
import android.view.WindowManager;

public class StatusBarUtils {

    /**
     * Lets the content draw behind a translucent status bar; the caller pads its content.
     */
    public static void setTranslucent(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
}
