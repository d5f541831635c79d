/*
 * Shows a side menu dialog that sits at the start edge and spans the full screen height. It has
 * three entries: open the app filter screen, share the app through a chooser, and open settings.
 * Each click runs its action through the caller's context and then closes the dialog. Sharing also
 * logs a statistics event.
 */
package app.dialog;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;

import com.alroro.lib.stat.StatAgent;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.R;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.activity.AppSettingsActivity;
import com.garvira.free.turbo.vpn.unblock.unlimited.alroro.activity.VpnInflactAppListsActivity;

public class MenuDialog extends AppCompatDialog implements View.OnClickListener {

    /**
     * The caller's context, used for every startActivity call and string lookup in this class.
     */
    private Context hostContext;

    public MenuDialog(@NonNull Context context) {
        this(context, R.style.MenuDilogTheme);
    }

    public MenuDialog(@NonNull Context context, int theme) {
        super(context, theme);
        hostContext = context;
        // The content must be set before configureWindow and bindClickListeners run, since the
        // click targets are found in this layout.
        setContentView(R.layout.layout_menu_dialog);
        configureWindow();
        bindClickListeners();
        initPlaceholder();
    }

    private void initPlaceholder() {
    }

    private void configureWindow() {
        Window window = getWindow();
        // Removes the decor padding so the width and gravity below place the panel flush against
        // the screen edge.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        // START puts the panel on the left in left-to-right layouts and on the right in
        // right-to-left layouts.
        lp.gravity = Gravity.START;
        window.setAttributes(lp);
    }

    private void bindClickListeners() {
        findViewById(R.id.menu_filter).setOnClickListener(this);
        findViewById(R.id.menu_share).setOnClickListener(this);
        findViewById(R.id.menu_setting).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.menu_filter) {
            Intent intent = new Intent(hostContext, VpnInflactAppListsActivity.class);
            hostContext.startActivity(intent);
        } else if (id == R.id.menu_share) {
            shareApp();
        } else if (id == R.id.menu_setting) {
            hostContext.startActivity(new Intent(hostContext, AppSettingsActivity.class));
        }
        // Dismisses after any click, including ids that match none of the three entries.
        dismiss();
    }

    private void shareApp() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Bean VPN");
        intent.putExtra(Intent.EXTRA_TEXT, hostContext.getString(R.string.share_twitter_content,
                "https://play.google.com/store/apps/details?id=com.example.vpnapp&hl=en&gl=US"));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setType("text/plain");
        // Any exception from launching the chooser is swallowed, so the share event below is still
        // logged even if nothing opened.
        try {
            hostContext.startActivity(Intent.createChooser(intent, "Tell your friends"));
        } catch (Exception ignored) {
        }
        StatAgent.onEvent(hostContext, "share_click");
    }
}
