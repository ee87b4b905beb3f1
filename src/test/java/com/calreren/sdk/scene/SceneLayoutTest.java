/*
 * Checks that scene_layout's layout attributes reach the Android views. The card is placed and
 * sized from its keyword position, margin, padding and child, and the inner box sits inside the
 * card's padding. Colours land on the backgrounds, and the border is drawn by a ShapedOverlayView
 * beside the card. bounds turns a view into "left,top widthxheight" so one string compares all
 * four.
 */
package com.calreren.sdk.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.calreren.sdk.action.ActionTestBase;
import com.calreren.sdk.ui.view.ContainerView;
import com.calreren.sdk.ui.view.ShapedOverlayView;

import org.junit.Test;

public class SceneLayoutTest extends ActionTestBase {

    /** Job 2: keyword positions, margins, padding, auto height, border, corners and colours reach the views. */
    @Test
    public void boxesLayOutAsTheSceneSays() throws Exception {
        start("scene_layout");
        Component card = activity.getCurrentScene().getBoxes().get("card");
        Component inner = activity.getCurrentScene().getBoxes().get("inner");
        // The card's content is a ContainerView, and its touch target is the view that carries the
        // card's bounds and ShapeDrawable background, so that view is measured.
        View cardView = (View) ((ContainerView) card.getContentSource()).getTouchTarget();
        View innerView = (View) inner.getContentSource();
        // card: centred in the 320 dp root, below its top margin, as tall as its padding and child
        assertEquals("60,8 200x44", bounds(cardView));
        // inner: inside the card's padding, at the right of its inner width (200 - 2 * 4), less its right margin
        assertEquals("136,10 50x30", bounds(innerView));
        assertEquals(0xff0000ff, ((ColorDrawable) innerView.getBackground()).getColor());
        // The card's fill colour sits on the ShapeDrawable's paint rather than a ColorDrawable,
        // unlike the inner box.
        assertEquals(0xff00ff00, ((ShapeDrawable) cardView.getBackground()).getPaint().getColor());
        // The border overlay is not inside the card but a sibling under the same parent, so the
        // parent's children are scanned for it.
        ViewGroup parent = (ViewGroup) cardView.getParent();
        boolean bordered = false;
        for (int i = 0; i < parent.getChildCount(); i++) {
            bordered |= parent.getChildAt(i) instanceof ShapedOverlayView;
        }
        assertTrue(bordered);
    }

    /**
     * Left and top are relative to the view's parent, not the screen.
     */
    private static String bounds(View v) {
        return v.getLeft() + "," + v.getTop() + " " + v.getWidth() + "x" + v.getHeight();
    }
}
