/*
 * Walks the nav scenes a, b, c and then b again through their "next" buttons, each step with its
 * own transition, and ends with the back key. Every step waits for the target scene's root view
 * and then checks the visible scene's content model by its id.
 */
package com.calreren.sdk.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calreren.sdk.action.ActionTestBase;

import org.junit.Test;

public class NavigationTest extends ActionTestBase {

    /** Taps "next" once the last navigation has settled; a user's taps are more than the queue's 250 ms apart. */
    private void next(String to) throws Exception {
        pause(300);
        tap("next");
        assertTrue(to, waitFor(() -> view(to + "_root") != null));
        idle(1000);
        // This is read after the idle, so the check is on the scene shown once the transition
        // settles, not just on the new root view existing.
        assertEquals(to, activity.getVisibleScene().getContentModel().getId());
    }

    @Test
    public void navigatesWithFadeSlideAndFlipThenBack() throws Exception {
        start("nav_a");
        next("nav_b");  // fade
        next("nav_c");  // slide_left
        next("nav_b");  // flip_left, back to b: the history is a, b
        pause(600);
        activity.onBackPressed();
        assertTrue(waitFor(() -> view("nav_a_root") != null));
    }
}
