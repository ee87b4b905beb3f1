/*
 * Checks how scene variables are resolved. A content variable is read from variables.json under
 * the key content id, slash, variable name, and environment values (orientation, root size and
 * wide mode) are recomputed when the configuration changes. Each test serves a startup.json naming
 * scene_env with content id c1 and launches. It then fakes a turn by changing Robolectric's
 * qualifiers and passing the new configuration to onConfigurationChanged.
 */
package com.calreren.sdk.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.calreren.sdk.action.ActionTestBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

public class VariablesTest extends ActionTestBase {

    private String text(String name) {
        return ((TextView) view(name)).getText().toString();
    }

    /** Job 4: a content variable comes from the server under its content id; env values follow the screen as it turns. */
    @Test
    public void contentAndEnvironmentValuesAreResolved() throws Exception {
        // The key c1/likes pairs the start_content_id c1 with the variable likes, so 12 shows when
        // the content id takes part in the lookup.
        serve("variables.json", "{\"c1/likes\": \"12\"}");
        serve("startup.json", "{\"app_id\": \"1\", \"start_template_id\": \"scene_env\", \"start_content_id\": \"c1\"}");
        activity = launch().get();
        assertTrue(waitFor(() -> view("scene_env_root") != null && "12".equals(text("likes"))));
        View root = view("scene_env_root");
        assertEquals("portrait", text("orientation"));
        // 320 by 470 is the root in Robolectric's default portrait screen. After the turn the two
        // values swap.
        assertEquals(320, root.getWidth());
        assertEquals(470, root.getHeight());
        RuntimeEnvironment.setQualifiers("+land");
        activity.onConfigurationChanged(activity.getResources().getConfiguration()); // the activity handles rotation itself
        assertTrue(waitFor(() -> "landscape".equals(text("orientation")) && root.getWidth() == 470 && root.getHeight() == 320));
    }

    /** isWideMode follows the turn: landscape on a screen at least 1024 dp wide is wide, portrait is narrow. */
    @Test
    @Config(qualifiers = "w800dp-h1280dp-port")
    public void wideModeFollowsTheTurn() throws Exception {
        serve("startup.json", "{\"app_id\": \"1\", \"start_template_id\": \"scene_env\", \"start_content_id\": \"c1\"}");
        activity = launch().get();
        // The screen is 800 dp wide in portrait, below 1024, so the mode starts narrow.
        assertTrue(waitFor(() -> view("mode") != null && "narrow".equals(text("mode"))));
        RuntimeEnvironment.setQualifiers("+land");
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        // In landscape the width becomes 1280 dp, at least 1024, so the mode turns wide.
        assertTrue(waitFor(() -> "landscape".equals(text("orientation")) && "wide".equals(text("mode"))));
        RuntimeEnvironment.setQualifiers("+port");
        activity.onConfigurationChanged(activity.getResources().getConfiguration());
        // Turning back must make it narrow again, so the mode is recomputed on every turn rather
        // than fixed at launch.
        assertTrue(waitFor(() -> "portrait".equals(text("orientation")) && "narrow".equals(text("mode"))));
    }
}
