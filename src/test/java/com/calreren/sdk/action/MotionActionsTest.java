/*
 * Exercises the expand/collapse and animate actions on a component called "panel". It reads the
 * panel's layout params directly as margins and size. It waits on the static
 * `ViewTransitioner.animating` flag, so assertions only pass once every animation has settled.
 */
package com.calreren.sdk.action;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.FrameLayout;

import com.calreren.sdk.ui.animation.ViewTransitioner;

import org.junit.Test;

public class MotionActionsTest extends ActionTestBase {

    /** expando folds a component to nothing and opens it again. */
    @Test
    public void togglesOpenAndClosed() throws Exception {
        start("act_motion");
        View panel = view("panel");
        // Records the open height so reopening can be compared against it.
        int full = panel.getLayoutParams().height;
        tap("fold");
        assertTrue(waitFor(() -> panel.getLayoutParams().height == 0));
        tap("fold");
        // Checking `!animating` as well as the height keeps the test from passing on a frame where
        // the height crosses the target mid-animation.
        assertTrue(waitFor(() -> panel.getLayoutParams().height == full && !ViewTransitioner.animating));
    }

    /** animate moves a component across and down keeping its size, widens it and fades it. */
    @Test
    public void movesResizesAndFades() throws Exception {
        start("act_motion");
        View panel = view("panel");
        tap("move");
        // "50,0 100x100" means left margin 50, top margin 0, width 100, height 100. Moving across
        // changes only the left margin.
        assertTrue(waitFor(() -> frame(panel).equals("50,0 100x100") && !ViewTransitioner.animating));
        tap("drop");
        // Dropping adds 130 to the top margin and keeps the left margin and the size.
        assertTrue(waitFor(() -> frame(panel).equals("50,130 100x100") && !ViewTransitioner.animating));
        tap("widen");
        assertTrue(waitFor(() -> frame(panel).equals("50,130 120x100") && !ViewTransitioner.animating));
        tap("fade");
        assertTrue(waitFor(() -> panel.getAlpha() == 0.5f && !ViewTransitioner.animating));
    }

    /**
     * Casts to `FrameLayout.LayoutParams`, so it fails with a `ClassCastException` if the panel
     * sits in any other kind of parent.
     */
    private static String frame(View v) {
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
        return lp.leftMargin + "," + lp.topMargin + " " + lp.width + "x" + lp.height;
    }
}
