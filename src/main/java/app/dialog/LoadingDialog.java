/*
 * Shows a progress-style dialog from a loading layout at full screen width, with a title whose
 * text can be changed after construction.
 */
package app.dialog;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;

import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.R;

public class LoadingDialog extends AppCompatDialog {

    private TextView loadingTitle;

    public LoadingDialog(@NonNull Context context) {
        this(context, R.style.ACDialogTheme);
    }

    /**
     * Relies on the constructor having found the loading_title view, so the layout must contain
     * that view for this call to work.
     */
    public void setLoadingTitle(String title) {
        loadingTitle.setText(title);
    }

    public LoadingDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.layout_loading);
        loadingTitle = findViewById(R.id.loading_title);
        if (getWindow() != null) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
