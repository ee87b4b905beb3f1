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
        int full = panel.getLayoutParams().height;
        tap("fold");
        assertTrue(waitFor(() -> panel.getLayoutParams().height == 0));
        tap("fold");
        assertTrue(waitFor(() -> panel.getLayoutParams().height == full && !ViewTransitioner.animating));
    }

    /** animate moves and fades a component. */
    @Test
    public void movesAndFades() throws Exception {
        start("act_motion");
        View panel = view("panel");
        tap("move");
        assertTrue(waitFor(() -> ((FrameLayout.LayoutParams) panel.getLayoutParams()).leftMargin > 0));
        tap("fade");
        assertTrue(waitFor(() -> panel.getAlpha() == 0.5f && !ViewTransitioner.animating));
    }
}
