package app.ui.host;

import android.content.Context;

import androidx.fragment.app.c;

/**
 * Gives UI code access to its hosting context and its activity.
 */
public interface HostContext {

    Context getContext();

    c getActivity();
}
