/*
 * Single callback invoked when something is dismissed.
 */
package app.server;

public interface DismissListener {
    void onDismiss();
}
