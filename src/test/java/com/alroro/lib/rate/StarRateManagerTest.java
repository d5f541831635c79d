/*
 * Writes a remote config file and points the config loader at it. It then clears StarRateManager's
 * cached parse and checks that a rating scene comes back only when that scene is listed and
 * enabled.
 */
package com.alroro.lib.rate;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.alroro.lib.stat.firebase.RemoteConfigManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StarRateManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void theCardShowsForAnEnabledSceneOnly() throws Exception {
        File config = folder.newFile("remote_config.json");
        // Scene main is enabled with condition c1, scene exit is listed but disabled, and no scene
        // named settings exists.
        Files.write(config.toPath(), ("{\"star_config\": {"
                + "\"star_common\": {\"start_count\": 1, \"max_star_count\": 4},"
                + "\"star_scene\": {\"main\": {\"star_enable\": true, \"condition\": \"c1\"},"
                + " \"exit\": {\"star_enable\": false, \"condition\": \"c2\"}},"
                + "\"star_conditions\": {\"c1\": {\"star_template\": 3, \"new_show_times\": 3,"
                + " \"star_cycle\": 1, \"show_times_after_cycle\": 1}}}}").getBytes(StandardCharsets.UTF_8));
        // Set before RemoteConfigManager.initialize runs below, so that the initialization sees
        // this file.
        System.setProperty("remote.config.file", config.getPath());
        // The parsed config is static and kept across test classes: parse this one.
        Field loaded = StarRateManager.class.getDeclaredField("configLoaded");
        loaded.setAccessible(true);
        loaded.set(null, false);
        Application app = RuntimeEnvironment.getApplication();
        RemoteConfigManager.initialize(app, 0);
        // Runs the work that initialization posted to the main looper, so the config is in place
        // before the scenes are queried.
        shadowOf(Looper.getMainLooper()).idle();

        // main is listed and enabled, so a scene is found; exit is disabled and settings is
        // absent, so both give null.
        assertNotNull(StarRateManager.getRateScene(app, "main"));
        assertNull(StarRateManager.getRateScene(app, "exit"));
        assertNull(StarRateManager.getRateScene(app, "settings"));
    }
}
