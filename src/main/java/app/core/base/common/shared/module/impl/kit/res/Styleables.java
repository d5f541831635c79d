package app.core.base.common.shared.module.impl.kit.res;

import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.R;

/**
 * Attribute arrays of the app's views, from res/values/attrs.xml.
 */
public class Styleables {
    public static final int[] CornerImageView = R.styleable.CornerImageView;
}
