/*
 * Returns the given Context unchanged; a null argument comes back as null.
 */
package app.util;

import android.content.Context;

public class ContextHelper {

    public static Context asContext(Context context) {
        return context;
    }
}
