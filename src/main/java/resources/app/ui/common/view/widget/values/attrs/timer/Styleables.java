package resources.app.ui.common.view.widget.values.attrs.timer;

import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.R;

/**
 * Attribute array of the circular timer, from res/values/attrs.xml.
 */
public class Styleables {
    public static final int[] CircularTimerView = R.styleable.CircularTimerView;
}
