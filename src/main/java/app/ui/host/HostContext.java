/*
 * Lets UI code get its Android Context and the FragmentActivity that hosts it.
 */
package app.ui.host;

import android.content.Context;

import androidx.fragment.app.FragmentActivity;

public interface HostContext {

    Context getContext();

    FragmentActivity getActivity();
}
