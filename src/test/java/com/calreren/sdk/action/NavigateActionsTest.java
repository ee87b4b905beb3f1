/*
 * Follows scene navigation by watching which named views exist and which scene id the activity
 * reports. This covers replacing the root, swapping an include, replacing the parent scene, and
 * going back.
 */
package com.calreren.sdk.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NavigateActionsTest extends ActionTestBase {

    /** replace_root_scene, replace_include, replace_parent_scene (of a top scene: the root) and back. */
    @Test
    public void navigates() throws Exception {
        start("act_nav");
        tap("go");
        assertTrue(waitFor(() -> view("a_text") != null));
        // The root replacement changes the activity's current scene id.
        assertEquals("act_nav2", activity.getCurrentScene().getId());
        tap("swap");
        // Swapping the include removes a_text and brings in the included scene's "up" button.
        assertTrue(waitFor(() -> view("up") != null && view("a_text") == null));
        tap("up");
        // From a top-level include, replace_parent_scene replaces the root itself.
        assertTrue(waitFor(() -> "act_nav_c".equals(activity.getCurrentScene().getId())));
        tap("c_back");
        assertTrue(waitFor(() -> view("a_text") != null));
        // Back returns to act_nav2 with its original include content.
        assertEquals("act_nav2", activity.getCurrentScene().getId());
    }

    /** A scene included two levels deep shows at once; its replace_parent_scene swaps it in its include box. */
    @Test
    public void showsASceneIncludedTwoLevelsDeep() throws Exception {
        start("act_nav2");
        // Both the outer text and the deepest include's button must appear without any tap.
        assertTrue(waitFor(() -> view("a_text") != null && view("up") != null));
        tap("up");
        // Only the include box is replaced: "up" goes away, c_back appears, and a_text stays.
        assertTrue(waitFor(() -> view("c_back") != null && view("up") == null && view("a_text") != null));
        // The root scene id is unchanged after the nested replace.
        assertEquals("act_nav2", activity.getCurrentScene().getId());
    }
}
