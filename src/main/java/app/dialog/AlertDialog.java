/*
 * Builds a themed dialog from an alert layout with a title, a message and an OK control. Any click
 * routed to onClick closes the dialog. A click on OK first calls the optional confirm callback.
 */
package app.dialog;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;

import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.R;

public class AlertDialog extends AppCompatDialog implements View.OnClickListener {
    private TextView titleView;
    private TextView messageView;
    private TextView okButton;
    private ConfirmListener confirmListener;

    public AlertDialog(@NonNull Context context) {
        this(context, R.style.ACDialogTheme);
    }

    @Override
    public void onClick(View v) {
        // Only the OK control triggers the callback. The null check lets the dialog still close
        // when no listener is set, because dismiss runs for every click that reaches here.
        if (v.getId() == R.id.dlg_ok) {
            if (confirmListener != null) {
                confirmListener.onConfirm();
            }
        }
        dismiss();
    }

    public interface ConfirmListener {
        void onConfirm();
    }

    public AlertDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        setContentView(R.layout.layout_alert_dialog);
        if (getWindow() != null) {
            // Stretches the window to full screen width and lets its height follow the content.
            // This is skipped when the dialog has no window.
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        titleView = findViewById(R.id.dlg_title);
        messageView = findViewById(R.id.dlg_message);
        okButton = findViewById(R.id.dlg_ok);
        okButton.setOnClickListener(this);
    }
}
