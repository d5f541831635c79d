/*
 * A tab view that is a centred LinearLayout holding one single-line, end-ellipsized
 * CheckedTextView label built once in the constructor. The checked flag is kept in this view, and
 * setChecked and toggle copy it onto the label each time it changes.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;

import androidx.core.content.res.ResourcesCompat;

import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.R;

public class CheckableTabView extends LinearLayout implements Checkable {
    /**
     * Holds the checked state that isChecked reports; the label only receives a copy of it in
     * setChecked.
     */
    private boolean checked = false;
    private CheckedTextView label;
    /**
     * Kept so initView can load the font and the string resource; it is the same context passed to
     * super.
     */
    private Context context;

    public CheckableTabView(Context context, CharSequence text) {
        super(context, null);
        this.context = context;
        initView(text);
    }


    private void initView(CharSequence text) {
        label = new CheckedTextView(getContext());
        label.setTypeface(ResourcesCompat.getFont(context, R.font.futura_medium));
        label.setText(text);
        label.setTextSize(16);
        label.setSingleLine();
        label.setEllipsize(TextUtils.TruncateAt.END);
        if (context.getString(R.string.server_fastest).equals(text)) {
            label.setTextColor(getResources().getColorStateList(R.color.bean_tab_for_title_text_color));
        } else {
            label.setTextColor(getResources().getColorStateList(R.color.bean_tab_for_title_text_color));
        }
        label.setGravity(Gravity.BOTTOM);
        setGravity(Gravity.CENTER);
        addView(label);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        this.checked = checked;

        // Passing the state on lets a colour state list that depends on the checked state change
        // the label's text colour.
        label.setChecked(checked);
        invalidate();
    }

    @Override
    public void toggle() {
        // Goes through setChecked so the label and the redraw stay in step with the flag.
        setChecked(!checked);
    }

}
