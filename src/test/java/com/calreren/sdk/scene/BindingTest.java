/*
 * Checks that the scene_bind scene binds a box's width and background colour to a scene variable.
 * The box starts 40 wide and green, and after the tap on inc it reaches 80 wide and red.
 */
package com.calreren.sdk.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.calreren.sdk.action.ActionTestBase;

import org.junit.Test;

public class BindingTest extends ActionTestBase {

    /**
     * The cast assumes the box's background is a plain ColorDrawable. Any other drawable throws
     * ClassCastException and fails the test.
     */
    private static int color(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    /** Job 3: a box's width and colour bound to a scene variable follow it when a tap sets the variable. */
    @Test
    public void boundAttributesFollowTheVariable() throws Exception {
        start("scene_bind");
        View bar = view("bar");
        assertEquals(40, bar.getWidth());
        assertEquals(0xff00ff00, color(bar));
        tap("inc");
        // Width and colour must both have changed before waitFor's check passes, so one attribute
        // alone following the variable is not enough.
        assertTrue(waitFor(() -> bar.getWidth() == 80 && color(bar) == 0xffff0000));
    }
}
