/*
 * Points the app's remote config at a local API server, then creates the app lazily so that
 * qualifiers can be set first. It opens the launcher activity and, for six seconds, follows each
 * activity that the top one starts. Finally it prints the visible texts and draws the last screen
 * into a PNG.
 */
package com.garvira.free.turbo.vpn.unblock.unlimited.alroro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import apiserver.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The start, not a test (the normal test run leaves it out; README: mvn -B test -Pstart). Robolectric
 * creates the Application the manifest names; this opens the launcher activity as Android does, runs
 * the main looper for a few seconds (opening each activity the app starts), then prints the texts on
 * the visible screen and saves it to target/start.png. -Dstart.qualifiers sets the device's
 * Robolectric qualifiers before the app is created (e.g. en-rIN: with no SIM, the locale's country).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppStart {

    /**
     * Length of the follow loop in seconds; each second is ten rounds of 100 ms, so 6 gives 60
     * rounds.
     */
    private static final int SECONDS = 6;

    @Test
    public void start() throws Exception {
        // The API server stand-in, named in the copy of the remote config handed to the app, which
        // the device holds when the app starts.
        ApiServer api = new ApiServer(Paths.get("stubs/api_server.json")).start(0);
        Path config = Paths.get("target/remote_config.json");
        // Copies the config named by remote.config.file into target with the API server written
        // into it, so that property must be set when the run starts.
        api.writeRemoteConfig(Paths.get(System.getProperty("remote.config.file")), config);
        System.setProperty("remote.config.file", config.toString());
        FirebaseRemoteConfig.getInstance().fetch(0);
        // Fetch and activate before the app exists, so the values are already active when it
        // starts.
        FirebaseRemoteConfig.getInstance().activate();
        // Qualifiers take effect here only because LazyApplication defers creating the app until
        // getApplication on the next line.
        if (System.getProperty("start.qualifiers") != null) {
            RuntimeEnvironment.setQualifiers(System.getProperty("start.qualifiers"));
        }
        Context app = RuntimeEnvironment.getApplication();
        // The launcher intent comes from the manifest, the same way a home screen would get it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity top = open(launch);
        for (int i = 0; i < SECONDS * 10; i++) {
            // The real sleep lets background threads make progress, and idleFor then moves the
            // main looper's clock by the same 100 ms.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Only the current top activity's starts are seen; an intent with no component, such
            // as an implicit one, is left unopened.
            Intent started = shadowOf(top).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                top = open(started);
            }
        }
        View screen = top.getWindow().getDecorView();
        System.out.println("Screen: " + top.getClass().getName());
        printTexts(screen);
        // The bitmap takes the decor view's laid-out size, and drawing into it relies on the
        // native graphics mode set on the class.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/start.png");
    }

    /**
     * Resolves the activity class from the intent's component, then setup drives the activity
     * through create, start and resume before it is returned.
     */
    @SuppressWarnings("unchecked")
    private static Activity open(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void printTexts(View view) {
        // A view that is not shown, or that sits inside one that is not, is skipped together with
        // its whole subtree.
        if (!view.isShown()) {
            return;
        }
        // Buttons and other TextView subclasses are printed too, and empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
