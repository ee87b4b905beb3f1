/*
 * Checks that a scene fetched once is kept and shown again from memory on back navigation. The
 * test goes from scene_nav_a to scene_nav_b by a tap, presses back, and counts the server's scene
 * calls for scene_nav_a.
 */
package com.calreren.sdk.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calreren.sdk.action.ActionTestBase;

import org.junit.Test;

public class SceneTemplateTest extends ActionTestBase {

    /** Job 1: a fetched scene is kept as a template, so going back shows it again without a fetch. */
    @Test
    public void sceneIsKeptAndNotFetchedAgainOnBack() throws Exception {
        start("scene_nav_a");
        tap("go");
        assertTrue(waitFor(() -> view("scene_nav_b_root") != null));
        Thread.sleep(300); // a back press right after a scene change is dropped
        activity.onBackPressed();
        assertTrue(waitFor(() -> view("scene_nav_a_root") != null));
        // Exactly one call, the first fetch. A second call would mean going back fetched the scene
        // again.
        assertEquals(1, server.calls("scene").stream().filter(c -> "scene_nav_a".equals(c.params.get("id"))).count());
    }
}
