// Stand-in for the Google Mobile Ads SDK's AdActivity, written for this project: the plain screen
// a full-screen stand-in ad shows, its text and a close control. It reports opened when it is
// created and closed when it finishes (close control or back).
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

public class AdActivity extends Activity {
    private static final Map<Integer, Runnable[]> shows = new HashMap<>();
    private static int lastShow;
    private Runnable[] show;

    /** Starts the ad screen with this text; opened runs when it shows, closed when it finishes. */
    public static void show(Context context, String text, Runnable opened, Runnable closed) {
        int id;
        synchronized (shows) {
            id = ++lastShow;
            shows.put(id, new Runnable[] {opened, closed});
        }
        Intent intent = new Intent(context, AdActivity.class).putExtra("show", id).putExtra("text", text);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setBackgroundColor(Color.rgb(40, 60, 110));
        TextView text = new TextView(this);
        text.setText(getIntent().getStringExtra("text"));
        text.setTextColor(Color.WHITE);
        layout.addView(text);
        Button close = new Button(this);
        close.setText("Close");
        close.setOnClickListener(v -> finish());
        layout.addView(close);
        setContentView(layout);
        synchronized (shows) {
            show = shows.remove(getIntent().getIntExtra("show", 0));
        }
        if (show != null) {
            show[0].run();
        }
    }

    @Override
    public void finish() {
        super.finish();
        if (show != null) {
            Runnable closed = show[1];
            show = null;
            closed.run();
        }
    }
}
