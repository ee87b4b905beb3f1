/*
 * Opens, changes and closes the activity's drawer tray through scene actions. It checks
 * `isDrawerOpen`, the views loaded into the tray, and the tray root's on-screen x position.
 * `waitDrawn` is used throughout instead of `waitFor`.
 */
package com.calreren.sdk.action;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrayActionsTest extends ActionTestBase {

    /** toggle_tray opens the tray with its scene and closes it again; change_tray loads another scene into it; close_tray closes it. */
    @Test
    public void togglesChangesAndClosesTray() throws Exception {
        start("act_tray");
        tap("toggle");
        // The toggle loads the tray's scene, whose "change" button must be present.
        assertTrue(waitDrawn(() -> activity.isDrawerOpen() && view("change") != null));
        tap("change");
        // `change_tray` replaces the tray content: "close" appears and "change" disappears.
        assertTrue(waitDrawn(() -> view("close") != null && view("change") == null));
        tap("close");
        assertTrue(waitDrawn(() -> !activity.isDrawerOpen()));
        tap("toggle");
        // A second toggle reopens the tray, this time with a scene that offers toggle_back.
        assertTrue(waitDrawn(() -> activity.isDrawerOpen() && view("toggle_back") != null));
        tap("toggle_back");
        assertTrue(waitDrawn(() -> !activity.isDrawerOpen()));
    }

    /** toggle_tray on the right edge opens the tray flush right and close_tray closes it. */
    @Test
    public void opensAndClosesTrayOnTheRight() throws Exception {
        start("act_tray");
        tap("toggle_right");
        // Flush right means more_root's left edge is at 320 - 180 = 140 while open.
        assertTrue(waitDrawn(() -> activity.isDrawerOpen() && view("close") != null && screenX("more_root") == 320 - 180));
        tap("close");
        // When closed, the tray sits at or past x = 320, beyond the right edge.
        assertTrue(waitDrawn(() -> !activity.isDrawerOpen() && screenX("more_root") >= 320));
    }

    /**
     * Returns the view's left edge in screen coordinates. It fails with a `NullPointerException`
     * if no view has that name.
     */
    private int screenX(String name) {
        int[] at = new int[2];
        view(name).getLocationOnScreen(at);
        return at[0];
    }
}
